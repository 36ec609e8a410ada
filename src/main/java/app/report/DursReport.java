/*
 * Exports invoices from a date range as two semicolon-separated text files, one row per invoice
 * and one row per invoice line, plus a third file with MD5 and SHA-1 hex digests of both. export
 * picks an output directory, writeInvoices streams header lines and then one row per invoice id
 * returned by loadInvoiceIds, and writeHashes reads the finished files back to digest them. Row
 * builders call appendField and appendDatedField in exactly the order of the header columns. Money
 * values come from stored invoice tax totals or are recomputed per line from the product's tax
 * group.
 */
package app.report;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import db.DbSession;
import app.entity.Invoice2;
import app.entity.InvoicePayment;
import app.entity.InvoiceTax;
import app.entity.MoveItemEntity;
import app.entity.MoveSubject;
import app.entity.PartnerEntity;
import app.entity.Product;
import app.entity.Tax;
import app.entity.User;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.TaxType;
import app.money.InvoiceNumber;
import app.money.Money;
import app.settings.AppSettings;
import app.util.CloseableScope;
import app.util.FormatUtil;
import app.util.WrappedException;

import error.AppException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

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

public class DursReport {
    /**
     * Shared formatter for every money field: a comma as decimal separator, at least one integer
     * digit, exactly two fraction digits and no grouping, so 1234.5 becomes "1234,50".
     */
    public static final NumberFormat DECIMAL_FORMAT;
    /**
     * Tax rates are matched with Money.equals against Tax.factor. A group must hold exactly these
     * factors to land in the per-rate columns.
     */
    private static final Money RATE_9_5 = new Money("0.095");
    private static final Money RATE_22 = new Money("0.22");
    private static final Money RATE_8 = new Money("0.08");
    /**
     * Used as the rate key for zero-factor PDV taxes, not as a running total.
     */
    private static final Money ZERO = Money.ZERO;
    /**
     * Read from settings once per report instance and written as the first field of every invoice
     * and item row.
     */
    private final String sellerIdentity = AppSettings.getCompanyOib();
    /**
     * SimpleDateFormat is not thread-safe, so each report keeps its own instances rather than
     * static ones.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final Date from;
    private final Date to;

    static {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        DECIMAL_FORMAT = new DecimalFormat("##############0.00", symbols);
    }

    /**
     * Encoding for all three output files, fixed in the constructor.
     */
    private final Charset charset;
    /**
     * Invoices dated before this date get empty values in every column written through
     * appendDatedField.
     */
    private final Date cutoffDate;

    /**
     * Equal from and to dates are accepted; only a start after the end is rejected.
     */
    public DursReport(Date from, Date to) throws AppException {
        if (from.after(to)) {
            throw new AppException(R.string.error_report_wrong_date_order);
        }

        this.from = from;
        this.to = to;

        // Prefers Cp1250 and falls back to UTF-8 when the runtime lacks it, so the byte layout of
        // the files, and so their digests, depend on the platform.
        final Charset selectedCharset;
        if (Charset.isSupported("Cp1250")) {
            selectedCharset = Charset.forName("Cp1250");
        } else {
            selectedCharset = Charset.forName("UTF-8");
        }
        this.charset = selectedCharset;

        this.cutoffDate = FormatUtil.getJuly2016Date(2016, 6, 1);
    }

    /**
     * Writes three fields: the prefix, then either an empty field followed by vkrNumber when
     * vkrNumber is non-empty, or the position and the number from the totals. Both row builders
     * share it, so invoice and item rows carry the same identifying fields.
     */
    private void appendHeaderFields(Invoice2 invoice, InvoiceNumber totals, StringBuilder row) {
        appendField(row, totals.getPrefix());

        if (!TextUtils.isEmpty(invoice.vkrNumber)) {
            appendField(row, null); // Racst en
            appendField(row, invoice.vkrNumber); // Racst zap
        } else {
            appendField(row, String.valueOf(totals.getPos())); // Racst en
            appendField(row, String.valueOf(totals.getNumber())); // Racst zap
        }
    }


