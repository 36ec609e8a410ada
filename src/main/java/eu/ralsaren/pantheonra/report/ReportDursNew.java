/*
 * Builds a tab-free, semicolon-separated invoice export for a date range and writes it as three
 * text files in one directory: one header row per invoice, one row per invoice item, and a file of
 * MD5 and SHA-1 digests of the first two. createReport picks the directory, then export queries
 * matching invoice ids, loads each Invoice and writes getRowHead and getRowItem rows, and only
 * after both data files are flushed does exportHashes read them back to digest them. Every row is
 * assembled through addString or addStringDateDependant, so each field ends with ";" and columns
 * blank out for invoices older than a fixed cutoff. Amounts pass through CURRENCY_FORMAT and tax
 * columns are split by matching tax factors.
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
import eu.ralsaren.pantheonra.businesslogic.InvoiceNumber;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.AutoStreamCloser;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.StreamException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * Formats customer's invoices to the NEW layout data;
 * first head file, then items file and hashes file
 */
public class ReportDursNew {

    private static final String LOG = "ReportDurs";
    /**
     * Column order here must stay in step with the order of addString calls in getRowHead and
     * addInvoiceNumber; adding or moving a field in one place without the other shifts every later
     * column. The trailing ";" matches addString, which terminates every field with a semicolon.
     */
    private static final String HEAD_HEADERS = "Dav st;Rac dat;Rac cas;Rac nac;Racst pp;Racst en;Racst zap;" +
            "Kupec;Kupec id;Rac vred;Rac povr;Rac plac;Plac got;Plac kart;" +
            "Plac ostalo;Dav st zav;Rac 9,5 % DDV osn;Rac 9,5 % DDV;Rac 22 % DDV osn;" +
            "Rac 22 % DDV;Rac 8 % pav osn;Rac 8 % pav;Rac davki ostalo;Rac oprosc;" +
            "Rac dob76a;Rac neobd;Rac poseb;Oper oznaka;Oper dav st;" +
            "Zoi;Eor;Eor nakn;Sprem racst pp;Sprem racst en;" +
            "Sprem racst zap;Sprem rac dat;Sprem rac cas;Sprem vkr st;Sprem vkr set;" +
            "Sprem vkr ser;Sprem vkr dat;Sprem nep dat;Sprem nep cas;Sprem nep st;" +
            "Rac opombe;VKR;";
    /**
     * Same contract as HEAD_HEADERS, but for the field sequence written by getRowItem.
     */
    private static final String ITEMS_HEADERS = "Dav st;Rac dat;Rac cas;Racst pp;Racst en;" +
            "Racst zap;Dav st zav;Post id;Post opis;Post kol;" +
            "Post em;Post em cena;Post em vrednost;Post 9,5 % DDV;Post 22 % DDV;" +
            "Post 8 % pav;Post davki ostalo;Post oprosc;Post dob76a;Post neobd;" +
            "Post poseb;Sprem nep st;Post opombe;";
    /**
     * Rates matched with equals against Tax.factor to pick which tax column an amount belongs to;
     * TAX_TYPE_0 selects exempt amounts rather than a rate.
     */
    private static final BDecimal TAX_TYPE_095 = new BDecimal("0.095");
    private static final BDecimal TAX_TYPE_22 = new BDecimal("0.22");
    private static final BDecimal TAX_TYPE_08 = new BDecimal("0.08");
    private static final BDecimal TAX_TYPE_0 = BDecimal.ZERO;
    /**
     * Comma decimal separator, exactly two decimals and no grouping, so 1234.5 prints as "1234,50"
     * and 0 as "0,00"; quantities use it too, so 1.5 prints as "1,50".
     */
    public static final NumberFormat CURRENCY_FORMAT;
    /**
     * Fixed names in a shared directory, so each run truncates and replaces the files written by
     * the previous run.
     */
    public static final String HEAD_FILE_NAME = "IZPIS RACUNI GLAVE.TXT";
    public static final String ITEMS_FILE_NAME = "IZPIS RACUNI POSTAVKE.TXT";
    public static final String HASH_FILE_NAME = "IZPIS RACUNI HASH.TXT";
    /**
     * Written before each data row rather than after, so each data file starts with its header row
     * and has no trailing line break.
     */
    public static final String NEW_LINE = "\r\n";
    private final String oib;
    private final Date mDateStart;
    private final Date mDateEnd;
    private final SimpleDateFormat datePart;
    private final SimpleDateFormat timePart;
    private final Charset charset;
    /**
     * Cutoff used by addStringDateDependant: invoices timed before it get empty values in the
     * date-dependent columns while still keeping the column count.
     */
    private final Date dateOfNewFormatting;

