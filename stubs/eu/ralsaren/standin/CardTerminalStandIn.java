/*
 * Stand-in for the Asseco ICT220 card terminal's ECR link (framed requests over TCP), for tests only: a listener on
 * 127.0.0.1 (free port) that the card-terminal settings (pos_terminal_ip/port) point at. Each request frame gets ACK,
 * then one response frame: a sale, reversal or void is accepted (or refused while decline() is set), and the
 * settlement answers the totals of the batch it kept since the last settlement, then starts a new batch.
 */
package eu.ralsaren.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CardTerminalStandIn implements Closeable {

    private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, FS = 0x1c;

    private final ServerSocket server;
    private final List<String> requests = new ArrayList<>();
    private volatile boolean decline;
    private int transactionNumber;
    private int batch = 1;
    /** accepted sales of the open batch: transaction number to amount in minor units */
    private final Map<String, Long> sales = new HashMap<>();
    private final Map<String, String> saleBySequence = new HashMap<>();
    private int refunds;
    private long refundAmount;

    public CardTerminalStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "card-terminal-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** While set, sales are refused by the "card issuer". */
    public void decline(boolean decline) {
        this.decline = decline;
    }

    /** Requests received, each as "type sequence amount" (type: SALE, CANCEL, VOID, SETTLEMENT or its code). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread session = new Thread(() -> session(socket), "card-terminal-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void session(Socket socket) {
        try (Socket s = socket) {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] frame;
            while ((frame = readFrame(in)) != null) {
                if (frame.length == 0) continue;              // an ACK/NAK of ours being answered
                out.write(ACK);
                out.flush();
                String body = body(frame);
                if (body.length() < 12) continue;             // presence test frame: ACK only
                out.write(answer(body));
                out.flush();
            }
        } catch (IOException e) {
            // connection closed by the program
        }
    }

    /** One frame up to ETX and its LRC; lone ACK/NAK bytes give an empty frame; end of stream gives null. */
    private static byte[] readFrame(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b = in.read();
        if (b == -1) return null;
        if (b != STX) return new byte[0];
        frame.write(b);
        while ((b = in.read()) != -1) {
            frame.write(b);
            if (b == ETX) {
                frame.write(in.read());
                break;
            }
        }
        return frame.toByteArray();
    }

    private static String body(byte[] frame) {
        int start = 0;
        while (start < frame.length && frame[start] == STX) start++;
        return new String(frame, start, Math.max(0, frame.length - start - 2), StandardCharsets.ISO_8859_1);
    }

    /** Builds the response frame from the request body ("00" tid src seq type flag cashier [txn] FS amount ...). */
    private synchronized byte[] answer(String body) {
        String sequence = body.substring(6, 10);
        String type = body.substring(10, 12);
        String[] fields = body.split(String.valueOf((char) FS), -1);
        String referenced = fields[0].length() > 15 ? fields[0].substring(15) : "";
        String amount = fields.length > 1 ? fields[1] : "";
        String currency = fields.length > 4 ? fields[4] : "";
        String flag = "02";
        String totals = "";
        String number;
        switch (type) {
            case "01": // sale
                number = String.format(Locale.US, "%06d", ++transactionNumber);
                if (decline) {
                    flag = "04";
                } else {
                    sales.put(number, Long.parseLong(amount));
                    saleBySequence.put(sequence, number);
                }
                break;
            case "11": // cancel the previous transaction of this sequence number
                number = saleBySequence.containsKey(sequence) ? saleBySequence.remove(sequence) : "000000";
                if (sales.remove(number) == null) flag = "04";
                break;
            case "10": // void a named transaction
                number = String.format(Locale.US, "%06d", Integer.parseInt(referenced.isEmpty() ? "0" : referenced));
                Long voided = sales.remove(number);
                if (voided == null) {
                    flag = "04";
                } else {
                    refunds++;
                    refundAmount += voided;
                }
                break;
            case "30": // settlement: totals of the batch, then a new batch
                number = String.format(Locale.US, "%06d", transactionNumber);
                long sum = 0;
                for (long a : sales.values()) sum += a;
                totals = String.format(Locale.US, "%-10s%04d%012d%04d%012d", "STANDIN", sales.size(), sum, refunds, refundAmount);
                amount = String.valueOf(sum);
                sales.clear();
                saleBySequence.clear();
                refunds = 0;
                refundAmount = 0;
                batch++;
                break;
            default:
                number = String.format(Locale.US, "%06d", transactionNumber);
        }
        synchronized (requests) {
            requests.add(name(type) + " " + sequence + " " + amount);
        }
        Date now = new Date();
        String auth = flag.equals("02") ? String.format(Locale.US, "A%05d", transactionNumber) : "";
        String header = "10" + "00" + "00" + sequence + type + flag + number + String.format(Locale.US, "%04d", batch)
                + new SimpleDateFormat("yyMMdd", Locale.US).format(now) + new SimpleDateFormat("HHmmss", Locale.US).format(now);
        String[] response = new String[34];
        java.util.Arrays.fill(response, "");
        response[0] = amount;
        response[2] = "+0";
        response[3] = currency;
        response[4] = "C";
        response[5] = "************4242";
        response[6] = "2912";
        response[9] = auth;
        response[10] = "TID00001";
        response[11] = "MID000000000001";
        response[12] = "VISA";
        response[19] = flag.equals("02") ? "ODOBRENO" : "ODBIJENO";
        response[23] = "0";
        response[24] = totals;
        response[27] = flag.equals("02") ? "000" : "005";
        StringBuilder text = new StringBuilder(header).append((char) FS);
        for (String field : response) text.append(field).append((char) FS);
        text.append((char) ETX);
        byte[] bodyBytes = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        byte lrc = 0;
        for (byte b : bodyBytes) lrc ^= b;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write(bodyBytes, 0, bodyBytes.length);
        frame.write(lrc);
        return frame.toByteArray();
    }

    private static String name(String type) {
        switch (type) {
            case "01": return "SALE";
            case "10": return "VOID";
            case "11": return "CANCEL";
            case "30": return "SETTLEMENT";
            default: return type;
        }
    }
}
