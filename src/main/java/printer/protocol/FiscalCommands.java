package printer.protocol;

import java.math.BigDecimal;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okio.Buffer;
import okio.ByteString;
import v1.FiscalException;

/**
 * Each command builder returns a complete message: a leading marker, a length, the command code,
 * the payload and a two-byte checksum.
 */
public class FiscalCommands {
    
    /**
     * Linear search over SerbianCharMap; a code with no entry yields the character '0', not an
     * error.
     */
    public static char codeToChar(int code) { //from int to char
        for(SerbianCharMap c : SerbianCharMap.values()) {
            if (code == c.getCode()){
                return c.getCharacter();
            }
        }
        return '0';
    }

    /**
     * Case is kept: upper-case letters map to upper-case letters and lower-case to lower-case. The
     * result is then read as hex digit pairs.
     */
    private byte[] encodeSerbian(String text) {
        StringBuilder res = new StringBuilder(text);

        for(int i = 0; i < res.length(); i++) {
            switch (res.charAt(i)) {
                case 'Ž': res.setCharAt(i, 'Ы'); break;
                case 'ž': res.setCharAt(i, 'ы'); break;
                case 'Š': res.setCharAt(i, 'Ю'); break;
                case 'š': res.setCharAt(i, 'ю'); break;
                case 'Č': res.setCharAt(i, 'Э'); break;
                case 'Đ': res.setCharAt(i, 'Ъ'); break;
                case 'č': res.setCharAt(i, 'э'); break;
                case 'đ': res.setCharAt(i, 'ъ'); break;
                case 'Ć': res.setCharAt(i, 'Ь'); break;
                case 'ć': res.setCharAt(i, 'ь'); break;
            }
        }
        return hexToBytes(res.toString());
    }


    /**
     * Create article command buffer
     * @param plu plu code of article
     * @param articleName name of article
     * @param measureCode measure code
     * @param vatCode vat code
     * @param price article price
     * @return command buffer
     * @throws FiscalException if some parameter is invalid
     */
    public byte [] articleCommand(int plu, String articleName, int measureCode, int vatCode, BigDecimal price) throws FiscalException {
        // PLU 0 is accepted here, but buildArticleRead and buildArticleQuantity reject it.
        if(plu < 0 || plu > 75000)
            throw new FiscalException("Invalid plu");

        if(measureCode < 0 || measureCode > 15){
            throw new FiscalException("Invalid measure code");
        }

        if(vatCode < 0 || vatCode > 8){
            throw new FiscalException("Invalid vat code");
        }

        // The limit counts chars, not encoded bytes. A null name throws NullPointerException here,
        // before any FiscalException.
        if(articleName.length() <= 0 || articleName.length() > 32){

            throw new FiscalException("Invalid article name");
        }
        Buffer tmp = new Buffer();
        tmp.O(toLittleEndian(plu, 4));
        for(int i = 0; i < articleName.length(); i++) {
            // Characters missing from SerbianCharMap are sent as code 0.
            int tmpCodeInt = charToCode(articleName.charAt(i));
            tmp.J( tmpCodeInt);
        }
        tmp.O(packNibbles(measureCode, vatCode));
        // Price is sent in hundredths, truncated toward zero: 12.345 gives 1234.
        tmp.O(toLittleEndian(price.multiply(new BigDecimal(100)).intValue(), 4));
        return buildCommand((byte) 12, tmp.F());
    }


    /**
     * Helper function for calculation of byte checksum
     * @param data command buffer
     * @return checksum of command buffer
     * @throws FiscalException if result out of range
     */
    public byte[] buildChecksum(byte[] data) throws FiscalException {
        int sum = 0;
        for(int i = 0; i < data.length; i++) {
            // The & 0xFF makes bytes unsigned, so byte -1 adds 255, not -1.
            sum += (int)(data[i] & 0xFF);
        }

        // The limit keeps the sum within two bytes. At most 257 bytes of 0xFF pass.
        if(sum > 0xFFFF) {

            throw new FiscalException("Invalid checksum for command");
        }
        Buffer tmp = new Buffer();
        tmp.J(sum / 256 % 4096);
        tmp.J(sum % 4096);
        ByteString buf = tmp.m();
        buf.k();
        return buf.w();
    }


    /**
     *
     * @param arr command buffer
     * @return length of the buffer, or 36 if it is null
     */
    public byte lengthOf(byte[] arr) {
        if(arr == null) {
            return 36;
        }
        // The cast keeps only the low 8 bits, so a length of 300 becomes 44.
        return (byte)arr.length;
    }

    public byte[] toLittleEndian(long val, int byteNum) {
        long[] tmp = new long[byteNum];
        for(int i = 0; i < byteNum; i++) {
            // Least significant byte first: val 0x1234 with byteNum 2 gives 0x34, 0x12. Bits above
            // byteNum*8 are dropped.
            tmp[i] = (val >> (i * 8)) & 0xFF;
        }
        Buffer buf = new Buffer();
        for (int i = 0; i < byteNum; i++){
            buf.J((int)tmp[i]);
        }
        return buf.F();
    }

