/*
 * Drives a USB-attached fiscal printer. Each public method asks the shared PrinterCommands for
 * command bytes, sends them through UsbDeviceManager.transfer, and turns the raw Response into a
 * PrinterResponse whose text is decoded as Cp1251. Composite operations such as printCheck,
 * printHeader and cancelInvoice chain several commands and return the converted replies in send
 * order. checkResponse validates replies for some methods, and readLineInfo parses its reply; both
 * throw on unexpected content. disconnect leaves the connection null, so connect, which rebuilds
 * it from the context kept by getInstance, must run before further commands.
 */
package app.printer5;

import android.content.Context;
import android.graphics.Bitmap;

import app.printer4.BitmapRasterizer;
import app.printer4.PrintJobInfo;
import app.printer4.PrintResult;
import app.printer4.PrinterResponse;
import app.printer4.ResponseCode;

import logging.DeviceLog;

import encoding.BarcodeEncoder;

import usb.UsbDeviceManager;
import usb.UsbException;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton; every command is preceded by advanceSequence on the shared builder.
 */
public class FiscalPrinter {
    /**
     * Created lazily by getInstance and never reset, so one printer object serves the whole
     * process.
     */
    private static FiscalPrinter instance;
    /**
     * Kept from the first getInstance call; connect uses it to recreate the connection after
     * disconnect.
     */
    private Context context;
    /**
     * Null after disconnect until connect recreates it; every command method calls transfer on it.
     */
    private UsbDeviceManager connection;
    private PrinterCommands commandBuilder;
    /**
     * Used only by formatAmount to render prices with a dot separator and at most two decimals.
     */
    private DecimalFormat decimalFormat;

    private FiscalPrinter() {
        //Настройка Decimal Format
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
        // Forces '.' so amounts read 3.5 rather than 3,5 under locales whose default separator is
        // a comma.
        sym.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat("#.##", sym);
        new DecimalFormat("#.###", sym);
    }

    /**
     * Shares the reply's errorFlags list as statuses; the payload is decoded as Cp1251 only when
     * it is non-empty, and otherwise response is left unset.
     */
    private PrinterResponse toResult(Response response) {
        PrinterResponse result = new PrinterResponse();
        result.statuses = response.errorFlags;
        if (response.payload != null && response.payload.length > 0) {
            result.response = new String(response.payload, PrinterCharsets.CP1251);
        }
        return result;
    }

    /**
     * Rounds half up to two places, then the "#.##" pattern drops trailing zeros: 2.005 becomes
     * "2.01", 3.50 becomes "3.5", and 4.00 becomes "4".
     */
    private String formatAmount(BigDecimal decimal) {
        return decimalFormat.format(decimal.setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * Only the first call builds the object, its PrinterCommands and its connection from the given
     * context; later calls return that same object and ignore their argument.
     */
    public static FiscalPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new FiscalPrinter();
            instance.commandBuilder = new PrinterCommands();
            instance.context = context;
            instance.connection = UsbDeviceManager.create(context);
        }
        return instance;
    }

    /**
     * Logs the payload's BarcodeEncoder text form, then each error flag name followed by a space.
     * One flag gives "Print status: COMMAND_NOT_SUPPORTED_IN_THIS_FISCAL_MODE ". Only readLineInfo
     * calls it.
     */
    private void logResponse(Response response) {
        if (response.payload != null)
            DeviceLog.log("Response: " + BarcodeEncoder.fromBytes(response.payload).asText());

        if (response.errorFlags != null) {
            StringBuilder msg = new StringBuilder("Print status: ");
            for (StatusError f : response.errorFlags) {
                msg.append(f.name());
                msg.append(" ");
            }
            DeviceLog.log(msg.toString());
        }
    }

    /**
     * Order matters: the status byte and length are checked before charAt(0) reads the first
     * character. A null payload is a wrong response.
     */
    private void checkResponse(Response response) throws PrintError {
        if (response.statusByte != 107)
            throw new PrintError("Wrong response received");

        if (response.payload == null || response.payload.length < 1)
            throw new PrintError("Wrong response received");

        String body = new String(response.payload, PrinterCharsets.CP1251);
        // A reply that passes the status byte and length checks but does not start with 'P' throws
        // ResponseException rather than the generic PrintError.
        if (body.charAt(0) != 'P')
            throw new ResponseException("Error changing product data");
    }