    /**
     * Every field, including the last in a row, ends with ';'. The header strings also end with
     * ';', so both files keep the same column count. Null writes an empty field.
     */
    private void appendField(StringBuilder row, String value) {
        if (value != null) {
            row.append(value);
        }
        row.append(";");
    }

    /**
     * Before cutoffDate the value is dropped even if non-null. From cutoffDate on, null still
     * gives an empty field.
     */
    private void appendDatedField(StringBuilder row, String value, Date invoiceDate) {
        if (invoiceDate.before(cutoffDate)) {
            appendField(row, null);
        } else {
            appendField(row, value);
        }
    }

    /**
     * Adds the amounts of payments whose type equals method; an empty list gives Money.ZERO.
     */
    private Money sumPayments(List<InvoicePayment> payments, PaymentMethod method) {
        Money result = Money.ZERO;
        for (InvoicePayment payment : payments) {
            if (payment.getPaymentType() == method) {
                result = result.add(payment.amount);
            }
        }
        return result;
    }

    /**
     * Complement of sumPayments for CASH and CARD, so the three payment columns together cover
     * every payment in the list.
     */
    private Money sumOtherPayments(List<InvoicePayment> payments) {
        Money result = Money.ZERO;
        for (InvoicePayment payment : payments) {
            if (payment.getPaymentType() != PaymentMethod.CASH && payment.getPaymentType() != PaymentMethod.CARD) {
                result = result.add(payment.amount);
            }
        }
        return result;
    }

    /**
     * Backs the net base out of the gross line total by dividing by one plus the sum of all
     * factors in the tax group. For example, 122.00 with one factor 0.22 gives 122.00 / 1.22 =
     * 100.00. An empty group divides by 1 and returns the gross total.
     */
    private Money lineBase(MoveItemEntity item) {
        List<Tax> itemTaxes = Tax.findByTaxGroup(item.taxGroupId);

        Money totalTaxAmount = Money.ZERO;
        for (Tax tax : itemTaxes) {
            totalTaxAmount = totalTaxAmount.add(tax.factor);
        }

        return item.totalPriceWithTax.divideScaled(totalTaxAmount.add(BigDecimal.ONE));
    }

    /**
     * Loads the whole file into memory. The finally block closes the source even when reading
     * fails.
     */
    private ByteString readFile(File file) throws IOException {
        BufferedSource source = Okio.buffer(Okio.source(file));
        try {
            return source.readByteString();
        } finally {
            source.close();
        }
    }

    /**
     * Narrows every IOException to FileNotFoundException, keeping the original as its cause, so
     * callers handle a single checked type.
     */
    private String md5Hex(File file) throws FileNotFoundException {
        try {
            return readFile(file).md5().hex();
        } catch (FileNotFoundException e) {
            Log.debugWithThrowable("ReportDurs", "Exception while getting FileInputStream", e);
            throw e;
        } catch (IOException e) {
            Log.debugWithThrowable("ReportDurs", "Exception while reading file", e);
            FileNotFoundException wrapped = new FileNotFoundException(e.getMessage());
            wrapped.initCause(e);
            throw wrapped;
        }
    }

    /**
     * A missing SHA-1 algorithm is logged and rethrown unchanged. Read errors are handled the same
     * way as in md5Hex.
     */
    private String sha1Hex(File file) throws FileNotFoundException, NoSuchAlgorithmException {

        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e1) {
            Log.debugWithThrowable("ReportDurs", "Exception while getting digest", e1);
            throw e1;
        }