    public byte[] intToBytes(int x) {

        int[] tmp = new int[4];
        // Same order as toLittleEndian(x, 4): 0x01020304 gives 04 03 02 01.
        tmp[3] = (x >> 24) & 0xFF;
        tmp[2] = (x >> 16) & 0xFF;
        tmp[1] = (x >> 8) & 0xFF;
        tmp[0] = (x & 0xFF);

        Buffer buf = new Buffer();
        for (int i = 0; i < 4; i++){
            buf.J(tmp[i]);
        }
        return buf.F();
    }

    public byte[] packNibbles(int n1, int n2) {
        Buffer buf = new Buffer();
        // n1 goes in the high nibble and n2 in the low one: 3 and 2 give 0x32. An n2 above 15
        // would spill into n1's nibble.
        buf.J( (((n1 << 4) + n2) & 0xFF) );
        return buf.F();
    }


    /**
     * Helper function to build a frame with a two-byte length prefix
     * @param commandCode command code
     * @param data data buffer
     * @return byte buffer
     * @throws FiscalException if checksum is out of range
     */
    public byte[] buildFrame(byte commandCode, byte[] data) throws FiscalException {
        // The size counts the command code plus the data: 3 data bytes give 4, written as 04 00.
        int size = data.length + 1;
        Buffer tmp = new Buffer();
        tmp.O(toLittleEndian(size, 2)).J(commandCode).O(data);
        ByteString buf = tmp.m();
        byte[] buf1 = buf.w();
        // The checksum covers size, code and data, not the leading 3.
        ByteString checkSum = ByteString.m(buildChecksum(buf1));
        Buffer tmp1 = new Buffer();
        tmp1.J(3);
        tmp1.S(buf);
        tmp1.S(checkSum);
        return tmp1.F();
    }

    /**
     * Build command buffer
     * @param commandCode command code
     * @param data data buffer
     * @return byte command buffer
     * @throws FiscalException if checksum is out of range
     */
    public byte[] buildCommand(byte commandCode, byte[] data) throws FiscalException {
        Buffer tmp = new Buffer();
        tmp.J(commandCode);
        if(data != null)
            tmp.O(data);
        // The length counts the code plus the data. Null data gives 1.
        byte len = lengthOf(tmp.m().w());
        Buffer tmpCommandBuf = new Buffer();
        if(data != null) {
            tmpCommandBuf.J( len).J( commandCode).O(data);
        } else {
            tmpCommandBuf.J( len).J( commandCode);
        }
        
        ByteString buf = tmpCommandBuf.m();
        // The checksum covers length, code and data, not the leading 2.
        ByteString checkSum = ByteString.m(buildChecksum(buf.w()));
        Buffer tmp1 = new Buffer();
        tmp1.J(2);
        tmp1.S(buf);
        tmp1.S(checkSum);
        return tmp1.F();
    }

    /**
     * Build command 89
     * @return command buffer
     * @throws FiscalException declared by buildCommand
     */
    public byte[] command89() throws FiscalException {
        return buildCommand((byte) 89, null);
    }

    /**
     * Build command 88
     * @return command buffer
     * @throws FiscalException declared by buildCommand
     */
    public byte[] command88() throws FiscalException {
        return buildCommand((byte) 88, null);
    }

    /**
     * Build command 14
     * @return command buffer
     * @throws FiscalException declared by buildCommand
     */
    public byte[] command14() throws FiscalException {
        return buildCommand((byte) 14, null);
    }

    /**
     * Command for reading Article by PLU
     * @param plu PLU code of article
     * @return byte buffer
     * @throws FiscalException if plu is invalid
     */
    public byte[] buildArticleRead(int plu) throws FiscalException {
        if(plu <= 0 || plu > 75000)
            throw new FiscalException("Invalid plu");

        Buffer tmp = new Buffer();
        tmp.O(toLittleEndian(plu, 4));
        return buildFrame((byte) 19, tmp.F());
    }

    /**
     * Encode text to code page single byte array
     * @param text string to encode
     * @param maxCount max symbols count
     * @return byte buffer
     * @throws FiscalException if charset not supported
     */
    public byte[] encodeText(String text, int maxCount) throws FiscalException {
        // Null yields an empty array instead of an exception.
        if (text == null){
            return new byte[0];
        }
        String tmp = text;
        // A maxCount of 0 or less means no truncation.
        if(maxCount > 0 && text.length() > maxCount) {
            tmp = text.substring(0, maxCount);
        }

        try{
            // getting bytes for Serbian language characters
            return encodeSerbian(tmp);

        } catch (UnsupportedCharsetException e) {
            logging.Logger.d(e, "Serbian charset Cp1251 not supported");
            throw new FiscalException("Serbian charset Cp1251 not supported");
        }
    }

