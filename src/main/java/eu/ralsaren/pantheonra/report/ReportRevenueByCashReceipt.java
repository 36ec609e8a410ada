/*
 * Builds a report of net receipt revenue grouped by payment method, or by payment type name, and
 * prints it as a text table. Each query method resets items and totalExpectedRevenue, runs one
 * aggregate SQLite query over tRA_Move, tRA_MoveCash and tRA_SetPayMet, and adds one Prihod per
 * group while keeping a running total. The prepareFor32, prepareFor42 and prepareFor80 methods
 * then lay out those rows and the total for a given line width, so a query method must run before
 * any of them or getTotalCashRevenue. Row labels come from getPaymentMethodString, which prefers
 * the payment type name that only reportQueryByPaymentType fills.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByCashReceipt extends BaseReport {

    /**
     * One aggregated result row, filled from a cursor row by each query method; it is an inner
     * class, so each instance belongs to a report instance.
     */
    public class Prihod {

        public PaymentMethod payment_method;

        public BDecimal total_amount_with_tax;

        /**
         * Every query selects the constant 0 into this column, so after any query method it holds
         * zero.
         */
        public BDecimal total_counted_amount;

        /**
         * Set only by reportQueryByPaymentType; it stays null from the other queries, which makes
         * getPaymentMethodString fall back to payment_method.
         */
        public String payment_type_name;
    }

    /**
     * Sum of total_amount_with_tax over items; reset to zero at the start of each query method.
     */
    public BDecimal totalExpectedRevenue;

    /**
     * Replaced by a new list on every query, so results never mix between calls; null until a
     * query method has run.
     */
    public ArrayList<Prihod> items;

    /**
     * The parameter is bound to i.journal_id. For moves of type 'B' in that journal, each payment
     * line adds amount minus return_amount, with a null return counted as 0: lines of 100 with
     * return 30 and 50 with no return give 120 for their method.
     */
    public void reportQuery(long integer) {

        items = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;

        String[] args = new String[]{Long.toString((integer))};

        // ORDER BY 2 refers to the second select column, the summed amount, so the method with the
        // largest revenue comes first.
        String query =
                "SELECT pt.payment_method                                                                                            \n" +
                        "       ,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax                               \n" +
                        "       ,0 total_counted_amount                                                                               \n" +
                        "FROM tRA_Move i                                                                                          \n" +
                        "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id                                                   \n" +
                        "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id                                         \n" +
                        "WHERE i.invoice_type = 'B'                                                    \n" +
                        "	AND i.journal_id = ?                                                          \n" +
                        "GROUP BY pt.payment_method                                                                               \n" +
                        "ORDER BY 2 DESC                                                                                          \n";

        DbSession dbSession = DbSession.getSession();

        Cursor c = dbSession.soloDb().rawQuery(query, args);
        // moveToFirst returns false on an empty result, so the loop body never runs and items
        // stays empty with a zero total.
        for (boolean q = c.moveToFirst(); q; q = c.moveToNext()) {
            Prihod values = new Prihod();

            // The stored code is turned back into the enum used by getTotalCashRevenue and
            // getPaymentMethodString.
            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));
            values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");
            items.add(values);

            totalExpectedRevenue = totalExpectedRevenue.add(values.total_amount_with_tax);
        }

        c.close();
    }

    /**
     * Same filter and sum as reportQuery(long), but one row per payment type name, so two payment
     * types sharing a method stay separate rows.
     */
    public void reportQueryByPaymentType(long journalId) {

        items = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;

        String[] args = new String[]{Long.toString(journalId)};

        // Column 3 here is the amount, so rows come in descending amount order.
        // payment_method is not in GROUP BY, so SQLite takes its value from one row of each group.
        String query =
                "SELECT pt.payment_method, payment_type_name                                                                       \n" +
                        "	,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax                               \n" +
                        "	,0 total_counted_amount                                                                               \n" +
                        "FROM tRA_Move i                                                                                          \n" +
                        "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id                                                   \n" +
                        "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id                                        \n" +
                        "WHERE i.invoice_type = 'B'                                                                               \n" +
                        "	AND i.journal_id = ?                                                                                  \n" +
                        "GROUP BY payment_type_name                                                                               \n" +
                        "ORDER BY 3 DESC                                                                                          \n";

        DbSession dbSession = DbSession.getSession();

        Cursor c = dbSession.soloDb().rawQuery(query, args);
        for (boolean q = c.moveToFirst(); q; q = c.moveToNext()) {
            Prihod values = new Prihod();

            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));
            values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");
            // This name becomes the printed label in place of the method.
            values.payment_type_name = DbUtil.getString(c, "payment_type_name");

            items.add(values);

            totalExpectedRevenue = totalExpectedRevenue.add(values.total_amount_with_tax);
        }

        c.close();
    }

    /**
     * Filtered variant: each argument left null, or set to its BLANK value, drops its condition,
     * so calling it with all nulls sums every move regardless of type.
     */
    public void reportQuery(InvoiceType invoiceType, Date dateFrom, Date dateTo, ReversalBill isStorno, PaidBill isPaid, String partnerName) {

        items = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;

        ArrayList<String> argsArray = new ArrayList<>();

        // The 1=1 default lets each optional filter begin with AND whether or not invoice_type is
        // filtered. Both date bounds are strict, so a move stamped exactly at dateFrom or dateTo
        // is excluded. The LEFT JOIN keeps moves with no partner unless partnerName is given,
        // since a null p.name never matches LIKE.
        String query =
                "SELECT pt.payment_method                                                                                                    \n" +
                        "	,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax                                              \n" +
                        "	,0 total_counted_amount                                                                                              \n" +
                        "FROM tRA_Move i                                                                                                         \n" +
                        "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id                                                                  \n" +
                        "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id                                                               \n" +
                        "LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id                                                                       \n" +
                        "WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?") +

                        (dateFrom == null ? "" : " AND i.invoice_uts > ? ") +

                        (dateTo == null ? "" : " AND i.invoice_uts < ? ") +

                        (isStorno != null && isStorno != ReversalBill.REVERSAL_BLANK ? " AND i.is_canceled = ? " : "") +

                        (isPaid != null && isPaid != PaidBill.PAID_BILL_BLANK ? " AND i.is_paid = ? " : "") +

                        (partnerName != null ? " AND p.name LIKE ? " : "") +

                        "GROUP BY pt.payment_method                                                                                                  \n" +
                        "ORDER BY 2 DESC                                                                                                             \n";

        // Arguments must be added in the same order as their placeholders are appended to the
        // query, and invoice_type, when given, is first. Changing one side alone shifts every
        // later value.
        if (invoiceType != null) argsArray.add(invoiceType.getCode());
        // Dates are bound as strings from Format.sqlDate and compared with invoice_uts.
        if (dateFrom != null) argsArray.add(Format.sqlDate(dateFrom));
        if (dateTo != null) argsArray.add(Format.sqlDate(dateTo));

        // Only REVERSAL_CANCELED binds true; any other non-blank choice binds false.
        if (isStorno != null && isStorno != ReversalBill.REVERSAL_BLANK) {
            argsArray.add(Format.sqlBoolean(isStorno == ReversalBill.REVERSAL_CANCELED));
        }

        // Only PAID_BILL_PAID binds true; any other non-blank choice binds false.
        if (isPaid != null && isPaid != PaidBill.PAID_BILL_BLANK) {
            argsArray.add(Format.sqlBoolean(isPaid == PaidBill.PAID_BILL_PAID));
        }

        // Wrapping in % makes a substring match: "Ana" becomes "%Ana%" and matches any partner
        // name containing it.
        if (partnerName != null) argsArray.add("%" + partnerName + "%");

        String[] args = new String[]{};
        // toArray returns an array sized to the list, since the empty array passed in is too small
        // to reuse.
        args = argsArray.toArray(args);

        DbSession dbSession = DbSession.getSession();

        Cursor c = dbSession.soloDb().rawQuery(query, args);
        for (boolean q = c.moveToFirst(); q; q = c.moveToNext()) {
            Prihod values = new Prihod();

            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));
            values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");
            items.add(values);

            totalExpectedRevenue = totalExpectedRevenue.add(values.total_amount_with_tax);
        }

        c.close();
    }


    /**
     * report preparation for 32 columns line
     */
    @Override
    public void prepareFor32(ReportBuilder rb) {

        // The 21-character label column plus the 11-character amount column fill the 32-character
        // line.
        rb.addLine();

        rb.addText(rb.formatLabelRow(rb.getString(R.string.report_payment_method), rb.getString(R.string.report_income), 32));

        rb.addLine();

        for(Prihod row : items)
        {
            String pmName = "";

            // The first argument is the line built so far, starting empty; currencyBox then
            // appends the amount to it.
            String t = rb.textBoxExpandable(pmName, getPaymentMethodString(row), 21);
            t = rb.currencyBox(t, row.total_amount_with_tax, 11);
            rb.addRtrimmedText(t);
        }

        // The total row uses an empty label so the total lines up under the amount column.
        rb.addDoubleLine();

        String r = "";

        r = rb.textBoxExpandable(r, "", 21);
        r = rb.currencyBox(r, totalExpectedRevenue, 11);
        rb.addRtrimmedText(r);

    }

    /**
     * report preparation for 42 columns line
     */
    @Override
    public void prepareFor42(ReportBuilder rb) {

        // Same layout as prepareFor32 with a 31-character label column, giving 31 + 11 = 42
        // characters.
        rb.addLine();

        rb.addText(rb.formatLabelRow(rb.getString(R.string.report_payment_method), rb.getString(R.string.report_income), 42));

        rb.addLine();

        for(Prihod row : items)
        {
            String pmName = "";

            String t = rb.textBoxExpandable(pmName, getPaymentMethodString(row), 31);
            t = rb.currencyBox(t, row.total_amount_with_tax, 11);
            rb.addRtrimmedText(t);
        }

        rb.addDoubleLine();

        String r = "";

        r = rb.textBoxExpandable(r, "", 31);
        r = rb.currencyBox(r, totalExpectedRevenue, 11);
        rb.addRtrimmedText(r);

    }

    /**
     * Returns revenue of payment method "CASH".
     */
    public BDecimal getTotalCashRevenue() {
        // Needs items set by a query. Returns the first CASH row only; rows are sorted by
        // descending amount, so after reportQueryByPaymentType, when several payment types map to
        // CASH, just the largest of them is returned. Zero when no row is CASH.
        for(Prihod row : items)
        {
            if (row.payment_method == PaymentMethod.CASH)
                return row.total_amount_with_tax;
        }
        return BDecimal.ZERO;

    }

    /**
     * report preparation for 80 columns line
     */
    @Override
    public void prepareFor80(ReportBuilder rb) {

        // Here the columns are 61 for the label and 19 for the amount, 80 in all.
        rb.addLine();

        rb.addText(rb.formatLabelRow(rb.getString(R.string.report_payment_method), rb.getString(R.string.report_income), 80));

        rb.addLine();

        for(Prihod row : items)
        {
            String pmName = "";

            String t = rb.textBoxExpandable(pmName, getPaymentMethodString(row), 61);
            t = rb.currencyBox(t, row.total_amount_with_tax, 19);
            rb.addRtrimmedText(t);
        }

        rb.addDoubleLine();

        String r = "";

        r = rb.textBoxExpandable(r, "", 61);
        r = rb.currencyBox(r, totalExpectedRevenue, 19);
        rb.addRtrimmedText(r);

    }

    /**
     * Label fallback: a non-empty payment type name, else the enum's toString, else "?" when the
     * method code gave null.
     */
    private String getPaymentMethodString(Prihod row) {
        if (!TextUtils.isEmpty(row.payment_type_name))
            return row.payment_type_name;

        if (row.payment_method != null)
            return row.payment_method.toString();

        return "?";
    }


}
