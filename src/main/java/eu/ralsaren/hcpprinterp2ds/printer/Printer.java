/*
 * Drives a USB-connected fiscal printer through one shared instance. Each public operation asks
 * PrinterCommand for a command frame, sends it with PrinterUsbManager.sendData and wraps the
 * USBResponse through extractResponseFromPrinterResponse. The bill-state, device-settings and PLU
 * reads then decode little-endian fields from the raw bytes into model objects. printInvoice
 * chains item sales and payments with fixed pauses and ends with a bill-state read. All calls
 * share the usb manager created in getInstance or connectToPrinter, and most print flows (invoice,
 * logo upload) depend on commands arriving in a set order.
 */
package eu.ralsaren.hcpprinterp2ds.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import eu.ralsaren.hcpprinterp2ds.PrinterException;
import eu.ralsaren.hcpprinterp2ds.ResponseException;
import eu.ralsaren.hcpprinterp2ds.model.Cashier;
import eu.ralsaren.hcpprinterp2ds.model.HcpArticle;
import eu.ralsaren.hcpprinterp2ds.model.HcpImage;
import eu.ralsaren.hcpprinterp2ds.model.HcpInvoice;
import eu.ralsaren.hcpprinterp2ds.model.HcpInvoiceItem;
import eu.ralsaren.hcpprinterp2ds.model.HcpInvoicePayment;
import eu.ralsaren.hcpprinterp2ds.model.HcpInvoiceResponse;
import eu.ralsaren.hcpprinterp2ds.model.HcpResponse;
import eu.ralsaren.hcpprinterp2ds.model.Measure;
import eu.ralsaren.hcpprinterp2ds.model.SettingsResponse;
import eu.ralsaren.hcpprinterp2ds.model.TaxGroup;
import eu.ralsaren.hcpprinterp2ds.usb.PrinterUsbManager;
import eu.ralsaren.hcpprinterp2ds.usb.USBResponse;
import eu.ralsaren.hcpprinterp2ds.usb.UsbException;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import okio.Buffer;
import okio.ByteString;

import timber.log.Timber;

/**
 * Stateless apart from the shared usb and command objects, so calls from different places all go
 * to the same printer connection.
 */
public class Printer {

    private Context context;
    private PrinterCommand command;
    private PrinterUsbManager usb;
    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static Printer printer = null;
    private CountDownLatch countDownLatch = null;
    private DecimalFormat moneyFormat;
    private DecimalFormat quantityFormat;

    /**
     * Both formats force '.' as decimal separator whatever the device locale is. Money keeps at
     * most two decimals and quantity at most three, with no trailing zeros; for example 1.50
     * formats as "1.5".
     */
    private  Printer(){
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
        moneyFormat = new DecimalFormat("#.##", dfs);
        quantityFormat = new DecimalFormat("#.###", dfs);
    }

    /**
     * Only the first caller's context is stored and used to create the usb manager; later calls
     * ignore their argument and return the existing instance.
     */
    public static Printer getInstance(Context context){
        if(printer == null){
            printer = new Printer();
            printer.command = new PrinterCommand();
            printer.context = context;
            printer.usb = PrinterUsbManager.create(context);
        }

        return printer;
    }


    public boolean isPrinterConnected(){
        return usb != null && usb.isConnected();
    }

    /**
     * With a manager present it connects and reports isConnected afterwards. Without one it builds
     * a manager from the stored context and retries through the first branch. With neither it
     * throws UsbException.
     */
    public boolean connectToPrinter() throws UsbException {
        if(usb != null) {
            usb.connect();

            return usb.isConnected();
        } else if(context != null) {
            usb = PrinterUsbManager.create(context);
            return connectToPrinter();
        } else {
            throw new UsbException("Can not open USB connection without context");
        }
    }


