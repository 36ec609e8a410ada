/*
 * Builds the byte frames the printer expects and converts between characters and the printer's
 * one-byte codes through the CharacterCode table. A short frame is 0x02, a one-byte length, the
 * command, the data and a two-byte checksum. A long frame starts with 0x03 and has a two-byte
 * length. Numbers are written low byte first by longToBytes or intToBytes. Each build method
 * validates its arguments, packs a payload, and hands it to buildFrame or buildLongFrame, which
 * add the length and checksum.
 */
package app.printer6;

import android.text.format.DateFormat;

import java.math.BigDecimal;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import bytes.BarcodeEncoder;
import bytes.ByteBuilder;
import exceptions.CommandException;
import logging.DeviceLog;
import lombok.SneakyThrows;

public class PrinterCommands {

    /**
     * Scans CharacterCode in order and returns the first match. An unknown code gives '0'.
     */
    public static char byteToChar(int pos) {
        for (CharacterCode set : CharacterCode.values()) {
            if (pos == set.getCode()) {
                return set.getChar();
            }
        }
        return '0';
    }

    // Swaps Serbian Latin letters for Cyrillic ones, then decodes the text as hex.
    private byte[] encodeText(String text) {
        StringBuilder temp = new StringBuilder(text);
        for (int i = 0; i < temp.length(); i++) {
            switch (temp.charAt(i)) {
                case 'Č':
                    temp.setCharAt(i, 'Э');
                    break;
                case 'č':
                    temp.setCharAt(i, 'э');
                    break;
                case 'Ć':
                    temp.setCharAt(i, 'Ь');
                    break;
                case 'ć':
                    temp.setCharAt(i, 'ь');
                    break;
                case 'Đ':
                    temp.setCharAt(i, 'Ъ');
                    break;
                case 'đ':
                    temp.setCharAt(i, 'ъ');
                    break;
                case 'Š':
                    temp.setCharAt(i, 'Ю');
                    break;
                case 'š':
                    temp.setCharAt(i, 'ю');
                    break;
                case 'Ž':
                    temp.setCharAt(i, 'Ы');
                    break;
                case 'ž':
                    temp.setCharAt(i, 'ы');
                    break;
            }
        }
        // hexToBytes expects pairs of hex digits.
        return hexToBytes(temp.toString());
    }

    @SneakyThrows
    public byte[] buildArticleCommand(int articlePlu, String articleName, int measure, int vatGroup, BigDecimal articlePrice) {
        if (articlePlu < 0 || articlePlu > 75000) {
            throw new CommandException("Invalid plu");
        }
        if (measure < 0 || measure > 0xf) {
            throw new CommandException("Invalid measure code");
        }
        if (vatGroup < 0 || vatGroup > 8) {
            throw new CommandException("Invalid vat code");
        }
        if (articleName.length() <= 0 || articleName.length() > 32) {
            throw new CommandException("Invalid article name");
        }
        ByteBuilder bytes = new ByteBuilder();
        bytes.append(this.longToBytes(articlePlu, 4));
        for (int i = 0; i < articleName.length(); i++) {
            // Characters missing from CharacterCode are sent as code 0.
            int c = charToCode(articleName.charAt(i));
            bytes.append(c);
        }
        bytes.append(this.measureVatByte(measure, vatGroup));
        // The price is converted to hundredths with the fraction dropped, so 1.235 becomes 123.
        // For example, 12.34 is sent as D2 04 00 00.
        bytes.append(this.longToBytes(articlePrice.multiply(new BigDecimal(100)).intValue(), 4));
        byte[] data = this.buildFrame((byte) 0x0c, bytes.toByteArray());
        return data;
    }

    // Byte sum of the message as two bytes, high byte first.
    public byte[] buildChecksum(byte[] messageBytes) throws CommandException {
        // Bytes are summed unsigned. For example, an info request's length 01 and command 59 sum
        // to 0x5A, which gives 00 5A.
        int sum = 0;
        for (byte b : messageBytes) {
            sum += b & 0xff;
        }
        // A sum above 0xffff cannot fit in two bytes, so it throws.
        if (sum > 0xffff) {
            throw new CommandException("Invalid checksum for command");
        }
        ByteBuilder bytes = new ByteBuilder();
        bytes.append(sum / 256 % 4096);
        bytes.append(sum % 4096);
        BarcodeEncoder result = bytes.build();
        result.toHexString();
        return result.toByteArray();
    }

    public byte lengthOf(byte[] bytes) {
        if (bytes == null) {
            // Null gives 0x24. Otherwise the length is cut to one byte, so a length of 256 would
            // become 0.
            return (byte) 0x24;
        }
        return (byte) bytes.length;
    }

