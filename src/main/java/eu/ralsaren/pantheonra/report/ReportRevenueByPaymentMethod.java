/*
 * Builds a revenue summary grouped by payment type from the local database and lays it out as text
 * rows for three report widths. One of the two query methods fills the shared lists and totals,
 * replacing any earlier result. One of the prepareFor methods then reads them, so a query must run
 * before layout. Every row goes into items and adds to the grand total. Only when the app country
 * is Montenegro is each row also filed into the cash or non-cash list, each with its own subtotal.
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

public class ReportRevenueByPaymentMethod extends BaseReport {
    /**
     * One grouped result row. As a non-static inner class, each instance keeps a reference to the
     * report that created it.
     */
    public class Prihod {
        public PaymentMethod payment_method;
        public String payment_type_name;
        // Sum of payment amounts less returned amounts
        public BDecimal total_amount_with_tax;
        // Always 0 in the queries below
        public BDecimal total_counted_amount;
    }

    /**
     * Every row from the last query, in query order. itemsCash and itemsNonCash hold these same
     * objects, not copies, and stay empty outside Montenegro.
     */
    public ArrayList<Prihod> items;
    public ArrayList<Prihod> itemsCash;
    public ArrayList<Prihod> itemsNonCash;
    /**
     * Sum of every row's amount. For Montenegro it equals the cash subtotal plus the non-cash
     * subtotal; elsewhere those two subtotals stay ZERO.
     */
    public BDecimal totalExpectedRevenue;
    public BDecimal totalExpectedRevenueCash;
    public BDecimal totalExpectedRevenueNonCash;

    /**
     * Loads revenue for one journal. Each call starts from empty lists and zero totals, so results
     * of an earlier query are dropped rather than merged.
     */
    public void reportQueryByPaymentMethod(long journalId) {
        items = new ArrayList<>();
        itemsCash = new ArrayList<>();
        itemsNonCash = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;
        totalExpectedRevenueCash = BDecimal.ZERO;
        totalExpectedRevenueNonCash = BDecimal.ZERO;

        // The journal id is bound, as text, to the single placeholder in the query.
        final String[] args = new String[]{Long.toString(journalId)};
        // A NULL return_amount counts as 0. "ORDER BY 3" sorts on the third selected column,
        // which here is the amount. Only invoice type 'I' in the given journal is counted.
        final String sql = "" +
                "SELECT pt.payment_method, payment_type_name " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount " +
                "FROM tRA_Move i " +
                "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                "WHERE i.invoice_type = 'I' " +
                "\tAND i.journal_id = ? " +
                "GROUP BY payment_type_name " +
                "ORDER BY 3 DESC";

        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(sql, args);
        // moveToFirst returns false on an empty result, so the loop body never runs and all lists
        // stay empty with zero totals.
        for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
            Prihod values = new Prihod();
            // Columns are read by name, so their order in the SELECT does not matter for reading.
            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));
            BDecimal total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_amount_with_tax = total_amount_with_tax;
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");
            values.payment_type_name = DbUtil.getString(c, "payment_type_name");

            items.add(values);

            totalExpectedRevenue = totalExpectedRevenue.add(total_amount_with_tax);
            // Cash / non-cash split is only used for Montenegro
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                // The payment method is mapped to its Montenegrin payment type, and only a CASH
                // type goes to the cash list; every other type lands in the non-cash list.
                if (EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(values.payment_method).getType() == EnumsME.InvoiceSType.CASH) {
                    itemsCash.add(values);
                    totalExpectedRevenueCash = totalExpectedRevenueCash.add(total_amount_with_tax);
                } else {
                    itemsNonCash.add(values);
                    totalExpectedRevenueNonCash = totalExpectedRevenueNonCash.add(total_amount_with_tax);
                }
            }
        }
        // The cursor is closed only after every row has been copied into Prihod objects.
        c.close();
    }

    /**
     * Loads revenue across journals with optional filters. A null argument, or a BLANK enum value,
     * leaves that filter out of both the SQL and the argument list.
     */
    public void reportQuery(InvoiceType invoiceType, Date fromDate,
                            Date toDate, ReversalBill canceled, PaidBill paid, FiscalledFilter fiskaled, String partnerName) {
        items = new ArrayList<>();
        itemsCash = new ArrayList<>();
        itemsNonCash = new ArrayList<>();
        totalExpectedRevenue = BDecimal.ZERO;
        totalExpectedRevenueCash = BDecimal.ZERO;
        totalExpectedRevenueNonCash = BDecimal.ZERO;

        final ArrayList<String> argsArray = new ArrayList<>();
        // With invoiceType null the WHERE starts with 1=1, so each later optional filter can
        // always begin with AND. The date bounds are strict, so an invoice stamped exactly at
        // fromDate or toDate is left out. The partner join is a LEFT JOIN, so invoices without a
        // partner stay in unless a partner name is given, since a NULL name never matches LIKE.
        // ORDER BY 2 sorts on the second selected column, payment_method, descending.
        final String sql = ""
                + "SELECT ipt.payment_type_name, pt.payment_method"
                + "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount"
                + " FROM tRA_Move i"
                + " JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id"
                + " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id"
                + " LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id "
                + " WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?")
                + (fromDate == null ? "" : " AND i.invoice_uts > ? ")
                + (toDate == null ? "" : " AND i.invoice_uts < ? ")
                + ((canceled == null || canceled == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ")
                + ((paid == null || paid == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ")
                + ((fiskaled == null || fiskaled == FiscalledFilter.Blank) ? "" : " AND (i.jir_code " + (fiskaled == FiscalledFilter.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) "))
                + (partnerName == null ? "" : " AND p.name LIKE ? ")
                + "GROUP BY ipt.payment_type_name "
                + "ORDER BY 2 DESC ";

        // Arguments are added in the same order as their placeholders appear in the SQL, under the
        // same conditions used to build it. Changing one order without the other binds values to
        // the wrong filters.
        if (invoiceType != null) argsArray.add(invoiceType.getCode());
        if (fromDate != null)
            argsArray.add(Format.sqlDate(fromDate));
        if (toDate != null)
            argsArray.add(Format.sqlDate(toDate));
        // The three-state filter becomes one boolean argument: REVERSAL_CANCELED binds true, and
        // any other non-blank value binds false. The paid filter below works the same way with
        // PAID_BILL_PAID.
        if (canceled != null && canceled != ReversalBill.REVERSAL_BLANK)
            argsArray.add(Format.sqlBoolean(canceled == ReversalBill.REVERSAL_CANCELED));
        if (paid != null && paid != PaidBill.PAID_BILL_BLANK)
            argsArray.add(Format.sqlBoolean(paid == PaidBill.PAID_BILL_PAID));
        // Wrapping in % lets LIKE match the text anywhere in the partner name.
        if (partnerName != null)
            argsArray.add("%" + partnerName + "%");

        String[] args = new String[]{};
        // The empty seed array is too small, so toArray returns a new array sized to the list.
        args = argsArray.toArray(args);
        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(sql, args);

        for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
            Prihod values = new Prihod();
            values.payment_type_name = DbUtil.getString(c, "payment_type_name");
            BDecimal total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.total_amount_with_tax = total_amount_with_tax;
            values.total_counted_amount = DbUtil.getBDecimal0(c, "total_counted_amount");
            values.payment_method = PaymentMethod.fromCode(DbUtil.getString(c, "payment_method"));

            items.add(values);

            totalExpectedRevenue = totalExpectedRevenue.add(total_amount_with_tax);

            // Same cash/non-cash split as in reportQueryByPaymentMethod, applied row by row.
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                if (EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(values.payment_method).getType() == EnumsME.InvoiceSType.CASH) {
                    itemsCash.add(values);
                    totalExpectedRevenueCash = totalExpectedRevenueCash.add(total_amount_with_tax);
                } else {
                    itemsNonCash.add(values);
                    totalExpectedRevenueNonCash = totalExpectedRevenueNonCash.add(total_amount_with_tax);
                }
            }
        }
        c.close();
    }

    /**
     * Picks a row label for the non-Montenegro layouts: the payment type name if it is non-empty,
     * else the PaymentMethod's toString, else "?". For example, an empty name with a null method
     * gives "?".
     */
    private String getPaymentMethodString(Prihod item) {

        if (!TextUtils.isEmpty(item.payment_type_name)) {
            return item.payment_type_name;
        }
        if (item.payment_method != null) {
            return item.payment_method.toString();
        } else {
            return "?";
        }
    }

    /**
     * Lays out the 32-column report. Outside Montenegro each row is a 21-wide label plus an
     * 11-wide amount, 21 + 11 = 32. The grand total row uses a blank label of the same width so
     * its amount lines up under the row amounts.
     */
    @Override
    public void prepareFor32(ReportBuilder rb) throws BusinessError {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            rb.addLine();
            rb.addText(rb.formatLabelRow(rb.getString(R.string.report_payment_method), rb.getString(R.string.report_income), 32));
            rb.addLine();
            for (Prihod item : items) {
                String row = "";
                row = rb.textBoxExpandable(row, getPaymentMethodString(item), 21);
                row = rb.currencyBox(row, item.total_amount_with_tax, 11);

                rb.addRtrimmedText(row);
            }
            // A double rule separates the rows from the grand total.
            rb.addDoubleLine();

            String row = "";
            row = rb.textBoxExpandable(row, "", 21);
            row = rb.currencyBox(row, totalExpectedRevenue, 11);
            rb.addRtrimmedText(row);
        } else {
            rb.addLine();
            rb.addText(rb.getString(R.string.report_revenue_by_payment_type_cash));
            rb.addLine();
            for (Prihod item : itemsCash) {
                String row = "";
                row = rb.taxRow(row, item.payment_type_name, item.total_amount_with_tax, 20);
                rb.addRtrimmedText(row);
            }
            rb.addLine();

            String row = "";
            row = rb.taxRow(row, rb.getString(R.string.report_total), totalExpectedRevenueCash, 20);
            rb.addRtrimmedText(row);
            rb.addText("");

            rb.addText(rb.getString(R.string.report_revenue_by_payment_type_non_cash));
            rb.addLine();
            for (Prihod item : itemsNonCash) {
                // row still holds the cash subtotal text, so it is reset to empty before each row
                // is built.
                row = "";
                row = rb.taxRow(row, item.payment_type_name, item.total_amount_with_tax, 20);
                rb.addRtrimmedText(row);
            }
            rb.addLine();

            row = "";
            row = rb.taxRow(row, rb.getString(R.string.report_total), totalExpectedRevenueNonCash, 20);
            rb.addRtrimmedText(row);
            rb.addText("");
        }
    }

    /**
     * Same structure as the 32-column layout, with widths 31 + 11 = 42 outside Montenegro and a
     * 30-wide label in the Montenegro rows.
     */
    @Override
    public void prepareFor42(ReportBuilder rb) {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            rb.addLine();
            rb.addText(rb.formatLabelRow(rb.getString(R.string.report_payment_method), rb.getString(R.string.report_income), 42));
            rb.addLine();
            for (Prihod item : items) {
                String row = "";
                row = rb.textBoxExpandable(row, getPaymentMethodString(item), 31);
                row = rb.currencyBox(row, item.total_amount_with_tax, 11);

                rb.addRtrimmedText(row);
            }
            // A double rule separates the rows from the grand total.
            rb.addDoubleLine();

            String row = "";
            row = rb.textBoxExpandable(row, "", 31);
            row = rb.currencyBox(row, totalExpectedRevenue, 11);
            rb.addRtrimmedText(row);
        } else {
            rb.addLine();
            rb.addText(rb.getString(R.string.report_revenue_by_payment_type_cash));
            rb.addLine();
            for (Prihod item : itemsCash) {
                String row = "";
                row = rb.taxRow(row, item.payment_type_name, item.total_amount_with_tax, 30);
                rb.addRtrimmedText(row);
            }
            rb.addLine();

            String row = "";
            row = rb.taxRow(row, rb.getString(R.string.report_total), totalExpectedRevenueCash, 30);
            rb.addRtrimmedText(row);
            rb.addText("");

            rb.addText(rb.getString(R.string.report_revenue_by_payment_type_non_cash));
            rb.addLine();
            for (Prihod item : itemsNonCash) {
                // row is reused from the cash subtotal, so it is reset before each row is built.
                row = "";
                row = rb.taxRow(row, item.payment_type_name, item.total_amount_with_tax, 30);
                rb.addRtrimmedText(row);
            }
            rb.addLine();

            row = "";
            row = rb.taxRow(row, rb.getString(R.string.report_total), totalExpectedRevenueNonCash, 30);
            rb.addRtrimmedText(row);
            rb.addText("");
        }
    }

    /**
     * Same structure again, widened to 61 + 19 = 80 columns outside Montenegro and a 60-wide label
     * in the Montenegro rows.
     */
    @Override
    public void prepareFor80(ReportBuilder rb) {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            rb.addLine();
            rb.addText(rb.formatLabelRow(rb.getString(R.string.report_payment_method), rb.getString(R.string.report_income), 80));
            rb.addLine();
            for (Prihod item : items) {
                String row = "";
                row = rb.textBoxExpandable(row, getPaymentMethodString(item), 61);
                row = rb.currencyBox(row, item.total_amount_with_tax, 19);

                rb.addRtrimmedText(row);
            }
            // A double rule separates the rows from the grand total.
            rb.addDoubleLine();

            String row = "";
            row = rb.textBoxExpandable(row, "", 61);
            row = rb.currencyBox(row, totalExpectedRevenue, 19);
            rb.addRtrimmedText(row);
        } else {
            rb.addLine();
            rb.addText(rb.getString(R.string.report_revenue_by_payment_type_cash));
            rb.addLine();
            for (Prihod item : itemsCash) {
                String row = "";
                row = rb.taxRow(row, item.payment_type_name, item.total_amount_with_tax, 60);
                rb.addRtrimmedText(row);
            }
            rb.addLine();

            String row = "";
            row = rb.taxRow(row, rb.getString(R.string.report_total), totalExpectedRevenueCash, 60);
            rb.addRtrimmedText(row);
            rb.addText("");

            rb.addText(rb.getString(R.string.report_revenue_by_payment_type_non_cash));
            rb.addLine();
            for (Prihod item : itemsNonCash) {
                // row is reused from the cash subtotal, so it is reset before each row is built.
                row = "";
                row = rb.taxRow(row, item.payment_type_name, item.total_amount_with_tax, 60);
                rb.addRtrimmedText(row);
            }
            rb.addLine();

            row = "";
            row = rb.taxRow(row, rb.getString(R.string.report_total), totalExpectedRevenueNonCash, 60);
            rb.addRtrimmedText(row);
            rb.addText("");
        }
    }
}
