/*
 * Wraps a USB-connected fiscal printer as one shared object that turns calls into byte frames
 * built by PrinterCommands, sends them over a UsbTransport and returns the device's answer as a
 * PrinterStatus. Most methods follow the same path: build a frame, send it, then wrap the statuses
 * and any data bytes. readArticle also unpacks a stored article from the raw reply, reading its
 * little-endian fields back into a PrinterRecord. printLogo sends a run of frames in a fixed order
 * with pauses between them. getInstance must be called first, because it is what supplies the
 * context and the transport that every other call depends on.
 */
package app.printer6;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;

import bytes.BarcodeEncoder;
import exceptions.CommandException;
import exceptions.PrinterFailureException;
import exceptions.ResponseException;
import logging.DeviceLog;
import lombok.SneakyThrows;
import printer2.CategoryCode;
import printer2.MonochromeBitmap;
import printer2.PrinterRecord;
import printer2.PrinterStatus;
import printer2.StatusCode;
import usb2.UsbException;
import usb2.UsbResponse;
import usb2.UsbTransport;

public class FiscalPrinter {
    private PrinterCommands commands;
    private Context context;
    private UsbTransport connection;
    private static FiscalPrinter instance;

    private FiscalPrinter(){
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("#.##", otherSymbols);
        DecimalFormat decimalFormatThree = new DecimalFormat("#.###", otherSymbols);

    }

    /**
     * Copies the statuses across and attaches the data bytes only when there is at least one, so
     * an empty reply leaves response at whatever PrinterStatus starts with.
     */
    private PrinterStatus wrapResponse(UsbResponse response) {
        PrinterStatus result = new PrinterStatus();
        result.statuses = response.statuses;
        if(response.data != null && response.data.length > 0) {
            result.response = response.data;
        }
        return result;
    }

    /**
     * Creates the shared instance on the first call only. The context and transport from that
     * first call are kept, and contexts passed later are ignored.
     */
    public static FiscalPrinter getInstance(Context context){
        if(instance == null){
            instance = new FiscalPrinter();
            instance.commands = new PrinterCommands();
            instance.context = context;
            instance.connection = UsbTransport.create(context);
        }
        return instance;
    }

