/*
 * Connects the fiscal-printer interface to a USB printer from
 * app.printer6.FiscalPrinter.getInstance. Each call to initPrinter fetches it again and resets the
 * static testPrinted flag. Besides uploading and reading back products, it uploads VAT rates,
 * prints a logo, and prints current-state and date-range reports. buildProduct turns a product
 * into a record carrying PLU, price with tax, tax category and unit of measure. printDocument
 * sends that record after a 250 ms pause, and getReport waits 500 ms before reading an article
 * back by PLU. disconnect, setHeaderLines and cancelReceipt do nothing, and getTaxGroups returns
 * an empty list.
 */
package app.fiscal3;

import android.graphics.Bitmap;
import android.os.SystemClock;

import app.entity.Measure;
import app.entity.Product;
import app.entity.RSItemData;
import app.entity.Tax;
import app.enums.DocumentCode;
import app.enums.UnitOfMeasure;
import app.money.Money;
import error.AppException;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import printer2.CategoryCode;
import printer2.PrinterRecord;
import printer2.PrinterStatus;
import printer2.StatusCode;
import printer3.PrinterException;
import usb2.UsbException;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RsFiscalPrinterV2 implements FiscalPrinter {

    /**
     * Shared by all instances and reset to false whenever initPrinter runs.
     */
    private static volatile boolean testPrinted = false;

    /**
     * Assigned only by initPrinter, which the constructor, isConnected and isFiscalized call.
     */
    private app.printer6.FiscalPrinter printer;

    public RsFiscalPrinterV2(boolean itemTax) {
        super();
        initPrinter();
    }

    private app.printer6.FiscalPrinter initPrinter() {
        testPrinted = false;
        printer = app.printer6.FiscalPrinter.getInstance(PantheonRAApplication.getContext());
        return printer;
    }

    @Override
    public void printAmounts(BigDecimal... taxesHash) throws FiscalizationException {
        try {
            // The given rates go to setVatRates in the order passed. An empty argument list is
            // passed on as an empty array.
            printer.setVatRates(taxesHash);
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception uploading taxes", e);

            throw new FiscalizationException("Exception uploading taxes", e);
        }
    }

    @Override
    public void printImage(Bitmap logo) throws FiscalizationException {
        try {
            // Sends the bitmap to printLogo; any failure is logged and rethrown as a logo error.
            printer.printLogo(logo);
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception setting logo on RS printer", e);

            throw new FiscalizationException("Error setting logo", e);
        }
    }

    @Override
    public void printZReport() throws FiscalizationException {
        try {
            // Runs readInfo, which the log and error messages call the current-state report.
            printer.readInfo();
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception printing current state report", e);

            throw new FiscalizationException("Error printing current state report", e);
        }
    }

    @Override
    public void printPeriodReport(Date from, Date to) throws FiscalizationException {
        try {
            // Both dates go to the printer unchanged; their order is not checked here.
            printer.readReportByDates(from, to);
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception printing periodical report", e);

            throw new FiscalizationException("Error printing periodical report", e);
        }
    }

    @Override
    public void feedPaper() {
        // Only runs MissingPluGenerator.generateMissingPlus(); no command goes to the printer.
        new MissingPluGenerator().generateMissingPlus();
    }

    private UnitOfMeasure getMeasureUnit(Product item) {
        // Called inside buildProduct's try, so any exception from the lookup is logged and wrapped
        // there.
        Measure m = Measure.findById(item.measureId);
        return m.unit;
    }

    private PrinterRecord buildProduct(Product item) throws FiscalizationException {
        RSItemData rkItem = RSItemData.findByProduct(item.entityId);

        PrinterRecord info = new PrinterRecord();

        // The amount is the price with tax, and count holds the product's PLU from its stored
        // record.
        info.amount = item.priceWithTax;
        info.count = rkItem.plu;

        // Names are cut to 32 characters. For example, a 40-character name keeps its first 32.
        if (item.name.length() > 32) {
            info.text = item.name.substring(0, 32);
        } else {
            info.text = item.name;
        }

        try {
            DocumentCode code = getTaxGroup(item);

            // Each document code maps to the category with the same letter, except ZZ, which maps
            // to Z. A code without a case leaves category as it was.
            switch (code) {
                case A:
                    info.category = CategoryCode.A;
                    break;
                case D:
                    info.category = CategoryCode.D;
                    break;
                case DZ:
                    info.category = CategoryCode.DZ;
                    break;
                case E:
                    info.category = CategoryCode.E;
                    break;
                case G:
                    info.category = CategoryCode.G;
                    break;
                case I:
                    info.category = CategoryCode.I;
                    break;
                case J:
                    info.category = CategoryCode.J;
                    break;
                case K:
                    info.category = CategoryCode.K;
                    break;
                case ZZ:
                    info.category = CategoryCode.Z;
                    break;
                default:
                    break;
            }

            UnitOfMeasure mu = getMeasureUnit(item);
            // Each unit maps to the status code with the same name. A unit without a case leaves
            // kind as it was.
            switch (mu) {
                case H:
                    info.kind = StatusCode.H;
                    break;
                case KG:
                    info.kind = StatusCode.KG;
                    break;
                case KOM:
                    info.kind = StatusCode.KOM;
                    break;
                case L:
                    info.kind = StatusCode.L;
                    break;
                case M:
                    info.kind = StatusCode.M;
                    break;
                case M2:
                    info.kind = StatusCode.M2;
                    break;
                case M3:
                    info.kind = StatusCode.M3;
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            // Covers the AppException from getTaxGroup when the tax group holds zero or several
            // taxes.
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception creating product " + item.name, e);

            throw new FiscalizationException("Exception creating product " + item.name, e);
        }
        return info;
    }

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
        try {
            PrinterRecord rkItem = buildProduct(item);

            // Blocks the calling thread for 250 ms between building the record and sending it.
            SystemClock.sleep(250);

            // A FiscalizationException from buildProduct is also caught by the catch below. It is
            // then rethrown with the upload message, and the build error becomes its cause.
            Log.debug("RSFiscalizationPrinter", "Uploading name:" + rkItem.text + " plu:" + rkItem.count + " tax group:"
                    + rkItem.category + " = " + rkItem.category.getCode() + " measure unit:" + rkItem.kind.getCode() + " price:" + rkItem.amount.toPlainString());

            printer.sendArticle(rkItem);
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
            app.printer6.FiscalPrinter p = initPrinter();
            // Returns connect()'s result as the fiscalized status. Only UsbException triggers the
            // retry below.
            return p.connect();
        } catch (UsbException usbException) {
            // cancelReceipt is empty in this class, so the retry only fetches the printer again
            // and reconnects, with no disconnect first.
            cancelReceipt();
            try {
                app.printer6.FiscalPrinter p = initPrinter();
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
            // The raw response bytes are decoded with the platform default charset and only
            // logged. Exceptions other than the two caught below pass through.
            PrinterStatus data = printer.readFiscalInfo();
            if (data.response != null) {
                Log.debug("RSFiscalizationPrinter", "printer response: " + new String(data.response, Charset.defaultCharset()));
            }
        } catch (PrinterException printError) {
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
        app.printer6.FiscalPrinter p = initPrinter();
        return p.isConnected();
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void setHeaderLines(String line1, String line2) {
    }

    @Override
    public void reset() throws FiscalizationException {
        try {
            // The status read is discarded. Only a read failure has an effect, by raising
            // FiscalizationException.
            printer.readPrinterStatus();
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
    public List<String> getTaxGroups() {
        // Always a new, empty list; the printer is not queried.
        List<String> taxes = new ArrayList<>();
        return taxes;
    }

    @Override
    public void finishReceipt() throws FiscalizationException {
        try {
            PrinterStatus status = printer.readDeviceStatus();
            // Any reported status fails the call. That exception is caught by this method's own
            // catch and rethrown with the statuses' text appended directly after "Error deleting
            // products", with no separator.
            if (!status.statuses.isEmpty()) {
                throw new FiscalizationException(status.statuses.toString());
            }
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception deleting products from RS printer", e);

            throw new FiscalizationException("Error deleting products" + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void cancelReceipt() {
    }

    @Override
    public ProductData getReport(int plu) throws FiscalizationException {
        try {
            // Blocks the calling thread for 500 ms before each article read.
            SystemClock.sleep(500);
            PrinterRecord data = printer.readArticle(plu);
            ProductData report = new ProductData();
            // A missing article gives null. Otherwise the price comes from the record's amount and
            // the tax from the category's enum name.
            if (data == null)
                return null;

            Money price = new Money(data.amount);
            String tax = data.category.name();
            report.price = price;
            report.tax = tax;
            return report;
        } catch (Exception e) {
            Log.errorWithThrowable("RSFiscalizationPrinter", "Exception getting product data for PLU: " + plu + " from RS printer", e);

            throw new FiscalizationException("Error getting product data for PLU: " + plu + " from printer", e);
        }
    }
}
