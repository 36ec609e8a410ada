package eu.ralsaren.hcpprinterp2ds.printer;

import android.text.format.DateFormat;

import eu.ralsaren.hcpprinterp2ds.PrinterCommandException;
import eu.ralsaren.hcpprinterp2ds.model.HcpArticle;

import java.math.BigDecimal;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import okio.Buffer;
import okio.ByteString;

import timber.log.Timber;

/**
 * Builds complete printer command frames as byte arrays. The class has no instance fields, and
 * each method returns a freshly built frame.
 */
public class PrinterCommand {

    /**
     * Each code is the single command byte that follows the length in a frame. Several names share
     * a value (0x0C, 0x14, 0x16, 0x67, 0x68), so the code alone does not tell them apart.
     */
    public static final byte TIME_SETTING = 0x01;
    public static final byte READING_TIME = 0x02;
    public static final byte READING_DATA_ABOUT_FISCALIZATION = 0x03;
    public static final byte PLU_PRICE_CHANGE = 0x0B;
    public static final byte ARTICLE_PROGRAMMING = 0x0C;
    public static final byte FAST_PLU_PROGRAMMING = 0x0C;
    public static final byte FAST_PLU_DELETE = 0x0D;
    public static final byte DELETING_ARTICLE = 0x0E;
    public static final byte HEADER_PROGRAMMING = 0x14;
    public static final byte READING_HEADER = 0x14;
    public static final byte ARTICLE_PRINTING = 0x15;
    public static final byte FAST_PLU_READING = 0x13;
    public static final byte ADVERTISEMENT_PROGRAMMING = 0x16;
    public static final byte ADVERTISEMENT_READING = 0x16;
    public static final byte HEADER_PRINTING = 0x18;
    public static final byte NON_FISCAL_TEXT_PRINTING = 0x1A;
    public static final byte CUTTING_PAPER = 0x1B;
    public static final byte TURNING_PRINTHEAD = 0x1C;
    public static final byte DISPLAY_SUBTOTAL = 0x1D;
    public static final byte ADVERTISEMENT_PRINTING = 0x19;
    public static final byte VAT_PROGRAMMING = 0x1F;
    public static final byte READING_VAT_VALUES = 0x20;
    public static final byte VOIDING_SOLD_ARTICLE = 0x32;
    public static final byte PAYING = 0x33;
    public static final byte SOUND_SIGNAL = 0x22;
    public static final byte PRINTING_ON_EXTERNAL_DISPLAY = 0x21;
    public static final byte FISCALIZATION = 0x04;
    public static final byte RESET = 0x05;
    public static final byte SENDING_PIB = 0x07;
    public static final byte READING_FISCAL_MEMORY = 0x08;
    public static final byte READING_RAM_MEMORY = 0x09;
    public static final byte EXECUTIN_TECHNICAL_INSPECTION = (byte) 0x43;
    public static final byte PRINT_ALL_TECHNICAL_INSPECTION = (byte) 0x42;
    public static final byte PROGRAMMING_MEASURE_UNITS = (byte) 0x3E;
    public static final byte READING_MEASURE_UNITS = (byte) 0x3D;
    public static final byte GRAPHICAL_LOGO = (byte) 0x2B;
    public static final byte GRAPHICAL_LOGO_VERIFY = (byte) 0x2C;
    public static final byte READING_FLASH_MEMORY = (byte) 0x4C;
    public static final byte SETTING_DATA_FOR_APN_OR_GPRS_PROVIDER = (byte) 0x67;
    public static final byte SETTING_DATA_FOR_FTP_SERVER_OR_TAX_OFFICE = (byte) 0x67;
    public static final byte READING_DATA_FOR_APN_OR_GPRS_PROVIDER_FROM_PRINTER = (byte) 0x68;
    public static final byte READING_DATA_FROM_GPRS = (byte) 0x60;
    public static final byte READING_GPRS_DATA_FROM_PRINER = (byte) 0x68;
    public static final byte COMMUNICATION_TEST_COMMAND = (byte) 0x65;
    public static final byte PROGRAMMING_DEVICE_SETTINGS = 0x6E;
    public static final byte READING_DEVICE_SETTINGS = 0x6F;
    public static final byte DAILY_REPORT = (byte)0x58 ;
    public static final byte CURRENT_STATE_REPORT = (byte)0x59 ;
    public static final byte READING_DAILY_STATE = (byte)0x56 ;
    public static final byte READING_BILL_STATE = (byte)0x38 ;
    public static final byte READING_BILL_ITEM = (byte)0x39 ;
    public static final byte EXECUTING_PERIODICAL_REPORT = (byte)0x5A ;
    public static final byte READING_DAILY_REPORT_DATA_IN_ASCII = (byte)0x5B ;
    public static final byte READING_RESET_DATA_IN_ASCII = (byte)0x5C ;
    public static final byte READING_VAT_VALUES_IN_ASCII = (byte)0x5D ;
    public static final byte PROGRAMMING_CASHIER = (byte)0x28 ;
    public static final byte READING_CASHIER = (byte)0x26 ;
    public static final byte LOGIN_CASHIER = (byte)0x2A ;
    /**
     * SHORT_COMMAND and LONG_COMMAND are frame lead bytes, not command codes. They equal
     * READING_TIME and READING_DATA_ABOUT_FISCALIZATION in value but sit at a different position
     * in the frame.
     */
    public static final byte SHORT_COMMAND = 0x02;
    public static final byte LONG_COMMAND = 0x03;
    public static final byte RESETTING_GPRS_COMMAND = 0x40;
    public static final byte SELLING_BY_CODE = (byte)0x30 ;
    public static final byte OPENING_THE_DRAWER = (byte)0x24 ;
    public static final byte PRINTING_SETTINGS = 0x70;
    public static final byte ACK = 0x06;
    /**
     * This is the epoch for all date offsets sent to the printer, parsed with dateFormat.
     */
    public static final String startDate = "01.01.2000";
    public static final String dateFormat = "dd.MM.yyyy";

