/*
 * Builds a revenue report grouped by payment method or by payment type name and prints it at three
 * slip widths. Each reportQuery or reportQueryByPaymentType overload resets the public result
 * fields and runs one SQLite aggregate over tRA_Move, tRA_MoveCash and tRA_SetPayMet. It then
 * walks the cursor into Prihod rows and running totals. When the country setting is Montenegro,
 * every row is also sorted into a cash or non-cash list with its own total. One query method must
 * run before prepareFor32, prepareFor42, prepareFor80 or getTotalCashRevenue, because those only
 * read the fields it fills.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.fiscalization.me.EnumsME;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.FiscalledFilter;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the result of the last query call as public state, which the print methods read
 * afterwards.
 */
public class ReportRevenueByPaymentType extends BaseReport {

    /**
     * Every row of the last query, in the SQL order, which is total amount descending.
     */
    public ArrayList<Prihod> items;
    /**
     * Filled only when the country is Montenegro; it stays empty for any other country, and
     * itemsNonCash behaves the same.
     */
    public ArrayList<Prihod> itemsCash;
    public ArrayList<Prihod> itemsNonCash;
    /**
     * Sum of total_amount_with_tax over all rows in items; the cash and non-cash totals below sum
     * only their own lists.
     */
    public BDecimal totalExpectedRevenue;
    public BDecimal totalExpectedRevenueCash;
    public BDecimal totalExpectedRevenueNonCash;

    /**
     * Aggregates net revenue per payment method for a single journal.
     */
    public void reportQuery(long journalId) {

        // Every field is replaced, not appended to, so calling any query method twice gives the
        // second result only.
        items = new ArrayList<>();
        itemsCash = new ArrayList<>();
        itemsNonCash = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;
        totalExpectedRevenueCash = BDecimal.ZERO;
        totalExpectedRevenueNonCash = BDecimal.ZERO;

        final String query;
        final String[] args;
        // Each payment row counts amount minus return_amount, with a NULL return counted as 0. For
        // example, 100 with a return of 30 adds 70, and 100 with no return adds 100. Only
        // invoice_type 'I' rows are included. ORDER BY 2 sorts on the summed second column,
        // highest first.
        query = "SELECT pt.payment_method " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id" +
                " WHERE i.invoice_type = 'I' " +
                "\tAND i.journal_id = ?" +
                " GROUP BY pt.payment_method" +
                " ORDER BY 2 DESC";
        // The single placeholder takes the journal id as text.
        args = new String[]{Long.toString(journalId)};
        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(query, args);
        // moveToFirst returns false on an empty result, so the loop is skipped and the lists stay
        // empty with zero totals.
        boolean b = c.moveToFirst();
        while (b) {

            Prihod values = new Prihod();

            // The same value goes into the row and into the running total below.
            BDecimal total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_amount_with_tax = total_amount_with_tax;
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");
            // The stored code is mapped back to the PaymentMethod enum.
            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));

            items.add(values);


            // add returns its result, and that result is assigned back, so the field must be
            // reassigned each time.
            totalExpectedRevenue = totalExpectedRevenue.add(total_amount_with_tax);


            // The country setting is read once per row, and the split into cash and non-cash is
            // made only for Montenegro.
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                // A row counts as cash when its payment method maps to a Montenegrin method type
                // of kind CASH. Every other method goes to the non-cash list.
                boolean isCash = EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(values.payment_method).getType() == EnumsME.InvoiceSType.CASH;

