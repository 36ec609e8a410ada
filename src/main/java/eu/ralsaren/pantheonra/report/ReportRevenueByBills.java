/*
 * Reads invoice rows from the tRA_Move table and turns them into a revenue report listed bill by
 * bill. The report can be printed through a ReportBuilder at 32, 42 or 80 columns, or exported as
 * semicolon-separated text. Each of the three reportQuery overloads rebuilds items and total_bills
 * from a different filter: one journal, an inclusive date range, or an optional set of filters.
 * prepareFor32/42/80 then read those two fields. csvQuery fills itemsCSV instead and also
 * recomputes total_bills, and prepareForCsv reads only itemsCSV, so each query must run before the
 * output method that reads its list.
 */
package eu.ralsaren.pantheonra.report;

import android.content.Context;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.FiscalledFilter;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByBills extends BaseReport
{
    /**
     * Rows for the printed report, in invoice_uts order, replaced on each reportQuery call; the
     * prepareFor methods iterate it, so a query has to fill it first.
     */
    public ArrayList<Racun> items;
    /**
     * Rows for CSV export, filled only by csvQuery and read only by prepareForCsv.
     */
    public ArrayList<RacunCSV> itemsCSV;
    /**
     * Sum of total_amount_with_tax over the rows of the last query. Each query starts it at zero,
     * so repeated calls never add up, and an empty result leaves it at zero.
     */
    public BDecimal total_bills;
    /**
     * When true, every printed bill row is followed by its own line with the report_zki label and
     * the row's zki_code; callers set it before rendering.
     */
    public boolean is_print_zki=false;

    /**
     * One invoice as printed: reference, timestamp, gross amount and ZKI code, copied column by
     * column from the query.
     */
    public static class Racun {
        public String invoice_ref;
        public Date invoice_uts;
        public BDecimal total_amount_with_tax;
        public String zki_code;
    }

    /**
     * Loads every invoice of one journal, ordered by time.
     */
    public void reportQuery(long journalId)
    {//invoice_type 'B' is excluded
        items = new ArrayList<Racun>();
        total_bills = BDecimal.ZERO;

        final String query =
            "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax, i.zki_code" +
            "   FROM tRA_Move i" +
            "  WHERE i.journal_id = ?" +
            "  AND i.invoice_type <> ?" +
            "  ORDER BY i.invoice_uts";
        // Arguments bind by position: the journal id goes to journal_id = ?, then the type code
        // goes to invoice_type <> ?.
        final String[] args = {
            Long.toString(journalId),
            new String("B"),
        };
        final DbSession ses = DbSession.getSession();
        Cursor c = ses.soloDb().rawQuery(query, args);
        // moveToFirst returns false on an empty result, so the body never runs and items stays
        // empty with a zero total.
        for (boolean is = c.moveToFirst(); is; is = c.moveToNext()) {
            // If reading a row fails, the cursor is closed here before the exception is passed on;
            // on the normal path it is closed after the loop.
            try {
                final Racun p = new Racun();
                p.invoice_ref = DbUtil.getString(c, "invoice_ref");
                p.invoice_uts = DbUtil.getDate(c, "invoice_uts");
                p.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
                p.zki_code = DbUtil.getString(c, "zki_code");
                items.add(p);
                total_bills = total_bills.add(p.total_amount_with_tax);
            } catch (Throwable e) {
                c.close();
                throw e;
            }
        }
        c.close();



    }

    /**
     * Same flow as the journal version, but filtered by time with >= and <=, so an invoice stamped
     * exactly at either bound is kept. The filtered overload below uses strict > and < instead.
     */
    public void reportQuery(Date dateFrom, Date dateTo)
    {//invoice_type 'B' is excluded
        items = new ArrayList<Racun>();
        total_bills = BDecimal.ZERO;

        final String query =
                "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax, i.zki_code" +
                "   FROM tRA_Move i" +
                "  WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?" +
                "  AND i.invoice_type <> ?" +
                "  ORDER BY i.invoice_uts";
        final String[] args = {
                Format.sqlDate(dateFrom),
                Format.sqlDate(dateTo),
                new String("B"),
        };
        final DbSession ses = DbSession.getSession();
        Cursor c = ses.soloDb().rawQuery(query, args);
        for (boolean is = c.moveToFirst(); is; is = c.moveToNext()) {
            try {
                final Racun p = new Racun();
                p.invoice_ref = DbUtil.getString(c, "invoice_ref");
                p.invoice_uts = DbUtil.getDate(c, "invoice_uts");
                p.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
                p.zki_code = DbUtil.getString(c, "zki_code");
                items.add(p);
                total_bills = total_bills.add(p.total_amount_with_tax);
            } catch (Throwable e) {
                c.close();
                throw e;
            }
        }
        c.close();
    }

    /**
     * Builds the WHERE clause from whichever filters are set; a null argument or a BLANK enum
     * value drops its condition. Unlike the two overloads above, a null type becomes 1=1, so type
     * 'B' invoices are then included.
     */
    public void reportQuery(InvoiceType type, Date dateFrom, Date dateTo, ReversalBill is_canceled,
                            PaidBill is_paid, FiscalledFilter is_fiscal, String partnerName) {
        items = new ArrayList<Racun>();
        total_bills = BDecimal.ZERO;

        // optional filters are appended only when set, with matching arguments below
        final String query =
                "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax, i.zki_code" +
                        "   FROM tRA_Move i" +
                        "   LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id" +
                        "  WHERE " + (type == null ? "1=1" : "i.invoice_type = ?") +
                        ((dateFrom == null) ? "" :          " AND i.invoice_uts > ? ") +
                        ((dateTo == null) ? "" :            " AND i.invoice_uts < ? ") +
                        ((is_canceled == null || is_canceled == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ") +
                        ((is_paid == null || is_paid == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ") +
                        ((is_fiscal == null || is_fiscal == FiscalledFilter.Blank) ? "" :
                                " AND (i.jir_code " + ((is_fiscal == FiscalledFilter.No) ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")) +
                        ((partnerName == null) ? "" :           " AND p.name LIKE ? ") +
                        " ORDER BY i.invoice_uts";
        // Arguments must be added in the order their ? placeholders appear. Example: type null,
        // dateFrom set, is_paid PAID_BILL_PAID, is_fiscal No and partnerName "abc" give WHERE 1=1
        // AND i.invoice_uts > ? AND i.is_paid = ? AND (i.jir_code IS NULL OR length(i.jir_code) =
        // 0) AND p.name LIKE ?, with args [sqlDate(dateFrom), sqlBoolean(true), "%abc%"]. The
        // fiscal filter is literal SQL and adds no argument.
        final ArrayList<String> argsArray = new ArrayList<>();

        if (type != null) argsArray.add(type.getCode());

        if (dateFrom != null) argsArray.add(Format.sqlDate(dateFrom));
        if (dateTo != null) argsArray.add(Format.sqlDate(dateTo));
        // REVERSAL_CANCELED binds true and any other non-blank value binds false; is_paid below
        // follows the same rule with PAID_BILL_PAID.
        if (is_canceled != null && is_canceled != ReversalBill.REVERSAL_BLANK) argsArray.add(Format.sqlBoolean(is_canceled == ReversalBill.REVERSAL_CANCELED));
        if (is_paid != null && is_paid != PaidBill.PAID_BILL_BLANK) argsArray.add(Format.sqlBoolean(is_paid == PaidBill.PAID_BILL_PAID));

        // The surrounding % signs make LIKE match the text anywhere in p.name, and % or _ inside
        // partnerName act as wildcards too. Invoices without a partner get a NULL p.name from the
        // LEFT JOIN, so this filter drops them.
        if (partnerName != null) argsArray.add("%" + partnerName + "%");

        // With no filters set the array is empty, which matches a query that has no placeholders.
        final String[] args = argsArray.toArray(new String[0]);

        final DbSession ses = DbSession.getSession();
        Cursor c = ses.soloDb().rawQuery(query, args);
        for (boolean is = c.moveToFirst(); is; is = c.moveToNext()) {
            try {
                final Racun p = new Racun();
                p.invoice_ref = DbUtil.getString(c, "invoice_ref");
                p.invoice_uts = DbUtil.getDate(c, "invoice_uts");
                p.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
                p.zki_code = DbUtil.getString(c, "zki_code");
                items.add(p);
                total_bills = total_bills.add(p.total_amount_with_tax);
            } catch (Throwable e) {
                c.close();
                throw e;
            }
        }
        c.close();
    }

/**
 * Runs the same filtered query as the overload above but selects extra columns; only six of them
 * are read into RacunCSV. It overwrites total_bills with the sum of the exported rows and leaves
 * items untouched.
 */
public void csvQuery(InvoiceType type, Date dateFrom, Date dateTo, ReversalBill is_canceled,
                     PaidBill is_paid, FiscalledFilter is_fiscal, String partnerName) {
    itemsCSV = new ArrayList<RacunCSV>();
    total_bills = BDecimal.ZERO;

    final String query =
            "  SELECT i.invoice_ref, i.invoice_uts, i.invoice_num, i.invoice_type" +
                    "       ,p.name partner_name, i.total_amount, i.total_tax, i.total_amount_with_tax" +
                    "       ,i.is_paid, i.zki_code, i.jir_code, i.is_canceled" +
                    "   FROM tRA_Move i" +
                    "   LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id" +
                    "  WHERE " + (type == null ? "1=1" : "i.invoice_type = ?") +
                    ((dateFrom == null) ? "" :          " AND i.invoice_uts > ? ") +
                    ((dateTo == null) ? "" :            " AND i.invoice_uts < ? ") +
                    ((is_canceled == null || is_canceled == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ") +
                    ((is_paid == null || is_paid == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ") +
                    ((is_fiscal == null || is_fiscal == FiscalledFilter.Blank) ? "" :
                            " AND (i.jir_code " + ((is_fiscal == FiscalledFilter.No) ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")) +
                    ((partnerName == null) ? "" :           " AND p.name LIKE ? ") +
                    " ORDER BY i.invoice_uts";
    // Must stay in step with the placeholder order of the query above, exactly as in reportQuery.
    final ArrayList<String> argsArray = new ArrayList<>();

    if (type != null) argsArray.add(type.getCode());

    if (dateFrom != null) argsArray.add(Format.sqlDate(dateFrom));
    if (dateTo != null) argsArray.add(Format.sqlDate(dateTo));
    if (is_canceled != null && is_canceled != ReversalBill.REVERSAL_BLANK) argsArray.add(Format.sqlBoolean(is_canceled == ReversalBill.REVERSAL_CANCELED));
    if (is_paid != null && is_paid != PaidBill.PAID_BILL_BLANK) argsArray.add(Format.sqlBoolean(is_paid == PaidBill.PAID_BILL_PAID));

    if (partnerName != null) argsArray.add("%" + partnerName + "%");

    final String[] args = argsArray.toArray(new String[0]);

    final DbSession ses = DbSession.getSession();
    Cursor c = ses.soloDb().rawQuery(query, args);
    for (boolean is = c.moveToFirst(); is; is = c.moveToNext()) {
        try {
            final RacunCSV p = new RacunCSV();

            // notNull turns a missing reference, or a missing partner name when the LEFT JOIN
            // finds no partner, into a single space.
            p.invoice_ref = notNull(DbUtil.getString(c, "invoice_ref"));
            p.invoice_uts = DbUtil.getDate(c, "invoice_uts");
            p.partner_name = notNull(DbUtil.getString(c, "partner_name"));
            p.total_amount = DbUtil.getBDecimal0(c, "total_amount");
            p.total_tax = DbUtil.getBDecimal0(c, "total_tax");
            p.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");

            itemsCSV.add(p);
            total_bills = total_bills.add(p.total_amount_with_tax);
        } catch (Throwable e) {
            c.close();
            throw e;
        }
    }
    c.close();
}

/**
 * Builds the export text: a header of six localized labels, then one line per itemsCSV entry, with
 * fields separated by ';' and lines ended by '\n'. Dates and amounts go through Format's local
 * formatters. An empty itemsCSV yields only the header line, so csvQuery has to run first.
 */
public String prepareForCsv()
{
    final Context ctx = PantheonRAApplication.getContext();
    final StringBuilder sb = new StringBuilder();

    sb.append(ctx.getString(R.string.label_fiscal_number)).append(";");
    sb.append(ctx.getString(R.string.label_invoice_issue_date)).append(";");
    sb.append(ctx.getString(R.string.report_partner_name)).append(";");
    sb.append(ctx.getString(R.string.label_bill_net)).append(";");
    sb.append(ctx.getString(R.string.label_new_tax)).append(";");
    sb.append(ctx.getString(R.string.label_total_with_tax)).append("\n");

    for (RacunCSV p  : itemsCSV) {
            sb.append(notNull(p.invoice_ref)).append(";");
            sb.append(Format.localDate(p.invoice_uts)).append(";");
            sb.append(notNull(p.partner_name)).append(";");
            sb.append(Format.localCurrency(p.total_amount)).append(";");
            sb.append(Format.localCurrency(p.total_tax)).append(";");
            sb.append(Format.localCurrency(p.total_amount_with_tax)).append("\n");
    }
    return sb.toString();
}
    /**
     * Returns one space in place of null, so concatenation and CSV fields never contain the text
     * "null".
     */
    private String notNull(String val)
    {
        if (val == null) return " ";
        return val;
    }

    /**
     * One exported invoice; exactly these six values become the six CSV columns.
     */
    public static class RacunCSV {
        public String invoice_ref;
        public Date invoice_uts;
        public String partner_name;
        public BDecimal total_amount;
        public BDecimal total_amount_with_tax;
        public BDecimal total_tax;
    }


    /**
     * Narrowest layout. The header columns 10 + 10 + 12 and the footer boxes 21 + 11 both add up
     * to 32, which is also the width passed to billsRow for each bill.
     */
    @Override
    public void prepareFor32(ReportBuilder builder)
    {
        builder.addLine();
        String buffer = "";
        buffer += ReportBuilder.padRight(builder.getString(R.string.report_invoice_number), 10);
        buffer += ReportBuilder.padLeft(builder.getString(R.string.report_date), 10);
        buffer += ReportBuilder.padLeft(builder.getString(R.string.report_amount), 12);
        builder.addText(buffer);
        builder.addLine();

        for (Racun p : items) {
            buffer = builder.billsRow(notNull(p.invoice_ref), p.invoice_uts, p.total_amount_with_tax, 32);
            builder.addText(buffer);
            if (is_print_zki) builder.addText(builder.getString(R.string.report_zki) + p.zki_code);
        }

        builder.addDoubleLine();
        buffer = "";
        // An empty 21-column box before the 11-column currency box puts total_bills under the
        // amount column; addRtrimmedText drops the trailing spaces.
        buffer = builder.textBoxExpandable(buffer, "", 21);
        buffer = builder.currencyBox(buffer, total_bills, 11);
        builder.addRtrimmedText(buffer);
    }

    /**
     * Same structure at 42 columns: the header splits 12 + 12 + 18 and the footer 31 + 11.
     */
    @Override
    public void prepareFor42(ReportBuilder builder)
    {
        builder.addLine();
        String buffer = "";
        buffer += ReportBuilder.padRight(builder.getString(R.string.report_invoice_number), 12);
        buffer += ReportBuilder.padLeft(builder.getString(R.string.report_date), 12);
        buffer += ReportBuilder.padLeft(builder.getString(R.string.report_amount), 18);
        builder.addText(buffer);
        builder.addLine();

        for (Racun p : items) {
            buffer = builder.billsRow(notNull(p.invoice_ref), p.invoice_uts, p.total_amount_with_tax, 42);
            builder.addText(buffer);
            if (is_print_zki) builder.addText(builder.getString(R.string.report_zki) + p.zki_code);
        }

        builder.addDoubleLine();
        buffer = "";
        buffer = builder.textBoxExpandable(buffer, "", 31);
        buffer = builder.currencyBox(buffer, total_bills, 11);
        builder.addRtrimmedText(buffer);
    }

    /**
     * Same structure at 80 columns: the header splits 22 + 22 + 36 and the footer 61 + 19.
     */
    @Override
    public void prepareFor80(ReportBuilder builder)
    {
        builder.addLine();
        String buffer = "";
        buffer += ReportBuilder.padRight(builder.getString(R.string.report_invoice_number), 22);
        buffer += ReportBuilder.padLeft(builder.getString(R.string.report_date), 22);
        buffer += ReportBuilder.padLeft(builder.getString(R.string.report_amount), 36);
        builder.addText(buffer);
        builder.addLine();

        for (Racun p : items) {
            buffer = builder.billsRow(notNull(p.invoice_ref), p.invoice_uts, p.total_amount_with_tax, 80);
            builder.addText(buffer);
            if (is_print_zki) builder.addText(builder.getString(R.string.report_zki) + p.zki_code);
        }

        builder.addDoubleLine();
        buffer = "";
        buffer = builder.textBoxExpandable(buffer, "", 61);
        buffer = builder.currencyBox(buffer, total_bills, 19);
        builder.addRtrimmedText(buffer);
    }
}