    /**
     * this method calculate control code for message
     * @param packet
     * @return control code
     * @throws PrinterCommandException
     */
    public byte[] calculateControlCode(byte[] packet) throws PrinterCommandException
    {
        int controlCode;
        Buffer buff = new Buffer();

        int sum=0;
        for(byte b: packet) {
            // Masking with 0xff adds each byte as 0..255. Without the mask, bytes from 0x80 up
            // would be added as negative numbers.
            sum+=b & 0xff;
        }
        controlCode = sum;

        // A sum above 65535 cannot fit in the two checksum bytes, so the command is rejected
        // instead of wrapping.
        if(controlCode > 65535)
            throw new PrinterCommandException("Invalid checksum for command");

        // The checksum is the sum of the frame bytes after the lead byte, sent high byte first.
        // writeByte keeps only the low 8 bits. With sum 4660 (0x1234) the bytes are 4660/256 = 18
        // (0x12) and 4660 % 4096 = 564, which is cut to 0x34.
        buff.writeByte((controlCode / 256) % 4096);
        buff.writeByte(controlCode % 4096);
        ByteString byteString = buff.readByteString();
        byteString.hex();
        return byteString.toByteArray();
    }

    /**
     * this method calculate length of command
     * @param packet
     * @return length of message
     */
    public byte calculateLength(byte[] packet)
    {
        if (packet == null) {
            return 36;
        }
        // The cast keeps only the low 8 bits, so a command plus parameters longer than 255 bytes
        // wraps, and lengths above 127 become negative bytes. Longer payloads go in long frames,
        // which have a two-byte length.
        return (byte) packet.length;
    }

    /**
     *This method convert string to hex
     * @param str
     * @return Hex value
     */
    public byte[] stringToHex(String str)
    {
        Buffer buff = new Buffer();

        // The input is read as pairs of hex digits, one byte per pair. Its length must be even and
        // it may hold only hex digits, otherwise substring or parseInt throws.
        for (int i = 0; i < str.length(); i+=2)
        {
            String subStr = str.substring(i, i+2);
            int byteValue = Integer.parseInt(subStr, 16);
            buff.writeByte(byteValue);
        }

        return buff.readByteArray();
    }

    /**
     * This method convert number to 4 byte
     * @param val
     * @return 4 bytes
     */
    public byte[] convertToFourBytes(int val) {
        int[] len = new int[4];
        // This uses the same little-endian order as convertToByte(val, 4): 0x01020304 becomes 04
        // 03 02 01.
        len[3] = ((val >> 24) & 0xFF);
        len[2] = ((val >> 16) & 0xFF);
        len[1] = ((val >> 8) & 0xFF);
        len[0] = (val & 0xFF);

        Buffer buff = new Buffer();

        for (int segment : len) {
            buff.writeByte(segment);
        }

        return buff.readByteArray();
    }

    /**
     * This method convert two number to 2 half bytes
     * @param highNibble
     * @param lowNibble
     * @return array with 2 half bytes as bytes
     */
    public byte[] convertToLowHighByte(int highNibble, int lowNibble)
    {
        // highNibble fills the high nibble and lowNibble the low nibble, so measure 3 and tax 5
        // give 0x35. Each value must be 0..15 to stay in its nibble; the & 0xFF drops anything
        // shifted past 8 bits.
        int lowHigh = ((highNibble << 4) + lowNibble) & 0xFF;

        Buffer buff = new Buffer();
        buff.writeByte(lowHigh);
        return buff.readByteArray();
    }


    /**
     * This method convert number to byte
     * @param val value need to be converted
     * @param numberOfBytes conversion to {numberOfBytes} bytes
     * @return byte array with {numberOfBytes} bytes
     */
    public byte[] convertToByte(long val, int numberOfBytes)
    {
        long[] len = new long[numberOfBytes];

        for (int i = 0; i< numberOfBytes ; i++) {
            // Bytes are emitted least significant first, so convertToByte(1000, 2) gives E8 03.
            // Bits beyond numberOfBytes are dropped.
            len[i] = ((val >> 8*i) & 0xFF);
        }

        Buffer buff = new Buffer();

        for (long segment : len) {
            buff.writeByte((int)segment);
        }

        return buff.readByteArray();
    }

    /**
     * This method create short message to delivery parameters to printer
     * @param cmdCode
     * @param param
     * @return crated message
     * @throws PrinterCommandException
     */
    public byte[] createShortMessage(byte cmdCode, byte[] param) throws PrinterCommandException
    {
        Buffer buff = new Buffer();
        buff.writeByte(cmdCode);
        ByteString controlCode;

        if(param != null)
        {
            buff.write(param);
        }

        // The length byte counts the command code plus the parameters. It does not count itself,
        // the lead byte or the checksum. The first buffer is used only to measure this length; the
        // frame is then rebuilt with the length in front.
        byte len = calculateLength(buff.readByteString().toByteArray());

        buff = new Buffer();

        if(param != null) {
            buff.writeByte(len).writeByte(cmdCode).write(param);
        }
        else {
            buff.writeByte(len).writeByte(cmdCode);
        }

        // A short frame is 0x02, length, command, parameters, checksum high, checksum low. The
        // checksum covers length, command and parameters. For dailyReport the sum is 0x01 + 0x58 =
        // 0x59, giving 02 01 58 00 59.
        ByteString bs = buff.readByteString();

        controlCode = ByteString.of(calculateControlCode(bs.toByteArray()));
        buff = new Buffer();
        buff.writeByte(SHORT_COMMAND);
        buff.write(bs);
        buff.write(controlCode);

        return buff.readByteArray();
    }

