/*
 * Stand-in for the Mirivo (Datecs FMP-10, Kosovo) fiscal printer on its Bluetooth serial link, for tests only: it
 * serves the byte streams of the socket the program opens. Each frame 01 LEN SEQ CMD DATA 05 BCC 03 is answered
 * 01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC 03 (a bad checksum gets 15). Keeps the printer's VAT number, its Z-report
 * counter, the day's totals and the programmed articles (command 107); what it prints goes to documents(), what its
 * customer display shows (commands 47 upper line, 35 lower line) to displayed().
 */
package eu.ralsaren.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Locale;

public class MirivoPrinterStandIn {

    private static final int PRE = 0x01, PST = 0x05, EOT = 0x03, SEP = 0x04, NAK = 0x15;
    private static final Charset CHARSET = Charset.forName("windows-1250");

    private final String vatNumber;
    private final List<Integer> commands = new ArrayList<>();
    private final List<String> documents = new ArrayList<>();
    private final List<String> displayed = new ArrayList<>();
    /** programmed articles by PLU: tax group, group, price, available quantity, name */
    private final Map<Integer, String[]> articles = new TreeMap<>();
    private int closures;
    private long daySales;

    public MirivoPrinterStandIn(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    /** Command numbers received, in order. */
    public synchronized List<Integer> commands() {
        return new ArrayList<>(commands);
    }

    /** What the printer printed, one text per document. */
    public synchronized List<String> documents() {
        return new ArrayList<>(documents);
    }

    /** The lines the customer display showed, in order. */
    public synchronized List<String> displayed() {
        return new ArrayList<>(displayed);
    }

    /** The programmed articles, each as "PLU name price tax-group", by PLU. */
    public synchronized List<String> articles() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<Integer, String[]> a : articles.entrySet()) {
            list.add(a.getKey() + " " + a.getValue()[4] + " " + a.getValue()[2] + " " + a.getValue()[0]);
        }
        return list;
    }

    /** Serves one Bluetooth connection: what the program writes arrives on fromProgram. */
    public void attach(InputStream fromProgram, OutputStream toProgram) {
        Thread session = new Thread(() -> serve(fromProgram, toProgram), "mirivo-stand-in");
        session.setDaemon(true);
        session.start();
    }

    private void serve(InputStream in, OutputStream out) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame = false;
        while (true) {
            int b;
            try {
                b = in.read();
            } catch (IOException e) {
                if (String.valueOf(e.getMessage()).contains("closed")) return;
                try {
                    Thread.sleep(10);                     // no writer at the moment
                } catch (InterruptedException stop) {
                    return;
                }
                continue;
            }
            if (b == -1) return;
            if (b == PRE) {
                frame.reset();
                inFrame = true;
            } else if (inFrame && b == EOT) {
                inFrame = false;
                byte[] reply = answer(frame.toByteArray());
                while (true) {
                    try {
                        out.write(reply);
                        out.flush();
                        break;
                    } catch (IOException e) {
                        // Robolectric's socket pipe refuses the reply ("Read end dead") after the program thread
                        // that read last has ended and until its next thread reads: try again
                        if (String.valueOf(e.getMessage()).contains("closed")) return;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            } else if (inFrame) {
                frame.write(b);
            }
        }
    }

    /** body: LEN SEQ CMD DATA 05 BCC(4). */
    private synchronized byte[] answer(byte[] body) {
        int n = body.length;
        if (n < 8 || body[n - 5] != PST) return new byte[]{NAK};
        int sum = 0;
        for (int i = 0; i < n - 4; i++) sum += body[i] & 0xff;
        int bcc = 0;
        for (int i = n - 4; i < n; i++) bcc = bcc << 4 | (body[i] - 0x30) & 0x0f;
        if (bcc != (sum & 0xffff) || (body[0] & 0xff) - 0x20 != n - 4) return new byte[]{NAK};
        int seq = body[1] & 0xff, cmd = body[2] & 0xff;
        String data = new String(body, 3, n - 8, CHARSET);
        commands.add(cmd);
        return reply(seq, cmd, execute(cmd, data));
    }

    private String execute(int cmd, String data) {
        switch (cmd) {
            case 47: // customer display, upper line
            case 35: // customer display, lower line
                displayed.add(data);
                return "";
            case 71: // diagnostic print
                documents.add("DIJAGNOSTIKA " + vatNumber);
                return "";
            case 99: // tax registration number
                return vatNumber;
            case 90: // diagnostic information
                return "FMP-10KOS 1.00,ABCD,00000000,0,DT000001,00000001";
            case 107: // articles
                return article(data);
            case 120: // journal / fiscal memory read
                return "P";
            case 69: // daily report; option 0 closes the day (Z), 2 prints without closing (X)
                if (data.startsWith("0")) {
                    closures++;
                    documents.add(String.format(Locale.US, "Z %04d %d.%02d", closures, daySales / 100, daySales % 100));
                    daySales = 0;
                } else {
                    documents.add(String.format(Locale.US, "X %d.%02d", daySales / 100, daySales % 100));
                }
                return String.format(Locale.US, "%04d,%d", closures, daySales);
            default:
                return "P";
        }
    }

    /** DA deletes all, P<tax group><PLU>,group,price,replace,quantity,name programs one, R<PLU> reads one, I counts. */
    private String article(String data) {
        if (data.equals("DA")) {
            articles.clear();
            return "P";
        }
        if (data.startsWith("I")) {
            return String.format(Locale.US, "%d,%d,32", 100000, articles.size());
        }
        try {
            if (data.startsWith("P") && data.length() > 2) {
                String[] f = data.substring(2).split(",", -1);
                int plu = Integer.parseInt(f[0]);
                if (f.length < 6 || f[5].isEmpty() || articles.containsKey(plu) && !"A".equals(f[3])) return "F";
                articles.put(plu, new String[]{data.substring(1, 2), f[1], f[2], f[4], f[5]});
                return "P," + (100000 - articles.size());
            }
            if (data.startsWith("R")) {
                int plu = Integer.parseInt(data.substring(1));
                String[] a = articles.get(plu);
                if (a == null) return "F";
                return "P" + plu + "," + a[0] + "," + a[1] + "," + a[2] + ",0.00,0.000," + a[3] + ",," + a[4];
            }
        } catch (NumberFormatException e) {
            return "F";
        }
        return "F";
    }

    private static byte[] reply(int seq, int cmd, String data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] d = data.getBytes(CHARSET);
        body.write(0x20 + 4 + d.length + 7);
        body.write(seq);
        body.write(cmd);
        body.write(d, 0, d.length);
        body.write(SEP);
        byte[] status = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80};
        body.write(status, 0, status.length);
        body.write(PST);
        byte[] b = body.toByteArray();
        int sum = 0;
        for (byte x : b) sum += x & 0xff;
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(PRE);
        f.write(b, 0, b.length);
        for (int shift = 12; shift >= 0; shift -= 4) f.write(0x30 + (sum >> shift & 0x0f));
        f.write(EOT);
        return f.toByteArray();
    }
}
