/*
 * Adapts the app's fiscalization printer interface to a USB fiscal printer library. It converts
 * local products, invoice items and payments into the library's model objects, sends them through
 * a Printer instance held in a field, and logs any library or USB failure before wrapping it in
 * FiscalizationPrinterException. The constructor, isPrinterConnected and connectPrinter fetch the
 * instance through getPrinter, which also clears a static test-print flag; printTest sets that
 * flag and getPrintTestResult reports it. Invoice lines refer to products by the PLU stored in
 * RSItemData, the same PLU that uploadProduct sends. Several report, tax, drawer and address
 * methods do nothing or return null.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.graphics.Bitmap;

import eu.ralsaren.galebprinter.model.GalebInvoice;
import eu.ralsaren.galebprinter.model.GalebInvoiceItem;
import eu.ralsaren.galebprinter.model.GalebInvoicePayment;
import eu.ralsaren.galebprinter.model.GalebInvoiceResponse;
import eu.ralsaren.galebprinter.model.GalebProduct;
import eu.ralsaren.galebprinter.model.GalebProductResponse;
import eu.ralsaren.galebprinter.model.GalebResponse;
import eu.ralsaren.galebprinter.model.PaidMode;
import eu.ralsaren.galebprinter.model.TaxGroup;
import eu.ralsaren.galebprinter.printer.Printer;
import eu.ralsaren.galebprinter.printer.PrinterException;
import eu.ralsaren.galebprinter.printer.PrinterStatus;
import eu.ralsaren.galebprinter.usb.UsbException;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.RSItemData;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.enums.RSTaxType;
import eu.ralsaren.pantheonra.monitor.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class RSFiscalizationPrinter implements IFiscalizationPrinter {
    private final static String LOG = "RSFiscalizationPrinter";

    /**
     * Static and volatile, so one result is shared by all instances and seen across threads. Every
     * getPrinter call resets it, so a connection check or reconnect makes an earlier successful
     * test print count as not done.
     */
    private static volatile boolean printTestOk = false;

    /**
     * Replaced on each getPrinter call. Methods that don't call getPrinter use whichever instance
     * was stored last.
     */
    private Printer printer;
    private boolean isInVAT;

    /**
     * Has a side effect beyond fetching: it stores the instance in the field and clears
     * printTestOk before returning it.
     */
    private Printer getPrinter() {
        printTestOk = false;
        printer = Printer.getInstance(PantheonRAApplication.getContext());
        return printer;
    }

    /**
     * Calls getPrinter so the printer field is filled before any method that uses it directly.
     */
    public RSFiscalizationPrinter(boolean isInVAT) {
        this.isInVAT = isInVAT;
        getPrinter();
    }

    /*
     * Non printer-specific methods
     */
    @Override
    public void generateMissingPlu() {
        // Only builds PLU data through PLUUtils and does not talk to the printer.
        PLUUtils utils = new PLUUtils();
        utils.generateMissingPlu();
    }

    @Override
    public void generateAllPlu() {
        PLUUtils utils = new PLUUtils();
        utils.generateAllPlu();
    }

    /*
     * Methods to talk to printer
     */

    @Override
    public boolean isPrinterConnected() {
        // Goes through getPrinter, so checking the connection also resets the test-print result.
        return getPrinter().isPrinterConnected();
    }

    @Override
    public boolean connectPrinter() throws FiscalizationPrinterException {
        // On a first UsbException it calls onDestroy on the current instance, fetches the instance
        // again and retries once. A second UsbException is logged and wrapped. Only UsbException
        // is caught here.
        try {
            return getPrinter().connectToPrinter();
        } catch (UsbException e) {
            // ignoriram exception, resetiram vezu i pokusam ponovno
            disconnectPrinter();
            try {
                return getPrinter().connectToPrinter();
            } catch (UsbException e1) {
                Log.errorWithThrowable(LOG, "RS Printer USB exception connecting", e1);
                throw new FiscalizationPrinterException("Error connecting to printer", e1);
            }
        }
    }

    /**
     * Does nothing for this printer: the caller gets neither a report nor an exception.
     */
    @Override
    public void currentStateReport() throws FiscalizationPrinterException {
    }

    @Override
    public void printDailyReport() throws FiscalizationPrinterException {
        try {
            // The returned statuses are only logged and not checked, so the call succeeds whatever
            // statuses come back. Only PrinterException or UsbException makes it fail.
            GalebResponse response = printer.dailyReport(true, null, null);
            HashSet<PrinterStatus> status = response.statusList;
            for (PrinterStatus s : status) {
                Log.debug(LOG, "printer status: " + s.name());
            }
            if (response.rawResponse != null)
                Log.debug(LOG, "printer response: " + response.rawResponse);
        } catch (PrinterException e) {
            Log.errorWithThrowable(LOG, "Printer exception printing RS daily report", e);
            throw new FiscalizationPrinterException("Error printing daily report", e);
        } catch (UsbException e) {
            Log.errorWithThrowable(LOG, "USB exception printing RS daily report", e);
            throw new FiscalizationPrinterException("Error printing daily report", e);
        }
    }

    /**
     * Does nothing for this printer.
     */
    @Override
    public void periodicalReport(Date from, Date to) throws FiscalizationPrinterException {
    }

    @Override
    public void deleteProducts() throws FiscalizationPrinterException {
        try {
            printer.deleteAllProducts();
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "Exception deleting products from RS printer", e);
            throw new FiscalizationPrinterException("Error deleting products", e);
        }
    }

    /**
     * Does nothing: tax rates are not uploaded, because each product carries its tax group
     * instead.
     */
    @Override
    public void uploadTaxes(BigDecimal... vats) throws FiscalizationPrinterException {
    }

    /**
     * A product must resolve to exactly one TaxEntity in its tax group. None or several raise
     * PantheonError, which uploadProduct's catch logs and wraps.
     */
    private RSTaxType getRSTaxGroupFromProduct(Product p) throws PantheonError {
        //todo handle case where tax exempt is invoice level
        List<TaxEntity> taxes = TaxEntity.findByTaxGroup(p.tax_group_id);
        if (taxes.size() > 1)
            throw new PantheonError("Multiple taxes on items not allowed");
        if (taxes.size() == 0)
            throw new PantheonError("Items must have tax");
        TaxEntity tax = taxes.get(0);

        return tax.rsTaxType();
    }

    @Override
    public void setLogo(Bitmap bitmap) throws FiscalizationPrinterException {
        // Any exception from the library, including USB errors, is wrapped in the same way.
        try {
            printer.setLogo(bitmap);
        } catch (Exception e) {
            //todo catch USB exception when printer not connected and don't delete stuff?
            Log.errorWithThrowable(LOG, "Exception setting logo on RS printer", e);
            throw new FiscalizationPrinterException("Error setting logo", e);
        }
    }

    @Override
    public void printTest() throws FiscalizationPrinterException {
        // The sample text mixes digits, upper and lower case letters and Latin letters with
        // diacritics, so a single print shows whether the character set renders.
        StringBuilder sb = new StringBuilder();
        sb.append("RA POS (C) Acme Software").append("\n");
        sb.append("1234567890 ABC abc").append("\n");
        sb.append("ŠĐČĆŽ šđčćž");
        try {
            printer.printTest(sb.toString());
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "Exception printing test print from RS printer", e);
            throw new FiscalizationPrinterException("Error printing test print", e);
        }
        // Reached only when printTest returned without throwing, so the flag means a test print
        // went through.
        printTestOk = true;
    }

    @Override
    public void disconnectPrinter() {
        // Only calls onDestroy on the current instance. The field keeps the same object until
        // getPrinter is called again.
        printer.onDestroy();
    }

    @Override
    public void uploadProduct(Product p) throws FiscalizationPrinterException {
        RSItemData itemData = RSItemData.queryByProduct(p.id);
        GalebProduct galebProduct = new GalebProduct();
        galebProduct.price = p.price;
        galebProduct.plu = itemData.plu;

        // Names longer than 30 characters are cut to their first 30. A 35-character name keeps
        // characters 0 to 29.
        if (p.name.length() > 30) galebProduct.name = p.name.substring(0, 30);
        else galebProduct.name = p.name;

        try {
            // Maps each RSTaxType to the TaxGroup with the same letter, except ZZ, which maps to
            // Z. Any exception from the tax lookup, the mapping, the log line or the upload is
            // logged and rethrown with the product name.
            switch (getRSTaxGroupFromProduct(p)) {
                case A:
                    galebProduct.taxGroup = TaxGroup.A;
                    break;
                case D:
                    galebProduct.taxGroup = TaxGroup.D;
                    break;
                case DZ:
                    galebProduct.taxGroup = TaxGroup.DZ;
                    break;
                case E:
                    galebProduct.taxGroup = TaxGroup.E;
                    break;
                case G:
                    galebProduct.taxGroup = TaxGroup.G;
                    break;
                case I:
                    galebProduct.taxGroup = TaxGroup.I;
                    break;
                case J:
                    galebProduct.taxGroup = TaxGroup.J;
                    break;
                case K:
                    galebProduct.taxGroup = TaxGroup.K;
                    break;
                case ZZ:
                    galebProduct.taxGroup = TaxGroup.Z;
                    break;
            }
            Log.debug(LOG, "Uploading name:" + galebProduct.name + " plu:" + galebProduct.plu + " tax group:" + galebProduct.taxGroup.name() + " price:" + galebProduct.price.toPlainString());
            printer.uploadProduct(galebProduct);
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "Exception uploading product " + p.name + " to RS printer", e);
            throw new FiscalizationPrinterException("Exception uploading product " + p.name + " to printer", e);
        }
    }

    @Override
    public PrinterProduct downloadProduct(int plu) throws FiscalizationPrinterException {
        try {
            GalebProductResponse productResponse = printer.downloadProduct(plu);
            PrinterProduct product = new PrinterProduct();

            GalebProduct gProduct = productResponse.product;
            // A response that has no product yields null, not an exception.
            if (gProduct == null)
                return null;

            product.name = gProduct.name;
            product.price = new BDecimal(gProduct.price);
            product.plu = gProduct.plu;
            // The tax code is the TaxGroup enum name, for example "Z" for a product uploaded with
            // RSTaxType ZZ.
            product.taxCode = gProduct.taxGroup.name();
            return product;
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "Exception getting product data for PLU: " + String.valueOf(plu) + " from RS printer", e);
            throw new FiscalizationPrinterException("Error getting product data for PLU: " + String.valueOf(plu) + " from printer", e);
        }
    }

    @Override
    public long printInvoice(Invoice invoice) throws FiscalizationPrinterException {
        // Operator code, password and till number are fixed values sent with every invoice built
        // here.
        GalebInvoice galebInvoice = new GalebInvoice();
        galebInvoice.operatorCode = 1;
        galebInvoice.operatorPassword = "0000";
        galebInvoice.tillNumber = 1;

        galebInvoice.items = new ArrayList<>();
        galebInvoice.payments = new ArrayList<>();

        // Each line is a positive (sign true) sale. It is identified by the product's PLU from
        // RSItemData and priced at its price with tax.
        for (InvoiceItem ii : invoice.getInvoiceItems()) {
            RSItemData itemData = RSItemData.queryByProduct(ii.product_id);
            GalebInvoiceItem gii = new GalebInvoiceItem();

            gii.sign = true;
            gii.plu = itemData.plu;
            gii.quantity = ii.quantity;
            gii.price = ii.price_with_tax;
            galebInvoice.items.add(gii);
        }

        for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
            GalebInvoicePayment gip = new GalebInvoicePayment();
            // CASH, CARD and CHECK map directly. ACCOUNT and OTHER are both sent as CHECK.
            switch (ipt.getPaymentMethod()) {
                case CASH:
                    gip.paidMode = PaidMode.CASH;
                    break;
                case CARD:
                    gip.paidMode = PaidMode.CARD;
                    break;
                case CHECK:
                    gip.paidMode = PaidMode.CHECK;
                    break;
                case ACCOUNT:
                    gip.paidMode = PaidMode.CHECK;
                    break;
                case OTHER:
                    gip.paidMode = PaidMode.CHECK;
                    break;
            }
            gip.amount = ipt.amount;
            galebInvoice.payments.add(gip);
        }

        try {
            printer.setFooter(invoice.invoice_ref, 0);

            String printerBillFooter = AppSettings.getPrinterBillFooter();
            String s = "";
            if (printerBillFooter != null) {
                String[] s1 = AppSettings.getPrinterBillFooter().split("\n");
                printer.setFooter((s1.length > 0) ? s1[0] : "", 1);
                printer.setFooter((s1.length > 1) ? s1[1] : s, 2);
            } else {
                printer.setFooter("", 1);
                printer.setFooter("", 2);
            }
            // The footers are set before the invoice is sent, so they apply to this invoice. The
            // document number the printer returns becomes this method's result.
            GalebInvoiceResponse response = printer.printInvoice(galebInvoice);
            return response.documentNumber;
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "Exception printing test print from RS printer", e);
            throw new FiscalizationPrinterException("Error printing test print", e);
        }
    }

    @Override
    public void displayItemOnPrinter(String upper, String lower) throws FiscalizationPrinterException {
        // Each display line is cut to 20 characters. The upper line is passed on as is, even when
        // null.
        if (upper != null && upper.length() > 20) {
            upper = upper.substring(0, 20);
        }
        if (lower != null && lower.length() > 20) {
            lower = lower.substring(0, 20);
        }
        // Right-aligns the lower line to at least 16 characters. "Total" becomes 11 spaces plus
        // "Total", a line of 16 to 20 characters stays as it is, and null becomes 16 spaces.
        lower = String.format("%16s", lower != null ? lower : "");
        try {
            printer.showOnDisplay(upper, lower);
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "Exception printing test print from RS printer", e);
            throw new FiscalizationPrinterException("Error printing test print", e);
        }
    }

    @Override
    public List<String> getPrinterStatus() throws FiscalizationPrinterException {
        try {
            // Returns the status names as strings. They come from a HashSet, so their order in the
            // list is not fixed.
            GalebResponse response = printer.getStatus();
            HashSet<PrinterStatus> statuses = response.statusList;
            ArrayList<String> result = new ArrayList<>();
            for (PrinterStatus s : statuses) {
                result.add(s.name());
            }
            return result;
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "Exception printing test print from RS printer", e);
            throw new FiscalizationPrinterException("Error printing test print", e);
        }
    }

    @Override
    public String getPrinterPaperStatus() throws FiscalizationPrinterException {
        try {
            GalebResponse response = printer.getStatus();
            HashSet<PrinterStatus> statuses = response.statusList;
            // Checks in priority order: missing control paper, missing paper, low control paper,
            // low paper. Missing paper outranks low paper, and the first match is returned as a
            // localized message. Null means none of these statuses is set.
            if (statuses.contains(PrinterStatus.NO_CONTROL_PAPER)) {
                return getString(R.string.error_print_rs_no_control_paper);
            } else if (statuses.contains(PrinterStatus.NO_PAPER_GENERAL)) {
                return getString(R.string.error_print_rs_no_paper);
            } else if (statuses.contains(PrinterStatus.CONTROL_PAPER_LOW)) {
                return getString(R.string.error_print_rs_low_control_paper);
            } else if (statuses.contains(PrinterStatus.PAPER_LOW_GENERAL)) {
                return getString(R.string.error_print_rs_low_paper);
            } else return null;

        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "Exception printing test print from RS printer", e);
            throw new FiscalizationPrinterException("Error printing test print", e);
        }
    }

    /**
     * Looks up a string resource through the application context, since this class holds no
     * context of its own.
     */
    private String getString(int id) {
        return PantheonRAApplication.getContext().getString(id);
    }

    @Override
    public void cancelStartedInvoice() throws FiscalizationPrinterException {
        try {
            // Any failure while cancelling is logged and wrapped.
            printer.cancelStartedInvoice();
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "Exception printing test print from RS printer", e);
            throw new FiscalizationPrinterException("Error printing test print", e);
        }
    }


    /**
     * Does nothing for this printer.
     */
    @Override
    public void openDrawer() {
    }

    @Override
    public String getPrinterAddress() {
        // This printer has no address to report, so it always returns null.
        return null;
    }

    @Override
    public boolean getPrintTestResult() {
        // True only after printTest succeeded and no getPrinter call has reset the flag since.
        return printTestOk;
    }

}