    /**
     * Each line or chunk becomes its own printLine command with one reply kept, so a 70-character
     * line sends chunks 0-30, 30-60 and 60-70. split drops trailing newlines, but an empty line in
     * the middle still sends an empty printLine.
     */
    private List<PrinterResponse> printLines(String string) throws PrinterBusyException, ResponseException, CommandException, UsbException {
        List<PrinterResponse> result = new ArrayList<>();
        String lines[] = string.split("\n");
        for (String line : lines) {
            // lines longer than 30 characters are sent in 30-character chunks
            if (line.length() > 30) {
                int start = 0;
                while (start < line.length()) {
                    int end = start + 30;
                    if (end > line.length())
                        end = line.length();
                    commandBuilder.advanceSequence();
                    byte[] command = commandBuilder.printLine(line.substring(start, end));
                    result.add(toResult(connection.transfer(command)));
                    start = end;
                }
            } else {
                commandBuilder.advanceSequence();
                byte[] command = commandBuilder.printLine(line);
                result.add(toResult(connection.transfer(command)));
            }
        }
        return result;
    }

    /**
     * Repeats the command until the reply carries COMMAND_NOT_SUPPORTED_IN_THIS_FISCAL_MODE.
     * The loop has no other exit; a reply without errorFlags repeats it.
     */
    public List<PrinterResponse> cancelInvoice() throws PrinterBusyException, ResponseException, CommandException, UsbException {
        List<PrinterResponse> result = new ArrayList<>();
        commandBuilder.advanceSequence();

        byte[] command = commandBuilder.readVersion();
        DeviceLog.log("Canceling started invoice");
        Response response = connection.transfer(command);
        result.add(toResult(response));

        while (response.errorFlags == null || !response.errorFlags.contains(StatusError.COMMAND_NOT_SUPPORTED_IN_THIS_FISCAL_MODE)) {
            commandBuilder.advanceSequence();
            command = commandBuilder.readVersion();
            response = connection.transfer(command);
            result.add(toResult(response));
        }
        // The payment(null, null) reply is discarded; readLastResult then sends a printReport
        // command, and that reply becomes the last list entry.
        commandBuilder.advanceSequence();
        command = commandBuilder.payment(null, null);
        connection.transfer(command);
        result.add(readLastResult());
        return result;
    }

    /**
     * Sends the builder's status command and returns the reply without checking it.
     */
    public PrinterResponse readSummary() throws PrinterBusyException, ResponseException, CommandException, UsbException {
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.status();
        return toResult(connection.transfer(command));
    }

    /**
     * Sends the builder's cancelReceipt command and returns the unchecked reply; printCheck calls
     * it before and after the receipt lines.
     */
    public PrinterResponse readSubtotal() throws PrinterBusyException, ResponseException, CommandException, UsbException {
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.cancelReceipt();
        return toResult(connection.transfer(command));
    }

    /**
     * With a connection, runs autoDetect and reports isConnected. Without one, it throws
     * UsbException if no context was kept; otherwise it creates a connection from the stored
     * context and calls itself again.
     */
    public boolean connect() throws UsbException {
        if (connection != null) {
            connection.autoDetect();
            return connection.isConnected();
        } else {
            if (context == null)
                throw new UsbException("Can not open USB connection without context");
            connection = UsbDeviceManager.create(context);
            return connect();
        }
    }

    /**
     * Forwards the three flags to the builder's clearData command and returns the unchecked reply.
     */
    public PrinterResponse sendFlags(boolean openPrinter, Boolean clearError, Boolean continuePrinting) throws PrinterBusyException, ResponseException, CommandException, UsbException {
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.clearData(openPrinter, clearError, continuePrinting);
        return toResult(connection.transfer(command));
    }

    /**
     * Sends the builder's dailyReport command and validates the reply with checkResponse before
     * converting it, so a bad reply throws instead of being returned.
     */
    public PrinterResponse readDeviceId() throws PrintError, UsbException {
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.dailyReport();
        Response response = connection.transfer(command);
        checkResponse(response);
        return toResult(response);
    }

    /**
     * A reply of exactly "N" returns null; otherwise fields 1, 2, 3 and 5 of the comma split are
     * read. For example, "0,12,A,3.50,x,Milk" gives number 12, kind from the Cp1251 byte of "A",
     * total 3.50 and text "Milk".
     */
    public PrintResult readLineInfo(int lineNumber) throws PrinterBusyException, ResponseException, CommandException, UsbException {
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.readArticle(lineNumber);
        Response response = connection.transfer(command);
        logResponse(response);
        PrinterResponse result = toResult(response);
        if (result.response == null || result.response.length() < 1)
            throw new ResponseException("Invalid response from the printer");
        if (result.response.equals("N"))
            return null;
        // Any parse failure, such as too few fields or a non-numeric number or total, is rethrown
        // as a ResponseException.
        try {
            String[] tokens = result.response.split(",");
            PrintJobInfo info = new PrintJobInfo();
            info.number = Integer.valueOf(tokens[1]);
            info.kind = ResponseCode.fromValue(tokens[2].getBytes(PrinterCharsets.CP1251)[0]);
            info.total = new BigDecimal(tokens[3]);
            info.text = tokens[5];
            PrintResult res = new PrintResult();
            res.info = info;
            return res;
        } catch (Exception e) {
            throw new ResponseException("Error parsing response from the printer");
        }
    }

