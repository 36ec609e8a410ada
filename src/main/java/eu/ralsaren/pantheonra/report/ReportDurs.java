/*
 * Exports the invoices issued between two dates into two semicolon-separated text files, one with
 * head rows per invoice and one with a row per invoice item. createReport opens both files and
 * hands the streams to export. export writes a fixed title line to each file, asks getInvoices for
 * the matching invoice ids in time order, and writes each invoice's head rows through
 * getRowHeadWithChanges and its item rows through getRowItem. When an invoice has recorded partner
 * or payment changes, the head file gets one row for the original state and one row per change,
 * rebuilt by undoing the changes one at a time starting from the current invoice. Amounts are
 * written with two decimals and a comma separator, and taxes are split into two columns by the two
 * tax factors the class knows.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceChange;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class generating report for DURS
 */
public class ReportDurs {
    /**
     * Tag passed to Log for every error this class reports.
     */
    private static final String LOG = "ReportDurs";

    /**
     * Value from AppSettings.getCompanyOib(), read once in the constructor and written as the
     * first column of every head and item row.
     */
    private String oib;
    /**
     * Formats the invoice date as day, month and four-digit year with no separators; it is used in
     * both files.
     */
    private SimpleDateFormat datePart;
    /**
     * Formats the invoice time as 24-hour hours and minutes; only head rows carry a time.
     */
    private SimpleDateFormat timePart;

    /**
     * Inclusive bounds of the export window, fixed by the constructor and used only by
     * getInvoices.
     */
    private Date mDateStart;
    private Date mDateEnd;

    /**
     * Tax factor whose amounts go into the 9,5% columns; an invoice tax or item tax with any other
     * factor, apart from TAX_TYPE_2, is left out of both tax columns.
     */
    private static final BDecimal TAX_TYPE_1 = new BDecimal("0.095");
    /**
     * Tax factor whose amounts go into the 22% columns.
     */
    private static final BDecimal TAX_TYPE_2 = new BDecimal("0.22");

    /**
     * No grouping, at least one integer digit, exactly two decimals and a comma as the decimal
     * separator, so 1234.5 becomes "1234,50" and zero becomes "0,00".
     */
    public static final NumberFormat CURRENCY_FORMAT = new DecimalFormat("##############0.00", new DecimalFormatSymbols() {{ setDecimalSeparator(','); }});

    /**
     * Fails with PantheonError only when the start lies strictly after the end, so equal start and
     * end dates are accepted.
     */
    public ReportDurs(Date dateStart, Date dateEnd) throws PantheonError {
        oib = AppSettings.getCompanyOib();

        datePart = new SimpleDateFormat("ddMMyyyy", Locale.US);
        timePart = new SimpleDateFormat("HH:mm", Locale.US);

        if (dateStart.after(dateEnd)) {
            throw new PantheonError(R.string.error_report_wrong_date_order);
        }

        mDateStart = dateStart;
        mDateEnd = dateEnd;
    }

    /**
     * Builds both report files and returns the Uri of the directory that holds them, not of either
     * file.
     */
    public Uri createReport() throws PantheonError {
        String state = Environment.getExternalStorageState();
        File filesDir;

        // Uses the public Documents directory when external storage is mounted; otherwise it falls
        // back to the application's internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            filesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            filesDir = PantheonRAApplication.getContext().getFilesDir();
        }

        // The file names are fixed, so each export replaces the previous pair in the same
        // directory.
        File fileHead = new File(filesDir, "IZPIS RACUNI GLAVE.TXT");
        File fileItems = new File(filesDir, "IZPIS RACUNI POSTAVKE.TXT");

        // The directory is created before the streams are opened, because FileOutputStream cannot
        // create missing parent directories.
        if (!filesDir.isDirectory()) {
            filesDir.mkdirs();
        }

