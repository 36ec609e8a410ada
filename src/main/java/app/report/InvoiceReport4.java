/*
 * Loads a page of invoices from the local database with optional filters and turns them into rows
 * for a list view. loadInvoices, or loadInvoicesForType, must run first, because it fills the
 * invoices list that toTableRows reads. toTableRows builds one map per invoice, keyed "column0" to
 * "column11". The status columns hold drawable resource IDs as text, or "0", and partner names may
 * be masked depending on the current user and the partner.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.INamed;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidFilter;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import app.config.AppSettings;
import app.enums.Country;
import app.enums.PaidStatus;
import eu.ralsaren.pantheonra.enums.CancelledFilter;
import app.model.Partner;
import app.money.Money;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;
import eu.ralsaren.pantheonra.R;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class InvoiceReport4 extends ReportBase {


    @Override
    public void printCompact(ReportBuilder report) {
        // empty
    }

    @Override
    public void printWide(ReportBuilder report) {
        // empty
    }

    @Override
    public void printFull(ReportBuilder report) {
        report.setLineWidth(48);
        printWide(report);
    }

    /**
     * One invoice as read from a query row. partnerId and exchangePackageId are null when the left
     * joins find no match.
     */
    public class InvoiceRow {
        public Long invoiceId;
        public Date invoiceDate;
        public String invoiceNumber;
        public Money totalAmount;
        public Money totalAmountWithTax;
        public boolean isCanceled;
        public boolean isPaid;
        /**
         * True only when both the zki and jir codes are non-empty.
         */
        public boolean hasFiscalCodes;
        public InvoiceType invoiceType;
        public String partnerName;
        public String invoiceRef;
        public Long exchangePackageId;
        public Long partnerId;
    }

    /**
     * Null until a load method runs; each load replaces it with a new list, dropping earlier
     * results.
     */
    public ArrayList<InvoiceRow> invoices;

    /**
     * Pages through one invoice type with every other filter turned off; a null type lists
     * invoices of all types, newest first.
     */
    public void loadInvoicesForType(InvoiceType invoiceType, long limit, long offset) {
        loadInvoices(invoiceType, null, null, null, null, null, null, limit, offset, null, null);
    }

    /**
     * Each non-null, non-Blank filter adds a clause with one ? placeholder and, in the same order,
     * adds its argument, so the argument array lines up with the placeholders. hasJir is written
     * into the SQL as IS NULL or IS NOT NULL checks and takes no argument. limit and offset are
     * longs concatenated as numbers. Both the PaidStatus and the PaidFilter Blank values mean no
     * paid filter.
     */
    public void loadInvoices(InvoiceType invoiceType, Date from, Date to,
                             INamed isCanceled, INamed isPaid,
                             INamed hasJir, String nameFilter,
                             long limit, long offset, String invoiceNumFrom, String invoiceNumTo) {
        Cursor cursor;

        invoices = new ArrayList<>();

        ArrayList<String> filterDbParams = new ArrayList<>();
        String sqlQuery = "  SELECT i.invoice_id, i.invoice_uts, i.invoice_num, i.invoice_type       ,p.name partner_name, i.total_amount, i.total_amount_with_tax       ,i.is_paid, i.zki_code, i.jir_code, i.is_canceled, i.invoice_ref, s.exchange_package_id, p.partner_id   FROM tRA_Move i   LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id   LEFT JOIN tRA_LinkPackageInvoice  s ON s.invoice_id=i.invoice_id WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?") + ((from == null) ? "" : " AND i.invoice_uts > ? ") + ((to == null) ? "" : " AND i.invoice_uts < ? ") + ((isCanceled == null || isCanceled == CancelledFilter.Blank) ? "" : " AND i.is_canceled = ? ") + ((isPaid == null || isPaid == PaidStatus.Blank || isPaid == PaidFilter.Blank) ? "" : " AND i.is_paid = ? ") + ((hasJir == null || hasJir == YesNoBlank.Blank) ? "" : (" AND (i.jir_code "
                + ((hasJir == YesNoBlank.No) ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")))
                + ((nameFilter == null) ? "" : " AND p.name LIKE ? ") + ((invoiceNumFrom == null) ? "" : "AND i.invoice_num >= ?") + ((invoiceNumTo == null) ? "" : "AND i.invoice_num <= ?") +
                " ORDER BY i.invoice_uts DESC" + " LIMIT " + limit + " OFFSET " + offset;

        // The type placeholder, when there is one, comes first, so its value is added first. This
        // keeps every later argument in line with its placeholder.
        if (invoiceType != null)
            filterDbParams.add(invoiceType.getCode());
        if (from != null)
            filterDbParams.add(Format.sqlDate(from));
        if (to != null)
            filterDbParams.add(Format.sqlDate(to));
        if (isCanceled != null && isCanceled != CancelledFilter.Blank)
            filterDbParams.add(Format.sqlBoolean(isCanceled == CancelledFilter.Yes));
        // For cash receipts the paid value is compared as a PaidFilter, and for other types as a
        // PaidStatus. Yes becomes true, and any other non-Blank value becomes false.
        if (isPaid != null) {
            // depending on invoice type add filter
            if (invoiceType == InvoiceType.CASH_RECEIPT) {
                if (isPaid != PaidFilter.Blank) {
                    filterDbParams.add(Format.sqlBoolean(isPaid == PaidFilter.Yes));
                }
            } else {
                if (isPaid != PaidStatus.Blank) {
                    filterDbParams.add(Format.sqlBoolean(isPaid == PaidStatus.Yes));
                }
            }
        }
        // The name matches anywhere in the partner name: "abc" becomes "%abc%".
        if (nameFilter != null)
            filterDbParams.add("%" + nameFilter + "%");
        // invoice number bounds come last, matching their placeholders in the query
        if (invoiceNumFrom != null)
            filterDbParams.add(invoiceNumFrom);
        if (invoiceNumTo != null)
            filterDbParams.add(invoiceNumTo);

        // get data from DB
        cursor = DbSession.getSession().openDatabase().rawQuery(sqlQuery, filterDbParams.toArray(new String[0]));

        InvoiceRow invoiceRow = null;
        // moveToFirst returns false on an empty result, which leaves the list empty.
        for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            invoiceRow = new InvoiceRow();

            invoiceRow.invoiceId = CursorValues.readLongOrNull(cursor, "invoice_id");
            invoiceRow.invoiceDate = CursorValues.readDate(cursor, "invoice_uts");
            invoiceRow.invoiceNumber = CursorValues.readString(cursor, "invoice_num");
            invoiceRow.totalAmount = CursorValues.readEntity(cursor, "total_amount");
            invoiceRow.totalAmountWithTax = CursorValues.readEntity(cursor, "total_amount_with_tax");
            invoiceRow.isCanceled = CursorValues.readBoolean(cursor, "is_canceled");
            invoiceRow.invoiceType = InvoiceType.fromCode(CursorValues.readString(cursor, "invoice_type"));
            invoiceRow.partnerName = CursorValues.readString(cursor, "partner_name");
            invoiceRow.isPaid = CursorValues.readBoolean(cursor, "is_paid");

            String zki = CursorValues.readString(cursor, "zki_code");
            String jir = CursorValues.readString(cursor, "jir_code");
            invoiceRow.hasFiscalCodes = !Format.isEmpty(zki) && !Format.isEmpty(jir);

            invoiceRow.invoiceRef = CursorValues.readString(cursor, "invoice_ref");
            invoiceRow.exchangePackageId = CursorValues.readLongOrNull(cursor, "exchange_package_id");
            invoiceRow.partnerId = CursorValues.readLongOrNull(cursor, "partner_id");

            invoices.add(invoiceRow);
        }
        cursor.close();
    }

    public ArrayList<HashMap<String, String>> toTableRows() {
        ArrayList<HashMap<String, String>> tableRows = new ArrayList<>();

        // For Slovenia only, a fixed cutoff is set, and invoices dated on or before it get no
        // missing-fiscalization icon. Elsewhere the cutoff stays null and invoices of any date
        // qualify.
        Date fiscalizationFromDate = null;
        if (AppSettings.getCountry() == Country.SLOVENIA) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2015, 11, 1);
            fiscalizationFromDate = calendar.getTime();
        }

        HashMap<String, String> row;
        for (InvoiceRow invoice : invoices) {
            row = new HashMap<>();

            // A null invoice id becomes the text "null".
            row.put("column0", String.valueOf(invoice.invoiceId));
            row.put("column1", Format.localDate(invoice.invoiceDate));
            row.put("column2", invoice.invoiceNumber);

            // Status cells hold a drawable resource ID as text, or "0" where no icon applies.
            if (invoice.isCanceled) {
                row.put("column4", Integer.toString(R.drawable.status_fiscalization_failed));
            } else {
                row.put("column4", String.valueOf(0));
            }

            if (invoice.isPaid) {
                row.put("column5", Integer.toString(R.drawable.status_payment_ok));
            } else {
                row.put("column5", Integer.toString(R.drawable.status_payment_failed));
            }

            // fiscalizations
            if (invoice.invoiceType == InvoiceType.INVOICE || invoice.invoiceType == InvoiceType.VKR) {
                if (!invoice.hasFiscalCodes && AppSettings.isLicenseValidForCountry()) {
                    if (fiscalizationFromDate == null || invoice.invoiceDate.after(fiscalizationFromDate)) {
                        row.put("column6", Integer.toString(R.drawable.status_fiscalization_missing));
                    }
                } else {
                    row.put("column6", Integer.toString(R.drawable.status_payment_ok));
                }
            } else {
                row.put("column6", Integer.toString(R.drawable.status_payment_ok));
            }

            // hide partner name from non-admin users for flagged partners
            if (invoice.partnerId != null) {
                // The name is shown when the user has isGdpr set or the partner's hasNoOib is
                // false; otherwise it is replaced by "***". Each row with a partner needs one
                // partner lookup, and that lookup must find the partner.
                if (SessionManager.getCurrentUser().isGdpr || !Partner.findByPartnerId(invoice.partnerId).hasNoOib()) {
                    row.put("column7", invoice.partnerName);
                } else {
                    row.put("column7", "***");
                }
            } else {
                // Rows without a partner id show the joined name, which is null when no partner
                // matched.
                row.put("column7", invoice.partnerName);
            }

            // column8 holds the total without tax, and column9 the total with tax.
            row.put("column8", Format.localCurrency(invoice.totalAmount));

            // show tax amount
            row.put("column9", Format.localCurrency(invoice.totalAmountWithTax));

            row.put("column10", invoice.invoiceRef);

            // column11 marks invoices linked to an exchange package.
            if (invoice.exchangePackageId != null) {
                row.put("column11", Integer.toString(R.drawable.status_exchanged));
            } else {
                row.put("column11", String.valueOf(0));
            }

            tableRows.add(row);
        }

        return tableRows;
    }
}