    /**
     * Sends printReport through readRawResponse and converts the reply; cancelInvoice uses it for
     * its final entry.
     */
    public PrinterResponse readLastResult() throws PrinterBusyException, ResponseException, CommandException, UsbException {
        return toResult(readRawResponse());
    }

    /**
     * Returns the unconverted Response, so callers can inspect statusByte and payload themselves.
     */
    public Response readRawResponse() throws PrinterBusyException, ResponseException, CommandException, UsbException {
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.printReport();
        return connection.transfer(command);
    }

    public PrinterResponse readStatusInfo() throws PrinterBusyException, ResponseException, CommandException, UsbException {
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.setDisplayMode(false);
        return toResult(connection.transfer(command));
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Nulls the field after closing, so isConnected reports false and connect builds a fresh
     * manager.
     */
    public void disconnect() {
        connection.close();
        connection = null;
    }

    /**
     * Result order is the first readSubtotal reply, the cutPaper reply, one reply per printed line
     * or chunk, and a final readSubtotal reply.
     */
    public List<PrinterResponse> printCheck(String receipt) throws PrinterBusyException, ResponseException, CommandException, UsbException {
        List<PrinterResponse> result = new ArrayList<>();
        result.add(readSubtotal());
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.cutPaper();
        Response response = connection.transfer(command);
        result.add(toResult(response));
        String ok = "0";
        if (response.payload == null)
            throw new ResponseException("Error sending to printer check status");
        String body = new String(response.payload, PrinterCharsets.CP1251);
        // Only a reply containing a comma is checked: the text after the first comma must equal
        // "0". So "5,0" passes, "5,3" and "1,0,2" throw, and "5" passes unchecked.
        if (body.contains(",")) {
            String statusCode = body.substring(body.indexOf(",") + 1);
            if (!statusCode.equals(ok))
                throw new ResponseException("Error sending to printer check status");
        }
        result.addAll(printLines(receipt));
        result.add(readSubtotal());
        return result;
    }

    /**
     * Sends rows 0 to 95 from BitmapRasterizer through setDisplayRow, then setLedState(true); a
     * null image sends only setLedState(false). No reply is kept or checked.
     */
    public void printImage(Bitmap image) throws PrinterBusyException, ResponseException, CommandException, UsbException {
        byte[] command;
        int i;
        if (image != null) {
            BitmapRasterizer rasterizer = new BitmapRasterizer(image);
            for (i = 0; i < 96; i++) {
                commandBuilder.advanceSequence();
                command = commandBuilder.setDisplayRow(i, rasterizer.rowToString(i));
                connection.transfer(command);
            }
            commandBuilder.advanceSequence();
            command = commandBuilder.setLedState(true);
            connection.transfer(command);
        } else {
            commandBuilder.advanceSequence();
            command = commandBuilder.setLedState(false);
            connection.transfer(command);
        }
    }

    /**
     * Returns three replies in order: readSummary, the header line with totalText, and the footer
     * line with thanksText.
     */
    public List<PrinterResponse> printHeader(String totalText, String thanksText) throws PrinterBusyException, ResponseException, CommandException, UsbException {
        List<PrinterResponse> result = new ArrayList<>();
        result.add(readSummary());
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.setHeaderLine(totalText);
        result.add(toResult(connection.transfer(command)));
        commandBuilder.advanceSequence();
        command = commandBuilder.setFooterLine(thanksText);
        result.add(toResult(connection.transfer(command)));
        return result;
    }

    /**
     * Builds programArticle from the item's kind, number, formatAmount total, text and a false
     * flag; checkResponse runs before conversion, so an invalid reply throws.
     */
    public PrinterResponse printItem(PrintJobInfo item) throws PrintError, UsbException {
        commandBuilder.advanceSequence();
        byte[] command = commandBuilder.programArticle(item.kind, item.number, formatAmount(item.total), item.text, false);
        Response response = connection.transfer(command);
        checkResponse(response);
        return toResult(response);
    }
}