        try {
            digest.update(
                    readFile(file).toByteArray()
            );
            return ByteString.of(digest.digest()).hex();
        } catch (FileNotFoundException e) {
            Log.debugWithThrowable("ReportDurs", "Exception while getting FileInputStream", e);
            throw e;
        } catch (IOException e) {
            Log.debugWithThrowable("ReportDurs", "Exception while reading file", e);
            FileNotFoundException wrapped = new FileNotFoundException(e.getMessage());
            wrapped.initCause(e);
            throw wrapped;
        }
    }

    /**
     * Each file starts with a header line and no leading line break; every data row is preceded by
     * CRLF, so neither file ends with a line break. The flushes before returning let writeHashes
     * read complete files.
     */
    private void writeInvoices(BufferedSink outInvoice, BufferedSink outItems) throws IOException {
        String headerString = "Dav st;Rac dat;Rac cas;Rac nac;Racst pp;Racst en;Racst zap;Kupec;Kupec id;Rac vred;Rac povr;Rac plac;Plac got;Plac kart;Plac ostalo;Dav st zav;Rac 9,5 % DDV osn;Rac 9,5 % DDV;Rac 22 % DDV osn;Rac 22 % DDV;Rac 8 % pav osn;Rac 8 % pav;Rac davki ostalo;Rac oprosc;Rac dob76a;Rac neobd;Rac poseb;Oper oznaka;Oper dav st;Zoi;Eor;Eor nakn;Sprem racst pp;Sprem racst en;Sprem racst zap;Sprem rac dat;Sprem rac cas;Sprem vkr st;Sprem vkr set;Sprem vkr ser;Sprem vkr dat;Sprem nep dat;Sprem nep cas;Sprem nep st;Rac opombe;VKR;";
        outInvoice.writeString(headerString, charset);
        outInvoice.flush();
        String headerItemsString = "Dav st;Rac dat;Rac cas;Racst pp;Racst en;Racst zap;Dav st zav;Post id;Post opis;Post kol;Post em;Post em cena;Post em vrednost;Post 9,5 % DDV;Post 22 % DDV;Post 8 % pav;Post davki ostalo;Post oprosc;Post dob76a;Post neobd;Post poseb;Sprem nep st;Post opombe;";
        outItems.writeString(headerItemsString, charset);
        outItems.flush();
        // Reloads each invoice by id, one at a time, in the order loadInvoiceIds returns them.
        for (Long invoiceId : loadInvoiceIds()) {
            Invoice2 invoice = Invoice2.findById(invoiceId);

            outInvoice.writeString("\r\n", charset);
            outInvoice.writeString(buildInvoiceRow(invoice), charset);

            // Item rows follow invoice order and, within an invoice, the order of getItems().
            for (int ix = 0; ix < invoice.getItems().size(); ix++) {
                outItems.writeString("\r\n", charset);
                outItems.writeString(buildItemRow(invoice, invoice.getItems().get(ix), ix + 1), charset);
            }
        }
        outInvoice.flush();
        outItems.flush();
    }

    /**
     * Both data files must be fully flushed before this runs, because the digests are taken from
     * the bytes on disk. A NoSuchAlgorithmException is not an IOException and passes straight
     * through to the caller.
     */
    private void writeHashes(BufferedSink outHashes, File invoices, File items) throws IOException, NoSuchAlgorithmException {
        String md5ForInvoices = md5Hex(invoices);
        String sha1ForInvoices = sha1Hex(invoices);

        String md5ForItems = md5Hex(items);
        String sha1ForItems = sha1Hex(items);

        // Four CRLF-terminated lines, MD5 then SHA-1 for each file, encoded with the report
        // charset.
        outHashes.writeString("IZPIS RACUNI GLAVE.TXT md5: " + md5ForInvoices + "\r\n", charset);
        outHashes.writeString("IZPIS RACUNI GLAVE.TXT sha-1: " + sha1ForInvoices + "\r\n", charset);
        outHashes.writeString("IZPIS RACUNI POSTAVKE.TXT md5: " + md5ForItems + "\r\n", charset);
        outHashes.writeString("IZPIS RACUNI POSTAVKE.TXT sha-1: " + sha1ForItems + "\r\n", charset);

        outHashes.flush();
    }

    /**
     * Only rows of type INVOICE whose invoice_uts lies between from and to, both ends inclusive,
     * are returned, sorted by invoice_uts. With no matches the list is empty and only header lines
     * are written.
     */
    private ArrayList<Long> loadInvoiceIds() {
        DbSession session = DbSession.getSession();
        ArrayList<Long> arr = new ArrayList<>();

        // Both bounds go through FormatUtil.formatSqlDate so they compare as strings in the same
        // format as the stored column.
        Cursor c = session.openDatabase().rawQuery("select invoice_id from tRA_Move where invoice_type = ? and invoice_uts >= ? and invoice_uts <= ? order by invoice_uts", new String[]{InvoiceType.INVOICE.getCode(), FormatUtil.formatSqlDate(from), FormatUtil.formatSqlDate(to)});
        if (c.moveToFirst()) {
            do {
                arr.add(c.getLong(0));
            } while (c.moveToNext());
        }
        c.close();

        return arr;
    }

    /**
     * Builds one invoice row; the order of append calls must match headerString in writeInvoices
     * column for column.
     */
    private String buildInvoiceRow(Invoice2 invoice) {
        InvoiceNumber totals = invoice.getTotals();

        MoveSubject subject = null;
        PartnerEntity partner = null;
        // A MoveSubject stored for the invoice takes precedence. The partner record is only loaded
        // when no subject exists, and with a null partnerId both stay null and the buyer fields
        // are empty.
        if (invoice.partnerId != null) {
            subject = MoveSubject.findByInvoiceId(invoice.entityId);
            if (subject == null) {
                partner = PartnerEntity.findById(invoice.partnerId);
            }
        }
        SparseArray<InvoiceTax> taxes = invoice.getTaxes();
        ArrayList<InvoicePayment> payments = invoice.getPayments();
        User operator = User.findById(invoice.userId);

        StringBuilder builder = new StringBuilder();
        appendField(builder, sellerIdentity); // Dav st
        appendField(builder, dateFormat.format(invoice.date)); // Rac dat
        appendField(builder, timeFormat.format(invoice.date)); // Rac cas
        appendDatedField(builder, "B", invoice.date); // Rac nac

        appendHeaderFields(invoice, totals, builder);

        if (partner != null) {
            // orEmpty appends a space after each non-null part, so trim removes only the final
            // space before the text is cut to 50 characters.
            String name = orEmpty(partner.name) + orEmpty(partner.street) + orEmpty(partner.streetNum) + orEmpty(partner.zipCode) + orEmpty(partner.town);
            appendField(builder, truncate(name.trim(), 50)); // Kupec
            appendField(builder, truncate(partner.oib, 20)); // Kupec id
        } else if (subject != null) {
            // Line breaks in the address are replaced by spaces so the buyer field stays on one
            // line of the file.
            String nameAddressText = orEmpty(subject.name) + orEmpty(subject.address).replace("\n", " ");
            appendField(builder, truncate(nameAddressText.trim(), 50)); // Kupec
            appendField(builder, truncate(subject.vatNumber, 20)); // Kupec id
        } else {
            appendField(builder, null); // Kupec
            appendField(builder, null); // Kupec id
        }


        appendField(builder, formatMoney(invoice.totalAmountWithTax)); // Rac vred
        appendDatedField(builder, null, invoice.date); // Rac povr disabled
        // After the cutoff, this column repeats the gross total regardless of how the payments
        // split.
        appendDatedField(builder, formatMoney(invoice.totalAmountWithTax), invoice.date); // Rac plac
        appendField(builder, formatMoney(sumPayments(payments, PaymentMethod.CASH))); // Plac got
        appendField(builder, formatMoney(sumPayments(payments, PaymentMethod.CARD))); // Plac kart
        appendField(builder, formatMoney(sumOtherPayments(payments))); // Plac ostalo
        appendDatedField(builder, null, invoice.date); // Dav st zav disabled

        // For invoices flagged inPdv the tax columns are filled per rate from the stored invoice
        // taxes. Otherwise all of them stay empty and the gross total goes into the Rac neobd
        // column.
        if (invoice.inPdv) {
            // The 9.5 % and 22 % amount columns are written with appendField, so only their base
            // columns are blanked before the cutoff.
            appendDatedField(builder, formatMoney(sumVatBase(taxes, RATE_9_5)), invoice.date); // Rac 9,5 % DDV osn
            appendField(builder, formatMoney(sumVatAmount(taxes, RATE_9_5))); // Rac 9,5 % DDV
            appendDatedField(builder, formatMoney(sumVatBase(taxes, RATE_22)), invoice.date); // Rac 22 % DDV osn
            appendField(builder, formatMoney(sumVatAmount(taxes, RATE_22))); // Rac 22 % DDV
            appendDatedField(builder, formatMoney(sumVatBase(taxes, RATE_8)), invoice.date); // Rac 8 % pav osn
            appendDatedField(builder, formatMoney(sumVatAmount(taxes, RATE_8)), invoice.date); // Rac 8 % pav
            appendDatedField(builder, formatMoney(sumNonVatAmount(taxes)), invoice.date); // Rac davki ostalo
            // A base summed under the zero rate fills the Rac oprosc column.
            appendDatedField(builder, formatMoney(sumVatBase(taxes, ZERO)), invoice.date); // Rac oprosc
            appendDatedField(builder, null, invoice.date); // Rac dob76a
            appendDatedField(builder, null, invoice.date); // Rac neobd
        } else {
            appendField(builder, null); // Rac 9,5 % DDV osn
            appendField(builder, null); // Rac 9,5 % DDV
            appendField(builder, null); // Rac 22 % DDV osn
            appendField(builder, null); // Rac 22 % DDV
            appendField(builder, null); // Rac 8 % pav osn
            appendField(builder, null); // Rac 8 % pav
            appendField(builder, null); // Rac davki ostalo
            appendField(builder, null); // Rac oprosc
            appendField(builder, null); // Rac dob76a
            appendDatedField(builder, formatMoney(invoice.totalAmountWithTax), invoice.date); // Rac neobd
        }

        appendDatedField(builder, null, invoice.date); // Rac poseb disabled
        appendDatedField(builder, operator.getUserName(), invoice.date); // Oper oznaka
        appendDatedField(builder, operator.oib, invoice.date); // Oper dav st
        appendDatedField(builder, invoice.zkiCode, invoice.date); // Zoi
        appendDatedField(builder, invoice.jirCode, invoice.date); // Eor
        appendDatedField(builder, null, invoice.date); // Eor nakn disabled
        appendDatedField(builder, null, invoice.date); // Sprem racst pp disabled
        appendDatedField(builder, null, invoice.date); // Sprem racst en disabled
        appendDatedField(builder, null, invoice.date); // Sprem racst zap disabled
        appendDatedField(builder, null, invoice.date); // Sprem rac dat disabled
        appendDatedField(builder, null, invoice.date); // Sprem rac cas disabled
        appendDatedField(builder, null, invoice.date); // Sprem vkr st disabled
        appendDatedField(builder, null, invoice.date); // Sprem vkr set disabled
        appendDatedField(builder, null, invoice.date); // Sprem vkr ser disabled
        appendDatedField(builder, null, invoice.date); // Sprem vkr dat disabled
        appendDatedField(builder, null, invoice.date); // Sprem nep dat disabled
        appendDatedField(builder, null, invoice.date); // Sprem nep cas disabled
        appendDatedField(builder, null, invoice.date); // Sprem nep st disabled
        appendDatedField(builder, null, invoice.date); // Rac opombe disabled
        // Writes "D" when the invoice carries a vkrNumber and an empty field otherwise, matching
        // the branch chosen in appendHeaderFields.
        if (TextUtils.isEmpty(invoice.vkrNumber)) {
            appendField(builder, null); // VKR
        } else {
            appendField(builder, "D"); // VKR
        }

        return builder.toString();
    }

    /**
     * Builds one line-item row; the order of append calls must match headerItemsString in
     * writeInvoices. Unlike the invoice row, the tax values here are recomputed from the product's
     * tax group via lineBase instead of read from stored totals.
     */
    private String buildItemRow(Invoice2 invoice, MoveItemEntity item, int position) {
        Product product = Product.findById(item.productId);
        InvoiceNumber invoiceDetails = invoice.getTotals();

        StringBuilder builder = new StringBuilder();
        appendField(builder, sellerIdentity); // Dav st
        appendField(builder, dateFormat.format(invoice.date)); // Rac dat
        appendField(builder, timeFormat.format(invoice.date)); // Rac cas

        appendHeaderFields(invoice, invoiceDetails, builder);
        appendField(builder, null); // Dav st zav disabled
        appendField(builder, product.code); // Post id
        appendField(builder, truncate(item.productName, 50)); // Post opis
        appendField(builder, formatMoney(item.quantity)); // Post kol
        appendField(builder, item.measureRef); // Post em
        appendField(builder, formatMoney(item.priceWithTax)); // Post em cena
        appendField(builder, formatMoney(item.totalPriceWithTax)); // Post em vrednost

        // The 9.5 % and 22 % columns are always filled for inPdv invoices; the 8 %, other-tax and
        // zero-rate columns are blanked before the cutoff.
        if (invoice.inPdv) {
            appendField(builder, formatMoney(vatForRate(item, RATE_9_5))); // Post 9,5 % DDV
            appendField(builder, formatMoney(vatForRate(item, RATE_22))); // Post 22 % DDV
            appendDatedField(builder, formatMoney(vatForRate(item, RATE_8)), invoice.date); // Post 8 % pav
            appendDatedField(builder, formatMoney(nonVatBase(item)), invoice.date); // Post davki ostalo
            appendDatedField(builder, formatMoney(vatForRate(item, ZERO)), invoice.date); // Post oprosc
            appendField(builder, null); // Post dob76a disabled
            appendField(builder, null); // Post neobd disabled
        } else {
            appendField(builder, null); // Post 9,5 % DDV
            appendField(builder, null); // Post 22 % DDV
            appendField(builder, null); // Post 8 % pav
            appendField(builder, null); // Post davki ostalo
            appendField(builder, null); // Post oprosc
            appendField(builder, null); // Post dob76a
            appendDatedField(builder, formatMoney(item.totalPriceWithTax), invoice.date); // Post neobd
        }
        appendField(builder, null); // Post poseb disabled
        appendField(builder, null); // Sprem nep st disabled
        appendField(builder, null); // Post opombe disabled

        return builder.toString();
    }

    /**
     * A null value stays null and becomes an empty field. Longer strings keep only their first
     * length characters.
     */
    private String truncate(String value, int length) {
        if (value == null) {
            return null;
        }
        return value.length() > length ? value.substring(0, length) : value;
    }

    /**
     * A null amount becomes an empty field instead of a formatted zero.
     */
    private String formatMoney(Money money) {
        return money == null ? null : DECIMAL_FORMAT.format(money);
    }

    /**
     * Returns the value followed by one space so concatenated parts stay separated; null
     * contributes nothing.
     */
    private String orEmpty(String v) {
        return v == null ? "" : v + " ";
    }

    /**
     * Adds baseAmount of every stored invoice tax that is of type PDV with a factor equal to rate.
     * Non-PDV taxes with the same factor are skipped, and a null map gives zero.
     */
    private Money sumVatBase(SparseArray<InvoiceTax> taxes, Money rate) {
        Money sum = Money.ZERO;
        if (taxes != null) {
            for (int ix = 0; ix < taxes.size(); ix++) {
                InvoiceTax invoiceTax = taxes.valueAt(ix);
                if (invoiceTax.getTax().factor.equals(rate) && invoiceTax.getTax().taxType == TaxType.PDV) {
                    sum = sum.add(invoiceTax.baseAmount);
                }
            }
        }
        return sum;
    }

    /**
     * Same filter as sumVatBase but adds taxAmount, so the base and amount columns for a rate
     * always cover the same set of taxes.
     */
    private Money sumVatAmount(SparseArray<InvoiceTax> taxes, Money rate) {
        Money sum = Money.ZERO;
        if (taxes != null) {
            for (int ix = 0; ix < taxes.size(); ix++) {
                InvoiceTax invoiceTax = taxes.valueAt(ix);
                if (invoiceTax.getTax().factor.equals(rate) && invoiceTax.getTax().taxType == TaxType.PDV) {
                    sum = sum.add(invoiceTax.taxAmount);
                }
            }
        }
        return sum;
    }

    /**
     * Computes the tax on a line for one rate from the net base of lineBase. For a non-zero rate
     * it multiplies the base by the rate once per matching PDV tax in the group: 100.00 base with
     * one 0.22 PDV tax gives 22.00.
     */
    private Money vatForRate(MoveItemEntity item, Money rate) {
        List<Tax> taxes = Tax.findByTaxGroup(item.taxGroupId);

        Money taxable = lineBase(item);
        Money sum = Money.ZERO;
        // A zero rate cannot be multiplied into a meaningful figure, so it instead reports the
        // whole net base when the group holds a zero-factor PDV tax, and zero otherwise.
        if (rate.equals(sum)) {
            for (Tax tax : taxes) {
                if (tax.factor.equals(rate) && tax.taxType == TaxType.PDV) {
                    return taxable;
                }
            }
            return Money.ZERO;
        }

        for (Tax tax : taxes) {
            if (tax.factor.equals(rate) && tax.taxType == TaxType.PDV) {
                sum = sum.add(rate);
            }
        }
        return taxable.multiply(sum);
    }

    /**
     * Multiplies the net base by the summed factors of all non-PDV taxes in the group; a group
     * with only PDV taxes gives zero.
     */
    private Money nonVatBase(MoveItemEntity item) {
        List<Tax> taxes = Tax.findByTaxGroup(item.taxGroupId);

        Money taxable = lineBase(item);
        Money sumTaxes = Money.ZERO;
        for (Tax tax : taxes) {
            if (tax.taxType != TaxType.PDV) {
                sumTaxes = sumTaxes.add(tax.factor);
            }
        }
        return taxable.multiply(sumTaxes);
    }

    /**
     * Adds taxAmount of every stored invoice tax that is not of type PDV, whatever its rate.
     */
    private Money sumNonVatAmount(SparseArray<InvoiceTax> taxes) {
        Money sum = Money.ZERO;
        if (taxes != null) {
            for (int ix = 0; ix < taxes.size(); ix++) {
                InvoiceTax invoiceTax = taxes.valueAt(ix);
                if (invoiceTax.getTax().taxType != TaxType.PDV) {
                    sum = sum.add(invoiceTax.taxAmount);
                }
            }
        }
        return sum;
    }

    /**
     * Writes the three files into one directory and returns that directory's Uri, not the Uri of a
     * file. When external storage is not mounted, the app's internal files directory is used
     * instead.
     */
    @SuppressLint("NewApi")
    public Uri export() {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Environment.DIRECTORY_DOCUMENTS was added in API 19, so older devices write to
            // Downloads; the lint suppression above covers this call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } else {
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            }
        } else {
            dir = PantheonRAApplication.getContext().getFilesDir();
        }

        // Creates the directory tree when it is missing. Files created below with Okio.sink
        // replace any earlier report with the same names.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        final File outputDir = dir;
        try {
            new CloseableScope() {
                @Override
                protected void execute() {
                    try {
                        File invoices = new File(outputDir, "IZPIS RACUNI GLAVE.TXT");
                        File items = new File(outputDir, "IZPIS RACUNI POSTAVKE.TXT");
                        File hashes = new File(outputDir, "IZPIS RACUNI HASH.TXT");

                        try {
                            // register hands each sink to the enclosing CloseableScope.
                            BufferedSink outInvoice = register(Okio.buffer(Okio.sink(invoices)));
                            BufferedSink outItems = register(Okio.buffer(Okio.sink(items)));
                            writeInvoices(outInvoice, outItems);
                        } catch (IOException e) {
                            Log.debugWithThrowable("ReportDurs", "error creating stream for durs report files", e);
                            throw new AppException(R.string.error_report_stream_create, e);
                        }

                        // Runs only after writeInvoices has returned, so both data files are
                        // flushed before they are digested.
                        try {
                            BufferedSink outHashes = register(Okio.buffer(Okio.sink(hashes)));
                            writeHashes(outHashes, invoices, items);
                        } catch (IOException e) {
                            Log.debugWithThrowable("ReportDurs", "error creating stream for durs hash files", e);
                        }
                    } catch (Throwable t) {
                        // checked exceptions leave this method undeclared
                        throw sneakyRethrow(t);
                    }
                }

                // T is inferred as an unchecked type at the call site, so the compiler lets
                // checked exceptions, including AppException, leave execute without being
                // declared.
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            };
        } catch (WrappedException e) {
            // Only WrappedException is caught and logged here; other exceptions thrown inside the
            // scope propagate out of export.
            Log.debugWithThrowable("ReportDurs", "error closing streams", e);
        }

        return Uri.fromFile(dir);
    }
}