        OutputStream outHead;
        OutputStream outItems;
        Uri fileUri;
        try {
            // Passing false truncates an existing file rather than appending to it.
            outHead = new FileOutputStream(fileHead, false);
            outItems = new FileOutputStream(fileItems, false);
        } catch (FileNotFoundException e) {
            Log.errorWithThrowable(LOG, "error creating stream", e);
            throw new PantheonError(R.string.error_report_stream_create, e);
        }

        fileUri = Uri.fromFile(filesDir);

        // export owns both streams from here on and closes them whatever happens.
        export(outHead, outItems);

        return fileUri;
    }

    /**
     * Writes the title line to each file, then for every invoice its head rows and its numbered
     * item rows. Each data row is preceded by CRLF, so neither file ends with a line break.
     */
    private void export(OutputStream fileHead, OutputStream fileItems) throws PantheonError {
        String charset = "UTF-8";

        // Cp1250 is preferred when the platform has it, and UTF-8 is used otherwise; every row and
        // title is encoded with the same charset.
        if (Charset.isSupported("Cp1250")) charset = "Cp1250";

        try {
            fileHead.write(HEAD_HEADERS.getBytes(charset));
            fileItems.write(ITEMS_HEADERS.getBytes(charset));

            ArrayList<Long> invoiceIds = getInvoices();

            for (Long id : invoiceIds) {
                Invoice invoice = Invoice.get(id);

                fileHead.write("\r\n".getBytes());
                // This may write several lines for one invoice, because getRowHeadWithChanges
                // joins the original row and any change rows with CRLF.
                fileHead.write(getRowHeadWithChanges(invoice).getBytes(charset));

                // Item numbers start at 1 and follow the order of getInvoiceItems.
                for(int i=0; i < invoice.getInvoiceItems().size(); i++) {
                    fileItems.write("\r\n".getBytes());
                    fileItems.write(getRowItem(invoice, (InvoiceItem) invoice.getInvoiceItems().get(i), (i+1)).getBytes(charset));
                }
            }
            // The streams are closed here so that a failing close surfaces as an IOException; the
            // finally block closes them again, ignoring any error.
            fileHead.close();
            fileItems.close();
        } catch (UnsupportedEncodingException e) {
            Log.errorWithThrowable(LOG, "error unsupported exception", e);
        } catch (IOException e) {
            Log.errorWithThrowable(LOG, "error writing to stream", e);
            throw new PantheonError(R.string.error_report_stream_write, e);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, "error creating row", e);
            throw new PantheonError(R.string.error_report_create, e);
        } finally {
            try { fileHead.close(); } catch (IOException ignored) {}
            try { fileItems.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Returns the ids of INVOICE-type moves whose invoice_uts lies within the window, both ends
     * included, ordered by invoice_uts. It returns an empty list when none match.
     */
    private ArrayList<Long> getInvoices() {
        ArrayList<Long> invoiceList = new ArrayList<Long>();
        String sql = "select invoice_id from tRA_Move where invoice_type = ? and invoice_uts >= ? and invoice_uts <= ? order by invoice_uts";

        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(sql, new String[]{
                InvoiceType.INVOICE.getCode(),
                Format.sqlDate(mDateStart),
                Format.sqlDate(mDateEnd)
        });

        // Walks the cursor from the first row and stops when moveToFirst or moveToNext reports no
        // further row, so an empty result adds nothing.
        for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
            invoiceList.add(c.getLong(0));
        }
        c.close();
        return invoiceList;
    }

    /**
     * Fills bag with a copy of the most recently built state in changedInvoices and then undoes
     * oldChange on it by restoring its old value. A partner change gets back the old partner, or
     * no partner when the old value is null. A payment change gets back the payment list parsed
     * from the old JSON. Any other parameter leaves the copied state unchanged.
     */
    private void addChangeToBag(DursHeaderBag bag, ArrayList<DursHeaderBag> changedInvoices, InvoiceChange oldChange) throws PantheonError {
        bag.invoice = new Invoice(changedInvoices.get(changedInvoices.size()-1).invoice);
        bag.invoice.getPaymentTypes().clear();
        // The payment list is rebuilt from the source invoice so that the bag's list is separate
        // from the list of the previous bag.
        bag.invoice.getPaymentTypes().addAll(changedInvoices.get(changedInvoices.size()-1).invoice.getPaymentTypes());

        if (oldChange.change_parameter.equals("partner")) {
            if (oldChange.old_value != null) {
                bag.invoice.partner_id = new Partner().get(oldChange.old_value).id;
            } else {
                bag.invoice.partner_id = null;
            }
        } else if (oldChange.change_parameter.equals("payment")) {
            bag.invoice.getPaymentTypes().clear();
            bag.invoice.getPaymentTypes().addAll(getPaymentTypesFromHistory(oldChange.old_value));
        }
    }

    /**
     * Without changes, it returns the single row of the invoice itself. With n changes, it builds
     * n+1 states, starting from the current invoice and treating the last list entry as the most
     * recent change. It writes them oldest first, so the original row comes before the change
     * rows.
     */
    private String getRowHeadWithChanges(Invoice invoice) throws PantheonError {
        ArrayList<InvoiceChange> changes = InvoiceChange.queryByInvoice(invoice.id);

        if (changes != null && changes.size() > 0) {
            SparseArray<InvoiceTax> taxesByTaxId = invoice.getInvoiceTaxes();
            ArrayList<DursHeaderBag> changedInvoices = new ArrayList<DursHeaderBag>();

            // Each pass creates the bag for change i. Its state has every change after i already
            // undone, and i+1 is the change handled in the previous pass.
            for (int i=changes.size()-1; i >= 0; i--) {
                InvoiceChange c = changes.get(i);

                DursHeaderBag bag = new DursHeaderBag(c);

                // The first bag is the current invoice as it stands, because no change has been
                // undone yet.
                if (changedInvoices.size() == 0) {
                    bag.invoice = new Invoice(invoice);
                    bag.invoice.getPaymentTypes().addAll(invoice.getPaymentTypes());
                } else {
                    InvoiceChange oldChange = changes.get(i+1);
                    addChangeToBag(bag, changedInvoices, oldChange);
                }

                // For a payment change the bag's payments are set to the change's new value. The
                // note records "old -> new" with each payment type name and its amount net of any
                // return_amount, and the entries are separated by commas.
                if (c.change_parameter.equals("payment")) {
                    ArrayList<InvoicePaymentType> newTypes = getPaymentTypesFromHistory(c.new_value);
                    ArrayList<InvoicePaymentType> oldTypes = getPaymentTypesFromHistory(c.old_value);

                    StringBuilder sbNote = new StringBuilder();
                    for (InvoicePaymentType ipt : oldTypes) {
                        sbNote.append(ipt.payment_type_name);
                        sbNote.append(" ");

                        BDecimal amount = ipt.amount;
                        if (ipt.return_amount != null) {
                            amount = amount.subtract(ipt.return_amount);
                        }

                        sbNote.append(localCurrency(amount));
                        sbNote.append(",");
                    }
                    // Drops the trailing comma after the last old payment before the arrow is
                    // appended.
                    sbNote.setLength(sbNote.length()-1);
                    sbNote.append(" -> ");

                    for (InvoicePaymentType ipt : newTypes) {
                        sbNote.append(ipt.payment_type_name);
                        sbNote.append(" ");
                        BDecimal amount = ipt.amount;
                        if (ipt.return_amount != null) {
                            amount = amount.subtract(ipt.return_amount);
                        }

                        sbNote.append(localCurrency(amount));
                        sbNote.append(",");
                    }
                    sbNote.setLength(sbNote.length()-1);
                    bag.note = sbNote.toString();

                    bag.invoice.getPaymentTypes().clear();
                    bag.invoice.getPaymentTypes().addAll(newTypes);
                }

                changedInvoices.add(bag);

                // After the first change in the list is handled, one more bag undoes it too. That
                // bag is the original invoice and has no change fields, so its row carries empty
                // change columns.
                if (i == 0) {
                    DursHeaderBag newBag = new DursHeaderBag();
                    InvoiceChange oldChange = changes.get(0);
                    addChangeToBag(newBag, changedInvoices, oldChange);
                    changedInvoices.add(newBag);
                }
            }

            // Only the original-state row carries the invoice taxes; change rows keep taxesByTaxId
            // null, so their tax columns come out as zero.
            changedInvoices.get(changedInvoices.size()-1).taxesByTaxId = taxesByTaxId;

            // Every bag except the last is a change row. Its change_number counts down from n to
            // 1, so with 2 changes bag 0 gets 2 and bag 1 gets 1. Its total is zeroed so that only
            // differences are reported.
            for (int i=0; i < changedInvoices.size()-1; i++) {
                DursHeaderBag bag = changedInvoices.get(i);
                bag.change_number = changedInvoices.size()-1 - i;
                bag.invoice.total_amount_with_tax = BDecimal.ZERO;

                if (bag.change.change_parameter.equals("partner")) {
                    // Treba samo razlikovati stranke in prikazati razliko.
                    bag.invoice.getPaymentTypes().clear();

                } else if (bag.change.change_parameter.equals("payment")) {
                    // Sprememba plačil. Treba je odštet staro od novega.
                    ArrayList<InvoicePaymentType> oldTypes = getPaymentTypesFromHistory(bag.change.old_value);
                    // Old payment types with no matching new type are added as negative amounts,
                    // so a change from cash 10 to card 10 yields card +10 and cash -10.
                    ArrayList<InvoicePaymentType> toAdd = new ArrayList<InvoicePaymentType>();

                    for (InvoicePaymentType ipt : oldTypes) {
                        boolean found = false;
                        for (InvoicePaymentType newIpt : bag.invoice.getPaymentTypes()) {
                            if (ipt.payment_type_id.equals(newIpt.payment_type_id)) {
                                found = true;
                                // The old amount is subtracted in place from the bag's new payment
                                // entry, which turns the row into the difference between the new
                                // and the old payments.
                                newIpt.amount = newIpt.amount.subtract(ipt.amount);
                            }
                        }

                        if (!found) {
                            InvoicePaymentType addingIpt = new InvoicePaymentType(ipt);
                            addingIpt.amount = addingIpt.amount.negate();
                            toAdd.add(addingIpt);
                        }
                    }

                    if (toAdd.size() > 0) {
                        bag.invoice.getPaymentTypes().addAll(toAdd);
                    }

                }
            }

            StringBuilder sb = new StringBuilder();
            // Runs from the last bag, the original state, down to the most recent change, and puts
            // CRLF only between rows.
            for (int i = changedInvoices.size()-1; i >= 0; i--) {
                sb.append(getRowHead(changedInvoices.get(i), invoice));
                if (i>0) sb.append("\r\n");
            }
            return sb.toString();

        } else {
            // Vrnemo samo običaj račun.
            DursHeaderBag bag = new DursHeaderBag();
            bag.invoice = invoice;
            bag.taxesByTaxId  = invoice.getInvoiceTaxes();

            return getRowHead(bag, invoice);
        }
    }

    /**
     * Holds one head row: the invoice state to print, the taxes to sum, and the change columns.
     * The change columns stay null for the original or unchanged row.
     */
    private static class DursHeaderBag {
        public Invoice invoice;

        public SparseArray<InvoiceTax> taxesByTaxId;

        public InvoiceChange change;
        public String change_date;
        public String change_time;
        public Character change_reason;
        public String change_reason_description;
        public String change_user_login;
        public String change_user_name;
        public Integer change_number;

        public String note;

        public DursHeaderBag() {}

        /**
         * Fills the change columns from the change record. Both partner and payment changes get
         * reason 'O' with a description, and any other parameter leaves the reason null. The login
         * comes from the User record, while the displayed name comes from the change itself.
         */
        public DursHeaderBag(InvoiceChange change) {
            this.change = change;
            this.change_date = Format.localDate(change.change_uts);
            this.change_time = Format.localTime(change.change_uts);

            if (change.change_parameter.equals("partner")) {
                change_reason = 'O';
                change_reason_description = "Sprememba stranke";

            } else if (change.change_parameter.equals("payment")) {
                change_reason = 'O';
                change_reason_description = "Sprememba plačila";
            }

            User u = User.get(change.user_id);

            this.change_user_login = u.getUserName();
            this.change_user_name = change.user_name;
        }
    }

    /**
     * Builds one head row with exactly 22 fields, matching HEAD_HEADERS. bag.invoice supplies the
     * row's state, and current is the real invoice, used to look up its stored subject.
     */
    private String getRowHead(DursHeaderBag bag, Invoice current) {
        final Invoice invoice = bag.invoice;
        StringBuilder sb = new StringBuilder();
        Partner partner = null;
        MoveSubject moveSubject = null;

        // When the invoice has a partner, the buyer data stored with the invoice is preferred over
        // the current partner record, unless the row's partner differs from the invoice's partner.
        if (invoice.partner_id != null) {
            // The stored subject is used only when the row's partner is the current invoice's
            // partner; an earlier partner from a change row is read from its Partner record
            // instead.
            MoveSubject subject = invoice.partner_id.equals(current.partner_id) ? MoveSubject.queryInvoiceSubjectForInvoice(current.id) : null;
            if (subject != null) {
                moveSubject = subject;
            } else {
                partner = Partner.get(invoice.partner_id);

            }
        }

        addString(sb, oib);
        addString(sb, invoice.invoice_ref);
        addString(sb, datePart.format(invoice.invoice_uts));
        addString(sb, timePart.format(invoice.invoice_uts));
        addString(sb, CompanyUnit.get(invoice.company_unit_id).company_unit_ref);
        addString(sb, PosDevice.get(invoice.device_id).device_number.toString());

        if (partner != null) {
            // Null parts are skipped and each present part is followed by a space, which trim then
            // removes from the end before the text is cut to 50 characters.
            String partnerName = safeStringWithSpace(partner.name) +
                    safeStringWithSpace(partner.street) +
                    safeStringWithSpace(partner.street_num) +
                    safeStringWithSpace(partner.zip_code) +
                    safeStringWithSpace(partner.town);

            addString(sb, left(partnerName.trim(), 50));
            addString(sb, left(partner.oib, 20));

        } else if (moveSubject != null) {
            // Buyer taken from the invoice subject.
            final String moveSubjectName = safeStringWithSpace(moveSubject.name) + safeStringWithSpace(moveSubject.address).replace("\n", " ");
            addString(sb, left(moveSubjectName.trim(), 50));
            addString(sb, left(moveSubject.vat_number, 20));

        } else {
            addString(sb, null); // empty COL for full name
            addString(sb, null); // empty COL for oib
        }

        addString(sb, localCurrency(invoice.total_amount_with_tax));

        BDecimal taxAmount1 = BDecimal.ZERO;
        BDecimal taxAmount2 = BDecimal.ZERO;
        // Sums the tax amounts whose factor equals one of the two known factors; change rows have
        // no taxes and print zero.
        if (bag.taxesByTaxId != null) {
            for (int i = 0; i < bag.taxesByTaxId.size(); i++) {
                InvoiceTax invoiceTax = bag.taxesByTaxId.valueAt(i);

                if (invoiceTax.getTax().factor.equals(TAX_TYPE_1)) {
                    taxAmount1 = taxAmount1.add(invoiceTax.tax_amount);
                }
                if (invoiceTax.getTax().factor.equals(TAX_TYPE_2)) {
                    taxAmount2 = taxAmount2.add(invoiceTax.tax_amount);
                }
            }
        }

        addString(sb, localCurrency(taxAmount1));
        addString(sb, localCurrency(taxAmount2));
        addString(sb, localCurrency(getAmountForPaymentMethod(invoice.getPaymentTypes(), PaymentMethod.CASH)));
        addString(sb, localCurrency(getAmountForPaymentMethod(invoice.getPaymentTypes(), PaymentMethod.CARD)));

        // Cash and card have their own columns, so the third payment column sums every other
        // method.
        Set<PaymentMethod> methods = new HashSet<PaymentMethod>();
        methods.add(PaymentMethod.CASH);
        methods.add(PaymentMethod.CARD);

        addString(sb, localCurrency(getAmountForOtherPaymentMethods(invoice.getPaymentTypes(), methods)));
        addString(sb, bag.change_date);
        addString(sb, bag.change_time);

        if (bag.change_number != null) addString(sb, bag.change_number.toString());
        else addString(sb, null);

        if (bag.change_reason != null) addString(sb, bag.change_reason.toString());
        else addString(sb, null);

        addString(sb, bag.change_reason_description);
        addString(sb, bag.change_user_login);
        addString(sb, bag.change_user_name);

        // The note column is always written, and stays empty when no note exists.
        if (!TextUtils.isEmpty(bag.note)) {
            addString(sb, bag.note);
        } else {
            addString(sb, null);
        }

        return sb.toString();
    }

    /**
     * Builds one item row with exactly 15 fields, matching ITEMS_HEADERS; the change number and
     * note columns are always empty.
     */
    private String getRowItem(Invoice invoice, InvoiceItem item, int itemNumber) {
        StringBuilder sb = new StringBuilder();
        Product p = Product.get(item.product_id);

        addString(sb, oib); // DAV_ST
        addString(sb, invoice.invoice_ref); // RAC_ST
        addString(sb, datePart.format(invoice.invoice_uts)); // RAC_DAT
        addString(sb, CompanyUnit.get(invoice.company_unit_id).company_unit_ref); // PE_ID
        addString(sb, PosDevice.get(invoice.device_id).device_number.toString()); // BLAG_ID
        addString(sb, String.valueOf(itemNumber)); // POST_ST
        addString(sb, p.code); // POST_ID - Article code

        addString(sb, left(item.product_name, 50)); // POST_OPIS
        addString(sb, localCurrency(item.quantity)); // POST_KOL
        addString(sb, Measure.get(p.measure_id).measure_ref); // POST_EM
        addString(sb, localCurrency(item.price_with_tax)); // POST_ZNESEK - price with tax

        // Get all taxes for item
        ArrayList<Tax> taxes = Tax.queryByTaxGroupId(item.tax_group_id);

        BDecimal tax1Amount = BDecimal.ZERO;
        BDecimal tax2Amount = BDecimal.ZERO;

        // Each tax in the item's group with a known factor adds price times factor times quantity
        // to its column, so a price of 10 at 0.22 with a quantity of 2 adds 4.40.
        for (Tax t :taxes) {
            if (t.factor.same(TAX_TYPE_1)) tax1Amount = tax1Amount.add(item.price.multiply(t.factor).multiply(item.quantity));
            if (t.factor.same(TAX_TYPE_2)) tax2Amount = tax2Amount.add(item.price.multiply(t.factor).multiply(item.quantity));
        }

        addString(sb, localCurrency(tax1Amount)); // POST_9,5_DDV
        addString(sb, localCurrency(tax2Amount)); // POST_22_DDV
        addString(sb, null); // POST_SPREM_ST
        addString(sb, null); // POST_OPOMBE
        return sb.toString();
    }

    /**
     * Returns an empty string for null and the text plus one space otherwise, so concatenated
     * parts come out separated by single spaces.
     */
    private String safeStringWithSpace(String s) {
        if (s == null) return String.valueOf("");
        return s + " ";
    }

    /**
     * Appends a field and its ';' terminator; null gives an empty field, and every row therefore
     * ends with ';' like the title lines.
     */
    private void addString(StringBuilder sb, String s) {
        if (s != null) sb.append(s);
        sb.append(";");
    }

    /**
     * Cuts the text to at most places characters and returns null or shorter text unchanged.
     */
    private String left(String s, int places) {
        if (s != null && s.length() > places) {
            return s.substring(0, places);
        }
        return s;
    }

    /**
     * Sums amount minus return_amount over the payments whose PaymentType uses method, so cash 50
     * with a return of 5 plus cash 10 gives 55. It returns zero when there is no match.
     */
    private BDecimal getAmountForPaymentMethod(ArrayList<InvoicePaymentType> paymentTypes, PaymentMethod method) {
        BDecimal result = BDecimal.ZERO;

        for (InvoicePaymentType ipt: paymentTypes) {
            if (PaymentType.get(ipt.payment_type_id).payment_method == method) {
                result = result.add(ipt.amount);
                if (ipt.return_amount != null) {
                    result = result.subtract(ipt.return_amount);
                }
            }
        }

        return result;
    }

    /**
     * Works like getAmountForPaymentMethod, but sums the payments whose method is not in methods.
     */
    private BDecimal getAmountForOtherPaymentMethods(ArrayList<InvoicePaymentType> paymentTypes, Set<PaymentMethod> methods) {
        BDecimal result = BDecimal.ZERO;

        for (InvoicePaymentType ipt: paymentTypes) {
            if (!methods.contains(PaymentType.get(ipt.payment_type_id).payment_method)) {
                result = result.add(ipt.amount);
                if (ipt.return_amount != null) {
                    result = result.subtract(ipt.return_amount);
                }
            }
        }

        return result;
    }

    /**
     * Parses a JSON array of payment objects, each holding PaymentTypeCode, Amount and
     * PaymentTypeName, into payment entries. A null input gives an empty list, and a parse error
     * becomes a PantheonError.
     */
    private ArrayList<InvoicePaymentType> getPaymentTypesFromHistory(String jsonValues) throws PantheonError {
        ArrayList<InvoicePaymentType> result = new ArrayList<InvoicePaymentType>();

        if (jsonValues != null) {
            try {
                JSONArray payments = new JSONArray(jsonValues);
                for (int i=0; i < payments.length(); i++) {
                    JSONObject payment = payments.getJSONObject(i);
                    PaymentType type = PaymentType.getByCode(payment.getString("PaymentTypeCode"));
                    // Reads the amount through JsonLoader, with BDecimal.ZERO passed as its
                    // default value.
                    BDecimal amount = JsonLoader.getItem(BDecimal.ZERO, "Amount", payment);

                    InvoicePaymentType ipt = new InvoicePaymentType();
                    ipt.amount = amount;
                    ipt.payment_type_id = type.id;
                    ipt.payment_type_name = payment.getString("PaymentTypeName");
                    result.add(ipt);
                }
            } catch (JSONException e) {
                Log.errorWithThrowable(LOG, "error parsing payment types", e);
                throw new PantheonError(R.string.error_report_parsing_change_data);
            }
        }

        return result;
    }

    /**
     * Returns null for a null value, which addString then writes as an empty field.
     */
    private String localCurrency(Double value) {
        if (value == null) return null;
        return CURRENCY_FORMAT.format(value);
    }

    private String localCurrency(BDecimal value) {
        if (value == null) return null;
        return CURRENCY_FORMAT.format(value);
    }

    /**
     * Title line of the head file: 22 fields in the same order as the values getRowHead writes.
     */
    private static final String HEAD_HEADERS = "Dav št;Rac st;Rac dat;Rac ura;PE id;Blag id;Kupec;IŠ za DDV;Rac znesek;Rac 9,5% DDV;Rac 22% DDV;Plac got;Plac kart;Plac ostalo;Sprem dat;Sprem ura;Sprem st;Sprem id;Sprem razlog;Sprem upor;Sprem oseba;Rac opombe;";
    /**
     * Title line of the item file: 15 fields in the same order as the values getRowItem writes.
     */
    private static final String ITEMS_HEADERS = "Dav št;Rac st;Rac dat;PE id;Blag id;Post st;Post id;Post opis;Post kol;Post em;Post znesek;Post 9,5% DDV;Post 22% DDV;Sprem st;Post opombe;";
}
