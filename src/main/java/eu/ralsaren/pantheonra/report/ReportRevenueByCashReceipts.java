/*
 * Lists receipts with their issue time and total with tax, either for one journal or through
 * optional filters, and exports a filtered list as semicolon-separated text. reportQuery fills
 * items and csvQuery fills itemsCSV, and both reset and accumulate the shared total_bills while
 * reading cursors that are closed in finally blocks. The prepareFor32, prepareFor42 and
 * prepareFor80 methods print items and total_bills as a fixed-width table, while prepareForCsv
 * writes itemsCSV with localized headers, dates and amounts. Whichever query ran last decides the
 * total that the table methods print.
 */
package eu.ralsaren.pantheonra.report;

import android.content.Context;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByCashReceipts extends  BaseReport {

    /**
     * Rows for the printed table; null until a reportQuery variant runs.
     */
    public ArrayList<Racun> items;

    /**
     * Rows for the CSV export; null until csvQuery runs, so prepareForCsv needs it first.
     */
    public ArrayList<RacunCSV> itemsCSV;

    /**
     * Running sum of total_amount_with_tax, written by both reportQuery variants and csvQuery.
     */
    public BDecimal total_bills;

    /**
     * One printed receipt row: reference, issue time and total with tax.
     */
    public static class Racun {

        public String invoice_ref;

        public Date invoice_uts;

        public BDecimal total_amount_with_tax;

    }

    /**
     * One export row, adding partner name, net amount and tax to the printed fields.
     */
    public static class RacunCSV {

        public String invoice_ref;

        public Date invoice_uts;

        public String partner_name;

        public BDecimal total_amount;

        public BDecimal total_tax;

        public BDecimal total_amount_with_tax;

    }

    /**
     *
     * @param integer journal id
     */

    public void reportQuery(long integer) {

        // Reset before the query, so a repeated call starts from an empty list and zero.
        items = new ArrayList<>();
        total_bills = BDecimal.ZERO;

        // The order matches the placeholders: journal id first, then the move type 'B'.
        String[] args = new String[]{Long.toString((integer)), new String("B")};

        // Rows come oldest first by invoice_uts, the order they are printed in.
        String query =
                "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax                                                                     \n" +
                        "  FROM tRA_Move i                                                                                                               \n" +
                        " WHERE i.journal_id = ?                                                                                                           \n" +
                        " AND i.invoice_type = ?                                                                                                            \n" +
                        " ORDER BY i.invoice_uts                                                                                                           \n";

        DbSession dbSession = DbSession.getSession();

        Cursor c = dbSession.soloDb().rawQuery(query, args);
        // The finally block closes the cursor even when reading a row throws.
        try {
            for (boolean q = c.moveToFirst(); q; q = c.moveToNext()) {
                Racun values = new Racun();

                values.invoice_ref = DbUtil.getString(c, "invoice_ref");
                values.invoice_uts = DbUtil.getDate(c, "invoice_uts");
                values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
                items.add(values);
                // Each receipt total is added as read, so total_bills matches the sum of the
                // listed rows.
                total_bills = total_bills.add(values.total_amount_with_tax);
            }

        } finally {
            c.close();
        }
    }

    /**
     * Filtered variant with the same rules as the revenue-by-payment-method report: a null or
     * BLANK argument drops its condition, and 1=1 lets each condition start with AND.
     */
    public void reportQuery(InvoiceType invoiceType, Date dateFrom, Date dateTo, ReversalBill isStorno, PaidBill isPaid, String partnerName) {

        items = new ArrayList<>();
        total_bills = BDecimal.ZERO;

        ArrayList<String> argsArray = new ArrayList<>();

        // Both date bounds are strict, so receipts stamped exactly at dateFrom or dateTo are left
        // out; the LEFT JOIN keeps receipts with no partner unless partnerName is given.
        String query =
                "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax                                                      \n" +
                        "  FROM tRA_Move i                                                                                                   \n" +
                        "  LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id                                                             \n" +
                        " WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?") +

                        (dateFrom == null ? "" : " AND i.invoice_uts > ? ")+

                        (dateTo == null ? "" : " AND i.invoice_uts < ? ") +

                        (isStorno != null && isStorno != ReversalBill.REVERSAL_BLANK ? " AND i.is_canceled = ? " : "") +

                        (isPaid != null && isPaid != PaidBill.PAID_BILL_BLANK ? " AND i.is_paid = ? " : "") +

                        (partnerName != null ? " AND p.name LIKE ? " : "") +

                        " ORDER BY i.invoice_uts                                                                                                   \n";

        // Arguments are added in the same order as their conditions are appended to the query;
        // changing one side alone shifts every later bound value.
        if (invoiceType != null) argsArray.add(invoiceType.getCode());
        if (dateFrom != null) argsArray.add(Format.sqlDate(dateFrom));
        if (dateTo != null) argsArray.add(Format.sqlDate(dateTo));

        if (isStorno != null && isStorno != ReversalBill.REVERSAL_BLANK) {
            // Only REVERSAL_CANCELED binds true; other non-blank choices bind false.
            argsArray.add(Format.sqlBoolean(isStorno == ReversalBill.REVERSAL_CANCELED));
        }

        if (isPaid != null && isPaid != PaidBill.PAID_BILL_BLANK) {
            argsArray.add(Format.sqlBoolean(isPaid == PaidBill.PAID_BILL_PAID));
        }

        // For example "Ana" becomes "%Ana%", matching any partner name that contains it.
        if (partnerName != null) argsArray.add("%"+partnerName+"%");

        String[] args = new String[]{};
        args = argsArray.toArray(args);

        DbSession dbSession = DbSession.getSession();

        Cursor c = dbSession.soloDb().rawQuery(query, args);
        try {
            for (boolean q = c.moveToFirst(); q; q = c.moveToNext()) {
                Racun values = new Racun();

                values.invoice_ref = DbUtil.getString(c, "invoice_ref");
                values.invoice_uts = DbUtil.getDate(c, "invoice_uts");
                values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
                items.add(values);
                total_bills = total_bills.add(values.total_amount_with_tax);
            }

        } finally {
            c.close();
        }
    }

    /**
     * Takes the same filters as the filtered reportQuery but fills itemsCSV with partner and tax
     * detail for prepareForCsv.
     */
    public void csvQuery(InvoiceType invoiceType, Date dateFrom, Date dateTo, ReversalBill isStorno, PaidBill isPaid, String partnerName) {

        itemsCSV = new ArrayList<>();
        // This also overwrites the total that the prepareFor methods print after a reportQuery
        // call.
        total_bills = BDecimal.ZERO;

        ArrayList<String> argsArray = new ArrayList<>();

        // Of the selected columns, only the reference, time, partner name and the three amounts
        // are read from each row.
        String query =
                "  SELECT i.invoice_ref, i.invoice_uts, i.invoice_num, i.invoice_type                                                \n" +
                        "       ,p.name partner_name, i.total_amount, i.total_tax, i.total_amount_with_tax                            \n" +
                        "       ,i.is_paid, i.zki_code, i.jir_code, i.is_canceled                                                     \n" +
                        "  FROM tRA_Move i                                                                                                   \n" +
                        "  LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id                                                             \n" +
                        " WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?") +

                        (dateFrom == null ? "" : " AND i.invoice_uts > ? ")+

                        (dateTo == null ? "" : " AND i.invoice_uts < ? ") +

                        (isStorno != null && isStorno != ReversalBill.REVERSAL_BLANK ? " AND i.is_canceled = ? " : "") +

                        (isPaid != null && isPaid != PaidBill.PAID_BILL_BLANK ? " AND i.is_paid = ? " : "") +

                        (partnerName != null ? " AND p.name LIKE ? " : "") +

                        " ORDER BY i.invoice_uts                                                                                                   \n";

        if (invoiceType != null) argsArray.add(invoiceType.getCode());
        if (dateFrom != null) argsArray.add(Format.sqlDate(dateFrom));
        if (dateTo != null) argsArray.add(Format.sqlDate(dateTo));

        if (isStorno != null && isStorno != ReversalBill.REVERSAL_BLANK) {
            argsArray.add(Format.sqlBoolean(isStorno == ReversalBill.REVERSAL_CANCELED));
        }

        if (isPaid != null && isPaid != PaidBill.PAID_BILL_BLANK) {
            argsArray.add(Format.sqlBoolean(isPaid == PaidBill.PAID_BILL_PAID));
        }

        if (partnerName != null) argsArray.add("%"+partnerName+"%");

        String[] args = new String[]{};
        args = argsArray.toArray(args);

        DbSession dbSession = DbSession.getSession();

        Cursor c = dbSession.soloDb().rawQuery(query, args);
        try {
            for (boolean q = c.moveToFirst(); q; q = c.moveToNext()) {
                RacunCSV values = new RacunCSV();

                // notNull turns a missing reference or partner into a single space before storing
                // it.
                values.invoice_ref = notNull(DbUtil.getString(c, "invoice_ref"));
                values.invoice_uts = DbUtil.getDate(c, "invoice_uts");
                values.partner_name = notNull(DbUtil.getString(c, "partner_name"));
                values.total_amount = DbUtil.getBDecimal0(c, "total_amount");
                values.total_tax = DbUtil.getBDecimal0(c, "total_tax");
                values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
                itemsCSV.add(values);
                total_bills = total_bills.add(values.total_amount_with_tax);
            }

        } finally {
            c.close();
        }
    }

    /**
     * Header row and data rows use ";" between fields and "\n" after each row, in the same
     * six-column order; an empty itemsCSV yields the header line alone.
     */
    public String prepareForCsv()
    {
        // Labels come from the application context rather than a ReportBuilder, so this runs
        // without one.
        Context ctx = PantheonRAApplication.getContext();

        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(R.string.label_fiscal_number)).append(";");
        sb.append(ctx.getString(R.string.label_invoice_issue_date)).append(";");
        sb.append(ctx.getString(R.string.report_partner_name)).append(";");
        sb.append(ctx.getString(R.string.label_bill_net)).append(";");
        sb.append(ctx.getString(R.string.label_new_tax)).append(";");
        sb.append(ctx.getString(R.string.label_total_with_tax)).append("\n");

        for(RacunCSV row : itemsCSV) {
            sb.append(notNull(row.invoice_ref)).append(";");
            // Dates and amounts go through Format.localDate and Format.localCurrency, so the text
            // follows the device locale.
            sb.append(Format.localDate(row.invoice_uts)).append(";");
            sb.append(notNull(row.partner_name)).append(";");
            sb.append(Format.localCurrency(row.total_amount)).append(";");
            sb.append(Format.localCurrency(row.total_tax)).append(";");
            sb.append(Format.localCurrency(row.total_amount_with_tax)).append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns a single space for null, so the field is never left out of the CSV line.
     */
    private String notNull(String str){
        if (str == null) return " "; return str;
    }

    /**
     * report preparation for 32 columns line
     */

    @Override
    public void prepareFor32(ReportBuilder rb) {

        // Header columns of 10, 10 and 12 characters add up to the 32-character width.
        rb.addLine();

        String l = "";

        l += ReportBuilder.padRight(rb.getString(R.string.report_cash_receipt_number), 10);
        l += ReportBuilder.padLeft(rb.getString(R.string.report_date), 10);
        l += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 12);

        rb.addText(l);

        rb.addLine();

        for(Racun row : items)
        {
            // billsRow gets the line width and builds each row from the reference, time and
            // amount.
            l = rb.billsRow(notNull(row.invoice_ref), row.invoice_uts, row.total_amount_with_tax, 32);

            rb.addText(l);
        }

        rb.addDoubleLine();

        // The total row leaves a 21-character empty label so the 11-character total sits under the
        // amount column.
        String r = "";

        r = rb.textBoxExpandable(r, "", 21);
        r = rb.currencyBox(r, total_bills, 11);
        rb.addRtrimmedText(r);

    }

    /**
     * report preparation for 42 columns line
     */

    @Override
    public void prepareFor42(ReportBuilder rb) {

        // Header columns of 12, 12 and 18 characters make up the 42-character width.
        rb.addLine();

        String l = "";

        l += ReportBuilder.padRight(rb.getString(R.string.report_cash_receipt_number), 12);
        l += ReportBuilder.padLeft(rb.getString(R.string.report_date), 12);
        l += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 18);

        rb.addText(l);

        rb.addLine();

        for(Racun row : items)
        {
            l = rb.billsRow(notNull(row.invoice_ref), row.invoice_uts, row.total_amount_with_tax, 42);

            rb.addText(l);
        }

        rb.addDoubleLine();

        String r = "";

        // A 31-character empty label plus an 11-character total give 42 characters.
        r = rb.textBoxExpandable(r, "", 31);
        r = rb.currencyBox(r, total_bills, 11);
        rb.addRtrimmedText(r);

    }

    /**
     * report preparation for 80 columns line
     */

    @Override
    public void prepareFor80(ReportBuilder rb) {

        // Header columns of 22, 22 and 36 characters make up the 80-character width.
        rb.addLine();

        String l = "";

        l += ReportBuilder.padRight(rb.getString(R.string.report_cash_receipt_number), 22);
        l += ReportBuilder.padLeft(rb.getString(R.string.report_date), 22);
        l += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 36);

        rb.addText(l);

        rb.addLine();

        for(Racun row : items)
        {
            l = rb.billsRow(notNull(row.invoice_ref), row.invoice_uts, row.total_amount_with_tax, 80);

            rb.addText(l);
        }

        rb.addDoubleLine();

        String r = "";

        // A 61-character empty label plus a 19-character total give 80 characters.
        r = rb.textBoxExpandable(r, "", 61);
        r = rb.currencyBox(r, total_bills, 19);
        rb.addRtrimmedText(r);
    }

}