    /**
     * This method create long message to delivery parameters and data to printer
     * @param cmdCode
     * @param param
     * @return crated message
     * @throws PrinterCommandException
     */
    public byte[] createLongMessage(byte cmdCode, byte[] param) throws PrinterCommandException
    {
        Buffer buff = new Buffer();
        ByteString controlCode;

        // A long frame is 0x03, a two-byte little-endian length (command plus parameters),
        // command, parameters, then the two checksum bytes high first. For a 40-byte payload the
        // length is 41, written as 29 00.
        int lengthValue = 1 + param.length;

        if(param != null)
        {
            buff.write(convertToByte(lengthValue, 2)).writeByte(cmdCode).write(param);
        }
        else {
            buff.write(convertToByte(lengthValue, 2)).writeByte(cmdCode);
        }

        ByteString bs = buff.readByteString();

        controlCode = ByteString.of(calculateControlCode(bs.toByteArray()));

        buff = new Buffer();

        buff.writeByte(LONG_COMMAND);
        buff.write(bs);
        buff.write(controlCode);

        return buff.readByteArray();
    }

    /**
     * this method conver string to hex and then to byte array
     * @param str
     * @param maxSize
     * @return
     */
    public byte[] getDataFromString(String str, int maxSize) throws PrinterCommandException
    {
        // Null text yields an empty parameter block rather than an error.
        if(str == null)
        {
            return new byte[0];
        }

        // A maxSize of zero or less means no limit. The limit counts characters, and each output
        // byte takes two hex characters, so maxSize 10 yields at most 5 bytes.
        if(maxSize > 0)
        {
            if(str.length() > maxSize)
            {
                str = str.substring(0, maxSize);
            }
        }

        try {
            return setToPrinterCharset(str);
        }
        catch (UnsupportedCharsetException e)
        {
            Timber.e(e, "Serbian charset Cp1251 not supported");
            throw new PrinterCommandException("Serbian charset Cp1251 not supported");
        }
    }