    static {
        // A fresh DecimalFormatSymbols still carries the default locale, but only the decimal
        // separator is used by the pattern, and it is forced to ',' here.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        CURRENCY_FORMAT = new DecimalFormat("##############0.00", dfs);
    }

    /**
     * Reads the company OIB once; it is repeated as the first field of every head and item row.
     * The formatters are per instance because SimpleDateFormat holds mutable state.
     */
    public ReportDursNew(Date dateStart, Date dateEnd) throws PantheonError {
        oib = AppSettings.getCompanyOib();
        datePart = new SimpleDateFormat("yyyyMMdd", Locale.US);
        timePart = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // Equal start and end are accepted; only a reversed range is rejected, before any file is
        // touched.
        if (dateStart.after(dateEnd)) {
            throw new PantheonError(R.string.error_report_wrong_date_order);
        }
        mDateStart = dateStart;
        mDateEnd = dateEnd;
        // Cp1250 is preferred for the data and hash files; when the runtime lacks it the same text
        // is written as UTF-8, which changes the bytes and therefore the digests.
        if (Charset.isSupported("Cp1250")) {
            charset = Charset.forName("Cp1250");
        } else {
            charset = Charset.forName("UTF-8");
        }
        // Format.getDate builds the cutoff compared against invoice_uts in addStringDateDependant.
        dateOfNewFormatting = Format.getDate(2016, 6, 1);
    }

