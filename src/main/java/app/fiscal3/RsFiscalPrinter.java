/*
 * Connects the fiscal-printer interface to a USB printer obtained from
 * app.printer5.FiscalPrinter.getInstance with the application context. The constructor,
 * isConnected and isFiscalized call initPrinter, which fetches the printer again and resets the
 * static testPrinted flag. The other methods call the stored printer directly, with no connection
 * or VAT check. Almost every failure is logged and rethrown as FiscalizationException. Products
 * are uploaded by mapping the tax group's document code to a printer response code, and they are
 * read back by PLU through readLineInfo.
 */
package app.fiscal3;

import android.graphics.Bitmap;

import app.entity.Product;
import app.entity.RSItemData;
import app.entity.Tax;
import app.enums.DocumentCode;
import app.money.Money;
import app.printer4.PrintJobInfo;
import app.printer4.PrintResult;
import app.printer4.PrinterResponse;
import app.printer4.ResponseCode;
import app.printer5.PrintError;
import app.printer5.StatusError;
import error.AppException;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import usb.UsbException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class RsFiscalPrinter implements FiscalPrinter {

    /**
     * Shared by all instances. It becomes true after disconnect's test print and false whenever
     * initPrinter runs, so even a call to isConnected clears it.
     */
    private static volatile boolean testPrinted = false;

    /**
     * Assigned only by initPrinter. The other methods use whatever printer it last fetched.
     */
    private app.printer5.FiscalPrinter printer;

    public RsFiscalPrinter(boolean itemTax) {
        super();
        // Fetches the printer during construction, so the field is assigned before any other
        // method runs.
        initPrinter();
    }

    private app.printer5.FiscalPrinter initPrinter() {
        testPrinted = false;
        printer = app.printer5.FiscalPrinter.getInstance(PantheonRAApplication.getContext());
        return printer;
    }

    @Override
    public void printAmounts(BigDecimal... taxesHash) {
    }

    @Override
    public void printImage(Bitmap logo) throws FiscalizationException {
        try {
            // Stores the bitmap as the printer's logo through setLogo.
            printer.setLogo(logo);
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception setting logo on RS printer", e);

            throw new FiscalizationException("Error setting logo", e);
        }
    }

    @Override
    public void printZReport() {
    }

    @Override
    public void printPeriodReport(Date from, Date to) {
    }

    @Override
    public void feedPaper() {
        // Only runs MissingPluGenerator.generateMissingPlus(); no command goes to the printer.
        new MissingPluGenerator().generateMissingPlus();
    }

    /**
     * Exactly one tax is required. Zero or several taxes throw AppException, which printDocument
     * wraps.
     */
    private DocumentCode getTaxGroup(Product item) throws AppException {
        List<Tax> taxes = Tax.findByTaxGroup(item.taxGroupId);
        if (taxes.size() > 1) {
            throw new AppException("Multiple taxes on items not allowed");
        } else if (taxes.size() == 0) {
            throw new AppException("Items must have tax");
        }
        Tax tax = taxes.get(0);

        return tax.getRsTaxType();
    }

    @Override
    public void printDocument(Product item) throws FiscalizationException {
        RSItemData rkItem = RSItemData.findByProduct(item.entityId);

        PrintJobInfo info = new PrintJobInfo();
        // The total comes from item.price, and the stored record's PLU becomes the job number.
        info.total = item.price;
        info.number = rkItem.plu;
        // Names are cut to 30 characters. For example, a 35-character name keeps its first 30.
        if (item.name.length() > 30) {
            info.text = item.name.substring(0, 30);
        } else {
            info.text = item.name;
        }

        try {
            DocumentCode code = getTaxGroup(item);

            // Each document code maps to the response code with the same letter, except ZZ, which
            // maps to Z. A code without a case leaves kind as it was.
            switch (code) {
                case A:
                    info.kind = ResponseCode.A;
                    break;
                case D:
                    info.kind = ResponseCode.D;
                    break;
                case DZ:
                    info.kind = ResponseCode.DZ;
                    break;
                case E:
                    info.kind = ResponseCode.E;
                    break;
                case G:
                    info.kind = ResponseCode.G;
                    break;
                case I:
                    info.kind = ResponseCode.I;
                    break;
                case J:
                    info.kind = ResponseCode.J;
                    break;
                case K:
                    info.kind = ResponseCode.K;
                    break;
                case ZZ:
                    info.kind = ResponseCode.Z;
                    break;
                default:
                    break;
            }
            Log.debug("RSFiscalizationPrinter", "Uploading name:" + info.text + " plu:" + info.number + " tax group:" + info.kind.name() + " price:" + info.total.toPlainString());

            // Any exception, including the AppException from getTaxGroup, is caught below and
            // rethrown with the product name.
            printer.printItem(info);
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception uploading product " + item.name + " to RS printer", e);

            throw new FiscalizationException("Exception uploading product " + item.name + " to printer", e);
        }
    }

    @Override
    public boolean isFiscalized() throws FiscalizationException {
        // On a USB error the printer is disconnected, fetched again and connected once more. If
        // the second attempt also fails, its exception is logged and wrapped.
        try {
            // Returns connect()'s result as the fiscalized status. Only UsbException triggers the
            // retry; other exceptions from connect pass through.
            app.printer5.FiscalPrinter p = initPrinter();
            return p.connect();
        } catch (UsbException usbException) {
            // Disconnects the current printer before a fresh one is fetched for the second
            // attempt.
            cancelReceipt();
            try {
                app.printer5.FiscalPrinter p = initPrinter();
                return p.connect();
            } catch (UsbException e) {
                Log.errorWithThrowable("RSFiscalizationPrinter", "RS Printer USB exception connecting", e);

                throw new FiscalizationException("Error connecting to printer", e);
            }
        }
    }

    @Override
    public void open() throws FiscalizationException {
        try {
            // The reply's status errors and response are only logged. A status error reported here
            // does not make open fail.
            PrinterResponse data = printer.sendFlags(true, null, null);
            for (StatusError error : data.statuses) {
                Log.debug("RSFiscalizationPrinter", "printer status: " + error.name());
            }
            if (data.response != null) {
                Log.debug("RSFiscalizationPrinter", "printer response: " + data.response);
            }
        } catch (PrintError printError) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Printer exception printing RS daily report", printError);

            throw new FiscalizationException("Error printing daily report", printError);
        } catch (UsbException usbException) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "USB exception printing RS daily report", usbException);

            throw new FiscalizationException("Error printing daily report", usbException);
        }
    }

    @Override
    public String getSerialNumber() {
        // This printer reports no serial number, so the result is always null.
        return null;
    }

    @Override
    public boolean isConnected() {
        // Fetches the printer again on every check, which also resets testPrinted.
        app.printer5.FiscalPrinter p = initPrinter();
        return p.isConnected();
    }

    @Override
    public void disconnect() throws FiscalizationException {
        // Prints a fixed test text through printCheck and then sets testPrinted. The printer stays
        // connected; cancelReceipt is what disconnects.
        StringBuilder b = new StringBuilder();
        b.append("RA POS (C) Example Company d.d.").append("\n");
        b.append("1234567890 ABC abc").append("\n");
        b.append("ŠĐČĆŽ šđčćž");
        try {
            printer.printCheck(b.toString());
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception printing test print from RS printer", e);

            throw new FiscalizationException("Error printing test print", e);
        }
        testPrinted = true;
    }

    @Override
    public void setHeaderLines(String line1, String line2) throws FiscalizationException {
        // A null line skips the cut. line1 reaches printHeader as null, while line2 is padded as
        // described below.
        if ((line1 != null) && (line1.length() > 20)) {
            line1 = line1.substring(0, 20);
        }
        if ((line2 != null) && (line2.length() > 20)) {
            line2 = line2.substring(0, 20);
        }
        // Each line is first cut to 20 characters. line2 is then right-aligned to at least 16
        // characters. For example, "ab" becomes 14 spaces plus "ab", while an 18-character line
        // stays unchanged. A null line2 turns into 16 spaces.
        line2 = String.format("%16s", line2 == null ? "" : line2);
        try {
            printer.printHeader(line1, line2);
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception printing test print from RS printer", e);

            throw new FiscalizationException("Error printing test print", e);
        }
    }

    @Override
    public void reset() throws FiscalizationException {
        try {
            // Cancels the invoice currently open on the printer.
            printer.cancelInvoice();
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception printing test print from RS printer", e);

            throw new FiscalizationException("Error printing test print", e);
        }
    }

    @Override
    public boolean isBusy() {
        return testPrinted;
    }

    @Override
    public List<String> getTaxGroups() throws FiscalizationException {
        try {
            // The list holds the names of the status errors from readStatusInfo, in the set's
            // iteration order. It is empty when there are none.
            HashSet<StatusError> statuses = printer.readStatusInfo().statuses;
            List<String> taxes = new ArrayList<>();
            for (StatusError error : statuses) {
                taxes.add(error.name());
            }
            return taxes;
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception printing test print from RS printer", e);

            throw new FiscalizationException("Error printing test print", e);
        }
    }

    @Override
    public void finishReceipt() throws FiscalizationException {
        try {
            // The returned ID is discarded. A read failure still surfaces as
            // FiscalizationException.
            printer.readDeviceId();
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception deleting products from RS printer", e);

            throw new FiscalizationException("Error deleting products", e);
        }
    }

    @Override
    public void cancelReceipt() {
        // Closes the USB printer. testPrinted keeps its value until initPrinter runs again.
        printer.disconnect();
    }

    @Override
    public ProductData getReport(int plu) throws FiscalizationException {
        try {
            // A result whose info is null gives null. Otherwise the price comes from info.total
            // and the tax from the kind's enum name.
            PrintResult data = printer.readLineInfo(plu);
            ProductData report = new ProductData();
            PrintJobInfo info = data.info;
            if (info == null)
                return null;
            Money price = new Money(info.total);
            String tax = info.kind.name();
            report.price = price;
            report.tax = tax;
            return report;
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception getting product data for PLU: " + plu + " from RS printer", e);

            throw new FiscalizationException("Error getting product data for PLU: " + plu + " from printer", e);
        }
    }

}