    /**
     * Writes the lowest length bytes of value, low byte first, and drops any higher bits. For
     * example, (0x1234, 2) gives 34 12.
     */
    public byte[] longToBytes(long value, int length) {
        long[] tmp = new long[length];
        for (int i = 0; i < length; i++) {
            tmp[i] = value >> (i * 8) & 0xff;
        }
        ByteBuilder bytes = new ByteBuilder();
        for (int i = 0; i < length; i++) {
            bytes.append((int) tmp[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * Produces the same result as longToBytes(value, 4): four bytes, low byte first.
     */
    public byte[] intToBytes(int value) {
        int[] tmp = new int[4];
        tmp[3] = value >> 24 & 0xff;
        tmp[2] = value >> 16 & 0xff;
        tmp[1] = value >> 8 & 0xff;
        tmp[0] = value & 0xff;
        ByteBuilder bytes = new ByteBuilder();
        for (int i = 0; i < 4; i++) {
            bytes.append((int) tmp[i]);
        }
        return bytes.toByteArray();
    }

    public byte[] measureVatByte(int measure, int vatGroup) {
        ByteBuilder bytes = new ByteBuilder();
        // & binds after +, so this computes (measure*16 + vatGroup) & 0xff. For example, measure 2
        // and VAT 3 give 0x23.
        bytes.append(measure * 0x10 + vatGroup & 0xff);
        return bytes.toByteArray();
    }

    // Frame: 0x03, two-byte length, command, data, checksum.
    public byte[] buildLongFrame(byte command, byte[] data) throws CommandException {
        // The length counts the command and the data, not the length bytes. For example, 4 data
        // bytes give 05 00.
        int length = 1 + data.length;
        ByteBuilder bytes = new ByteBuilder();
        bytes.append(this.longToBytes(length, 2))
                .append(command)
                .append(data);
        BarcodeEncoder message = bytes.build();
        // The checksum covers the length, the command and the data, but not the 0x03 start byte.
        BarcodeEncoder checksum = BarcodeEncoder.of(this.buildChecksum(message.toByteArray()));
        ByteBuilder frame = new ByteBuilder();
        frame.append((byte) 0x03).append(message).append(checksum);
        return frame.toByteArray();
    }

    // Frame: 0x02, one-byte length, command, data, checksum.
    public byte[] buildFrame(byte command, byte[] data) throws CommandException {
        ByteBuilder bytes = new ByteBuilder();
        bytes.append(command);
        if(data != null) {
            bytes.append(data);
        }
        // The length counts the command plus any data, so a frame without data has length 1.
        byte length = this.lengthOf(bytes.build().toByteArray());
        ByteBuilder _bytes = new ByteBuilder();
        if(data != null) {
            _bytes.append(length).append(command).append(data);
        }else {
            _bytes.append(length).append(command);
        }
        BarcodeEncoder message = _bytes.build();
        BarcodeEncoder checksum = BarcodeEncoder.of(this.buildChecksum(message.toByteArray()));
        ByteBuilder frame = new ByteBuilder();
        frame.append((byte) 0x02).append(message).append(checksum);
        return frame.toByteArray();
    }

    /**
     * The info (0x59), fiscal info (0x58) and state (0x0e) requests are short frames with no data.
     * For example, 0x59 becomes 02 01 59 00 5A.
     */
    public byte[] buildInfoRequest() throws CommandException {
        return this.buildFrame((byte) 0x59, null);
    }

    public byte[] buildFiscalInfoRequest() throws CommandException {
        return this.buildFrame((byte) 0x58, null);
    }

    public byte[] buildStateRequest() throws CommandException {
        return this.buildFrame((byte) 0x0e, null);
    }

    @SneakyThrows
    public byte[] buildArticleReadCommand(int articlePlu) {
        if (articlePlu <= 0 || articlePlu > 75000) {
            throw new CommandException("Invalid plu");
        }
        ByteBuilder bytes = new ByteBuilder();
        bytes.append(this.longToBytes(articlePlu, 4));
        byte[] data = this.buildLongFrame((byte) 0x13, bytes.toByteArray());
        return data;
    }

    /**
     * An unknown character gives 0, which is the reverse of byteToChar's fallback.
     */
    public int charToCode(char ch) {
        for (CharacterCode set : CharacterCode.values()) {
            if (ch == set.getChar()) {
                return set.getCode();
            }
        }
        return 0;
    }

    /**
     * Null gives an empty array. A maxLength of 0 or below means no limit, and a positive one cuts
     * the text before encoding.
     */
    public byte[] encodeString(String text, int maxLength) throws CommandException {
        if (text == null) {
            return new byte[0];
        }
        text = maxLength > 0 && text.length() > maxLength ? text.substring(0, maxLength) : text;
        try {
            byte[] data = this.encodeText(text);
            return data;
        } catch (UnsupportedCharsetException error) {
            DeviceLog.error(error, "Serbian charset Cp1251 not supported");
            throw new CommandException("Serbian charset Cp1251 not supported");
        }
    }

    // Both dates are sent as milliseconds since 01.01.2000 GMT.
    public byte[] buildReportCommand(Date from, Date to) throws CommandException {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The day, month and year are taken in the device's local zone and then parsed as GMT
        // midnight, so the time of day is dropped. For example, 02.01.2000 gives 86400000 ms.
        String frmDay = DateFormat.format("dd", from) + "." +
                DateFormat.format("MM", from) + "." +
                DateFormat.format("yyyy", from);
        String toDay = DateFormat.format("dd", to) + "." +
                DateFormat.format("MM", to) + "." +
                DateFormat.format("yyyy", to);

        Date fromDate = null, toDate = null, epoh = null;

        try {
            epoh = formatter.parse("01.01.2000");
            fromDate = formatter.parse(frmDay);
            toDate = formatter.parse(toDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long timeframe0 = fromDate.getTime() - epoh.getTime();
        long timeframe1 = toDate.getTime() - epoh.getTime();
        ByteBuilder bytes = new ByteBuilder();
        // Each offset takes 8 bytes, low byte first, so the 0x5a payload is 16 bytes.
        bytes.append(this.longToBytes(timeframe0, 8))
                .append(this.longToBytes(timeframe1, 8));
        byte[] data = this.buildFrame((byte) 0x5a, bytes.toByteArray());
        return data;
    }

    public byte[] buildLogoRowCommand(int pictureNumber, int rowNumber, String rowData) throws CommandException {
        // Rows 0..192 are accepted. The row data is hex text of at most 108 characters, which is
        // at most 54 bytes after encoding.
        if (rowNumber < 0 || rowNumber > 192) {
            throw new CommandException("Invalid row number");
        }
        if (rowData.length() > 108) {
            throw new CommandException("Data overflow");
        }
        ByteBuilder bytes = new ByteBuilder();
        bytes.append(pictureNumber)
                .append(rowNumber)
                .append(this.encodeString(rowData, 0));
        byte[] data = this.buildFrame((byte) 0x2b, bytes.toByteArray());
        return data;
    }

    public byte[] buildInitCommand(boolean userConfirmation) throws CommandException {
        ByteBuilder bytes = new ByteBuilder();
        // The payload is two 4-byte little-endian values, then 0xb2, a confirmation flag (0x0c
        // when requested, otherwise 0xfc), 0x0f and 0x01.
        bytes.append(this.longToBytes(115200, 4))
                .append(this.longToBytes(9600, 4))
                .append(0xb2)
                .append(userConfirmation ? 0x0c : 0xfc)
                .append(0x0f)
                .append(0x01);
        byte[] data = this.buildFrame((byte) 0x6e, bytes.toByteArray());
        return data;
    }

    /**
     * Each pair of hex digits becomes one byte, so "0AFF" gives {0x0A, 0xFF}. An odd length throws
     * on the last substring, and non-hex characters throw NumberFormatException.
     */
    public byte[] hexToBytes(String data) {
        ByteBuilder bytes = new ByteBuilder();
        for (int i = 0; i < data.length(); i += 2) {
            String hexStr = data.substring(i, i + 2);
            int dec = Integer.parseInt(hexStr, 16);//hex to dec
            bytes.append(dec);
        }
        return bytes.toByteArray();
    }

    public byte[] buildVatCommand(BigDecimal ... rates) throws CommandException {
        ByteBuilder bytes = new ByteBuilder();
        for (BigDecimal rate : rates) {
            // Each rate is converted to hundredths, truncated, and written as two bytes low first.
            // For example, 20 becomes 2000, which is sent as D0 07. With no rates, the frame
            // carries only the command.
            bytes.append(this.longToBytes(rate.multiply(new BigDecimal(100)).longValue(), 2));
        }
        byte[] data = this.buildFrame((byte) 0x1f, bytes.toByteArray());
        return data;
    }

    public byte[] buildRecordCommand(int height, int displayTime) throws CommandException {
        ByteBuilder bytes = new ByteBuilder();
        // The display time is written before the height.
        bytes.append(displayTime).append(height);
        byte[] data = this.buildFrame((byte) 0x2c, bytes.toByteArray());
        return data;
    }

    public byte[] buildQuantityCommand(int articlePlu, BigDecimal articleQuantity) throws CommandException {
        if (articlePlu <= 0 || articlePlu > 75000) {
            throw new CommandException("Invalid plu");
        }

        // The quantity is converted to thousandths with the fraction dropped, so the range
        // 0..99999 allows up to 99.999. For example, 1.5 gives 1500, which is sent as DC 05 00 00.
        int quantity = articleQuantity.multiply(new BigDecimal(1000)).intValue();
        if (quantity < 0 || quantity > 99999) {
            throw new CommandException("Invalid quantity");
        }
        ByteBuilder data = new ByteBuilder();
        data.append(this.intToBytes(articlePlu)).append(this.intToBytes(quantity));
        return this.buildFrame((byte) 0x32, data.toByteArray());
    }

}