    /**
     * Returns a Uri for the directory holding the three files, not for any single file.
     */
    public Uri createReport() throws PantheonError {
        File file;
        // Shared Documents storage is used only when external storage is mounted; otherwise the
        // files land in the app-private files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            file = PantheonRAApplication.getContext().getFilesDir();
        }
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        try {
            // AutoStreamCloser runs doWork and is responsible for closing every sink passed to
            // autoClose; failures during closing surface as StreamException.
            new AutoStreamCloser() {
                @Override
                protected void doWork() throws Throwable {
                    File headFile = new File(file, HEAD_FILE_NAME);
                    File itemsFile = new File(file, ITEMS_FILE_NAME);
                    BufferedSink headSink;
                    BufferedSink itemsSink;
                    try {
                        // Both data sinks are opened before export runs, and creating either one
                        // truncates any earlier file of that name.
                        headSink = autoClose(Okio.buffer(Okio.sink(headFile)));
                        itemsSink = autoClose(Okio.buffer(Okio.sink(itemsFile)));
                        export(headSink, itemsSink);
                    } catch (IOException e) {
                        Log.errorWithThrowable(LOG, "error creating stream for durs report files", e);
                        throw new PantheonError(R.string.error_report_stream_create, e);
                    }
                    // Runs strictly after export, whose final flushes put all rows on disk;
                    // reading the files earlier would digest incomplete content. An IOException
                    // here is only logged, so the report Uri is still returned without a hash
                    // file.
                    try{
                        File hashFile = new File(file, HASH_FILE_NAME);
                        BufferedSink hashSink = autoClose(Okio.buffer(Okio.sink(hashFile)));
                        exportHashes(hashSink, headFile, itemsFile);
                    }catch (IOException e){
                        Log.errorWithThrowable(LOG, "error creating stream for durs hash files", e);
                    }
                }
            };
        } catch (StreamException e) {
            // A failure while closing streams is logged only; the method still returns the
            // directory Uri.
            Log.errorWithThrowable(LOG, "error closing streams", e);
        }
        return Uri.fromFile(file);
    }

    /**
     * Writes both header rows, then for each invoice one head row followed by all of its item
     * rows, so rows in both files follow the invoice order returned by getInvoices.
     */
    private void export(BufferedSink headSink, BufferedSink itemsSink) throws IOException {
        final String headHeaders = HEAD_HEADERS;
        headSink.writeString(headHeaders, charset);
        // Flushing right after the header pushes at least the header row to disk even if a later
        // invoice fails to load.
        headSink.flush();

        final String itemsHeaders = ITEMS_HEADERS;
        itemsSink.writeString(itemsHeaders, charset);

        itemsSink.flush();
        // Ids come back in invoice_uts order, so both files are chronological.
        ArrayList<Long> invoiceIds = getInvoices();
        for (Long id : invoiceIds) {
            Invoice invoice = Invoice.get(id);
            // Each row is preceded by NEW_LINE, so the header row is never followed by a blank
            // line.
            headSink.writeString(NEW_LINE, charset);
            headSink.writeString(getRowHead(invoice), charset);
            for (int i = 0;
                 i < invoice.getInvoiceItems().size();
                 i++) {
                itemsSink.writeString(NEW_LINE, charset);
                // Items are written in the order getInvoiceItems returns them; the 1-based
                // position passed along does not appear in the row.
                itemsSink.writeString(getRowItem(invoice, invoice.getInvoiceItems().get(i), i + 1), charset);
            }
        }

        // These flushes must complete before exportHashes reads the files back from disk.
        headSink.flush();
        itemsSink.flush();
    }

    /**
     * Collects invoice ids of type INVOICE whose invoice_uts lies in the inclusive range from
     * mDateStart to mDateEnd; an empty range yields an empty list and only header rows are
     * written.
     */
    private ArrayList<Long> getInvoices() {
        ArrayList<Long> invoiceList = new ArrayList<>();
        // Both bounds use >= and <=, so an invoice timed exactly at mDateEnd is included.
        String sql = "select invoice_id from tRA_Move where invoice_type = ? and invoice_uts >= ? and invoice_uts <= ? order by invoice_uts";
        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(sql, new String[]{InvoiceType.INVOICE.getCode(), Format.sqlDate(mDateStart), Format.sqlDate(mDateEnd)});
        // moveToFirst returns false on an empty result, so the loop body never runs for no rows.
        for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
            invoiceList.add(c.getLong(0));
        }
        c.close();
        return invoiceList;
    }

    /**
     * Builds one head row by appending fields in exactly the HEAD_HEADERS order; each addString or
     * addStringDateDependant call is one column.
     */
    private String getRowHead(Invoice invoice) {
        InvoiceNumber invoiceNumber = invoice.getInvoiceNumber();
        Partner partner = null;
        MoveSubject moveSubject = null;
        // A buyer is looked up only when the invoice has a partner_id. The invoice's stored
        // MoveSubject wins; the Partner record is read only when no subject exists, so at most one
        // of partner and moveSubject is set.
        if (invoice.partner_id != null) {
            MoveSubject subject = MoveSubject.queryInvoiceSubjectForInvoice(invoice.id);
            if (subject != null) {
                moveSubject = subject;
            } else {
                partner = Partner.get(invoice.partner_id);
            }
        }
        // The invoice taxes are read once and reused for every tax column below.
        SparseArray<InvoiceTax> invoiceTaxes = invoice.getInvoiceTaxes();
        List<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
        User user = User.get(invoice.user_id);
        StringBuilder sb = new StringBuilder();
        addString(sb, oib);
        addString(sb, datePart.format(invoice.invoice_uts));
        addString(sb, timePart.format(invoice.invoice_uts));
        // Constant "B" for invoices on or after the cutoff, empty before it.
        addStringDateDependant(sb, "B", invoice.invoice_uts); // Rac nac
        addInvoiceNumber(invoice, invoiceNumber, sb);
        // kupec
        if (partner != null) {
            // Name and address parts are joined with single spaces, null parts skipped via
            // safeStringWithSpace, trimmed, then cut to 50 characters. For example name "Shop",
            // street "Main", number "5", zip and town null gives "Shop Main 5".
            addString(sb, left((safeStringWithSpace(partner.name) +
                    safeStringWithSpace(partner.street) +
                    safeStringWithSpace(partner.street_num) +
                    safeStringWithSpace(partner.zip_code) +
                    safeStringWithSpace(partner.town)).trim(), 50));
            addString(sb, left(partner.oib, 20));
        } else if (moveSubject != null) {
            // The subject address may span lines, so newlines become spaces to keep the row on one
            // line before the 50-character cut.
            addString(sb, left((safeStringWithSpace(moveSubject.name) + safeStringWithSpace(moveSubject.address).replace("\n", " ")).trim(), 50));
            addString(sb, left(moveSubject.vat_number, 20));
        } else {
            // Without a buyer both buyer columns are written empty, keeping later columns aligned.
            addString(sb, null);
            addString(sb, null);
        }
        // The full amount with tax fills the value column and, for invoices after the cutoff, also
        // the paid column two fields later.
        addString(sb, localCurrency(invoice.total_amount_with_tax)); // Rac vred
        addStringDateDependant(sb, null, invoice.invoice_uts);       // Rac povr
        addStringDateDependant(sb, localCurrency(invoice.total_amount_with_tax), invoice.invoice_uts); // Rac plac
        // placilna sredstva
        addString(sb, localCurrency(amountByPaymentType(paymentTypes, PaymentMethod.CASH))); // Plac got
        addString(sb, localCurrency(amountByPaymentType(paymentTypes, PaymentMethod.CARD))); // Plac kart
        addString(sb, localCurrency(amountByPaymentTypeOther(paymentTypes))); // Plac ostalo
        addStringDateDependant(sb, null, invoice.invoice_uts); // Dav st zav
        // For an invoice in the tax system, tax bases and tax amounts are split by rate. Only
        // PDV-type taxes count for the rate columns; non-PDV taxes are summed into the other-taxes
        // column, and bases of PDV taxes with factor zero go into the exempt column.
        if (invoice.is_in_pdv) {
            addStringDateDependant(sb, localCurrency(taxBaseByTaxFactor(invoiceTaxes, TAX_TYPE_095)), invoice.invoice_uts); // Rac 9,5 % DDV osn
            addString(sb, localCurrency(taxByTaxFactor(invoiceTaxes, TAX_TYPE_095))); // Rac 9,5 % DDV
            addStringDateDependant(sb, localCurrency(taxBaseByTaxFactor(invoiceTaxes, TAX_TYPE_22)), invoice.invoice_uts); // Rac 22 % DDV osn
            addString(sb, localCurrency(taxByTaxFactor(invoiceTaxes, TAX_TYPE_22))); // Rac 22 % DDV
            addStringDateDependant(sb, localCurrency(taxBaseByTaxFactor(invoiceTaxes, TAX_TYPE_08)), invoice.invoice_uts); // Rac 8 % pav osn
            addStringDateDependant(sb, localCurrency(taxByTaxFactor(invoiceTaxes, TAX_TYPE_08)), invoice.invoice_uts); // Rac 8 % pav
            addStringDateDependant(sb, localCurrency(taxOtherTax(invoiceTaxes)), invoice.invoice_uts); // Rac davki ostalo
            addStringDateDependant(sb, localCurrency(taxBaseByTaxFactor(invoiceTaxes, TAX_TYPE_0)), invoice.invoice_uts); // Rac oprosc
            addStringDateDependant(sb, null, invoice.invoice_uts); // Rac dob76a
            addStringDateDependant(sb, null, invoice.invoice_uts); // Rac neobd
        } else {
            // For an invoice outside the tax system all tax columns are empty and the whole amount
            // goes into the non-taxed column below.
            addString(sb, null); // Rac 9,5 % DDV osn
            addString(sb, null); // Rac 9,5 % DDV
            addString(sb, null); // Rac 22 % DDV osn
            addString(sb, null); // Rac 22 % DDV
            addString(sb, null); // Rac 8 % pav osn
            addString(sb, null); // Rac 8 % pav
            addString(sb, null); // Rac davki ostalo
            addString(sb, null); // Rac oprosc
            addString(sb, null); // Rac dob76a
            // The only tax-related value written for such invoices, and only when timed after the
            // cutoff.
            addStringDateDependant(sb, localCurrency(invoice.total_amount_with_tax), invoice.invoice_uts); // Rac neobd
        }
        addStringDateDependant(sb, null, invoice.invoice_uts); //Rac poseb
        // Operator name and OIB, then the ZKI and JIR codes, are written only for invoices after
        // the cutoff.
        addStringDateDependant(sb, user.getSimpleUserName(), invoice.invoice_uts);
        addStringDateDependant(sb, user.oib, invoice.invoice_uts);
        addStringDateDependant(sb, invoice.zki_code, invoice.invoice_uts);
        addStringDateDependant(sb, invoice.jir_code, invoice.invoice_uts);
        addStringDateDependant(sb, null, invoice.invoice_uts); // Eor nakn
        // sprembe icer
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem racst pp
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem racst en
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem racst zap
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem rac dat
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem rac cas
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem vkr st
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem vkr set
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem vkr ser
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem vkr dat
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem nep dat
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem nep cas
        addStringDateDependant(sb, null, invoice.invoice_uts); // Sprem nep st
        addStringDateDependant(sb, null, invoice.invoice_uts); // Rac opombe
        // The last column is "D" whenever a VKR invoice number is present, otherwise empty; the
        // same number also changes the invoice-number columns in addInvoiceNumber.
        if (TextUtils.isEmpty(invoice.acVKRInvoiceNumber)) { // placaj z VKR-om
            addString(sb, null);
        } else {
            addString(sb, "D");
        }
        return sb.toString();
    }

    /**
     * Writes the three invoice-number columns shared by head and item rows. With a VKR number the
     * device column is empty and the VKR number replaces the sequence number; otherwise device and
     * sequence numbers from InvoiceNumber are used.
     */
    private void addInvoiceNumber(Invoice invoice, InvoiceNumber invoiceNumber, StringBuilder sb) {
        addString(sb, invoiceNumber.getCompanyUnitRef());// Racst pp
        if (!TextUtils.isEmpty(invoice.acVKRInvoiceNumber)) {
            addString(sb, null); // Racst en
            addString(sb, invoice.acVKRInvoiceNumber); // Racst zap
        } else {
            addString(sb, String.valueOf(invoiceNumber.getDeviceNumber()));//Racst en
            addString(sb, String.valueOf(invoiceNumber.getNumber()));//Racst zap
        }
    }

    /**
     * Sums amounts of all payments with exactly this method; with no matching payment the result
     * is zero, which prints as "0,00" rather than empty.
     */
    private BDecimal amountByPaymentType(List<InvoicePaymentType> paymentTypes, PaymentMethod paymentMethod) {
        BDecimal amount = BDecimal.ZERO;
        for (InvoicePaymentType ipt : paymentTypes) {
            if (ipt.getPaymentMethod() == paymentMethod) {
                amount = amount.add(ipt.amount);
            }
        }
        return amount;
    }

    /**
     * Complement of amountByPaymentType for CASH and CARD combined.
     */
    private BDecimal amountByPaymentTypeOther(List<InvoicePaymentType> paymentTypes) {
        BDecimal amount = BDecimal.ZERO;
        for (InvoicePaymentType ipt : paymentTypes) {
            if (ipt.getPaymentMethod() != PaymentMethod.CASH && ipt.getPaymentMethod() != PaymentMethod.CARD) {
                amount = amount.add(ipt.amount);
            }
        }
        return amount;
    }

    /**
     * Adds base_amount of every PDV tax whose factor equals the given rate; a null tax list or no
     * match yields zero.
     */
    private BDecimal taxBaseByTaxFactor(SparseArray<InvoiceTax> invoiceTaxes, BDecimal factor) {
        BDecimal amount = BDecimal.ZERO;
        if (invoiceTaxes != null) {
            for (int i = 0;
                 i < invoiceTaxes.size();
                 i++) {
                InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
                if (invoiceTax.getTax().factor.equals(factor) && invoiceTax.getTax().tax_type == TaxType.PDV) {
                    amount = amount.add(invoiceTax.base_amount);
                }
            }
        }
        return amount;
    }

    /**
     * Same selection as taxBaseByTaxFactor but sums tax_amount instead of base_amount.
     */
    private BDecimal taxByTaxFactor(SparseArray<InvoiceTax> invoiceTaxes, BDecimal factor) {
        BDecimal amount = BDecimal.ZERO;
        if (invoiceTaxes != null) {
            for (int i = 0;
                 i < invoiceTaxes.size();
                 i++) {
                InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
                if (invoiceTax.getTax().factor.equals(factor) && invoiceTax.getTax().tax_type == TaxType.PDV) {
                    amount = amount.add(invoiceTax.tax_amount);
                }
            }
        }
        return amount;
    }

    /**
     * Recomputes one item's tax for a rate from its tax group instead of reading stored invoice
     * taxes. Example: total 122 with a single PDV tax of 0.22 gives base 100 and returns 100 ×
     * 0.22 = 22.
     */
    private BDecimal taxByTaxFactor(InvoiceItem item, BDecimal factor) {
        List<Tax> taxes = Tax.queryByTaxGroupId(item.tax_group_id);
        BDecimal base = calculateBase(item);
        // For the zero rate the result is the item base when the group has a zero-factor PDV tax,
        // not a tax amount, since the exempt column carries the base.
        if (factor.equals(BDecimal.ZERO)) {
            for (Tax tax : taxes) {
                if (tax.factor.equals(factor) && tax.tax_type == TaxType.PDV) {
                    return base;
                }
            }
            return BDecimal.ZERO;
        }
        // Each matching PDV tax adds the rate once, so a group listing the same rate twice doubles
        // it.
        BDecimal combinedFactor = BDecimal.ZERO;
        for (Tax tax : taxes) {
            if (tax.factor.equals(factor) && tax.tax_type == TaxType.PDV) {
                combinedFactor = combinedFactor.add(factor);
            }
        }
        return base.multiply(combinedFactor);
    }

    /**
     * Sums factors of all non-PDV taxes in the item's group and applies them to the same base;
     * with none the result is zero.
     */
    private BDecimal taxOther(InvoiceItem item) {
        List<Tax> taxes = Tax.queryByTaxGroupId(item.tax_group_id);
        BDecimal base = calculateBase(item);
        BDecimal combinedFactor = BDecimal.ZERO;
        for (Tax tax : taxes) {
            if (tax.tax_type != TaxType.PDV) {
                combinedFactor = combinedFactor.add(tax.factor);
            }
        }
        return base.multiply(combinedFactor);
    }

    private BDecimal taxBaseOtherTax(SparseArray<InvoiceTax> invoiceTaxes) {
        BDecimal amount = BDecimal.ZERO;
        if (invoiceTaxes != null) {
            for (int i = 0;
                 i < invoiceTaxes.size();
                 i++) {
                InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
                if (invoiceTax.getTax().tax_type != TaxType.PDV) {
                    amount = amount.add(invoiceTax.base_amount);
                }
            }
        }
        return amount;
    }

    private BDecimal taxOtherTax(SparseArray<InvoiceTax> invoiceTaxes) {
        BDecimal amount = BDecimal.ZERO;
        if (invoiceTaxes != null) {
            for (int i = 0;
                 i < invoiceTaxes.size();
                 i++) {
                InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
                if (invoiceTax.getTax().tax_type != TaxType.PDV) {
                    amount = amount.add(invoiceTax.tax_amount);
                }
            }
        }
        return amount;
    }

    /**
     * Backs the net base out of the gross item total by dividing by one plus the sum of all tax
     * factors in the group, PDV or not. Example: factors 0.22 and 0.05 give divisor 1.27, so total
     * 127 yields base 100; an empty group divides by 1 and returns the total.
     */
    private BDecimal calculateBase(InvoiceItem item) {
        List<Tax> taxes = Tax.queryByTaxGroupId(item.tax_group_id);
        BDecimal taxFactorSum = BDecimal.ZERO;
        for (Tax tax : taxes) {
            taxFactorSum = taxFactorSum.add(tax.factor);
        }
        // divC performs the division on BDecimal; its rounding decides the base that every
        // per-item tax column multiplies.
        return item.total_price_with_tax.divC(taxFactorSum.add(BigDecimal.ONE));
    }

    /**
     * Builds one item row in ITEMS_HEADERS order; the date, time and invoice-number columns repeat
     * those of the head row so items can be joined back to their invoice.
     */
    private String getRowItem(Invoice invoice, InvoiceItem item, int itemNumber) {
        Product p = Product.get(item.product_id);
        InvoiceNumber invoiceNumber = invoice.getInvoiceNumber();
        StringBuilder sb = new StringBuilder();
        addString(sb, oib);
        addString(sb, datePart.format(invoice.invoice_uts));
        addString(sb, timePart.format(invoice.invoice_uts));
        addInvoiceNumber(invoice, invoiceNumber, sb);
        // The column order here must match ITEMS_HEADERS exactly, as each call writes one
        // semicolon-terminated field.
        addString(sb, null); // Dav st zav
        addString(sb, p.code); // Post id
        // Product name is cut to 50 characters; the code comes from the current Product record,
        // while name, unit and prices come from the stored item.
        addString(sb, left(item.product_name, 50)); // Post opis
        addString(sb, localCurrency(item.quantity)); //Post kol
        addString(sb, item.measure_ref); // Post em
        addString(sb, localCurrency(item.price_with_tax)); // Post em cena
        addString(sb, localCurrency(item.total_price_with_tax)); // Post em vrednost
        // Per-item tax columns are computed from the tax group through taxByTaxFactor and
        // taxOther, so they may differ slightly from the head row totals, which come from stored
        // invoice taxes.
        if (invoice.is_in_pdv) {
            addString(sb, localCurrency(taxByTaxFactor(item, TAX_TYPE_095))); // Post 9,5 % DDV
            addString(sb, localCurrency(taxByTaxFactor(item, TAX_TYPE_22))); // Post 22 % DDV
            addStringDateDependant(sb, localCurrency(taxByTaxFactor(item, TAX_TYPE_08)), invoice.invoice_uts); // Post 8 % pav
            addStringDateDependant(sb, localCurrency(taxOther(item)), invoice.invoice_uts); // Post davki ostalo
            addStringDateDependant(sb, localCurrency(taxByTaxFactor(item, TAX_TYPE_0)), invoice.invoice_uts); // Post oprosc
            addString(sb, null); // Post dob76a
            addString(sb, null); // Post neobd
        } else {
            // Outside the tax system only the non-taxed column is filled, with the item total and
            // only after the cutoff.
            addString(sb, null); // Post 9,5 % DDV
            addString(sb, null); // Post 22 % DDV
            addString(sb, null); // Post 8 % pav
            addString(sb, null); // Post davki ostalo
            addString(sb, null); // Post oprosc
            addString(sb, null); // Post dob76a
            addStringDateDependant(sb, localCurrency(item.total_price_with_tax), invoice.invoice_uts); // Post neobd
        }
        addString(sb, null); // Post poseb;
        addString(sb, null); // sprem nep st
        addString(sb, null); // Post opombe;
        return sb.toString();
    }

    /**
     * Appends a separator space only to non-null parts, so missing address pieces do not produce
     * double spaces before trim.
     */
    private String safeStringWithSpace(String s) {
        return s == null ? "" : s + " ";
    }

    /**
     * Null writes an empty field; either way the ";" terminator keeps the column count fixed.
     */
    private void addString(StringBuilder sb, String s) {
        if (s != null) {
            sb.append(s);
        }
        sb.append(";");
    }

    /**
     * Before the cutoff the value is dropped but the empty field is still written, so old and new
     * rows have the same number of columns.
     */
    private void addStringDateDependant(StringBuilder sb, String s, Date date) {
        if (date.before(dateOfNewFormatting)) {
            addString(sb, null);
        } else {
            addString(sb, s);
        }
    }

    /**
     * Null passes through unchanged and becomes an empty field in addString.
     */
    private String left(String s, int places) {
        if ((s != null) && (s.length() > places)) {
            return s.substring(0, places);
        }
        return s;
    }

    /**
     * Null stays null so the field is empty rather than "0,00".
     */
    private String localCurrency(BDecimal value) {
        return value == null ? null : CURRENCY_FORMAT.format(value);
    }

    /**
     * Exports head and items file MD5 and SHA-1 hashes to the data stream
     *
     * @param sink the stream for hash export
     * @param headFile the head file that needs to get hashed
     * @param itemsFile the items file that needs to get hashed
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private void exportHashes(BufferedSink sink, File headFile, File itemsFile)
            throws IOException, NoSuchAlgorithmException {
        // Both digests are computed from the files as already written to disk, so they reflect the
        // exact charset-encoded bytes and CRLF line breaks.
        String headFileMD5 = calculateMD5Hash(headFile);
        String headFileSha1 = calculateSHA1Hash(headFile);

        String itemsFileMD5 = calculateMD5Hash(itemsFile);
        String itemsFileSha1 = calculateSHA1Hash(itemsFile);

        // Writes four lines, each the data file name, the algorithm label and the lowercase hex
        // digest, ending with CRLF.
        sink.writeString(HEAD_FILE_NAME +
                " md5: " + headFileMD5 + NEW_LINE, charset);
        sink.writeString(HEAD_FILE_NAME +
                " sha-1: " + headFileSha1 + NEW_LINE, charset);
        sink.writeString(ITEMS_FILE_NAME +
                " md5: " + itemsFileMD5 + NEW_LINE, charset);
        sink.writeString(ITEMS_FILE_NAME +
                " sha-1: " + itemsFileSha1 + NEW_LINE, charset);

        sink.flush();
    }

    /**
     * Calculates MD5 hash for given file and returns it as a string
     *
     * @param fileToProcess file to create hash from
     * @return the md5 hash of given file
     * @throws IOException file not found or IO error
     */
    private String calculateMD5Hash(File fileToProcess) throws IOException {
        // Reads the whole file into memory and lets Okio's ByteString compute the MD5;
        // try-with-resources closes the source on every path.
        try (BufferedSource source = Okio.buffer(Okio.source(fileToProcess))) {
            ByteString bytesToHash = source.readByteString();
            return bytesToHash.md5().hex();
        }catch (FileNotFoundException e){
            Log.errorWithThrowable(LOG, "Exception while getting FileInputStream", e);
            throw e;
        }
    }

    /**
     * Calculates SHA-1 hash for given file and returns it as a string
     *
     * @param fileToProcess file to create hash from
     * @return the sha-1(secure hash algorithm 1) hash of given file
     * @throws IOException file not found or IO error
     * @throws NoSuchAlgorithmException
     */
    private String calculateSHA1Hash(File fileToProcess) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest;
        try{
            // Obtaining the SHA-1 digest is logged and rethrown on failure, before the file is
            // opened.
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e){
            Log.errorWithThrowable(LOG, "Exception while getting digest", e);
            throw e;
        }

        // The whole file is read into memory and fed to the digest in one update, and the
        // resulting bytes are hex-encoded through ByteString.
        try (BufferedSource source = Okio.buffer(Okio.source(fileToProcess))) {
            ByteString bytesToHash = source.readByteString();
            digest.update(bytesToHash.toByteArray());
            ByteString hash = ByteString.of(digest.digest());
            return hash.hex();
        }catch(FileNotFoundException e){
            Log.errorWithThrowable(LOG, "Exception while getting FileInputStream", e);
            throw e;
        }
    }
}