    /**
     * Swaps the array in place and returns the same array, or null for null. For example,
     * {01,02,03,04} becomes {04,03,02,01}. It is used to turn little-endian fields from the
     * printer into big-endian order before hex parsing.
     */
    public static byte[] reverse(byte[] array) {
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
     * Maps the record onto the article frame: count is the PLU, text the name, kind the measure,
     * category the VAT group and amount the price. Range checks in buildArticleCommand can throw
     * before anything is sent.
     */
    public PrinterStatus sendArticle(PrinterRecord article){
        byte[] command = commands.buildArticleCommand(article.count, article.text, article.kind.getCode(), article.category.getCode(), article.amount);
        UsbResponse response = this.connection.send(command);
        return wrapResponse(response);
    }

    /**
     * Sends a quantity frame for PLU 0xffff with quantity zero, which passes the 1..75000 and
     * 0..99999 checks. Any status in the reply is turned into a PrinterFailureException.
     */
    public PrinterStatus readPrinterStatus() throws PrinterFailureException {
        byte[] command = commands.buildQuantityCommand(0xffff, BigDecimal.ZERO);
        UsbResponse response = this.connection.send(command);
        if(!response.statuses.isEmpty()){
            throw new PrinterFailureException("Printer error: " + response.toString());
        }
        return wrapResponse(response);
    }

    public boolean connect() throws UsbException {
        // When a transport already exists, it re-detects the default device and reports the
        // result.
        if(this.connection != null){
            this.connection.detectDefault();
            return this.connection.isConnected();
        }
        if(this.context == null){
            throw new UsbException("Can not open USB connection without context");
        }
        // Rebuilds the transport and recurses, so the next call takes the branch above once create
        // returns a transport.
        this.connection = UsbTransport.create(context);
        return this.connect();
    }

    /**
     * Read printer info
     * @return raw status
     * @throws CommandException.
     */
    public PrinterStatus readInfo() throws CommandException {
        byte[] command = commands.buildInfoRequest();
        UsbResponse response = this.connection.send(command);
        return wrapResponse(response);
    }

    /**
     * Read fiscal info
     * @return raw status
     * @throws CommandException
     */
    public PrinterStatus readFiscalInfo() throws CommandException {
        byte[] command = commands.buildFiscalInfoRequest();
        UsbResponse response = this.connection.send(command);
        return wrapResponse(response);
    }

    /**
     * Read printer status
     * @return raw status
     * @throws CommandException
     */
    public PrinterStatus readDeviceStatus() throws CommandException {
        byte[] command = commands.buildStateRequest();
        UsbResponse response = this.connection.send(command);
        return wrapResponse(response);
    }

    /**
     * Lets ResponseException escape without being declared. A reply whose PLU differs from the one
     * requested gives null instead.
     */
    @SneakyThrows
    public PrinterRecord readArticle(int articlePlu){
        byte[] command = commands.buildArticleReadCommand(articlePlu);
        PrinterStatus printerStatus = wrapResponse(this.connection.send(command));
        PrinterRecord article = new PrinterRecord();
        //length
        if(printerStatus.response == null || printerStatus.response.length < 1){
            throw new ResponseException("Invalid response from the printer");
        }
        // The first byte is the record length L, read as unsigned. The PLU sits at bytes 1..4, the
        // name from byte 5 to L-5, the measure/tax byte at L-4 and the price at L-3..L.
        int articleLength = (int)printerStatus.response[0] & 0x000000FF;
        DeviceLog.log("Length: " + articleLength);
        //plu
        BarcodeEncoder pluHex = BarcodeEncoder.of(reverse(Arrays.copyOfRange(printerStatus.response, 1, 5)));
        String pluHexSub = pluHex.toHexString();
        int i = 0;
        for (; i < pluHexSub.length() - 1; i++) {
            if (pluHexSub.charAt(i) != '0') {
                break;
            }
        }
        pluHexSub = pluHexSub.substring(i);
        int plu = Integer.valueOf(pluHexSub, 16);
        if(articlePlu != plu){
            return null;
        }
        article.count = plu;
        //name
        articleLength = articleLength - 4;
        byte nameArray[] = Arrays.copyOfRange(printerStatus.response, 5, articleLength - 1 - 4 + 5);
        byte[] arrCopy = nameArray;
        String nameString = new String(arrCopy);
        String retStr = "";
        // Each name byte goes through its hex text and back to a number, then through byteToChar.
        // Codes that are not in CharacterCode come out as '0'.
        for (i = 0; i < nameArray.length; i++) {
            int pos = (int) Long.parseLong(BarcodeEncoder.of(nameArray[i]).toHexString(), 16);
            char ch = PrinterCommands.byteToChar(pos);
            retStr = retStr + ch;
        }
        article.text = retStr;
        // The expression reduces to articleLength, the index just after the name.
        int measureAndTax = articleLength - 1 - 4 + 5;
        //measure and tax group
        BarcodeEncoder measureAndTaxHex = BarcodeEncoder.of(Arrays.copyOfRange(printerStatus.response, measureAndTax, measureAndTax + 1));
        String measureAndTaxHexSub = measureAndTaxHex.toHexString();
        //measure
        article.kind = StatusCode.fromCode(Integer.valueOf(measureAndTaxHexSub.substring(0, 1), 16));
        //tax group
        article.category = CategoryCode.fromCode(Integer.valueOf(measureAndTaxHexSub.substring(1), 16));
        measureAndTax = measureAndTax + 1;
        //price
        BarcodeEncoder priceHex = BarcodeEncoder.of(reverse(Arrays.copyOfRange(printerStatus.response, measureAndTax, measureAndTax + 4)));
        String priceHexSub = priceHex.toHexString();
        for (i = 0; i < priceHexSub.length() - 1; i++) {
            if (priceHexSub.charAt(i) != '0') {
                break;
            }
        }
        priceHexSub = priceHexSub.substring(i);
        int price = Integer.valueOf(priceHexSub, 16);
        article.amount = BigDecimal.valueOf(price).divide(BigDecimal.valueOf(100));
        DeviceLog.log("article name: " + article.text + " article plu: " + article.count + " article.price: " + article.amount + " article measure: " + article.kind + " article tax group: " + article.category);
        return article;
    }

    public boolean isConnected(){
        return this.connection != null && this.connection.isConnected();
    }

    public PrinterStatus readReportByDates(Date from, Date to) throws CommandException {
        byte[] request = commands.buildReportCommand(from, to);
        UsbResponse response = this.connection.send(request);
        return wrapResponse(response);
    }

    /**
     * A null logo sends only the init frame with confirmation off. Replies to every frame here are
     * discarded.
     */
    public void printLogo(Bitmap logo) throws CommandException {
        if (logo == null) {
            byte[] request = commands.buildInitCommand(false);
            this.connection.send(request);
            return;
        }
        MonochromeBitmap mbmp = new MonochromeBitmap(logo);
        // Each bitmap row goes to picture 0 as its own frame, with 300 ms after each.
        // buildLogoRowCommand accepts rows 0..192 only, so a taller bitmap throws partway through
        // the upload.
        for (int i = 0; i < mbmp.height; i++) {
            byte[] logoRequest = this.commands.buildLogoRowCommand(0, i, mbmp.getRowData(i));
            this.connection.send(logoRequest);
            SystemClock.sleep(300);
        }
        // The picture is recorded with its height and a display time of 0, and only after that
        // does the init frame enable confirmation.
        byte[] request = commands.buildRecordCommand(mbmp.height, 0);
        this.connection.send(request);
        SystemClock.sleep(300);
        request = commands.buildInitCommand(true);
        this.connection.send(request);
    }

    /**
     * Each rate is sent as hundredths in two bytes. See buildVatCommand.
     */
    public PrinterStatus setVatRates(BigDecimal ...rates) throws CommandException {
        byte[] request = commands.buildVatCommand(rates);
        UsbResponse response = this.connection.send(request);
        return wrapResponse(response);
    }


}
