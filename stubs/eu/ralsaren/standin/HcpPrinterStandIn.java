/*
 * Stand-in for the HCP fiscal printer on its FTDI USB link (VID 0x0403, PID 0x6001), for tests only: it takes the
 * bytes of the bulk OUT endpoint and serves the bulk IN endpoint. A frame (02 LEN CMD PARAM CHK_H CHK_L, or 03 with
 * a two-byte length) is answered 06 and a status frame; a bad checksum gets 15. Each IN packet starts with the
 * two FTDI modem status bytes. Reports are "printed" into documents() and counted as the printer counts them; the
 * VAT table and the article base (PLU, name, unit/tax byte, price) are kept as programmed and read back by PLU.
 */
package eu.ralsaren.standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

public class HcpPrinterStandIn {

    public static final int VENDOR_ID = 0x0403, PRODUCT_ID = 0x6001;
    private static final byte STX = 0x02, LONG = 0x03, ACK = 0x06, NAK = 0x15;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final List<String> commands = new ArrayList<>();
    private final List<String> documents = new ArrayList<>();
    private final List<Integer> vatRates = new ArrayList<>();
    private final TreeMap<Long, byte[]> articles = new TreeMap<>();
    private int dailyReports;
    private int currentStateReports;
    private int periodicalReports;

    /** Command codes received, each as two hex digits, in order. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** What the printer printed: one text per report. */
    public synchronized List<String> documents() {
        return new ArrayList<>(documents);
    }

    /** The VAT table as last programmed: one value per tax group, as sent (two bytes each). */
    public synchronized List<Integer> vatRates() {
        return new ArrayList<>(vatRates);
    }

    /** The article base by PLU: "PLU name price tax T unit M". */
    public synchronized List<String> articles() {
        List<String> list = new ArrayList<>();
        for (byte[] article : articles.values()) {
            int n = article.length;
            String name = new String(article, 4, n - 9, StandardCharsets.ISO_8859_1);
            list.add(little(article, 0, 4) + " " + name + " " + new BigDecimal(little(article, n - 4, 4)).movePointLeft(2)
                    + " tax " + (article[n - 5] & 0x0f) + " unit " + (article[n - 5] >> 4 & 0x0f));
        }
        return list;
    }

    /** Bulk OUT transfer: the bytes the program writes. */
    public synchronized int write(byte[] data, int offset, int length) {
        received.write(data, offset, length);
        byte[] bytes = received.toByteArray();
        int used = frame(bytes);
        if (used > 0) {
            received.reset();
            received.write(bytes, used, bytes.length - used);
        }
        notifyAll();
        return length;
    }

    /** Bulk IN transfer: two modem status bytes, then up to a packet of the pending answer; waits up to timeout. */
    public synchronized int read(byte[] buffer, int length, int maxPacketSize, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (pending.size() == 0 && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        buffer[0] = 0x01;
        buffer[1] = 0x60;
        byte[] answer = pending.toByteArray();
        int n = Math.min(answer.length, Math.min(length, maxPacketSize) - 2);
        System.arraycopy(answer, 0, buffer, 2, n);
        pending.reset();
        pending.write(answer, n, answer.length - n);
        return n + 2;
    }

    /** Handles one whole frame at the start of bytes; returns the bytes used (0 while incomplete). */
    private int frame(byte[] bytes) {
        if (bytes.length == 0) return 0;
        if (bytes[0] == ACK) return 1;                       // the program's acknowledgement
        int header = bytes[0] == LONG ? 3 : 2;
        if (bytes[0] != STX && bytes[0] != LONG) return bytes.length;
        if (bytes.length < header) return 0;
        int length = bytes[0] == LONG ? (bytes[1] & 0xff) | (bytes[2] & 0xff) << 8 : bytes[1] & 0xff;
        int total = header + length + 2;
        if (bytes.length < total) return 0;
        int sum = 0;
        for (int i = 1; i < header + length; i++) sum += bytes[i] & 0xff;
        if (((bytes[total - 2] & 0xff) << 8 | (bytes[total - 1] & 0xff)) != (sum & 0xffff)) {
            pending.write(NAK);
            return total;
        }
        byte command = bytes[header];
        byte[] param = new byte[length - 1];
        System.arraycopy(bytes, header + 1, param, 0, param.length);
        commands.add(String.format(Locale.US, "%02X", command & 0xff));
        if ((command & 0xff) == 0x13 && param.length == 4 && articles.containsKey(little(param, 0, 4))) {
            // fast PLU reading: the article as programmed, after its length
            byte[] article = articles.get(little(param, 0, 4));
            byte[] data = new byte[article.length + 1];
            data[0] = (byte) article.length;
            System.arraycopy(article, 0, data, 1, article.length);
            answer(command, data);
        } else {
            answer(command, execute(command, param));
        }
        return total;
    }

    /** Runs the command; returns the status byte (0: done). */
    private int execute(byte command, byte[] param) {
        switch (command & 0xff) {
            case 0x58: // daily report
                documents.add("DNEVNI IZVESTAJ " + (++dailyReports));
                return 0;
            case 0x59: // current state report
                documents.add("PRESEK STANJA " + (++currentStateReports));
                return 0;
            case 0x5A: // periodical report: two day offsets from 01.01.2000 GMT, 8 bytes little-endian each
                if (param.length < 16) return 0x15;
                SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                day.setTimeZone(TimeZone.getTimeZone("GMT"));
                long epoch = 946684800000L;
                long from = epoch + little(param, 0), to = epoch + little(param, 8);
                if (from > to || (from - epoch) % DAY != 0) return 0x15;
                documents.add("PERIODICNI IZVESTAJ " + (++periodicalReports) + " " + day.format(new Date(from)) + " - " + day.format(new Date(to)));
                return 0;
            case 0x0C: // article programming: PLU (4), name, unit/tax byte, price in hundredths (4)
                if (param.length < 10) return 0x15;
                articles.put(little(param, 0, 4), param);
                return 0;
            case 0x0E: // deleting all articles
                articles.clear();
                return 0;
            case 0x13: // fast PLU reading of a PLU not in the base
                return 0x12;
            case 0x1F: // VAT programming: two bytes per tax group
                if (param.length % 2 != 0) return 0x15;
                vatRates.clear();
                for (int i = 0; i < param.length; i += 2) vatRates.add((int) little(param, i, 2));
                return 0;
            default:
                return 0;
        }
    }

    private static long little(byte[] b, int offset) {
        return little(b, offset, 8);
    }

    private static long little(byte[] b, int offset, int length) {
        long v = 0;
        for (int i = length - 1; i >= 0; i--) v = v << 8 | (b[offset + i] & 0xff);
        return v;
    }

    /** 06, then the status frame 02 02 CMD STATUS 00 CHK_H CHK_L. */
    private void answer(byte command, int status) {
        answer(command, new byte[]{(byte) status, 0});
    }

    /** 06, then the frame 02 LEN CMD DATA CHK_H CHK_L. */
    private void answer(byte command, byte[] data) {
        byte[] body = new byte[data.length + 2];
        body[0] = (byte) data.length;
        body[1] = command;
        System.arraycopy(data, 0, body, 2, data.length);
        int sum = 0;
        for (byte b : body) sum += b & 0xff;
        pending.write(ACK);
        pending.write(STX);
        pending.write(body, 0, body.length);
        pending.write(sum >> 8 & 0xff);
        pending.write(sum & 0xff);
    }
}