                if (isCash) {
                    itemsCash.add(values);
                    totalExpectedRevenueCash = totalExpectedRevenueCash.add(total_amount_with_tax);
                } else {
                    itemsNonCash.add(values);
                    totalExpectedRevenueNonCash = totalExpectedRevenueNonCash.add(total_amount_with_tax);
                }
            }

            b = c.moveToNext();
        }
        // The cursor is closed only after the last row has been read.
        c.close();

    }

    /**
     * Same aggregation as the journal overload, but over invoices whose invoice_uts falls between
     * the two dates.
     */
    public void reportQuery(Date dateFrom, Date dateTo) {

        items = new ArrayList<>();
        itemsCash = new ArrayList<>();
        itemsNonCash = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;
        totalExpectedRevenueCash = BDecimal.ZERO;
        totalExpectedRevenueNonCash = BDecimal.ZERO;

        final String query;
        final String[] args;

        // Both bounds are inclusive here (>= and <=), unlike the filtered overload, which uses
        // strict comparisons.
        query = "SELECT pt.payment_method " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount" +
                " FROM tRA_Move i " +
                "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id" +
                " WHERE i.invoice_type = 'I' " +
                "\tAND i.invoice_uts>=? AND i.invoice_uts<=?" +
                " GROUP BY pt.payment_method" +
                " ORDER BY 2 DESC";
        // Both dates are turned into SQL text by Format.sqlDate, in the same order as the two
        // placeholders.
        args = new String[]{Format.sqlDate(dateFrom), Format.sqlDate(dateTo)};
        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(query, args);
        boolean b = c.moveToFirst();
        while (b) {

            Prihod values = new Prihod();

            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));

            BDecimal total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_amount_with_tax = total_amount_with_tax;
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");

            items.add(values);


            totalExpectedRevenue = totalExpectedRevenue.add(total_amount_with_tax);


            // Same Montenegro cash and non-cash split as in the journal overload.
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                boolean isCash = EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(values.payment_method).getType() == EnumsME.InvoiceSType.CASH;

                if (isCash) {
                    itemsCash.add(values);
                    totalExpectedRevenueCash = totalExpectedRevenueCash.add(total_amount_with_tax);
                } else {
                    itemsNonCash.add(values);
                    totalExpectedRevenueNonCash = totalExpectedRevenueNonCash.add(total_amount_with_tax);
                }
            }

            b = c.moveToNext();
        }
        c.close();

    }

    /**
     * Like reportQuery(long), but it makes one row per payment type name, so two types sharing a
     * payment method stay separate.
     */
    public void reportQueryByPaymentType(long journalId) {

        items = new ArrayList<>();
        itemsCash = new ArrayList<>();
        itemsNonCash = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;
        totalExpectedRevenueCash = BDecimal.ZERO;
        totalExpectedRevenueNonCash = BDecimal.ZERO;

        final String query;
        final String[] args;
        // GROUP BY payment_type_name while also selecting pt.payment_method makes payment_method a
        // bare column, which SQLite takes from one row of each group. Because the name is now
        // column 2, the total is column 3, hence ORDER BY 3.
        query = "SELECT pt.payment_method, payment_type_name " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id" +
                " WHERE i.invoice_type = 'I' " +
                "\tAND i.journal_id = ?" +
                " GROUP BY payment_type_name" +
                " ORDER BY 3 DESC";
        args = new String[]{Long.toString(journalId)};
        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(query, args);
        boolean b = c.moveToFirst();
        while (b) {

            Prihod values = new Prihod();

            // This method value decides whether the row is cash or non-cash in Montenegro.
            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));

            BDecimal total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_amount_with_tax = total_amount_with_tax;
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");

            // Setting the name lets getPaymentMethodString print the type name instead of the
            // method.
            values.payment_type_name = DbUtil.getString(c, "payment_type_name");

            items.add(values);


            totalExpectedRevenue = totalExpectedRevenue.add(total_amount_with_tax);


            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                boolean isCash = EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(values.payment_method).getType() == EnumsME.InvoiceSType.CASH;

                if (isCash) {
                    itemsCash.add(values);
                    totalExpectedRevenueCash = totalExpectedRevenueCash.add(total_amount_with_tax);
                } else {
                    itemsNonCash.add(values);
                    totalExpectedRevenueNonCash = totalExpectedRevenueNonCash.add(total_amount_with_tax);
                }
            }

            b = c.moveToNext();
        }
        c.close();

    }

    /**
     * Date-range version of the per-type-name grouping, with inclusive bounds on invoice_uts.
     */
    public void reportQueryByPaymentType(Date dateFrom, Date dateTo) {

        items = new ArrayList<>();
        itemsCash = new ArrayList<>();
        itemsNonCash = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;
        totalExpectedRevenueCash = BDecimal.ZERO;
        totalExpectedRevenueNonCash = BDecimal.ZERO;

        final String query;
        final String[] args;

        // The total is again column 3 because payment_type_name takes column 2.
        query = "SELECT pt.payment_method, payment_type_name " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount" +
                " FROM tRA_Move i " +
                "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id" +
                " WHERE i.invoice_type = 'I' " +
                "\tAND i.invoice_uts>=? AND i.invoice_uts<=?" +
                " GROUP BY payment_type_name" +
                " ORDER BY 3 DESC";
        // The placeholder order is dateFrom, then dateTo.
        args = new String[]{Format.sqlDate(dateFrom), Format.sqlDate(dateTo)};
        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(query, args);
        boolean b = c.moveToFirst();
        while (b) {

            Prihod values = new Prihod();

            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));

            BDecimal total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_amount_with_tax = total_amount_with_tax;
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");

            // The type name is read only by the by-payment-type queries, so rows from the other
            // queries keep it null.
            values.payment_type_name = DbUtil.getString(c, "payment_type_name");

            items.add(values);


            totalExpectedRevenue = totalExpectedRevenue.add(total_amount_with_tax);


            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                boolean isCash = EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(values.payment_method).getType() == EnumsME.InvoiceSType.CASH;

                if (isCash) {
                    itemsCash.add(values);
                    totalExpectedRevenueCash = totalExpectedRevenueCash.add(total_amount_with_tax);
                } else {
                    itemsNonCash.add(values);
                    totalExpectedRevenueNonCash = totalExpectedRevenueNonCash.add(total_amount_with_tax);
                }
            }

            b = c.moveToNext();
        }
        c.close();

    }

    /**
     * Grouped by payment method, with optional filters. A null argument, or the matching BLANK
     * value for the enum filters, leaves that condition out of the query.
     */
    public void reportQuery(InvoiceType invoiceType
            , Date fromDate, Date toDate
            , ReversalBill canceled, PaidBill paid
            , FiscalledFilter fiskaled
            , String partnerName
    ) {

        // The same reset as the other query methods.
        items = new ArrayList<>();
        itemsCash = new ArrayList<>();
        itemsNonCash = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;
        totalExpectedRevenueCash = BDecimal.ZERO;
        totalExpectedRevenueNonCash = BDecimal.ZERO;

        String query;
        ArrayList<String> argsArray = new ArrayList<>();
        String[] args;
        // The WHERE clause starts with 1=1 when invoiceType is null, so each optional filter can
        // begin with AND. The date bounds are strict (> and <). The fiscalized filter is put
        // straight into the SQL with no parameter: No matches an empty or NULL jir_code, and any
        // other non-Blank value matches a non-empty one. partner_id uses a LEFT JOIN, so invoices
        // without a partner remain unless a partner name is given.
        query = "SELECT pt.payment_method " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id" +
                " LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " +
                " WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?") +
                ((fromDate == null) ? "" : " AND i.invoice_uts > ? ") +
                ((toDate == null) ? "" : " AND i.invoice_uts < ? ") +
                ((canceled == null || canceled == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ") +
                ((paid == null || paid == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ") +
                ((fiskaled == null || fiskaled == FiscalledFilter.Blank) ? "" : (" AND (i.jir_code " + ((fiskaled == FiscalledFilter.No) ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) "))) +
                (partnerName == null ? "" : " AND p.name LIKE ? ") +
                "GROUP BY pt.payment_method" +
                " ORDER BY 2 DESC ";

        // Arguments are added under the same conditions and in the same order as their
        // placeholders. If any condition here differs from the query text, the values would bind
        // to the wrong placeholders.
        if (invoiceType != null) argsArray.add(invoiceType.getCode());
        if (fromDate != null) argsArray.add(Format.sqlDate(fromDate));
        if (toDate != null) argsArray.add(Format.sqlDate(toDate));
        // The boolean is formatted by Format.sqlBoolean: true for REVERSAL_CANCELED, false for any
        // other non-blank value.
        if (canceled != null && canceled != ReversalBill.REVERSAL_BLANK)
            argsArray.add(Format.sqlBoolean(canceled == ReversalBill.REVERSAL_CANCELED));
        if (paid != null && paid != PaidBill.PAID_BILL_BLANK)
            argsArray.add(Format.sqlBoolean(paid == PaidBill.PAID_BILL_PAID));
        // Wrapping the name in % makes LIKE match it anywhere in p.name. For "abc", the pattern is
        // %abc%.
        if (partnerName != null) argsArray.add("%" + partnerName + "%");

        // The empty array only fixes the element type; toArray returns a String array sized to
        // argsArray.
        args = new String[]{};
        args = argsArray.toArray(args);

        DbSession dbSession = DbSession.getSession();
        // When no filter applies, args is empty, and only the 1=1 condition remains.
        Cursor c = dbSession.soloDb().rawQuery(query, args);
        boolean b = c.moveToFirst();
        while (b) {

            Prihod values = new Prihod();

            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));

            BDecimal total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_amount_with_tax = total_amount_with_tax;
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");

            items.add(values);


            totalExpectedRevenue = totalExpectedRevenue.add(total_amount_with_tax);


            // Same Montenegro cash and non-cash split as in the other query methods.
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                boolean isCash = EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(values.payment_method).getType() == EnumsME.InvoiceSType.CASH;

                if (isCash) {
                    itemsCash.add(values);
                    totalExpectedRevenueCash = totalExpectedRevenueCash.add(total_amount_with_tax);
                } else {
                    itemsNonCash.add(values);
                    totalExpectedRevenueNonCash = totalExpectedRevenueNonCash.add(total_amount_with_tax);
                }
            }

            b = c.moveToNext();
        }
        c.close();

    }


    /**
     * Prints the report for a 32-column slip. It shows a single table of all items for most
     * countries, and separate cash and non-cash sections with subtotals for Montenegro.
     */
    @Override
    public void prepareFor32(ReportBuilder rb) throws BusinessError {

        // col1 + col2 equals colMax, so the label box and the amount box together fill the
        // 32-column row.
        final int col1 = 21, col2 = 11, colMax = 32;

        String line1;

        // For countries other than Montenegro, only items and totalExpectedRevenue are printed.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {

            rb.addLine();
            // The header puts the payment type label and the income label on one row of colMax
            // width.
            line1 = rb.formatLabelRow(rb.getString(R.string.payment_type), rb.getString(R.string.report_income), colMax);
            rb.addText(line1);
            rb.addLine();

            for (Prihod item : items) {

                line1 = "";
                // The label comes from getPaymentMethodString, which prefers the type name over
                // the enum value.
                line1 = rb.textBoxExpandable(line1, getPaymentMethodString(item), col1);
                line1 = rb.currencyBox(line1, item.total_amount_with_tax, col2);
                rb.addRtrimmedText(line1);

            }

            // A double line comes before the grand total, which is printed under an empty label.
            rb.addDoubleLine();

            line1 = "";
            line1 = rb.textBoxExpandable(line1, "", col1);
            line1 = rb.currencyBox(line1, totalExpectedRevenue, col2);
            rb.addRtrimmedText(line1);

        } else {

            // The Montenegro layout is a cash section and then a non-cash section, each ending
            // with its own total row and a blank line.
            rb.addLine();
            line1 = rb.getString(R.string.report_revenue_by_payment_type_cash);
            rb.addText(line1);
            rb.addLine();

            for (Prihod item : itemsCash) {

                line1 = "";
                // Here the enum value is preferred and the type name is used only when the method
                // is null, the opposite order from getPaymentMethodString. The last argument is
                // colMax - 12, which is 20 on this slip.
                line1 = rb.taxRow(line1, ((item.payment_method != null) ? String.valueOf(item.payment_method) : item.payment_type_name), item.total_amount_with_tax, colMax - 12);
                rb.addRtrimmedText(line1);

            }

            rb.addLine();
            line1 = "";
            // The cash subtotal comes from the field filled during the query, not from summing
            // itemsCash again.
            line1 = rb.taxRow(line1, rb.getString(R.string.report_total), totalExpectedRevenueCash, colMax - 12);
            rb.addRtrimmedText(line1);
            rb.addText("");

            // The non-cash section is printed even when itemsNonCash is empty, showing just its
            // header and a zero total.
            line1 = rb.getString(R.string.report_revenue_by_payment_type_non_cash);
            rb.addText(line1);
            rb.addLine();

            for (Prihod item : itemsNonCash) {

                line1 = "";
                line1 = rb.taxRow(line1, ((item.payment_method != null) ? String.valueOf(item.payment_method) : item.payment_type_name), item.total_amount_with_tax, colMax - 12);
                rb.addRtrimmedText(line1);

            }

            rb.addLine();
            line1 = "";
            line1 = rb.taxRow(line1, rb.getString(R.string.report_total), totalExpectedRevenueNonCash, colMax - 12);
            rb.addRtrimmedText(line1);
            rb.addText("");
        }

    }

    /**
     * The 42-column layout, identical in structure to prepareFor32 except for the widths.
     */
    @Override
    public void prepareFor42(ReportBuilder rb) {
        // 31 + 11 = 42, and the width passed to taxRow becomes 42 - 12 = 30.
        final int col1 = 31, col2 = 11, colMax = 42;

        String line1;

        if (AppSettings.getCountry() != Country.MONTENEGRO) {

            rb.addLine();
            line1 = rb.formatLabelRow(rb.getString(R.string.payment_type), rb.getString(R.string.report_income), colMax);
            rb.addText(line1);
            rb.addLine();

            for (Prihod item : items) {

                line1 = "";
                line1 = rb.textBoxExpandable(line1, getPaymentMethodString(item), col1);
                line1 = rb.currencyBox(line1, item.total_amount_with_tax, col2);
                rb.addRtrimmedText(line1);

            }

            rb.addDoubleLine();

            line1 = "";
            line1 = rb.textBoxExpandable(line1, "", col1);
            line1 = rb.currencyBox(line1, totalExpectedRevenue, col2);
            rb.addRtrimmedText(line1);

        } else {

            rb.addLine();
            line1 = rb.getString(R.string.report_revenue_by_payment_type_cash);
            rb.addText(line1);
            rb.addLine();

            for (Prihod item : itemsCash) {

                line1 = "";
                // Same label choice as the 32-column version: the enum value first, the type name
                // only when the method is null.
                line1 = rb.taxRow(line1, ((item.payment_method != null) ? String.valueOf(item.payment_method) : item.payment_type_name), item.total_amount_with_tax, colMax - 12);
                rb.addRtrimmedText(line1);

            }

            rb.addLine();
            line1 = "";
            line1 = rb.taxRow(line1, rb.getString(R.string.report_total), totalExpectedRevenueCash, colMax - 12);
            rb.addRtrimmedText(line1);
            rb.addText("");

            line1 = rb.getString(R.string.report_revenue_by_payment_type_non_cash);
            rb.addText(line1);
            rb.addLine();

            for (Prihod item : itemsNonCash) {

                line1 = "";
                line1 = rb.taxRow(line1, ((item.payment_method != null) ? String.valueOf(item.payment_method) : item.payment_type_name), item.total_amount_with_tax, colMax - 12);
                rb.addRtrimmedText(line1);

            }

            rb.addLine();
            line1 = "";
            line1 = rb.taxRow(line1, rb.getString(R.string.report_total), totalExpectedRevenueNonCash, colMax - 12);
            rb.addRtrimmedText(line1);
            rb.addText("");
        }

    }

    /**
     * Returns total_amount_with_tax of the first row in items whose payment method is CASH, or
     * zero if there is none. Because of the break, later CASH rows, such as a second type name
     * grouped by payment type, are not added.
     */
    public BDecimal getTotalCashRevenue() {
        BDecimal total = BDecimal.ZERO;
        for (Prihod p : items) {
            // The comparison is by enum identity, so a row whose payment method is null never
            // matches.
            if (p.payment_method == PaymentMethod.CASH) {
                total = p.total_amount_with_tax;
                break;
            }
        }
        return total;
    }

    /**
     * The 80-column layout, with the same structure as the narrower versions.
     */
    @Override
    public void prepareFor80(ReportBuilder rb) {
        // 61 + 19 = 80. Here the taxRow width is colMax - 20, which is 60, not colMax - 12.
        final int col1 = 61, col2 = 19, colMax = 80;

        String line1;

        if (AppSettings.getCountry() != Country.MONTENEGRO) {

            rb.addLine();
            line1 = rb.formatLabelRow(rb.getString(R.string.payment_type), rb.getString(R.string.report_income), colMax);
            rb.addText(line1);
            rb.addLine();

            for (Prihod item : items) {

                line1 = "";
                line1 = rb.textBoxExpandable(line1, getPaymentMethodString(item), col1);
                line1 = rb.currencyBox(line1, item.total_amount_with_tax, col2);
                rb.addRtrimmedText(line1);

            }

            rb.addDoubleLine();

            line1 = "";
            line1 = rb.textBoxExpandable(line1, "", col1);
            line1 = rb.currencyBox(line1, totalExpectedRevenue, col2);
            rb.addRtrimmedText(line1);

        } else {

            rb.addLine();
            line1 = rb.getString(R.string.report_revenue_by_payment_type_cash);
            rb.addText(line1);
            rb.addLine();

            for (Prihod item : itemsCash) {

                line1 = "";
                // Same label choice as the narrower layouts, using the wider 60-column taxRow
                // width.
                line1 = rb.taxRow(line1, ((item.payment_method != null) ? String.valueOf(item.payment_method) : item.payment_type_name), item.total_amount_with_tax, colMax - 20);
                rb.addRtrimmedText(line1);

            }

            rb.addLine();
            line1 = "";
            line1 = rb.taxRow(line1, rb.getString(R.string.report_total), totalExpectedRevenueCash, colMax - 20);
            rb.addRtrimmedText(line1);
            rb.addText("");

            line1 = rb.getString(R.string.report_revenue_by_payment_type_non_cash);
            rb.addText(line1);
            rb.addLine();

            for (Prihod item : itemsNonCash) {

                line1 = "";
                line1 = rb.taxRow(line1, ((item.payment_method != null) ? String.valueOf(item.payment_method) : item.payment_type_name), item.total_amount_with_tax, colMax - 20);
                rb.addRtrimmedText(line1);

            }

            rb.addLine();
            line1 = "";
            line1 = rb.taxRow(line1, rb.getString(R.string.report_total), totalExpectedRevenueNonCash, colMax - 20);
            rb.addRtrimmedText(line1);
            rb.addText("");
        }

    }

    /**
     * A non-empty type name is preferred; otherwise the enum value's text is used, and ? when both
     * are missing. Rows from the payment-method queries have no name, so they always fall through
     * to the method.
     */
    private String getPaymentMethodString(Prihod item) {
        if (!TextUtils.isEmpty(item.payment_type_name))
            return item.payment_type_name;
        else if (item.payment_method != null)
            return item.payment_method.toString();
        else
            return "?";
    }


    /**
     * One report row. As a non-static inner class, it can only be created through a
     * ReportRevenueByPaymentType instance.
     */
    public class Prihod {
        /**
         * Every query selects the literal 0 for this column, so it is always zero after any of
         * them.
         */
        public BDecimal total_counted_amount;
        public BDecimal total_amount_with_tax;
        public PaymentMethod payment_method;
        /**
         * Set only by the two reportQueryByPaymentType overloads.
         */
        public String payment_type_name;
    }


}
