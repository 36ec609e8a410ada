/*
 * Stand-in for the Mirivo fiscal printer SDK com.mirivo.fiscalprinter (vendor SDK, not served by
 * any registry): kos.FMP10KOS, the Datecs FMP-10 (Kosovo) command set over a byte stream pair.
 * Each command is sent as a Datecs frame
 *   01 LEN SEQ CMD DATA 05 BCC(4 nibbles + 0x30) 03
 * and the reply frame 01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC 03 is read back (16 = wait,
 * 15 = error/resend). Reply data is split at ',' into the field names the project reads.
 * The data layouts of the numbered commands follow the Datecs fiscal protocol (guess where the
 * SDK's own layout is unknown).
 */
package com.mirivo.fiscalprinter.kos;

import com.mirivo.fiscalprinter.FiscalResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class FMP10KOS {
    private static final int PRE = 0x01;
    private static final int PST = 0x05;
    private static final int EOT = 0x03;
    private static final int SEP = 0x04;
    private static final int NAK = 0x15;
    private static final int SYN = 0x16;
    private static final int MAX_RETRIES = 3;
    private static final Charset CHARSET = Charset.forName("windows-1250");

    private final InputStream in;
    private final OutputStream out;
    private int seq = 0x20;
    /** Six status bytes of the last reply. */
    private byte[] lastStatus = new byte[6];

    public FMP10KOS(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) {
            throw new IOException("no fiscal printer connection");
        }
        this.in = in;
        this.out = out;
    }

    public void close() {
        try {
            in.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        try {
            out.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    public byte[] getLastStatus() {
        return lastStatus.clone();
    }

    // ------------------------------------------------------------------ framing

    private byte[] frame(int cmd, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x20 + 4 + data.length);
        body.write(seq);
        body.write(cmd);
        body.write(data, 0, data.length);
        body.write(PST);
        byte[] b = body.toByteArray();
        int sum = 0;
        for (byte x : b) {
            sum += x & 0xFF;
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(PRE);
        f.write(b, 0, b.length);
        f.write(0x30 + ((sum >> 12) & 0x0F));
        f.write(0x30 + ((sum >> 8) & 0x0F));
        f.write(0x30 + ((sum >> 4) & 0x0F));
        f.write(0x30 + (sum & 0x0F));
        f.write(EOT);
        return f.toByteArray();
    }

    /** Sends one command and returns the reply's data text. */
    public synchronized String customCommand(int cmd, String data) throws IOException {
        byte[] payload = data == null ? new byte[0] : data.getBytes(CHARSET);
        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            out.write(frame(cmd, payload));
            out.flush();
            String reply = readReply(cmd);
            if (reply != null) {
                seq = seq >= 0x7F ? 0x20 : seq + 1;
                return reply;
            }
        }
        throw new IOException("fiscal printer did not answer command " + cmd);
    }

    // null when the printer asked for a resend (NAK)
    private String readReply(int cmd) throws IOException {
        int b;
        while (true) {
            b = in.read();
            if (b < 0) {
                throw new IOException("fiscal printer connection closed");
            }
            if (b == SYN) {
                continue;
            }
            if (b == NAK) {
                return null;
            }
            if (b == PRE) {
                break;
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while ((b = in.read()) != EOT) {
            if (b < 0) {
                throw new IOException("fiscal printer connection closed");
            }
            body.write(b);
        }
        byte[] r = body.toByteArray();
        // LEN SEQ CMD DATA 04 STATUS(6) 05 BCC(4)
        int sep = -1;
        for (int i = 3; i < r.length; i++) {
            if (r[i] == SEP) {
                sep = i;
                break;
            }
        }
        if (r.length < 3 + 1 + 6 + 1 + 4 || sep < 0 || r.length < sep + 1 + 6 + 1 + 4 || r[sep + 7] != PST) {
            throw new IOException("malformed fiscal printer reply");
        }
        int sum = 0;
        for (int i = 0; i <= sep + 7; i++) {
            sum += r[i] & 0xFF;
        }
        int bcc = 0;
        for (int i = 0; i < 4; i++) {
            bcc = (bcc << 4) | ((r[sep + 8 + i] - 0x30) & 0x0F);
        }
        if (bcc != (sum & 0xFFFF)) {
            throw new IOException("fiscal printer reply checksum error");
        }
        if ((r[2] & 0xFF) != cmd) {
            throw new IOException("fiscal printer answered command " + (r[2] & 0xFF) + " instead of " + cmd);
        }
        System.arraycopy(r, sep + 1, lastStatus, 0, 6);
        return new String(r, 3, sep - 3, CHARSET);
    }

    private FiscalResponse call(int cmd, String data, String... names) throws IOException {
        String reply = customCommand(cmd, data);
        FiscalResponse response = new FiscalResponse(names.length + 1);
        String[] parts = reply.length() == 0 ? new String[0] : reply.split(",", -1);
        for (int i = 0; i < names.length && i < parts.length; i++) {
            response.put(names[i], parts[i]);
        }
        StringBuilder st = new StringBuilder();
        for (byte s : lastStatus) {
            st.append(String.format("%02X", s & 0xFF));
        }
        response.put("status", st.toString());
        return response;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // ------------------------------------------------------------------ commands

    /** 48: open fiscal receipt (operator, password, till). */
    public FiscalResponse command48Variant0Version0(String operator, String password, String till) throws IOException {
        return call(48, nz(operator) + "," + nz(password) + "," + nz(till), "allReceipt", "fiscReceipt");
    }

    /** 58: register sale of a programmed article ([^]PLU*quantity). */
    public FiscalResponse command58Variant0Version0(String exchange, String plu, String quantity) throws IOException {
        return call(58, nz(exchange) + nz(plu) + "*" + nz(quantity), "errorCode");
    }

    /** 58: register sale of a programmed article at a given price ([^]PLU*quantity@price). */
    public FiscalResponse command58Variant0Version1(String exchange, String plu, String quantity, String price) throws IOException {
        return call(58, nz(exchange) + nz(plu) + "*" + nz(quantity) + "@" + nz(price), "errorCode");
    }

    /** 53: payment (TAB paid mode amount); reply paid code then the amount. */
    public FiscalResponse command53Variant0Version0(String paidMode, String amount) throws IOException {
        String reply = customCommand(53, "\t" + nz(paidMode) + nz(amount));
        FiscalResponse response = new FiscalResponse(2);
        if (reply.length() > 0) {
            response.put("paidCode", reply.substring(0, 1));
            response.put("outputAmount", reply.substring(1).trim());
        }
        return response;
    }

    /** 56: close the fiscal receipt. */
    public FiscalResponse closeFiscalCheck() throws IOException {
        return call(56, "", "allReceipt", "fiscReceipt");
    }

    /** 113: last document number. */
    public FiscalResponse command113Variant0Version0() throws IOException {
        return call(113, "", "lastDocumentNumber");
    }

    /** 120: fiscal memory / journal read, variant 5. */
    public FiscalResponse command120Variant5Version0() throws IOException {
        return call(120, "5", "errorCode");
    }

    /** 120: fiscal memory / journal read, variant 3. */
    public FiscalResponse command120Variant3Version0() throws IOException {
        return call(120, "3", "errorCode");
    }

    /** 69: daily report (option 0 = Z report). */
    public FiscalResponse command69Variant0Version0(String option, String noClear, String extra) throws IOException {
        return call(69, nz(option) + nz(noClear) + nz(extra), "closure", "totalSum");
    }

    /** 107: article information. */
    public FiscalResponse command107Variant0Version0() throws IOException {
        return call(107, "I", "totalCount", "programmedCount", "nameLength");
    }

    /** 107: program an article. */
    public FiscalResponse command107Variant1Version0(String taxGroup, String plu, String group, String price,
                                                     String replace, String quantity, String name) throws IOException {
        return call(107, "P" + nz(taxGroup) + nz(plu) + "," + nz(group) + "," + nz(price) + "," + nz(replace) + ","
                + nz(quantity) + "," + nz(name), "errorCode", "freeItemsNumber");
    }

    /** 107: delete all articles. */
    public FiscalResponse command107Variant4Version0() throws IOException {
        return call(107, "DA", "errorCode");
    }

    /** 107: read one article. */
    public FiscalResponse command107Variant5Version0(String plu) throws IOException {
        String reply = customCommand(107, "R" + nz(plu));
        FiscalResponse response = new FiscalResponse(10);
        if (reply.length() == 0) {
            return response;
        }
        response.put("errorCode", reply.substring(0, 1));
        String[] p = reply.substring(1).split(",", -1);
        String[] names = {"pluCode", "taxGroup", "groupNumber", "singularPrice", "accumulatedSum", "soldQuantity",
                "availableQuantity", "names"};
        for (int i = 0; i < names.length && i < p.length; i++) {
            response.put(names[i], p[i]);
        }
        String allNames = response.get("names");
        if (allNames != null) {
            String[] n = allNames.split("\t", -1);
            if (n.length > 0) {
                response.put("albanianItemName", n[0]);
            }
            if (n.length > 1) {
                response.put("serbianItemName", n[1]);
            }
            if (n.length > 2) {
                response.put("englishItemName", n[2]);
            }
        }
        return response;
    }

    /** 44: paper feed by lines. */
    public FiscalResponse command44Variant0Version0(String lines) throws IOException {
        return call(44, nz(lines));
    }

    /** 71: print diagnostic information. */
    public FiscalResponse command71Variant0Version0() throws IOException {
        return call(71, "");
    }

    /** 43: set header/footer line (option then text). */
    public FiscalResponse command43Variant0Version0(String option, String text) throws IOException {
        return call(43, nz(option) + nz(text), "errorCode");
    }

    /** 90: diagnostic information (firmware, checksum, switches, country, serial number, fiscal number). */
    public FiscalResponse command90Variant0Version0() throws IOException {
        return call(90, "", "firmware", "checkSum", "switches", "country", "serialNumber", "fiscalNumber");
    }

    /** 66: language / print option (option then index). */
    public FiscalResponse command66Variant0Version0(String option, String index) throws IOException {
        return call(66, nz(option) + nz(index), "errorCode");
    }

    /** 99: tax registration number. */
    public FiscalResponse command99Variant0Version0() throws IOException {
        return call(99, "", "taxRegistrationNumber");
    }

    /**
     * Reads the status (74) and, when a fiscal receipt is left open (status byte 2, bit 3), pays the
     * rest in cash and closes it.
     */
    public void checkAndResolve() throws IOException {
        customCommand(74, "");
        if ((lastStatus[2] & 0x08) != 0) {
            customCommand(53, "\t");
            customCommand(56, "");
        }
    }
}