    public int charToCode(char ch) { //from char to int
        for(SerbianCharMap c : SerbianCharMap.values()) {
            if (ch == c.getCharacter()){
                return c.getCode();
            }
        }
        return 0;
    }

    /**
     * Build date range command
     * @param d1 first date
     * @param d2 second date
     * @return byte buffer
     * @throws FiscalException declared by buildCommand
     */
    public byte[] buildDateRange(Date d1, Date d2) throws FiscalException {
        String start = "01.01.2000";
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        // Parsing in GMT makes each date midnight GMT of its day.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Only day, month and year are kept, so any time of day is dropped before reparsing.
        CharSequence s1 = android.text.format.DateFormat.format("dd", d1);
        CharSequence s2 = android.text.format.DateFormat.format("MM", d1);
        CharSequence s3 = android.text.format.DateFormat.format("yyyy", d1);
        String d1String = s1 + "." + s2 + "." + s3;

        CharSequence alpha = android.text.format.DateFormat.format("dd", d2);
        CharSequence beta = android.text.format.DateFormat.format("MM", d2);
        CharSequence gamma = android.text.format.DateFormat.format("yyyy", d2);
        String d2String = alpha + "." + beta + "." + gamma;

        Date startDate = null;
        Date date1 = null;
        Date date2 = null;
        try {
            startDate = formatter.parse(start);
            date1 = formatter.parse(d1String);
            date2 = formatter.parse(d2String);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Milliseconds since 01.01.2000: d1 on 02.01.2000 gives 86400000.
        long t1 = date1.getTime() - startDate.getTime();
        long t2 = date2.getTime() - startDate.getTime();

        Buffer tmp = new Buffer();
        tmp.O(toLittleEndian(t1, 8)).O(toLittleEndian(t2, 8));
        return buildCommand((byte) 90, tmp.F());
    }

    public byte[] buildRowText(int font, int row, String text) throws FiscalException{

        // Rows 0 to 192 inclusive are accepted.
        if(row < 0 || row > 192)
            throw new FiscalException("Invalid row number");

        if(text.length() > 108)
            throw new FiscalException("Data overflow");

        Buffer tmp = new Buffer();
        // Passing 0 disables truncation, because the length was already limited to 108 above.
        tmp.J(font).J(row).O(encodeText(text, 0));
        return buildCommand((byte) 43, tmp.F());
    }

    public byte[] buildPortSettings(boolean isMain) throws FiscalException {
        Buffer tmp = new Buffer();
        // The two rates are sent as 4 bytes, least significant first: 115200 becomes 00 C2 01 00.
        tmp.O(toLittleEndian(115200, 4)).O(toLittleEndian(9600, 4));
        // isMain changes only the second of the four trailing values.
        if(isMain == true)
            tmp.J(178).J(12).J(15).J(1);
        else
            tmp.J(178).J(252).J(15).J(1);
        return buildCommand((byte) 110, tmp.F());
    }

    public byte[] hexToBytes(String hexString) {
        Buffer output = new Buffer();
        // Two characters per byte: "0AFF" gives 0x0A, 0xFF. An odd length throws
        // StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
        for (int i = 0; i < hexString.length(); i += 2) {
            String str = hexString.substring(i, i + 2);
            output.J(Integer.parseInt(str, 16));
        }
        return output.F();
    }

    public byte[] buildAmounts(BigDecimal ...amounts) throws FiscalException {
        Buffer tmp = new Buffer();

        for(BigDecimal amount : amounts) {
            // Each amount is in hundredths, truncated toward zero and kept to two bytes. 700.00
            // gives 70000, which is sent as 0x1170 (4464).
            tmp.O(toLittleEndian(amount.multiply(new BigDecimal(100)).longValue(), 2));
        }
        return buildCommand((byte) 31, tmp.F());
    }


    public byte[] buildPair(int a, int b) throws FiscalException {
        Buffer bf = new Buffer();
        // b is written before a.
        bf.J(b).J(a);
        return buildCommand((byte) 44, bf.F());
    }

    public byte[] buildArticleQuantity(int plu, BigDecimal quantity) throws FiscalException {
        if(plu <= 0 || plu > 75000)
            throw new FiscalException("Invalid plu");

        // Quantity is in thousandths: 1.5 gives 1500, so the maximum of 99999 means 99.999.
        int nQuantity = quantity.multiply(new BigDecimal(1000)).intValue();

        if(nQuantity < 0 || nQuantity > 99999)
            throw new FiscalException("Invalid quantity");

        Buffer buffer = new Buffer();
        // PLU and quantity are each 4 bytes, least significant first.
        buffer.O(intToBytes(plu)).O(intToBytes(nQuantity));
        return buildCommand((byte) 50, buffer.F());
    }

}