    /**
     * this method check if spped is acceptable
     * @param speed
     * @return true/false
     */
    public boolean checkPrintSpeed(int speed)
    {
        // Only these baud rates pass the check; 115200 is not among them.
        final int[] printSpeed = {9600, 19200, 38400, 57600, 230400, 460800};

        for(int getSpeed : printSpeed)
        {
            if(speed == getSpeed)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This method prepare DAILY_REPORT command
     * @return byte[] 'DAILY_REPORT' commnad
     * @throws PrinterCommandException
     */
    public byte[] dailyReport() throws PrinterCommandException
    {
        return createShortMessage(DAILY_REPORT, null);
    }

    /**
     * This method prepare CURRENT_STATE_REPORT command
     * @return byte[] 'CURRENT_STATE_REPORT' commnad
     * @throws PrinterCommandException
     */
    public byte[] currentStateReport() throws PrinterCommandException
    {
        return createShortMessage(CURRENT_STATE_REPORT, null);
    }

    /**
     * This method prepare EXECUTING_PERIODICAL_REPORT command
     * @return byte[] 'EXECUTING_PERIODICAL_REPORT' commnad
     * @throws PrinterCommandException
     */
    public byte[] periodicalReport(Date startD, Date endD) throws PrinterCommandException
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Parsing in GMT puts each date on exactly midnight, so the offsets are whole days:
        // 02.01.2000 gives 86400000.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        formatter.setTimeZone(tz);

        String day = (String) DateFormat.format("dd",   startD);
        String monthNumber  = (String) DateFormat.format("MM",   startD);
        String year = (String) DateFormat.format("yyyy", startD);
        String startPeriod = day + "." + monthNumber + "." + year;

        day = (String) DateFormat.format("dd",   endD);
        monthNumber  = (String) DateFormat.format("MM",   endD);
        year = (String) DateFormat.format("yyyy",  endD);
        String endDate = day + "." + monthNumber + "." + year;

        Date startDate = null;
        Date periodStartD = null;
        Date periodEndD = null;
        try {
            startDate = formatter.parse(PrinterCommand.startDate);
            periodStartD = formatter.parse(startPeriod);
            periodEndD = formatter.parse(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both bounds are milliseconds since midnight 01.01.2000 GMT, each sent as 8 little-endian
        // bytes. Start and end are first cut to the calendar day as DateFormat renders it, so the
        // time of day is dropped.
        long diffStart = periodStartD.getTime() -  startDate.getTime();
        long diffEnd = periodEndD.getTime() - startDate.getTime();

        Buffer buffer = new Buffer();
        buffer.write(convertToByte(diffStart, 8)).write(convertToByte(diffEnd, 8));

        return createShortMessage(EXECUTING_PERIODICAL_REPORT, buffer.readByteArray());
    }

    /**
     * This method prepare COMMUNICATION_TEST command
     * @return byte[] 'COMMUNICATION_TEST' commnad
     * @throws PrinterCommandException
     */
    public byte[] communicationTestCommand() throws PrinterCommandException
    {
        return createShortMessage(COMMUNICATION_TEST_COMMAND, null);
    }


    /**
     * This method prepare PROGRAMMING_DEVICE_SETTINGS command
     * @param portSpeed port speed
     * @param charTimeoutOcd
     * @param options
     * @return byte[] 'PROGRAMMING_DEVICE_SETTINGS' command
     * @throws PrinterCommandException
     */
    public byte[] programmingDevceSettings(int portSpeed, int charTimeoutOcd,byte[] options) throws PrinterCommandException
    {
        if(checkPrintSpeed(portSpeed) == false)
        {
            throw new PrinterCommandException("Invalid port speed");
        }

        Buffer buff = new Buffer();
        buff.write(convertToByte(portSpeed, 4));
        buff.write(convertToByte(charTimeoutOcd, 4));
        // options are appended as given after the two 4-byte fields, with no length check.
        buff.write(options);

        return createShortMessage(PROGRAMMING_DEVICE_SETTINGS, buff.readByteArray());
    }

    /**
     * This method prepare READING_DEVICE_SETTINGS command
     * @return byte[] 'READING_DEVICE_SETTINGS' command
     * @throws PrinterCommandException
     */
    public byte[] readingDevceSettings() throws PrinterCommandException
    {
        return createShortMessage(READING_DEVICE_SETTINGS, null);
    }

    /**
     * This method prepare PRINT_SETTINGS command
     * @param printSettings
     * @return byte[] 'PRINT_SETTINGS' command
     * @throws PrinterCommandException
     */
    public byte[] printingSettings(boolean printSettings) throws PrinterCommandException
    {
        return createShortMessage(PRINTING_SETTINGS, new byte[]{(byte) (printSettings ? 0x01 : 0x00)});
    }


    /**
     * this method prepare ARTICLE_PROGRAMMING command
     * @param plu plu number
     * @param name
     * @param measureCode measure unit
     * @param taxCode
     * @param pPrice
     * @return byte[] 'ARTICLE_PROGRAMMING' command
     * @throws PrinterCommandException
     */
    public byte[] articleProgramming(int plu, String name, int measureCode, int taxCode, BigDecimal pPrice) throws PrinterCommandException
    {
        // plu must be 0..75000, measureCode and taxCode must fit a nibble (0..15 and 0..8), and the
        // name must be 1..32 characters.
        if(plu < 0 || plu > 75000)
        {
            throw new PrinterCommandException("Invalid plu");
        }
        if(measureCode < 0 || measureCode > 15)
        {
            throw new PrinterCommandException("Invalid measure code");
        }
        if(taxCode < 0 || taxCode > 8)
        {
            throw new PrinterCommandException("Invalid vat code");
        }

        if(name.length() <= 0 || name.length() > 32)
        {
            throw new PrinterCommandException("Invalid article name");
        }
        // Layout: plu (4 bytes), name, measure/tax byte, price (4 bytes).
        Buffer buff = new Buffer();
        buff.write(convertToByte(plu, 4));

        // Each character is mapped through getEncodedNumber, and characters with no mapping are
        // sent as 0. The name is not padded, so the parameter length follows the name length.
        for(int i = 0;i < name.length();i++)
        {
            char s = name.charAt(i);

            buff.writeByte(getEncodedNumber(s));
        }

        buff.write(convertToLowHighByte(measureCode, taxCode));
        // The price is sent in hundredths. intValue truncates, so 12.345 becomes 1234.
        int priceCalculated = (pPrice.multiply(new BigDecimal(100))).intValue();
        buff.write(convertToByte(priceCalculated, 4));

        return createShortMessage(ARTICLE_PROGRAMMING, buff.readByteArray());
    }

    /**
     * This method prepare ARTICLE_PRINTING command
     * @param plu Plu number
     * @return byte[] 'ARTICLE_PRINTING' command
     * @throws PrinterCommandException
     */
    public byte[] articlePrinting(int plu) throws PrinterCommandException
    {
        if(plu < 0 || plu > 75000)
        {
            throw new PrinterCommandException("Invalid plu");
        }
        return createShortMessage(ARTICLE_PRINTING, convertToByte(plu, 4));
    }

    /**
     * This method prepare DELETING_ARTICLE
     * @return byte[] 'DELETING_ARTICLE' command
     * @throws PrinterCommandException
     */
    public byte[] deleteArticles() throws PrinterCommandException
    {
        return createShortMessage(DELETING_ARTICLE, null);
    }

    /**
     * this method prepare SELLING_BY_CODE command
     * @param quantity
     * @param pluNumber
     * @return byte[] 'SELLING_BY_CODE' command
     * @throws PrinterCommandException
     */
    public byte[] sellingByCode(BigDecimal quantity, int pluNumber) throws PrinterCommandException
    {
        if(pluNumber < 0 || pluNumber > 75000)
        {
            throw new PrinterCommandException("Invalid plu");
        }

        // The quantity is sent in thousandths, so 1.5 becomes 1500. The range check limits it to
        // 0..99.999 units.
        int quantityCalculated = (quantity.multiply(new BigDecimal(1000))).intValue();

        if(quantityCalculated < 0 || quantityCalculated > 99999)
        {
            throw new PrinterCommandException("Invalid quantity");
        }

        Buffer buff = new Buffer();
        // plu comes first, then quantity, each as 4 little-endian bytes.
        buff.write(convertToByte(pluNumber, 4)).write(convertToByte(quantityCalculated, 4));

        return createShortMessage(SELLING_BY_CODE, buff.readByteArray());
    }

    /**
     * This method prepare VOIDING_SOLD_ARTICLE command
     * @param plu plu number
     * @param quantity
     * @return byte[] 'VOIDING_SOLD_ARTICLE' command
     * @throws PrinterCommandException
     */
    public byte[] voidingSoldArticle(int plu, BigDecimal quantity) throws PrinterCommandException
    {
        // Here plu 0 is rejected, while articleProgramming and sellingByCode accept it.
        if(plu <= 0 || plu > 75000)
        {
            throw new PrinterCommandException("Invalid plu");
        }

        int quantityCalculated = (quantity.multiply(new BigDecimal(1000))).intValue();

        if(quantityCalculated < 0 || quantityCalculated > 99999)
        {
            throw new PrinterCommandException("Invalid quantity");
        }

        Buffer buff = new Buffer();
        // convertToFourBytes gives the same byte order as the convertToByte(..., 4) calls used by
        // sellingByCode.
        buff.write(convertToFourBytes(plu)).write(convertToFourBytes(quantityCalculated));

        return createShortMessage(VOIDING_SOLD_ARTICLE, buff.readByteArray());
    }

    /**
     * This method prepare PAYING command
     * @param amount
     * @param paymentCode
     * @return byte[] 'PAYING' command
     * @throws PrinterCommandException
     */
    public byte[] paying(BigDecimal amount, int paymentCode) throws PrinterCommandException
    {
        // The amount is sent in hundredths and truncated by intValue, so 25.50 becomes 2550. It
        // goes out as 8 bytes, followed by a one-byte payment code 0..2.
        int amt = (amount.multiply(new BigDecimal(100))).intValue();

        if(amt < 0)
        {
            throw new PrinterCommandException("Invalid amount");
        }

        if(paymentCode < 0 || paymentCode > 2)
        {
            throw new PrinterCommandException("Invalid payment type");
        }

        Buffer buff = new Buffer();
        buff.write(convertToByte(amt, 8)).writeByte(paymentCode);

        return createShortMessage(PAYING, buff.readByteArray());
    }

    /**
     * This method prepare READING_BILL_STATE command
     * @return byte[] 'READING_BILL_STATE' command
     * @throws PrinterCommandException
     */
    public byte[] readingBillState() throws PrinterCommandException
    {
        return createShortMessage(READING_BILL_STATE, null);
    }

    /**
     * This method prepare READING_BILL_ITEM command
     * @param rowNumber number of bill item
     * @return byte[] 'READING_BILL_ITEM' command
     * @throws PrinterCommandException
     */
    public byte[] readingBillItelm(int rowNumber) throws PrinterCommandException
    {
        if(rowNumber < 0)
        {
            throw new PrinterCommandException("Invalid item number");
        }

        // rowNumber is sent as 4 little-endian bytes.
        return createShortMessage(READING_BILL_ITEM, convertToByte(rowNumber, 4));
    }

    /**
     * This method prepare READING_DAILY_STATE command
     * @return byte[] 'READING_DAILY_STATE' command
     * @throws PrinterCommandException
     */
    public byte[] readingDailyState() throws PrinterCommandException
    {
        return createShortMessage(READING_DAILY_STATE, null);
    }
    

    /**
     * This method prepare VAT_PROGRAMMING command
     * @param vatNumbers
     * @return byte[] 'VAT_PROGRAMMING' command
     * @throws PrinterCommandException
     */
    public byte[] vatProgramming(BigDecimal... vatNumbers) throws PrinterCommandException
    {
        Buffer buff = new Buffer();
        for(BigDecimal x: vatNumbers)
        {
            // Each rate becomes hundredths in 2 bytes, in argument order: 20 becomes 2000 (D0 07).
            // With no arguments the command is sent with no parameters.
            long val = x.multiply(new BigDecimal(100)).longValue();
            buff.write(convertToByte(val, 2));
        }

        return createShortMessage(VAT_PROGRAMMING, buff.readByteArray());
    }

    /**
     * This method prepare READING_VAT_VALUES command
     * @return byte[] 'READING_VAT_VALUES' command
     * @throws PrinterCommandException
     */
    public byte[] readingVatValues() throws PrinterCommandException
    {
        return createShortMessage(READING_VAT_VALUES, null);
    }

    /**
     * This method prepare PROGRAMMING_MEASURE_UNITS command
     * @param measeurUnits
     * @return byte[] 'PROGRAMMING_MEASURE_UNITS' command
     * @throws PrinterCommandException
     */
    public byte[] programmingMeasureUnits(String... measeurUnits) throws PrinterCommandException
    {
        int notDefined = 5 - measeurUnits.length;

        Buffer buff = new Buffer();

        // Units are written back to back, with no separator or per-unit padding.
        for(String s: measeurUnits)
        {
            for(int i=0;i<s.length(); i++)
            {
                buff.writeByte(getEncodedNumber(s.charAt(i)));
            }
        }

        String s = "  ";
        for(int i=0;i<notDefined; i++)
        {
            for(int j=0;j<s.length(); j++)
            {
                buff.writeByte(getEncodedNumber(s.charAt(j)));
            }
        }

        return createShortMessage(PROGRAMMING_MEASURE_UNITS, buff.readByteArray());
    }

    /**
     * This method prepare READING_MEASURE_UNITS command
     * @return byte[] 'READING_MEASURE_UNITS' command
     * @throws PrinterCommandException
     */
    public byte[] readingMeasureUnits() throws PrinterCommandException
    {
        return createShortMessage(READING_MEASURE_UNITS, null);
    }

    /**
     * This method prepare PROGRAMMING_CASHIER command
     * @param id
     * @param level
     * @return byte[] 'PROGRAMMING_CASHIER' command
     * @throws PrinterCommandException
     */
    public byte[] programmingCashier(int id, int level, String name, int pass)throws PrinterCommandException
    {
        if(id < 0 || id > 15)
        {
            throw new PrinterCommandException("Invalid cashier number");
        }
        if(level < 0 || level > 2)
        {
            throw new PrinterCommandException("Invalid level");
        }
        if(name.length() > 22)
        {
            throw new PrinterCommandException("Name too long");
        }

        Buffer buff = new Buffer();
        buff.writeByte(id).writeByte(level);

        // The name is right-padded with spaces to exactly 22 characters, so the parameter block is
        // always 1 + 1 + 22 + 8 = 32 bytes.
        String s = String.format("%-22s", name);

        for(int i=0;i<s.length(); i++)
        {
            buff.writeByte(getEncodedNumber(s.charAt(i)));
        }
        buff.write(convertToByte(pass, 8));

        return createShortMessage(PROGRAMMING_CASHIER, buff.readByteArray());
    }

    /**
     * This method prepare READING_CASHIER command
     * @param id
     * @return byte[] 'READING_CASHIER' command
     * @throws PrinterCommandException
     */
    public byte[] readingCashier(int id)throws PrinterCommandException
    {
        if(id < 0 || id > 15)
        {
            throw new PrinterCommandException("Invalid cashier number");
        }
        Buffer buff = new Buffer();
        buff.writeByte(id);
        return createShortMessage(READING_CASHIER, buff.readByteArray());
    }

    /**
     * This method prepare LOGIN_CASHIER command
     * @param id
     * @return byte[] 'LOGIN_CASHIER' command
     * @throws PrinterCommandException
     */
    public byte[] loginCashier(int id) throws PrinterCommandException
    {
        return createShortMessage(LOGIN_CASHIER, convertToByte(id, 4));
    }

    /**
     * This method prepare TIME_SETTING command
     * @param setTime
     * @return byte[] 'TIME_SETTING' command
     * @throws PrinterCommandException
     */
    public byte[] timeSetting(Date setTime) throws PrinterCommandException
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date startDate = null;
        try {
            startDate = formatter.parse(PrinterCommand.startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This formatter uses the device's default time zone, so the epoch is local midnight
        // 01.01.2000, unlike periodicalReport, which uses GMT. The offset keeps the time of day in
        // milliseconds and is sent as 8 little-endian bytes.
        long diff = setTime.getTime() -  startDate.getTime();

        return createShortMessage(TIME_SETTING, convertToByte(diff, 8));
    }

    /**
     * This method prepare READING_TIME command
     * @return byte[] 'READING_TIME' command
     * @throws PrinterCommandException
     */
    public byte[] readingTime() throws PrinterCommandException
    {
        return createShortMessage(READING_TIME, null);
    }
    
    /**
     * This method prepare SENDING_PIB command
     * @param pib
     * @return byte[] 'SENDING_PIB' command
     * @throws PrinterCommandException
     */
    public byte[] sendingPib(int pib) throws PrinterCommandException
    {
        String pibSrring = String.valueOf(pib);

        // The decimal form must be exactly nine characters. An int carries no leading zeros, so a
        // number written with a leading zero cannot be passed.
        if(pibSrring.length() != 9)
        {
            throw new PrinterCommandException("Invalid PIB number");
        }

        Buffer buff = new Buffer();

        for(int i=0;i<pibSrring.length(); i++)
        {
            buff.writeByte(getEncodedNumber(pibSrring.charAt(i)));
        }

        return createShortMessage(SENDING_PIB, buff.readByteArray());
    }

    /**
     * This method prepare FISCALIZATION command
     * @return byte[] 'FISCALIZATION' command
     * @throws PrinterCommandException
     */
    public byte[] fiscalization() throws PrinterCommandException
    {
        return createShortMessage(FISCALIZATION, null);
    }

    /**
     * This method prepare RESET command
     * @param rType
     * @return byte[] 'RESET' command
     * @throws PrinterCommandException
     */
    public byte[] reset(int rType) throws PrinterCommandException
    {
        // Only reset types 1 and 3 are accepted; the type is sent as one byte.
        if(rType != 1 && rType != 3)
        {
            throw new PrinterCommandException("Wrong reset type");
        }
        Buffer buff = new Buffer();
        buff.writeByte(rType);
        return createShortMessage(RESET, buff.readByteArray());
    }

    /**
     * This method prepare READING_DATA_ABOUT_FISCALIZATION command
     * @return byte[] 'READING_DATA_ABOUT_FISCALIZATION' command
     * @throws PrinterCommandException
     */
    public byte[] readingFiscalizationData() throws PrinterCommandException
    {
        return createShortMessage(READING_DATA_ABOUT_FISCALIZATION, null);
    }

    /**
     * This method prepare EXECUTIN_TECHNICAL_INSPECTION command
     * @return byte[] 'EXECUTIN_TECHNICAL_INSPECTION' command
     * @throws PrinterCommandException
     */
    public byte[] executingTechnicalInspection() throws PrinterCommandException
    {
        return createShortMessage(EXECUTIN_TECHNICAL_INSPECTION, null);
    }

    /**
     * This method prepare PRINT_ALL_TECHNICAL_INSPECTION command
     * @return byte[] 'PRINT_ALL_TECHNICAL_INSPECTION' command
     * @throws PrinterCommandException
     */
    public byte[] printAllTechnicalInspections() throws PrinterCommandException
    {
        return createShortMessage(PRINT_ALL_TECHNICAL_INSPECTION, null);
    }

    /**
     * this method prepare PRINTING_ON_EXTERNAL_DISPLAY command
     * @param firstRow
     * @param secondRow
     * @return byte[] 'PRINTING_ON_EXTERNAL_DISPLAY' command
     * @throws PrinterCommandException
     */
    public byte[] printingOnExternalDisplay(String firstRow, String secondRow) throws PrinterCommandException
    {
        Buffer buff = new Buffer();
        // Rows are padded to at least 20 characters but not cut, so longer rows make the payload
        // longer. A null row is formatted as the text "null".
        firstRow = String.format("%-20s", firstRow);
        secondRow = String.format("%-20s", secondRow);


        for(int i=0;i<firstRow.length();i++)
        {
            buff.writeByte(getEncodedNumber(firstRow.charAt(i)));
        }
        for(int i=0;i<secondRow.length();i++)
        {
            buff.writeByte(getEncodedNumber(secondRow.charAt(i)));
        }

        return createLongMessage(PRINTING_ON_EXTERNAL_DISPLAY, buff.readByteArray());
    }

    /**
     * This method prepare OPENING_THE_DRAWER command
     * @return byte[] 'OPENING_THE_DRAWER' command
     * @throws PrinterCommandException
     */
    public byte[] openDrawer() throws PrinterCommandException
    {
        return createShortMessage(OPENING_THE_DRAWER, null);
    }

    /**
     * This method prepare SOUND_SIGNAL command
     * @return byte[] 'SOUND_SIGNAL' command
     * @throws PrinterCommandException
     */
    public byte[] soundSignal() throws PrinterCommandException
    {
        return createShortMessage(SOUND_SIGNAL, null);
    }

    /**
     * This method prepare CUTTING_PAPER command
     * @return byte[] 'CUTTING_PAPER' command
     * @throws PrinterCommandException
     */
    public byte[] cutPaper() throws PrinterCommandException
    {
        return createShortMessage(CUTTING_PAPER, null);
    }

    /**
     * This method prepare TURNING_PRINTHEAD command
     * @return byte[] 'TURNING_PRINTHEAD' command
     * @throws PrinterCommandException
     */
    public byte[] turnPrinthead() throws PrinterCommandException
    {
        return createShortMessage(TURNING_PRINTHEAD, null);
    }

    /**
     * This method prepare DISPLAY_SUBTOTAL command
     * @return byte[] 'DISPLAY_SUBTOTAL' command
     * @throws PrinterCommandException
     */
    public byte[] displaySubtotal() throws PrinterCommandException
    {
        return createShortMessage(DISPLAY_SUBTOTAL, null);
    }

    /**
     * this method prepare FAST_PLU_PROGRAMMING command
     * @param articles
     * @return byte[] 'FAST_PLU_PROGRAMMING' command
     * @throws PrinterCommandException
     */
    public byte[] fastPluProgramming(ArrayList<HcpArticle> articles) throws PrinterCommandException
    {
        Buffer buff = new Buffer();

        // All articles go in one long frame, and an empty list sends just the command code. An
        // invalid article throws before anything is returned, so no partial frame is built.
        for(HcpArticle article: articles)
        {
            if(article.plu < 1 || article.plu > 75000)
            {
                throw new PrinterCommandException("Invalid plu");
            }
            if(article.measureUnit.getCode() < 0 || article.measureUnit.getCode() > 15)
            {
                throw new PrinterCommandException("Invalid measure code");
            }
            if(article.taxCode.getCode() < 0 || article.taxCode.getCode() > 8)
            {
                throw new PrinterCommandException("Invalid vat code");
            }

            if(article.name.length() <= 0 || article.name.length() > 32)
            {
                throw new PrinterCommandException("Invalid article name");
            }

            // Each record starts with its own length byte, covering plu (4) + measure/tax (1) +
            // price (4) + name. A 4-character name gives 13.
            int len = article.name.length() + 9;

            buff.writeByte(len);

            buff.write(convertToByte(article.plu, 4));

            for(int i = 0;i < article.name.length();i++)
            {
                buff.writeByte(getEncodedNumber(article.name.charAt(i)));
            }

            buff.write(convertToLowHighByte(article.measureUnit.getCode(), article.taxCode.getCode()));
            int priceCalculated = (article.price.multiply(new BigDecimal(100))).intValue();
            buff.write(convertToByte(priceCalculated, 4));
        }

        // FAST_PLU_PROGRAMMING has the same code, 0x0C, as ARTICLE_PROGRAMMING. Here it is sent in
        // a long frame with per-record lengths.
        return createLongMessage(FAST_PLU_PROGRAMMING, buff.readByteArray());
    }

    /**
     * this method prepare NON_FISCAL_TEXT_PRINTING command
     * @param text
     * @return byte[] 'NON_FISCAL_TEXT_PRINTING' command
     * @throws PrinterCommandException
     */
    public byte[] nonFiscalTextPrinting(String text) throws PrinterCommandException
    {
        Boolean footer = true;
        Boolean deformat = true;

        Buffer buff = new Buffer();

        // footer and deformat are fixed to true, so the block always starts with 0x01 and every
        // row is preceded by 0xFF.
        if(footer == true)
        {
            buff.writeByte(0x01);
        }
        else {
            buff.writeByte(0x00);
        }

        // split drops trailing empty strings, so trailing newlines add no rows. Empty rows in
        // between are sent as 20 spaces.
        String[] s = text.split("\n");

        for(String row: s)
        {
            if(deformat)
            {
                buff.writeByte(0xff);
            }
            else {
                buff.writeByte(0xfe);
            }

            row = String.format("%-20s", row);

            for(int i = 0;i < row.length();i++)
            {
                buff.writeByte(getEncodedNumber(row.charAt(i)));
            }
        }

        return createLongMessage(NON_FISCAL_TEXT_PRINTING, buff.readByteArray());
    }

    /**
     * This method prepare FAST_PLU_READING command
     * @param plu
     * @return byte[] 'FAST_PLU_READING' command
     * @throws PrinterCommandException
     */
    public byte[] fastPluReading(int plu) throws PrinterCommandException
    {
        if(plu <= 0 || plu > 75000)
        {
            throw new PrinterCommandException("Invalid plu");
        }
        Buffer buff = new Buffer();
        buff.write(convertToByte(plu,4));

        return createLongMessage(FAST_PLU_READING, buff.readByteArray());
    }

    /**
     * this method pepare PLU_PRICE_CHANGE command
     * @param articles
     * @return byte[] 'PLU_PRICE_CHANGE' command
     * @throws PrinterCommandException
     */
    public byte[] pluPriceChange(ArrayList<HcpArticle> articles) throws PrinterCommandException
    {
        Buffer buff = new Buffer();

        for(HcpArticle item: articles)
        {
            if(item.plu < 1 || item.plu > 75000)
            {
                throw new PrinterCommandException("Invalid plu");
            }
            // Zero and negative prices are rejected. Each record is plu (4 bytes) followed by the
            // price in hundredths (4 bytes).
            if(item.price.compareTo(BigDecimal.ZERO) <= 0)
            {
                throw new PrinterCommandException("Invalid price");
            }

            buff.write(convertToByte(item.plu, 4));
            int priceCalculated = (item.price.multiply(new BigDecimal(100))).intValue();
            buff.write(convertToByte(priceCalculated, 4));
        }

        return createLongMessage(PLU_PRICE_CHANGE, buff.readByteArray());
    }

    /**
     * this method prepare GRAPHICAL_LOGO command
     * @param logoNumber
     * @param rowNumber
     * @param data
     * @return byte[] 'GRAPHICAL_LOGO' command
     * @throws PrinterCommandException
     */
    public byte[] setGraphicalLogo(int logoNumber, int rowNumber,String data)throws PrinterCommandException
    {
        // rowNumber is limited to 0..192 and data to 108 hex characters, which is at most 54
        // bytes. logoNumber is sent unchecked as one byte.
        if(rowNumber < 0 || rowNumber > 192)
        {
            throw new PrinterCommandException("Invalid row number");
        }

        if(data.length() > 108)
        {
            throw new PrinterCommandException("Data overflow");
        }

        Buffer buff = new Buffer();
        buff.writeByte(logoNumber).writeByte(rowNumber).write(getDataFromString(data, 0));

        return createShortMessage(GRAPHICAL_LOGO, buff.readByteArray());
    }

    /**
     * this method prepare GRAPHICAL_LOGO_VERIFY command
     * @param rows
     * @param logoNumber
     * @return byte[] 'GRAPHICAL_LOGO_VERIFY' command
     * @throws PrinterCommandException
     */
    public byte[] verifyGraphicalLogo(int rows, int logoNumber)throws PrinterCommandException
    {
        Buffer buff = new Buffer();
        // The frame puts logoNumber before rows, the reverse of the parameter order.
        buff.writeByte(logoNumber).writeByte(rows);

        return createShortMessage(GRAPHICAL_LOGO_VERIFY, buff.readByteArray());
    }

    /**
     * this method prepare PROGRAMMING_DEVICE_SETTINGS command that turns logo printing on or off
     * @param printLogo - true/false
     * @return byte[] 'PROGRAMMING_DEVICE_SETTINGS' command
     * @throws PrinterCommandException
     */
    public byte[] setPrintLogo(boolean printLogo) throws PrinterCommandException
    {
        // These settings are written directly, so 115200 is sent even though checkPrintSpeed would
        // reject it.
        int bigPort = 115200;
        int ocTimeout = 9600;
        Buffer buff = new Buffer();
        buff.write(convertToByte(bigPort, 4)).write(convertToByte(ocTimeout, 4));

        // The two variants differ only in the second option byte.
        if(printLogo)
        {
            buff.writeByte(0xB2).writeByte(0x0C).writeByte(0x0F).writeByte(0x01);
        }
        else {
            buff.writeByte(0xB2).writeByte(0xFC).writeByte(0x0F).writeByte(0x01);
        }

        return createShortMessage(PROGRAMMING_DEVICE_SETTINGS, buff.readByteArray());
    }

    /**
     * this method used for sending ACK to printer
     * @return
     * @throws PrinterCommandException
     */
    public byte[] sendAck() throws PrinterCommandException
    {
        // ACK is a bare 0x06 byte, with no frame, length or checksum.
        Buffer buff = new Buffer();
        buff.writeByte(ACK);

        return buff.readByteArray();
    }

    /**
     * This method set char to printer charset
     * @param s
     * @return array of byte
     */
    private byte[] setToPrinterCharset(String s)
    {
        StringBuilder ret = new StringBuilder(s);

        // The ten listed code points are swapped one-for-one for their listed replacements before
        // the text is parsed as hex pairs. All other characters pass through unchanged.
        for(int i=0; i< ret.length(); i++)
        {
            switch (ret.charAt(i))
            {
                case (char)268:
                    ret.setCharAt(i, (char)1069);break;
                case (char)269:
                    ret.setCharAt(i, (char)1101);break;
                case (char)262:
                    ret.setCharAt(i, (char)1068);break;
                case (char)263:
                    ret.setCharAt(i, (char)1100);break;
                case (char)272:
                    ret.setCharAt(i, (char)1066);break;
                case (char)273:
                    ret.setCharAt(i, (char)1098);break;
                case (char)352:
                    ret.setCharAt(i, (char)1070);break;
                case (char)353:
                    ret.setCharAt(i, (char)1102);break;
                case (char)381:
                    ret.setCharAt(i, (char)1067);break;
                case (char)382:
                    ret.setCharAt(i, (char)1099);break;
            }
        }
        return stringToHex(ret.toString());
    }

    /**
     * this method set char to byte
     * @param val
     * @return
     */
    public int getEncodedNumber(char val)
    {
        // This is a linear search over all CharEncoding values for every character; an unmapped
        // character returns 0.
        CharEncoding[] encoding = CharEncoding.values();

        for(CharEncoding sign: encoding)
        {
            if(val == sign.getName())
            {
                return sign.getNumValue();
            }
        }

        return 0;
    }

    /**
     * This method set byte to char
     * @param val
     * @return
     */
    public static char getEncodedChar(int val)
    {
        // An unmapped value returns the character '0', not a NUL.
        CharEncoding[] encoding = CharEncoding.values();

        for(CharEncoding sign: encoding)
        {
            if(val == sign.getNumValue())
            {
                return sign.getName();
            }
        }

        return '0';
    }
}
