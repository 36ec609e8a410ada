/*
 * Exports the invoices of a date range into two semicolon-separated text files, one row per
 * invoice and one row per invoice item, and writes a third file holding MD5 and SHA-1 digests of
 * those two. exportReports picks the target directory, opens the sinks and calls writeItemFiles,
 * which loads invoice ids from the database and builds each row with buildHeaderRow and
 * buildItemRow from the appendField helpers. Many columns stay empty for invoices dated before a
 * fixed cutoff date, and the tax columns are filled in only for invoices flagged inPdv. The digest
 * file is written after both data files are flushed, because the digests are computed by reading
 * those files back from disk.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.config.AppSettings;
import db.DbSession;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.TaxType;
import error.AppException;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoicePayment;
import app.model.InvoiceTax;
import app.model.MoveSubject;
import app.model.Partner;
import app.model.Product;
import app.model.TaxEntity;
import app.model.UserEntity;
import app.money.InvoiceNumber;
import app.money.Money;
import eu.ralsaren.pantheonra.util.AutoStreamCloser;
import eu.ralsaren.pantheonra.util.StreamException;
import eu.ralsaren.pantheonra.util.Format;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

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

import lombok.SneakyThrows;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

public class DursReportWriter {

    /**
     * Tax factors are matched against TaxEntity.factor with equals, so a tax counts toward a
     * column only when its factor equals one of these constants.
     */
    private static final Money reducedRate = new Money("0.095");
    private static final Money standardRate = new Money("0.22");
    private static final Money pavRate = new Money("0.08");
    /**
     * A factor equal to zero marks the exempt columns in the tax filters below.
     */
    private static final Money zeroAmount = Money.ZERO;
    /**
     * Shared by all instances; it renders amounts with a comma decimal separator and exactly two
     * decimals, e.g. 1234.5 becomes "1234,50".
     */
    public static final NumberFormat amountFormat;

    static {
        // The symbols start from the default locale, and only the decimal separator is forced to a
        // comma. The pattern has no grouping, so thousands are never separated.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        amountFormat = new DecimalFormat("##############0." +
                "00", symbols);
    }

    /**
     * Read once per writer, this value fills the first column of every header and item row.
     */
    private final String clientId = AppSettings.getCompanyOib();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final Date fromDate;
    private final Date toDate;
    private final Charset charset;
    private final Date cutoffDate;

    public DursReportWriter(Date fromDate, Date toDate) throws AppException {
        // Equal dates are accepted, and a reversed range fails before any field is set.
        if (fromDate.after(toDate)) {
            throw new AppException(R.string.illegal_period);
        }
        this.fromDate = fromDate;
        this.toDate = toDate;
        // The export is encoded in Cp1250 when the platform supports it, otherwise in UTF-8. Every
        // writeString call uses this one charset, so the digests cover the bytes exactly as
        // encoded.
        this.charset = Charset.isSupported("Cp1250") ? Charset.forName("Cp1250") : Charset.forName("UTF-8");
        // Invoices dated before this date get empty values from appendFieldBeforeCutoff.
        this.cutoffDate = Format.getDate(2016, 6, 1);
    }

    /**
     * Always emits exactly three fields: the prefix, then either an empty field and the vkr
     * number, or the series number and the invoice number. This keeps the column count the same in
     * both cases.
     */
    private void appendTaxpayer(Invoice2 invoice, InvoiceNumber invoiceNumber, StringBuilder sb) {
        appendField(sb, invoiceNumber.getPrefix());
        if (!TextUtils.isEmpty(invoice.vkrInvoiceNumber)) {
            appendField(sb, null);
            appendField(sb, invoice.vkrInvoiceNumber);
        } else {
            appendField(sb, String.valueOf(invoiceNumber.getSeriesNumber()));
            appendField(sb, String.valueOf(invoiceNumber.getNumber()));
        }
    }

    /**
     * A null value gives an empty field. The separator is written even then, so each row ends with
     * a trailing ";" and columns never shift.
     */
    private void appendField(StringBuilder sb, String value) {
        if (value != null) {
            sb.append(value);
        }
        sb.append(";");
    }

    // Leaves the field empty for invoices dated before the cutoff date.
    private void appendFieldBeforeCutoff(StringBuilder sb, String value, Date date) {
        // The separator is written in both branches, so the row keeps its width whatever the date
        // is.
        if (date.before(cutoffDate)) {
            appendField(sb, null);
        } else {
            appendField(sb, value);
        }
    }

    /**
     * Adds up the amounts whose payment type equals the given method. With no match, or an empty
     * list, the result is Money.ZERO, which is formatted as "0,00".
     */
    private Money sumPaymentType(List<InvoicePayment> payments, PaymentMethod type) {
        Money sum = Money.ZERO;
        for (InvoicePayment p : payments) {
            if (p.getPaymentType() == type) {
                sum = sum.add(p.amount);
            }
        }
        return sum;
    }

    /**
     * Collects every payment that is neither CASH nor CARD, so the three payment columns together
     * cover all payments.
     */
    private Money sumOtherPayments(List<InvoicePayment> payments) {
        Money sum = Money.ZERO;
        for (InvoicePayment p : payments) {
            if (p.getPaymentType() != PaymentMethod.CASH
                    && p.getPaymentType() != PaymentMethod.CARD) {
                sum = sum.add(p.amount);
            }
        }
        return sum;
    }

    /**
     * Removes tax from the gross total by dividing it by one plus the sum of all tax factors in
     * the item's tax group. For example, 12.20 with a single 0.22 factor gives 12.20 / 1.22 =
     * 10.00.
     */
    private Money itemBaseAmount(InvoiceItem item) {
        List<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
        Money taxRateSum = Money.ZERO;
        for (TaxEntity tax : taxes) {
            taxRateSum = taxRateSum.add(tax.factor);
        }
        return item.totalPriceWithTax.divideScaled(taxRateSum.add(BigDecimal.ONE));
    }

    /**
     * SneakyThrows lets the checked exceptions pass out unwrapped. Not-found errors are logged and
     * rethrown.
     */
    @SneakyThrows
    private String md5Hex(File in) throws FileNotFoundException {
        try {
            BufferedSource source = Okio.buffer(Okio.source(in));
            try {
                // The whole file is read into memory before hashing, so memory use grows with the
                // file size.
                return source.readByteString().md5().hex();
            } finally {
                source.close();
            }
        } catch (FileNotFoundException e) {
            Log.debugWithThrowable("ReportDurs", "Exception while getting FileInputStream", e);
            throw e;
        }
    }

    @SneakyThrows
    private String sha1Hex(File in) throws FileNotFoundException, NoSuchAlgorithmException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.debugWithThrowable("ReportDurs", "Exception while getting digest", e);
            throw e;
        }
        try {
            BufferedSource source = Okio.buffer(Okio.source(in));
            try {
                // The whole file is fed to the digest in one update call. The source is closed
                // before the digest is finished.
                md.update(source.readByteArray());
            } finally {
                source.close();
            }
            return ByteString.of(md.digest()).hex();
        } catch (FileNotFoundException e) {
            Log.debugWithThrowable("ReportDurs", "Exception while getting FileInputStream", e);
            throw e;
        }
    }


    /**
     * Both files get one line of column titles first. Each data row is preceded by CRLF, so the
     * last row has no line break after it.
     */
    private void writeItemFiles(BufferedSink out, BufferedSink out2) throws IOException {
        out.writeString("Dav st;Rac dat;Rac cas;Rac nac;Racst pp;Racst en;Racst zap;", charset);
        out.writeString("Kupec;Kupec id;", charset);
        out.writeString("Rac vred;Rac povr;Rac plac;", charset);
        out.writeString("Plac got;Plac kart;Plac ostalo;", charset);
        out.writeString("Dav st zav;", charset);
        out.writeString("Rac 9,5 % DDV osn;Rac 9,5 % DDV;", charset);
        out.writeString("Rac 22 % DDV osn;Rac 22 % DDV;", charset);
        out.writeString("Rac 8 % pav osn;Rac 8 % pav;", charset);
        out.writeString("Rac davki ostalo;Rac oprosc;Rac dob76a;Rac neobd;Rac poseb;", charset);
        out.writeString("Oper oznaka;Oper dav st;", charset);
        out.writeString("Zoi;Eor;", charset);
        out.writeString("Eor nakn;", charset);
        out.writeString("Sprem racst pp;Sprem racst en;Sprem racst zap;Sprem rac dat;Sprem rac cas;", charset);
        out.writeString("Sprem vkr st;Sprem vkr set;Sprem vkr ser;Sprem vkr dat;", charset);
        out.writeString("Sprem nep dat;Sprem nep cas;Sprem nep st;", charset);
        out.writeString("Rac opombe;", charset);
        out.writeString("VKR;", charset);
        // Each flush pushes the buffered title line through to the sink before the data rows
        // follow.
        out.flush();

        out2.writeString("Dav st;Rac dat;Rac cas;", charset);
        out2.writeString("Racst pp;Racst en;Racst zap;", charset);
        out2.writeString("Dav st zav;", charset);
        out2.writeString("Post id;Post opis;Post kol;Post em;Post em cena;Post em vrednost;", charset);
        out2.writeString("Post 9,5 % DDV;Post 22 % DDV;", charset);
        out2.writeString("Post 8 % pav;Post davki ostalo;", charset);
        out2.writeString("Post oprosc;Post dob76a;Post neobd;Post poseb;", charset);
        out2.writeString("Sprem nep st;Post opombe;", charset);
        out2.flush();

        // Invoices are written in the order loadInvoiceIds returns them. Each invoice gives one
        // row in the first file and one row per item in the second.
        for (Long invoiceId : loadInvoiceIds()) {
            Invoice2 invoice = Invoice2.findById(invoiceId);
            out.writeString("\r\n", charset);
            out.writeString(buildHeaderRow(invoice), charset);
            // A running index per invoice that starts at 1 for the first item.
            int rbr = 0;
            for (InvoiceItem item : invoice.getItems()) {
                rbr++;
                out2.writeString("\r\n", charset);
                out2.writeString(buildItemRow(invoice, item, rbr), charset);
            }

        }
        // These final flushes must happen before writeHashFile, because the digests are read from
        // the files on disk and not from the buffers.
        out.flush();
        out2.flush();
    }

    /**
     * Hashes each file with both algorithms and writes four CRLF-terminated lines. If a file is
     * missing, the exception propagates out of md5Hex or sha1Hex.
     */
    private void writeHashFile(BufferedSink sink, File headerFile, File itemFile) throws IOException, NoSuchAlgorithmException {
        String headerMd5 = md5Hex(headerFile);
        String headerSha = sha1Hex(headerFile);
        String itemMd5 = md5Hex(itemFile);
        String itemSha = sha1Hex(itemFile);

        sink.writeString("IZPIS RACUNI GLAVE.TXT md5: " + headerMd5 + "\r\n", charset);
        sink.writeString("IZPIS RACUNI GLAVE.TXT sha-1: " + headerSha + "\r\n", charset);
        sink.writeString("IZPIS RACUNI POSTAVKE.TXT md5: " + itemMd5 + "\r\n", charset);
        sink.writeString("IZPIS RACUNI POSTAVKE.TXT sha-1: " + itemSha + "\r\n", charset);
        sink.flush();
    }

    /**
     * The range check is inclusive at both ends, and only rows whose invoice_type equals the
     * INVOICE code are kept. With no match the list is empty, and the data files then hold only
     * their title lines.
     */
    private ArrayList<Long> loadInvoiceIds() {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = DbSession.getSession().openDatabase().rawQuery(
                "select invoice_id from tRA_Move where invoice_type = ? and invoice_uts >= ? and invoice_uts <= ? order by invoice_uts",
                new String[]{InvoiceType.INVOICE.getCode(), Format.sqlDate(fromDate), Format.sqlDate(toDate)}
        );
        for (boolean hasData = c.moveToFirst(); hasData; hasData = c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        // The cursor is closed only after the loop finishes, so an exception during iteration
        // leaves it open.
        c.close();
        return ids;
    }

    private String buildHeaderRow(Invoice2 invoice) {
        // Used by appendTaxpayer to fill the three numbering columns.
        InvoiceNumber invoiceNumber = invoice.getReceipt();
        Partner partner = null;
        MoveSubject moveSubject = null;
        // When a partner is set, a MoveSubject tied to this invoice takes precedence, and the
        // Partner record is loaded only when none exists. With no partner, both buyer fields stay
        // empty.
        if (invoice.partnerId != null) {
            moveSubject = MoveSubject.findByInvoiceId(invoice.rowId);
            if (moveSubject == null) {
                partner = Partner.findByPartnerId(invoice.partnerId);
            }
        }
        SparseArray<InvoiceTax> taxAmounts = invoice.getTaxes();
        ArrayList<InvoicePayment> payments = invoice.getPayments();
        UserEntity user = UserEntity.findById(invoice.userId);
        StringBuilder sb = new StringBuilder();
        appendField(sb, clientId);
        appendField(sb, dateFormat.format(invoice.invoiceDate));
        appendField(sb, timeFormat.format(invoice.invoiceDate));
        // The single letter "B" is written only for invoices on or after the cutoff date.
        appendFieldBeforeCutoff(sb, "B", invoice.invoiceDate);
        appendTaxpayer(invoice, invoiceNumber, sb);

        //kupec
        if (partner != null) {
            // orEmpty adds a space after each non-null part and drops null ones, and trim removes
            // the final space. For example, name "A", street null and town "C" give "A C". The
            // result is cut to 50 characters.
            appendField(sb, truncate((orEmpty(partner.name) + orEmpty(partner.street) + orEmpty(partner.streetNum) + orEmpty(partner.zipCode) + orEmpty(partner.town)).trim(), 50));
            appendField(sb, truncate(partner.oib, 20));
        } else if (moveSubject != null) {
            // Line breaks in the address are turned into spaces so that a multi-line address
            // cannot split the row.
            appendField(sb, truncate((orEmpty(moveSubject.name) + orEmpty(moveSubject.address).replace("\n", " ")).trim(), 50));
            appendField(sb, truncate(moveSubject.vatNumber, 20));
        } else {
            appendField(sb, null);
            appendField(sb, null);
        }

        //rac vred, rac povr
        appendField(sb, formatAmount(invoice.totalAmountWithTax));
        // For invoices on or after the cutoff date, the total written here already includes tax.
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);

        //rac plac
        appendFieldBeforeCutoff(sb, formatAmount(invoice.totalAmountWithTax), invoice.invoiceDate);
        // Each payment column gets a formatted amount even when no payment of that kind exists, in
        // which case it holds "0,00".
        appendField(sb, formatAmount(sumPaymentType(payments, PaymentMethod.CASH)));
        appendField(sb, formatAmount(sumPaymentType(payments, PaymentMethod.CARD)));
        appendField(sb, formatAmount(sumOtherPayments(payments)));
        //dav st zav
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        // Both branches write exactly ten fields, so the columns after them stay aligned. In the
        // non-inPdv branch, nine empty fields are followed by the gross total in the tenth column.
        if (invoice.inPdv) {
            // Base amounts come from the invoice's stored InvoiceTax entries, and only entries of
            // type PDV whose factor equals the rate are counted.
            appendFieldBeforeCutoff(sb, formatAmount(sumTaxBaseForRate(taxAmounts, reducedRate)), invoice.invoiceDate);
            appendField(sb, formatAmount(sumTaxAmountForRate(taxAmounts, reducedRate)));
            appendFieldBeforeCutoff(sb, formatAmount(sumTaxBaseForRate(taxAmounts, standardRate)), invoice.invoiceDate);
            appendField(sb, formatAmount(sumTaxAmountForRate(taxAmounts, standardRate)));
            appendFieldBeforeCutoff(sb, formatAmount(sumTaxBaseForRate(taxAmounts, pavRate)), invoice.invoiceDate);
            // Unlike the two tax amounts above, the 8% tax amount is also cleared for invoices
            // before the cutoff date.
            appendFieldBeforeCutoff(sb, formatAmount(sumTaxAmountForRate(taxAmounts, pavRate)), invoice.invoiceDate);
            //rac davki ostalo
            appendFieldBeforeCutoff(sb, formatAmount(nonPdvBaseTotal(taxAmounts)), invoice.invoiceDate);
            //rac oprosc
            appendFieldBeforeCutoff(sb, formatAmount(sumTaxBaseForRate(taxAmounts, zeroAmount)), invoice.invoiceDate);
            //rac dob76a, rac neobd
            appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
            appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        } else {
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendFieldBeforeCutoff(sb, formatAmount(invoice.totalAmountWithTax), invoice.invoiceDate);
        }
        //rac poseb
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        //oper oznaka, oper dav st
        appendFieldBeforeCutoff(sb, user.getUsername(), invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, user.oib, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, invoice.zkiCode, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, invoice.jirCode, invoice.invoiceDate);
        //empty dur fields
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);
        appendFieldBeforeCutoff(sb, null, invoice.invoiceDate);

        // "D" marks invoices that carry a vkr number, the same condition appendTaxpayer uses to
        // choose its layout.
        if (TextUtils.isEmpty(invoice.vkrInvoiceNumber)) {
            appendField(sb, null);
        } else {
            appendField(sb, "D");
        }
        return sb.toString();
    }

    private String buildItemRow(Invoice2 invoice, InvoiceItem item, int rbr) {
        // The product row must exist, because its code is read with no null check.
        Product product = Product.loadById(item.productId);
        InvoiceNumber invoiceNumber = invoice.getReceipt();
        StringBuilder sb = new StringBuilder();

        appendField(sb, clientId);
        appendField(sb, dateFormat.format(invoice.invoiceDate));
        appendField(sb, timeFormat.format(invoice.invoiceDate));
        appendTaxpayer(invoice, invoiceNumber, sb);

        // The seven fields before this one match the first seven item-file titles. From here, the
        // fields follow the remaining titles in order.
        appendField(sb, null); //dav st zav
        appendField(sb, product.productCode);
        appendField(sb, truncate(item.productName, 50));
        appendField(sb, formatAmount(item.quantity));
        appendField(sb, item.measureRef);
        appendField(sb, formatAmount(item.priceWithTax));
        appendField(sb, formatAmount(item.totalPriceWithTax));

        // Both branches write exactly seven fields. Without inPdv, six empty fields are followed
        // by the gross item total.
        if (invoice.inPdv) {
            // For a nonzero rate, itemBaseForRate returns the net item amount multiplied by that
            // rate, so these columns hold amounts derived from the tax-free base.
            appendField(sb, formatAmount(itemBaseForRate(item, reducedRate)));
            appendField(sb, formatAmount(itemBaseForRate(item, standardRate)));
            appendFieldBeforeCutoff(sb, formatAmount(itemBaseForRate(item, pavRate)), invoice.invoiceDate);
            appendFieldBeforeCutoff(sb, formatAmount(nonPdvTaxAmount(item)), invoice.invoiceDate);
            appendFieldBeforeCutoff(sb, formatAmount(itemBaseForRate(item, zeroAmount)), invoice.invoiceDate);
            appendField(sb, null); // post dob76a
            appendField(sb, null); // post neobd
        } else {
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendField(sb, null);
            appendFieldBeforeCutoff(sb, formatAmount(item.totalPriceWithTax), invoice.invoiceDate);
        }
        // Three empty fields close the row so that it matches the last three item-file titles.
        appendField(sb, null); //post poseb
        appendField(sb, null); //sprem nep st
        appendField(sb, null); //post opombe
        return sb.toString();
    }

    /**
     * Null passes through unchanged, and longer strings are cut to the first length characters.
     */
    private String truncate(String s, int length) {
        if (s != null && s.length() > length) {
            return s.substring(0, length);
        }
        return s;
    }

    /**
     * A null amount becomes an empty field rather than "0,00".
     */
    private String formatAmount(Money amount) {
        return amount == null ? null : amountFormat.format(amount);
    }

    /**
     * The trailing space separates concatenated parts, and callers trim the final one.
     */
    private String orEmpty(String s) {
        return s == null ? "" : s + " ";
    }

    /**
     * A null tax map gives zero. Each entry is counted at most once, since the loop reads every
     * value of the SparseArray exactly once.
     */
    private Money sumTaxBaseForRate(SparseArray<InvoiceTax> taxAmounts, Money rate) {
        Money sum = Money.ZERO;
        if (taxAmounts != null) {
            for (int i = 0; i < taxAmounts.size(); i++) {
                InvoiceTax invoiceTax = taxAmounts.valueAt(i);
                if (invoiceTax.getTax().factor.equals(rate) && invoiceTax.getTax().taxType == TaxType.PDV) {
                    sum = sum.add(invoiceTax.baseAmount);
                }
            }
        }
        return sum;
    }

    /**
     * For a nonzero rate, the net amount is multiplied by the rate once for each PDV tax in the
     * group with that factor. For example, a net amount of 10.00 with one 0.22 tax gives 2.20, and
     * 0 matches give 0. For the zero rate, the whole net amount is returned when the group has a
     * zero-factor PDV tax, otherwise zero.
     */
    private Money itemBaseForRate(InvoiceItem item, Money rate) {
        List<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
        Money itemBase = itemBaseAmount(item);
        Money taxSum = Money.ZERO;
        // Multiplying by a zero rate would always give zero, so the exempt case returns the base
        // itself instead.
        if (rate.equals(zeroAmount)) {
            for (TaxEntity tax : taxes) {
                if (tax.factor.equals(rate) && tax.taxType == TaxType.PDV) {
                    return itemBase;
                }
            }
            return Money.ZERO;
        }
        for (TaxEntity tax : taxes) {
            if (tax.factor.equals(rate) && tax.taxType == TaxType.PDV) {
                taxSum = taxSum.add(rate);
            }
        }
        return itemBase.multiply(taxSum);
    }

    private Money sumTaxAmountForRate(SparseArray<InvoiceTax> taxAmounts, Money rate) {
        Money sum = Money.ZERO;
        if (taxAmounts != null) {
            for (int i = 0; i < taxAmounts.size(); i++) {
                InvoiceTax invoiceTax = taxAmounts.valueAt(i);
                if (invoiceTax.getTax().factor.equals(rate) && invoiceTax.getTax().taxType == TaxType.PDV) {
                    sum = sum.add(invoiceTax.taxAmount);
                }
            }
        }
        return sum;
    }

    /**
     * Sums the factors of all non-PDV taxes in the item's group and applies the result to the net
     * amount. For example, a net amount of 10.00 with factors 0.05 and 0.03 gives 0.80.
     */
    private Money nonPdvTaxAmount(InvoiceItem item) {
        List<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
        Money itemBase = itemBaseAmount(item);
        Money taxSum = Money.ZERO;
        for (TaxEntity tax : taxes) {
            if (tax.taxType != TaxType.PDV) {
                taxSum = taxSum.add(tax.factor);
            }
        }
        return itemBase.multiply(taxSum);
    }

    /**
     * Only taxAmount of non-PDV entries is added here, not their base amounts.
     */
    private Money nonPdvBaseTotal(SparseArray<InvoiceTax> taxAmounts) {
        Money sum = Money.ZERO;
        if (taxAmounts != null) {
            for (int i = 0; i < taxAmounts.size(); i++) {
                InvoiceTax invoiceTax = taxAmounts.valueAt(i);
                if (invoiceTax.getTax().taxType != TaxType.PDV) {
                    sum = sum.add(invoiceTax.taxAmount);
                }
            }
        }
        return sum;
    }

    @SuppressLint("NewApi")
    public Uri exportReports() {
        File exportDir;
        // The public documents folder is used when external storage is mounted. Otherwise, the
        // files go to the app's private files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            exportDir = PantheonRAApplication.getContext().getFilesDir();
        }
        if (!exportDir.isDirectory()) {
            exportDir.mkdirs();
        }

        try {
            new AutoStreamCloser() {
                @SneakyThrows
                @Override
                protected void doWork() {
                    // Fixed file names mean that each export overwrites the files of the previous
                    // one in the same directory.
                    File headerFile = new File(exportDir, "IZPIS RACUNI GLAVE.TXT");
                    File itemFile = new File(exportDir, "IZPIS RACUNI POSTAVKE.TXT");
                    File hashFile = new File(exportDir, "IZPIS RACUNI HASH.TXT");


                    try {
                        // Both sinks are passed through autoClose, so writeItemFiles itself does
                        // not close them.
                        BufferedSink out = autoClose(Okio.buffer(Okio.sink(headerFile)));
                        BufferedSink out2 = autoClose(Okio.buffer(Okio.sink(itemFile)));

                        writeItemFiles(out, out2);
                    } catch (IOException ex) {
                        Log.debugWithThrowable("ReportDurs", "error creating stream for durs report files", ex);
                        // A failure while writing the data files is rethrown as an AppException.
                        // The hash block below then does not run.
                        throw new AppException(R.string.export_error, ex);
                    }

                    // A failure here is only logged, so the data files still stand without a hash
                    // file.
                    try {
                        BufferedSink out3 = autoClose(Okio.buffer(Okio.sink(hashFile)));
                        writeHashFile(out3, headerFile, itemFile);
                    } catch (IOException ex) {
                        Log.debugWithThrowable("ReportDurs", "error creating stream for durs hash files", ex);
                    }
                }
            };
        } catch (StreamException ex) {
            // A StreamException raised from this block is logged, and the method still returns the
            // directory.
            Log.debugWithThrowable("ReportDurs", "error closing streams", ex);
        }

        // The returned Uri points to the export directory, not to one of the files.
        return Uri.fromFile(exportDir);
    }
}
