package eu.ralsaren.galebprinter.printer;

import eu.ralsaren.galebprinter.model.TaxGroup;

import java.io.ByteArrayOutputStream;

/**
 * Builds the command frames of the Galeb (Datecs protocol) fiscal printer:
 * 01 LEN SEQ CMD DATA 05 BCC(4 nibbles + 0x30) 03, LEN = 0x20 + 4 + data length, SEQ 0x20..0x7F
 * (advanced by incrementCounter). Text is Windows-1251 with the Serbian Latin letters
 * Č č Ć ć Đ đ Š š Ž ž sent at the codes of Э э Ь ь Ъ ъ Ю ю Ы ы, as app/printer5/PrinterCommands does.
 * Command codes and data layouts follow app/printer5/PrinterCommands where it has the command and
 * the Datecs fiscal printer protocol otherwise (marked "guess" where the Galeb layout is unknown).
 */
public class PrinterCommand {

    private int sequence = 0x20;

    /** Next sequence number (0x20..0x7F, then 0x20 again). */
    public void incrementCounter() {
        sequence = sequence >= 0x7F ? 0x20 : sequence + 1;
    }

    // ------------------------------------------------------------------ framing

    private byte[] frame(int code, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x20 + 4 + data.length);
        body.write(sequence);
        body.write(code);
        body.write(data, 0, data.length);
        body.write(0x05);
        byte[] b = body.toByteArray();
        int sum = 0;
        for (byte x : b) {
            sum += x & 0xFF;
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x01);
        f.write(b, 0, b.length);
        f.write(0x30 + ((sum >> 12) & 0x0F));
        f.write(0x30 + ((sum >> 8) & 0x0F));
        f.write(0x30 + ((sum >> 4) & 0x0F));
        f.write(0x30 + (sum & 0x0F));
        f.write(0x03);
        return f.toByteArray();
    }

    private static byte[] text(String s, int maxLength) {
        if (s == null) {
            return new byte[0];
        }
        if (maxLength > 0 && s.length() > maxLength) {
            s = s.substring(0, maxLength);
        }
        StringBuilder t = new StringBuilder(s);
        for (int i = 0; i < t.length(); i++) {
            switch (t.charAt(i)) {
                case '\u0106': t.setCharAt(i, '\u042C'); break;
                case '\u0107': t.setCharAt(i, '\u044C'); break;
                case '\u010C': t.setCharAt(i, '\u042D'); break;
                case '\u010D': t.setCharAt(i, '\u044D'); break;
                case '\u0110': t.setCharAt(i, '\u042A'); break;
                case '\u0111': t.setCharAt(i, '\u044A'); break;
                case '\u0160': t.setCharAt(i, '\u042E'); break;
                case '\u0161': t.setCharAt(i, '\u044E'); break;
                case '\u017D': t.setCharAt(i, '\u042B'); break;
                case '\u017E': t.setCharAt(i, '\u044B'); break;
                default: break;
            }
        }
        return t.toString().getBytes(Config.charset);
    }

    private byte[] frame(int code, String data) {
        return frame(code, text(data, 0));
    }

    // ------------------------------------------------------------------ status and display

    /** 0x4A status; W = wait for the printing to finish, X = answer at once. */
    public byte[] status(boolean waitForPrinting) {
        return frame(0x4A, waitForPrinting ? "W" : "X");
    }

    /** 0x21 clear the customer display. */
    public byte[] clearDisplay() {
        return frame(0x21, (byte[]) null);
    }

    /** 0x2F upper display line (20 characters). */
    public byte[] displayHigherLine(String line) {
        return frame(0x2F, text(line, 20));
    }

    /** 0x23 lower display line (20 characters). */
    public byte[] displayLowerLine(String line) {
        return frame(0x23, text(line, 20));
    }

    /** 0x64 whole display text (two lines of 20; guess). */
    public byte[] displayText(String text) {
        return frame(0x64, text(text, 40));
    }

    /** 0x5A diagnostic information; 1 = compute the firmware control sum. */
    public byte[] diagnostics(boolean calculateControlAmount) {
        return frame(0x5A, calculateControlAmount ? "1" : "0");
    }

    /** 0x63 tax identification number. */
    public byte[] getTaxIdentificationNumber() {
        return frame(0x63, (byte[]) null);
    }

    /** 0x71 number of the last printed document. */
    public byte[] getLastPrintedDocumentNumber() {
        return frame(0x71, (byte[]) null);
    }

    // ------------------------------------------------------------------ fiscal receipt

    /** 0x30 open a fiscal receipt: operator, password, till. */
    public byte[] startFiscalPrint(int operatorCode, String operatorPassword, int tillNumber) {
        return frame(0x30, operatorCode + "," + (operatorPassword == null ? "" : operatorPassword) + "," + tillNumber);
    }

    /**
     * 0x34 sale of a programmed article with display: [-]PLU*quantity#price; correction (the
     * leading "-") voids that sale (layout guess).
     */
    public byte[] registerSaleAndUpdateDisplay(boolean correction, int plu, String quantity, String price) {
        StringBuilder d = new StringBuilder();
        if (correction) {
            d.append('-');
        }
        d.append(plu);
        if (quantity != null) {
            d.append('*').append(quantity);
        }
        if (price != null) {
            d.append('#').append(price);
        }
        return frame(0x34, d.toString());
    }

    /** 0x34 void of the last sale on the open receipt (guess). */
    public byte[] registerSaleAndUpdateDisplayDeleteLastItem() {
        return frame(0x34, "-");
    }

    /** 0x34 void of the first sale on the open receipt (guess). */
    public byte[] registerSaleAndUpdateDisplayDeleteFirstItem() {
        return frame(0x34, "+");
    }

    /** 0x35 payment: paid mode and amount; both null pays the rest in cash. */
    public byte[] recordPayment(String paidMode, String amount) {
        return frame(0x35, (paidMode == null ? "" : paidMode) + (amount == null ? "" : amount));
    }

    /** 0x38 close the fiscal receipt. */
    public byte[] endFiscalPrint() {
        return frame(0x38, (byte[]) null);
    }

    // ------------------------------------------------------------------ non-fiscal receipt, paper

    /** 0x26 open a non-fiscal receipt. */
    public byte[] startUnfiscalizedPrint() {
        return frame(0x26, (byte[]) null);
    }

    /** 0x2A free text line on the non-fiscal receipt (30 characters). */
    public byte[] printUnfiscalizedFreeText(String line) {
        return frame(0x2A, text(line, 30));
    }

    /** 0x27 close the non-fiscal receipt. */
    public byte[] endUnfiscalizedPrint() {
        return frame(0x27, (byte[]) null);
    }

    /** 0x2C paper feed by lines. */
    public byte[] movePaper(int lines) {
        return frame(0x2C, String.valueOf(lines));
    }

    /** 0x2C paper feed by the printer's default. */
    public byte[] movePaper() {
        return frame(0x2C, (byte[]) null);
    }

    // ------------------------------------------------------------------ articles

    /** 0x6B program an article: P (or p to print the PLU), tax group, PLU, price, name. */
    public byte[] defineAndRecordArticle(TaxGroup taxGroup, int plu, String price, String name, boolean printPluCode) {
        if (plu < 1 || plu > 65023) {
            throw new IllegalArgumentException("Invalid plu");
        }
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.write(printPluCode ? 'p' : 'P');
        d.write(taxGroup.getCode());
        byte[] rest = text(plu + "," + price + "," + name, 0);
        d.write(rest, 0, rest.length);
        return frame(0x6B, d.toByteArray());
    }

    /** 0x6B read an article. */
    public byte[] getArticle(int plu) {
        return frame(0x6B, "R" + plu);
    }

    /** 0x6B delete an article. */
    public byte[] deleteArticle(int plu) {
        return frame(0x6B, "D" + plu);
    }

    /** 0x6B delete all articles. */
    public byte[] deleteAllArticles() {
        return frame(0x6B, "DA");
    }

    // ------------------------------------------------------------------ reports, header/footer, logo

    /**
     * 0x45 daily report: 0 = with clearing (Z), 1 = without; N keeps operators, A clears article
     * sums. clearData must be given when either of the others is.
     */
    public byte[] dailyFiscalReport(Boolean clearData, Boolean keepOperators, Boolean clearArticleSums) {
        if (clearData == null && (keepOperators != null || clearArticleSums != null)) {
            throw new IllegalArgumentException("Clear data must be provided if you want to set keepOperators or clearArticleSums");
        }
        String p = "";
        if (clearData != null) {
            p += clearData ? "0" : "1";
        }
        if (keepOperators != null && keepOperators) {
            p += "N";
        }
        if (clearArticleSums != null && clearArticleSums) {
            p += "A";
        }
        return frame(0x45, p);
    }

    /** 0x2B footer line lineNo (1 or 2, sent as option 6 or 7). */
    public byte[] setFooter(String text, int lineNo) {
        return frame(0x2B, (char) ('5' + lineNo) + (text == null ? "" : text));
    }

    /** 0x2B L1 / L0: print the graphical logo on receipts or not. */
    public byte[] setPrintLogo(boolean print) {
        return frame(0x2B, print ? "L1" : "L0");
    }

    /** 0x73 one row (0..95) of the graphical logo, as hex text. */
    public byte[] setGraphicalLogo(int row, String rowData) {
        if (row < 0 || row > 95) {
            throw new IllegalArgumentException("Invalid row number");
        }
        return frame(0x73, row + "," + rowData);
    }
}