    /**
     * Reads the current bill number from bytes 44..47 of the raw reply, which hold a little-endian
     * integer. The bytes are written in reverse into a Buffer and parsed as hex. For example,
     * bytes 44..47 = 0C 00 00 00 become hex "0000000c" and invoice_num 12. A null reply or one
     * shorter than 48 bytes raises ResponseException.
     */
    public HcpInvoiceResponse readingBillState() throws PrinterException, UsbException {

        byte[] cmd = command.readingBillState();
        HcpResponse response = extractResponseFromPrinterResponse(usb.sendData(cmd));

        HcpInvoiceResponse invoiceResponse = new HcpInvoiceResponse();


        // Psotoji anser od printera ali nismo sigural je li invoice
        if(response.rawResponse != null && response.rawResponse.length >= 48){
            Buffer bu = new Buffer();

            // Writing index 47 first turns the little-endian field into big-endian order, so its
            // hex string reads as a normal number.
            bu.writeByte(response.rawResponse[47]);
            bu.writeByte(response.rawResponse[46]);
            bu.writeByte(response.rawResponse[45]);
            bu.writeByte(response.rawResponse[44]);

            ByteString bs = bu.readByteString();

            String s = bs.hex();
            Timber.d("raw response %s", s);
            int pos = 0;
            // Move the position past the leading '0' characters
            int len = s.length();
            // The bound len - 1 always leaves at least one digit, so an all-zero value such as
            // "00000000" stops at pos 7 rather than running past the end.
            for (; pos < len - 1 && s.charAt(pos) == '0'; pos++);

            Timber.d("String response %s: ",s);
            s.substring(pos);
            Timber.d("String response %s: ",s);
            // parseLong with radix 16 accepts leading zeros, and eight hex digits always fit in a
            // long before the cast to int.
            invoiceResponse.invoice_num = (int) Long.parseLong(s,16);

        } else {
            throw new ResponseException("Invalid response from the printer");
        }

        return invoiceResponse;
    }

    /**
     * Sends every item as a sale by PLU and then every payment, in list order, with a 350 ms sleep
     * before each command and before the closing bill-state read. sellingByCode and paying throw
     * PrinterException as soon as the printer reports any status, which stops the sequence partway
     * through. The result is the bill number read at the end.
     */
    public HcpInvoiceResponse printInvoice(HcpInvoice invoice) throws PrinterException, UsbException {

        Timber.d("Starting invoice");

        ArrayList<HcpResponse> response = new ArrayList<>();
        for(HcpInvoiceItem ii: invoice.items){
            Timber.d("Add invoice item %s ", ii.name);
            // pause between printer commands
            SystemClock.sleep(350);
            response.add(sellingByCode(ii.quantity, ii.plu));
        }

        for(HcpInvoicePayment ip: invoice.payments){
            // %d receives amount.intValue(), so the log shows only the whole part of the amount
            // (12.75 logs as 12).
            Timber.d("Add payment type %s amount %d", ip.paidMode, ip.amount.intValue());
            // pause between printer commands
            SystemClock.sleep(350);
            response.add(paying(ip.amount, ip.paidMode.getCode()));
        }
        SystemClock.sleep(350);
        return readingBillState();
    }

