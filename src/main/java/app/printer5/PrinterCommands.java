package app.printer5;

import app.printer4.ResponseCode;
import java.nio.charset.UnsupportedCharsetException;
import logging.DeviceLog;
import okio.Buffer;
import okio.ByteString;

/**
 * Builds framed command byte arrays. Every frame reads the one static sequence, so all instances
 * share a single counter.
 */
public class PrinterCommands {

    /**
     * Starts one below 0x20, so the first constructed instance sends sequence 0x20.
     */
    private static int sequence = 0x1F;

    public PrinterCommands() {
        // Each new instance moves to the next sequence value. Building commands never advances it.
        advanceSequence();
    }

    // Replace Serbian Latin letters with Cyrillic substitutes and encode the text as Cp1251
    private byte[] toCyrillic(String message) {
        // Only these ten code points change. Any other character missing from Cp1251 becomes the
        // charset's substitute byte in getBytes. Cp1251 uses one byte per character.
        StringBuilder t = new StringBuilder(message);
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            switch (ch) {
                case 0x0106:
                    t.setCharAt(i, (char) 0x042C);
                    break;
                case 0x0107:
                    t.setCharAt(i, (char) 0x044C);
                    break;
                case 0x010C:
                    t.setCharAt(i, (char) 0x042D);
                    break;
                case 0x010D:
                    t.setCharAt(i, (char) 0x044D);
                    break;
                case 0x0110:
                    t.setCharAt(i, (char) 0x042A);
                    break;
                case 0x0111:
                    t.setCharAt(i, (char) 0x044A);
                    break;
                case 0x0160:
                    t.setCharAt(i, (char) 0x042E);
                    break;
                case 0x0161:
                    t.setCharAt(i, (char) 0x044E);
                    break;
                case 0x017D:
                    t.setCharAt(i, (char) 0x042B);
                    break;
                case 0x017E:
                    t.setCharAt(i, (char) 0x044B);
                    break;
            }
        }
        return t.toString().getBytes(PrinterCharsets.CP1251);
    }

    // Checksum as four digits, each nibble offset by 0x30
    public byte[] encodeChecksum(byte[] data) throws PrinterBusyException {
        int cs = 0;
        for (byte aData : data) {
            // The mask reads each byte as 0..255. Without it, bytes above 0x7F would subtract from
            // the sum.
            cs += ((int) aData) & 0xFF;
        }
        // Four nibbles hold at most 0xFFFF.
        if (cs > 0xFFFF) {
            throw new PrinterBusyException("Invalid checksum for command");
        }
        Buffer cB = new Buffer();
        // Example: a sum of 0x1A3 gives 0x30, 0x31, 0x3A, 0x33. A nibble above 9 yields a
        // character past '9', not a hex letter.
        cB.writeByte(0x30 + (cs / 0x1000));
        cB.writeByte(0x30 + ((cs / 0x100) % 0x10));
        cB.writeByte(0x30 + ((cs / 0x10) % 0x10));
        cB.writeByte(0x30 + (cs % 0x10));
        ByteString cBuilder = cB.readByteString();
        cBuilder.hex();
        return cBuilder.toByteArray();
    }

    // length byte includes all bytes in request, except SOH, ETX and checksum
    public byte lengthByte(byte[] payload) {
        if (payload == null) {
            // With no payload, the length, sequence, code and 0x05 bytes give 0x20 + 4 = 0x24.
            return 0x20 + 0x04;
        }
        int len = 0x20 + payload.length + 4;
        // Example: a 3-byte payload gives 0x27. Only the low byte is kept, so totals above 0xFF
        // wrap.
        return (byte) (len & 0xFF);
    }

    /**
     * Command for reading current printer status
     */
    public byte[] status() throws PrinterBusyException {
        return buildCommand((byte) 0x21, null);
    }

    /**
     * Base of every command send to printer
     */
    public byte[] buildCommand(byte code, byte[] payload) throws PrinterBusyException {
        Buffer data = new Buffer();
        data.writeByte(lengthByte(payload));
        // The sequence is already kept in the 0x20..0x7F range, so it is sent as is.
        data.writeByte(sequence);
        data.writeByte(code);
        if (payload != null) {
            data.write(payload);
        }
        // This terminator is one of the four bytes counted in lengthByte and is part of the
        // checksum.
        data.writeByte(0x05);
        ByteString bytes = data.readByteString();
        // The checksum covers the length byte through 0x05. It excludes the leading 0x01 and the
        // trailing 0x03.
        ByteString checksum = ByteString.of(encodeChecksum(bytes.toByteArray()));

        // Final data, encapsulate all inside SOH and ETX
        Buffer cmd = new Buffer();
        cmd.writeByte(0x01).write(bytes).write(checksum).writeByte(0x03);

        return cmd.readByteArray();
    }

    /**
     * Clears the printer for a new operation <br/>
     * All arguments can be null, but clearData must be provided if keepOperators or clearArticleSums is sent.
     *
     * @param clearData        Clear data.
     * @param keepOperators    Keep operators.
     * @param clearArticleSums Clear Article sums.
     */
    public byte[] clearData(Boolean clearData, Boolean keepOperators, Boolean clearArticleSums) throws PrinterBusyException {
        // The flags are appended after the clearData character, so they cannot be sent alone.
        if (clearData == null && (keepOperators != null || clearArticleSums != null)) {
            throw new PrinterBusyException("Clear data must be provided if you want to set keepOperators or clearArticleSums");
        }
        String parameters = "";
        if (clearData != null) {
            // The meaning is inverted: true sends "0" and false sends "1". Example: (true, true,
            // null) gives "0N".
            parameters += clearData ? "0" : "1";
        }
        if (keepOperators != null && keepOperators) {
            parameters += "N";
        }
        if (clearArticleSums != null && clearArticleSums) {
            parameters += "A";
        }
        return buildCommand((byte) 0x45, encodeText(parameters, 0));
    }

    /**
     * Programs an article under the given PLU code
     */
    public byte[] programArticle(ResponseCode qty, int pluCode, String price, String articleName, boolean printPluCode) throws PrinterBusyException {
        // readArticle enforces the same PLU range.
        if (pluCode < 1 || pluCode > 65023) {
            throw new PrinterBusyException("Invalid plu");
        }
        if (price == null || price.length() > 10) {
            throw new PrinterBusyException("Invalid price");
        }
        if (articleName == null || articleName.length() > 32) {
            throw new PrinterBusyException("Invalid article name");
        }
        Buffer data = new Buffer();
        try {
            // Lowercase "p" is sent when printPluCode is true.
            data.writeString(printPluCode ? "p" : "P", PrinterCharsets.CP1251);
        } catch (UnsupportedCharsetException e) {
            DeviceLog.error(e, "Serbian charset Cp1251 not supported");
            throw new PrinterBusyException("Serbian charset Cp1251 not supported");
        }
        data.writeByte(qty.getValue());
        // Example: PLU 12, price "9.99" and name "Tea" give "12,9.99,Tea", placed after the mode
        // letter and the quantity byte.
        data.write(encodeText(pluCode + "," + price + "," + articleName, 0));
        return buildCommand((byte) 0x6B, data.readByteArray());
    }

    public byte[] dailyReport() throws PrinterBusyException {
        return buildCommand((byte) 0x6B, encodeText("D", 0));
    }

    public byte[] setHeaderLine(String headerLine) throws PrinterBusyException {
        // Header and footer text is cut to 20 characters before encoding.
        return buildCommand((byte) 0x2F, encodeText(headerLine, 20));
    }

    public byte[] setFooterLine(String footerLine) throws PrinterBusyException {
        return buildCommand((byte) 0x23, encodeText(footerLine, 20));
    }

    public byte[] printReport() throws PrinterBusyException {
        return buildCommand((byte) 0x38, null);
    }

    public byte[] cancelReceipt() throws PrinterBusyException {
        return buildCommand((byte) 0x27, null);
    }

    public byte[] readArticle(int pluCode) throws PrinterBusyException {
        if (pluCode < 1 || pluCode > 65023) {
            throw new PrinterBusyException("Invalid plu");
        }
        return buildCommand((byte) 0x6B, encodeText("R" + pluCode, 0));
    }

    public byte[] encodeText(String data, int cropToLength) throws PrinterBusyException {
        if (data == null) {
            return new byte[0];
        }
        // A crop length of 0 or less leaves the text whole. Cropping counts characters before
        // substitution, which here equals bytes.
        if (cropToLength > 0 && data.length() > cropToLength) {
            data = data.substring(0, cropToLength);
        }
        try {
            return toCyrillic(data);
        } catch (UnsupportedCharsetException e) {
            DeviceLog.error(e, "Serbian charset Cp1251 not supported");
            throw new PrinterBusyException("Serbian charset Cp1251 not supported");
        }
    }

    /**
     * Advance the sequence within 0x20-0x7F, restart at 0x20 after 0x7F has been reached
     */
    public void advanceSequence() {
        sequence++;
        if (sequence >= 0x80) {
            sequence = 0x20;
        }
    }

    /**
     * Print a line to the receipt
     *
     * @param lineText Print line.
     */
    public byte[] printLine(String lineText) throws PrinterBusyException {
        // Text past 30 characters is dropped.
        return buildCommand((byte) 0x2A, encodeText(lineText, 30));
    }

    /**
     * Builds the payment command
     *
     * @param paidCode    can be one of [P,C,D], or null.
     * @param amountPaidM Paid amount, required if paidCode is sent
     */
    public byte[] payment(String paidCode, String amountPaidM) throws PrinterBusyException {
        if (paidCode != null && (!paidCode.equals("P") && !paidCode.equals("C") && !paidCode.equals("D"))) {
            throw new PrinterBusyException("Invalid paid mode (P,C,D)");
        }

        // An amount without a code is allowed and is sent alone. When both are null, the payload
        // is empty.
        if (paidCode != null && amountPaidM == null) {
            throw new PrinterBusyException("Amount can not be null if paid code is sent");
        }

        String p = "";
        p += paidCode == null ? "" : paidCode;
        p += amountPaidM == null ? "" : amountPaidM;
        return buildCommand((byte) 0x35, encodeText(p, 0));

    }

    /**
     * Reads the version of application
     */
    public byte[] readVersion() throws PrinterBusyException {
        return buildCommand((byte) 0x34, encodeText("VL", 0));
    }

    /**
     * Set the line row text
     *
     * @param row  Display row between 0 and 95
     * @param data Data to be displayed (up to 108 chars)
     */
    public byte[] setDisplayRow(int row, String data) throws PrinterBusyException {
        if (row < 0 || row > 95) {
            throw new PrinterBusyException("Invalid row number");
        }
        // data must not be null. The 108 limit covers data only; the row number and comma come on
        // top of it.
        if (data.length() > 108) {
            throw new PrinterBusyException("Data overflow");
        }
        return buildCommand((byte) 0x73, encodeText(row + "," + data, 0));
    }

    /**
     * Sets the LED state
     *
     * @param state true=LED is ON, false=LED is OFF
     */
    public byte[] setLedState(boolean state) throws PrinterBusyException {
        return buildCommand((byte) 0x2B, encodeText("L" + (state ? "1" : "0"), 0));
    }

    /**
     * Sends command to cut paper on printer
     */
    public byte[] cutPaper() throws PrinterBusyException {
        return buildCommand((byte) 0x26, null);
    }

    /**
     * Sets the text rendering mode on the display
     *
     * @param white true=white, false=black
     */
    public byte[] setDisplayMode(Boolean white) throws PrinterBusyException {
        // null sends 0x4A with an empty payload.
        return buildCommand((byte) 0x4A, encodeText(white != null ? (white ? "W" : "X") : null, 0));
    }


}