    public HcpResponse dailyReport() throws PrinterException, UsbException {

        byte[] cmd = command.dailyReport();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse currentStateReport() throws PrinterException, UsbException {

        byte[] cmd = command.currentStateReport();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse periodicalReport(Date date1, Date date2) throws PrinterException, UsbException {

        byte[] cmd = command.periodicalReport(date1, date2);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse communicationTest() throws PrinterException, UsbException {

        byte[] cmd = command.communicationTestCommand();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    /**
     * The device address is always sent as 0; only the baud rate and switch bytes come from the
     * caller.
     */
    public HcpResponse programmingDeviceSettings(int baudRate, byte[] switches) throws PrinterException, UsbException {

        int address = 0;
        byte[] cmd = command.programmingDevceSettings(baudRate, address, switches);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    /**
     * Decodes the port speed from raw bytes 1..4 as a little-endian integer. For example, 00 96 00
     * 00 reversed is "00009600", which gives 38400. There is no length check here, so a reply
     * shorter than five bytes throws ArrayIndexOutOfBoundsException, and a missing raw reply
     * throws NullPointerException.
     */
    public SettingsResponse readingDeviceSettings() throws PrinterException, UsbException {

        byte[] cmd = command.readingDevceSettings();
        HcpResponse response = extractResponseFromPrinterResponse(usb.sendData(cmd));

        SettingsResponse settingsResponse = new SettingsResponse();

        Buffer bu = new Buffer();

        bu.writeByte(response.rawResponse[4]);
        bu.writeByte(response.rawResponse[3]);
        bu.writeByte(response.rawResponse[2]);
        bu.writeByte(response.rawResponse[1]);

        ByteString bs = bu.readByteString();

        String s = bs.hex();
        int pos = 0;
        // Move the position past the leading '0' characters
        int len = s.length();
        for (; pos < len - 1 && s.charAt(pos) == '0'; pos++);

        Timber.d("String response %s: ",s);
        s.substring(pos);
        Timber.d("String response %s: ",s);
        Long r = Long.parseLong(s, 16 );
        int intr = (int) r.longValue();

        Timber.d("Int response %s: ", intr);
        settingsResponse.portSpeed = intr;

        return  settingsResponse;
    }

    public HcpResponse printingSettings(boolean logo) throws PrinterException, UsbException {

        byte[] cmd = command.printingSettings(logo);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse articleProgramming(HcpArticle article) throws PrinterException, UsbException {

        // The enum fields are sent as their numeric codes, in the argument order PLU, name,
        // measure code, tax code, price.
        byte[] cmd = command.articleProgramming(article.plu, article.name, article.measureUnit.getCode(), article.taxCode.getCode(), article.price);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse articlePrinting(int plu) throws PrinterException, UsbException {

        byte[] cmd = command.articlePrinting(plu);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse deleteAllAlrticles() throws PrinterException, UsbException {

        byte[] cmd = command.deleteArticles();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    /**
     * Checks the printer statuses before wrapping the reply. Any non-empty status list is turned
     * into a PrinterException whose message carries the list. printInvoice relies on this to stop
     * at the first failed sale.
     */
    public HcpResponse sellingByCode(BigDecimal quantity, int plu) throws PrinterException, UsbException {

        byte[] cmd = command.sellingByCode(quantity, plu);


        USBResponse usbResponse = usb.sendData(cmd);
        Timber.d("printer statuses: %s", usbResponse.printerStatuses);
        if(!usbResponse.printerStatuses.isEmpty()){
            throw new PrinterException("Printer error: " + usbResponse.printerStatuses);
        }


        return extractResponseFromPrinterResponse(usbResponse);
    }

    /**
     * The public order is (quantity, plu), but the command builder takes (plu, quantity), so the
     * arguments are swapped on the way through.
     */
    public HcpResponse voidingSoldArticle(BigDecimal quantity, int plu) throws PrinterException, UsbException {

        byte[] cmd = command.voidingSoldArticle(plu, quantity);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse cancelStartedInvoice() throws PrinterException, UsbException {
        // Reuses the voiding command with a fixed PLU of 65535 and a zero quantity rather than a
        // dedicated command. As with sales, any reported status becomes a PrinterException, here
        // carrying the whole USBResponse text.
        byte[] cmd = command.voidingSoldArticle(65535, new BigDecimal(0));
        USBResponse usbResponse = usb.sendData(cmd);

        if(!usbResponse.printerStatuses.isEmpty()){
            throw new PrinterException("Printer error: " + usbResponse.toString());
        }
        return extractResponseFromPrinterResponse(usbResponse);
    }

    /**
     * Same status check as sellingByCode: a non-empty status list throws before the reply is
     * wrapped. paymentType is the numeric code that printInvoice takes from paidMode.getCode().
     */
    public HcpResponse paying(BigDecimal amount, int paymentType) throws PrinterException, UsbException {

        byte[] cmd = command.paying(amount, paymentType);
        USBResponse usbResponse = usb.sendData(cmd);

        Timber.d("printer statuses: %s", usbResponse.printerStatuses);
        if(!usbResponse.printerStatuses.isEmpty()){
            throw new PrinterException("Printer error: " + usbResponse.printerStatuses);
        }

        return extractResponseFromPrinterResponse(usbResponse);
    }


    public HcpResponse vatProgramming(BigDecimal... vats) throws PrinterException, UsbException {

        byte[] cmd = command.vatProgramming(vats);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse programmingMeasureUnit(String... mUnits) throws PrinterException, UsbException {

        byte[] cmd = command.programmingMeasureUnits(mUnits);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse programmingCashier(Cashier cashier) throws PrinterException, UsbException {

        byte[] cmd = command.programmingCashier(cashier.number, cashier.level, cashier.name, cashier.code);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    /**
     * Sends the request and drops whatever the printer answers, so callers get no cashier data
     * back.
     */
    public void readingCashier(int number) throws PrinterException, UsbException {


        byte[] cmd = command.readingCashier(number);
        usb.sendData(cmd);
    }


    public HcpResponse loginCashier(Cashier cashier) throws PrinterException, UsbException {


        byte[] cmd = command.loginCashier(cashier.code);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }


    /**
     * Logs the raw hex reply and the status names before wrapping, which is the only shown command
     * that does so.
     */
    public HcpResponse timeSetting(Date date) throws PrinterException, UsbException {

        byte[] cmd = command.timeSetting(date);
        Timber.d("Setting time");
        USBResponse usbResponse = usb.sendData(cmd);
        logResponse(usbResponse);

        return extractResponseFromPrinterResponse(usbResponse);
    }


    public HcpResponse sendingPib(int pib) throws PrinterException, UsbException {

        byte[] cmd = command.sendingPib(pib);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse fiscalization() throws PrinterException, UsbException {

        byte[] cmd = command.fiscalization();
        Timber.d("Fiscalization");
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse reset(int resetCode) throws PrinterException, UsbException {

        byte[] cmd = command.reset(resetCode);
        Timber.d("Fiscalization");
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse executeTechnicalInspection() throws PrinterException, UsbException {

        byte[] cmd = command.executingTechnicalInspection();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse printAllTechnicalInspection() throws PrinterException, UsbException {

        byte[] cmd = command.printAllTechnicalInspections();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse printingOnExternalDisplay(String upperLine, String lowerRow) throws PrinterException, UsbException {

        byte[] cmd = command.printingOnExternalDisplay(upperLine, lowerRow);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse openDrawer() throws PrinterException, UsbException {

        byte[] cmd = command.openDrawer();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse soundSignal() throws PrinterException, UsbException {

        byte[] cmd = command.soundSignal();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse cutPaper() throws PrinterException, UsbException {

        byte[] cmd = command.cutPaper();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse turnPrintHead() throws PrinterException, UsbException {

        byte[] cmd = command.turnPrinthead();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse displaySubtotal() throws PrinterException, UsbException {

        byte[] cmd = command.displaySubtotal();
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    /**
     * Sends the whole article list as a single command, so its size is limited only by what
     * PrinterCommand and the printer accept in one frame.
     */
    public HcpResponse fastPluProgramming(ArrayList<HcpArticle> olustaArtiklar) throws PrinterException, UsbException {

        byte[] cmd = command.fastPluProgramming(olustaArtiklar);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));

    }

    /**
     * reverse byte order of the array in place
     */
    public static byte[] reverse(byte[] array) {
        // A null array returns null. Otherwise the same array object is swapped end to end and
        // returned; for example {1,2,3} becomes {3,2,1}, and the middle element of an odd-length
        // array stays in place.
        if (array == null) {
            return null;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
        return array;
    }

    /**
     * Reads one article by PLU and decodes the reply. Byte 0 is a length covering PLU, name,
     * unit/tax byte and price. Bytes 1..4 are the little-endian PLU, then come the name bytes, one
     * byte with measure in the high nibble and tax group in the low nibble, and a four-byte
     * little-endian price in hundredths. It returns null when the echoed PLU differs from the
     * requested one and throws ResponseException when there is no raw reply.
     */
    public HcpArticle fastPluReading(int plu) throws PrinterException, UsbException {
        byte[] cmd = command.fastPluReading(plu);

        HcpResponse response = extractResponseFromPrinterResponse(usb.sendData(cmd));

        HcpArticle article = new HcpArticle();

        // layout: length, PLU (4 bytes), name, measure unit + tax group (1 byte), price (4 bytes)
        if(response.rawResponse != null && response.rawResponse.length >= 1) {
            int pluLength = 4;
            int priceLength = 4;
            int mutrateLength = 1;
            // Masking with 0xFF reads the length byte as unsigned, so 0x90 gives 144 rather than
            // -112.
            int length = response.rawResponse[0] & 0xFF;
            Timber.d("Length: " + length);

            //PLU, 4 bytes
            byte[] pluBytes = Arrays.copyOfRange(response.rawResponse, 1, 5);
            ByteString bs = ByteString.of(reverse(pluBytes));

            String s = bs.hex();
            int pos = 0;
            // Move the position past the leading '0' characters
            int len = s.length();
            for (; pos < len - 1 && s.charAt(pos) == '0'; pos++);

            s.substring(pos);

            // Integer.valueOf with radix 16 throws NumberFormatException for eight-digit values
            // above 7fffffff, for example a top byte of 0x80 or more.
            Integer plu_dl = Integer.valueOf(s, 16);
            if(plu != plu_dl){
                return null;
            }
            article.plu = plu_dl;

            // Everything in the length that is not PLU, unit/tax or price belongs to the name. A
            // length of 14 gives 14 - 4 - 1 - 4 = 5 name bytes at indexes 5..9, the unit/tax byte
            // at 10 and the price at 11..14. A length below 9 makes the range negative, and
            // copyOfRange then throws IllegalArgumentException.
            int nameLength = length - pluLength - mutrateLength - priceLength;
            byte[] name = Arrays.copyOfRange(response.rawResponse, 5, nameLength + 5);

            String s1 = "";
            for (int i = 0; i < name.length; i++) {
                byte[] nameByte = {name[i]};
                bs = ByteString.of(nameByte);
                // Each name byte goes through its two-digit hex form back to its unsigned value
                // (0..255), which getEncodedChar maps to the character that is appended.
                s1 = s1 + PrinterCommand.getEncodedChar((int) Long.parseLong(bs.hex(), 16));
            }

            article.name = s1;

            byte[] mutrate = Arrays.copyOfRange(response.rawResponse, nameLength + 5, nameLength + 5 + mutrateLength);
            bs = ByteString.of(mutrate);
            s1 = bs.hex();
            // hex() gives exactly two characters per byte, so the first is the high nibble
            // (measure) and the second the low nibble (tax group). For example, 0x21 gives measure
            // code 2 and tax code 1.
            String measure = s1.substring(0, 1);
            int measure_int = Integer.valueOf(measure, 16);
            article.measureUnit = Measure.fromCode(measure_int);
            String dept = s1.substring(1);
            int dept_int = Integer.valueOf(dept, 16);
            article.taxCode = TaxGroup.fromCode(dept_int);


            byte[] price = Arrays.copyOfRange(response.rawResponse, nameLength + 5 + mutrateLength, nameLength + 5 + mutrateLength + priceLength);
            bs = ByteString.of(reverse(price));

            s1 = bs.hex();
            pos = 0;
            // Move the position past the leading '0' characters
            len = s1.length();
            for (; pos < len - 1 && s1.charAt(pos) == '0'; pos++);

            s1.substring(pos);

            int price_int = Integer.valueOf(s1, 16);

            // The price arrives in hundredths. Bytes E8 03 00 00 reverse to "000003e8", which is
            // 1000, and 1000 / 100 gives 10. Dividing by 100 always terminates, so divide needs no
            // rounding mode.
            article.price = BigDecimal.valueOf(price_int).divide(BigDecimal.valueOf(100));

            Timber.d("article name: " + article.name + " article plu: " + article.plu + " article.price: " + article.price + " article measure: " + article.measureUnit + " article tax group: " + article.taxCode);
        } else {
            throw new ResponseException("Invalid response from the printer");
        }


        return article;
    }

    public HcpResponse nonFiscalTextPrinting(String input) throws PrinterException, UsbException {

        byte[] cmd = command.nonFiscalTextPrinting(input);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    public HcpResponse pluPriceChange(ArrayList<HcpArticle> stalArtiklar) throws PrinterException, UsbException{

        byte[] cmd = command.pluPriceChange(stalArtiklar);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    /**
     * Uploads the bitmap one row per command, pausing 300 ms after each. It then sends a verify
     * command with the row count and turns logo printing on. A null bitmap only turns logo
     * printing off. None of these replies are checked, so a failed row upload is not reported
     * here.
     */
    public void setLogo(Bitmap bmp) throws PrinterException, UsbException {
        if(bmp != null) {
            HcpImage hcpImage = new HcpImage(bmp);
            // send logo rows
            for(int y = 0; y < hcpImage.height; y++) {
                byte[] cmd = command.setGraphicalLogo(0, y, hcpImage.getRow(y));
                usb.sendData(cmd);
                SystemClock.sleep(300);
            }
            // verify logo
            byte[] cmd = command.verifyGraphicalLogo(hcpImage.height, 0);
            usb.sendData(cmd);
            SystemClock.sleep(300);
            // set print logo
            cmd = command.setPrintLogo(true);
            usb.sendData(cmd);
        } else {
            byte[] cmd = command.setPrintLogo(false);
            usb.sendData(cmd);
        }
    }

    public HcpResponse setPrintLogo(boolean logo) throws PrinterException, UsbException {

        byte[] cmd = command.setPrintLogo(logo);
        return extractResponseFromPrinterResponse(usb.sendData(cmd));
    }

    /**
     * Sends an acknowledgement frame and ignores any reply.
     */
    public void sendAck() throws PrinterException, UsbException{
        byte[] cmd = command.sendAck();
        usb.sendData(cmd);
    }


    /**
     * Logs the raw data as hex and each status by enum name; each part is skipped when its field
     * is null.
     */
    private void logResponse(USBResponse response){
        if(response.data != null){
            ByteString bs = ByteString.of(response.data);
            Timber.d("Response: "+bs.hex());
        }

        if(response.printerStatuses != null){
            StringBuilder sb = new StringBuilder("Print status: ");
            for (PrinterStatus s : response.printerStatuses){
                sb.append(s.name()).append(" ");
            }

            Timber.d(sb.toString());
        }
    }


    /*
        wrap printer response
     */
    private HcpResponse extractResponseFromPrinterResponse(USBResponse response) {
        HcpResponse hcpResponse = new HcpResponse();

        hcpResponse.statusList = response.printerStatuses;
        if(response.data != null && response.data.length > 0) {
            hcpResponse.rawResponse = response.data;
        }

        return hcpResponse;
    }
}
