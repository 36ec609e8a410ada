/*
 * Builds a revenue listing of invoice items grouped by product name and unit price, then lays it
 * out as text for 32-, 42- or 80-column output. One of the two reportQuery overloads fills the
 * shared items list and totalRevenue from a database cursor. One of the prepareFor methods then
 * reads that state and writes headers, one name line and one amounts line per product, and a final
 * total through the ReportBuilder. Only reportQuery assigns items and totalRevenue, so a
 * reportQuery call has to come before any prepareFor call.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.FiscalledFilter;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByProduct extends BaseReport
{
    /**
     * Journal variant: it takes only invoice_type 'I' moves that belong to the given journal.
     */
    public void reportQuery(long journal_id)
    {
        // Both fields are rebuilt on every call, so calling this twice gives fresh results instead
        // of adding to earlier ones.
        items = new ArrayList<Income>();
        totalRevenue = BDecimal.ZERO;

        String[] params = new String[]{Long.toString(journal_id)};

        // Grouping by name and price together gives one row per distinct price. A product sold at
        // 2.50 and at 3.00 shows as two rows. Two sales at 2.50 with quantities 1 and 3 merge into
        // one row with quantity 4. ORDER BY 1 sorts by product name in descending order.
        String query = "SELECT ii.product_name, sum(ii.quantity) quantity, ii.price_with_tax price_with_tax, "
                + " sum(ii.price_with_tax*ii.quantity) total_amount_with_tax, "
                + " sum(ii.total_price_with_tax) total_amount_with_tax2 "
                + "  FROM tRA_Move i "
                + "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id "
                + " WHERE i.invoice_type='I' AND i.journal_id=? "
                + " GROUP BY ii.product_name, ii.price_with_tax "
                + " ORDER BY 1 DESC";

        BDecimal num_divisor = BillingFactory.getBDecimalConfig().getDivisor();

        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(query, params);
        try {
            // An empty result makes moveToFirst return false, which leaves items empty and
            // totalRevenue at zero.
            for (boolean hasRow = c.moveToFirst(); hasRow; hasRow=c.moveToNext()) {
                Income row = new Income();

                row.product_name = DbUtil.getString(c, "product_name");
                BDecimal total_amount_with_tax2 = DbUtil.getBDecimal0(c, "total_amount_with_tax2");
                row.quantity = DbUtil.getBDecimal0(c, "quantity");
                row.price_with_tax = DbUtil.getBDecimal0(c, "price_with_tax");
                // The row amount is the sum of the stored line totals (total_price_with_tax), not
                // price times quantity. totalRevenue therefore always equals the sum of the
                // printed row amounts.
                row.total_amount_with_tax = total_amount_with_tax2;

                items.add(row);

                totalRevenue = totalRevenue.add(total_amount_with_tax2);
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a column
            // throws.
            c.close();
        }
    }

    /**
     * Filter variant: a null argument, or a blank enum value, leaves its condition out. A null
     * invoiceType turns into "1=1" so that every later condition can start with AND. The date
     * bounds are exclusive. The LEFT JOIN keeps moves that have no partner, but once a partner
     * name is given, LIKE on a NULL name rules those moves out.
     */
    public void reportQuery(InvoiceType invoiceType, Date start_date, Date end_date, ReversalBill cancelled, PaidBill paid, FiscalledFilter fiscalled, String partner_nameIn)
    {
        items = new ArrayList<Income>();
        totalRevenue = BDecimal.ZERO;

        BDecimal num_divisor = BillingFactory.getBDecimalConfig().getDivisor();

        ArrayList<String> listOfParameters = new ArrayList<String>();

        // The fiscalled condition is written straight into the SQL with no placeholder, so it adds
        // nothing to listOfParameters. No matches an empty or null jir_code, and any other
        // non-blank value matches a non-empty one.
        String query = "SELECT ii.product_name, sum(ii.quantity) quantity, ii.price_with_tax price_with_tax, "
                + " sum(ii.price_with_tax*ii.quantity) total_amount_with_tax ,"
                + " sum(ii.total_price_with_tax) total_amount_with_tax2"
                + " FROM tRA_Move i"
                + " JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id"
                + " LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id"
                + " WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?")
                + ((start_date != null) ? " AND i.invoice_uts > ? " : "")
                + ((end_date != null) ? " AND i.invoice_uts < ? " : "")
                + ((cancelled != null && cancelled != ReversalBill.REVERSAL_BLANK) ? " AND i.is_canceled = ? " : "")
                + ((paid != null && paid != PaidBill.PAID_BILL_BLANK) ? " AND i.is_paid = ? " : "")
                + ((fiscalled != null && fiscalled != FiscalledFilter.Blank) ? (" AND (i.jir_code " + (fiscalled == FiscalledFilter.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")) : "")
                + (partner_nameIn != null ? (" AND p.name LIKE ? ") : "")
                + " GROUP BY ii.product_name, ii.price_with_tax "
                + " ORDER BY 1 DESC";

        // Parameters must be added in the same order as their placeholders appear in the query.
        // The invoice type, when given, goes first.
        if (invoiceType != null) listOfParameters.add(invoiceType.getCode());

        if (start_date != null) listOfParameters.add(Format.sqlDate(start_date));
        if (end_date != null) listOfParameters.add(Format.sqlDate(end_date));
        // The enum becomes a boolean: only REVERSAL_CANCELED gives true, and REVERSAL_BLANK has
        // already been left out.
        if (cancelled != null && cancelled != ReversalBill.REVERSAL_BLANK) listOfParameters.add(Format.sqlBoolean(cancelled == ReversalBill.REVERSAL_CANCELED));
        // Likewise, only PAID_BILL_PAID gives true.
        if (paid != null && paid != PaidBill.PAID_BILL_BLANK) listOfParameters.add(Format.sqlBoolean(paid == PaidBill.PAID_BILL_PAID));
        // The % wrapping turns the filter into a substring match, so "ana" matches any partner
        // name that contains it.
        if (partner_nameIn != null) listOfParameters.add("%" + partner_nameIn + "%");

        String[] params = listOfParameters.toArray(new String[0]);

        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(query, params);
        try {
            for (boolean hasRow = c.moveToFirst(); hasRow; hasRow=c.moveToNext()) {
                Income row = new Income();

                row.product_name = DbUtil.getString(c, "product_name");
                BDecimal total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax").divC(num_divisor);
                BDecimal total_amount_with_tax2 = DbUtil.getBDecimal0(c, "total_amount_with_tax2");
                row.quantity = DbUtil.getBDecimal0(c, "quantity");
                row.price_with_tax = DbUtil.getBDecimal0(c, "price_with_tax");
                // As in the journal variant, the stored line-total sum becomes both the row amount
                // and its share of totalRevenue.
                row.total_amount_with_tax = total_amount_with_tax2;

                items.add(row);

                totalRevenue = totalRevenue.add(total_amount_with_tax2);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Header columns of 10+10+12 fill exactly 32 characters. The total goes in the last 11
     * characters after a blank 21-character box.
     */
    @Override
    public void prepareFor32(ReportBuilder prnt)
    {
        String list_line = "";

        prnt.addLine();
        prnt.addText(prnt.getString(R.string.report_product_name));

        list_line = "";
        list_line += ReportBuilder.padRight(prnt.getString(R.string.report_quantity), 10);
        list_line += ReportBuilder.padLeft(prnt.getString(R.string.report_price), 10);
        list_line += ReportBuilder.padLeft(prnt.getString(R.string.report_income), 12);

        prnt.addText(list_line);
        prnt.addLine();

        for (Income item : items) {
            // A null product name prints as an empty label, and surrounding spaces are trimmed
            // before wrapping.
            String start = (item.product_name != null) ? item.product_name.trim() : "";

            // formatLabelRows gets the full line width, so a long name can take more than one line
            // before its amounts row.
            list_line = prnt.formatLabelRows(start, 32);
            prnt.addRtrimmedText(list_line);

            list_line = prnt.amountsRow(item.quantity, item.price_with_tax, item.total_amount_with_tax, 32);
            prnt.addText(list_line);
        }

        prnt.addDoubleLine();

        list_line = "";

        list_line = prnt.textBoxExpandable(list_line, "", 32 - 11);
        list_line = prnt.currencyBox(list_line, totalRevenue, 11);

        prnt.addRtrimmedText(list_line);
    }

    /**
     * Same layout as the 32-column version, with 12+12+18 = 42 header widths and an 11-character
     * total after a 31-character blank box.
     */
    @Override
    public void prepareFor42(ReportBuilder prnt)
    {
        String list_line = "";

        prnt.addLine();
        prnt.addText(prnt.getString(R.string.report_product_name));

        list_line = "";
        list_line += ReportBuilder.padRight(prnt.getString(R.string.report_quantity), 12);
        list_line += ReportBuilder.padLeft(prnt.getString(R.string.report_price), 12);
        list_line += ReportBuilder.padLeft(prnt.getString(R.string.report_income), 18);

        prnt.addText(list_line);
        prnt.addLine();

        for (Income item : items) {
            String start = (item.product_name != null) ? item.product_name.trim() : "";

            list_line = prnt.formatLabelRows(start, 42);
            prnt.addRtrimmedText(list_line);

            list_line = prnt.amountsRow(item.quantity, item.price_with_tax, item.total_amount_with_tax, 42);
            prnt.addText(list_line);
        }

        prnt.addDoubleLine();

        list_line = "";

        list_line = prnt.textBoxExpandable(list_line, "", 42 - 11);
        list_line = prnt.currencyBox(list_line, totalRevenue, 11);

        prnt.addRtrimmedText(list_line);
    }

    /**
     * Header widths are 22+22+36 = 80. The total gets a wider 19-character box after 61 blank
     * characters.
     */
    @Override
    public void prepareFor80(ReportBuilder prnt) {
        String list_line = "";

        prnt.addLine();
        prnt.addText(prnt.getString(R.string.report_product_name));

        list_line = "";
        list_line += ReportBuilder.padRight(prnt.getString(R.string.report_quantity), 22);
        list_line += ReportBuilder.padLeft(prnt.getString(R.string.report_price), 22);
        list_line += ReportBuilder.padLeft(prnt.getString(R.string.report_income), 36);

        prnt.addText(list_line);
        prnt.addLine();

        for (Income item : items) {
            String start = (item.product_name != null) ? item.product_name.trim() : "";

            list_line = prnt.formatLabelRows(start, 80);
            prnt.addRtrimmedText(list_line);

            list_line = prnt.amountsRow(item.quantity, item.price_with_tax, item.total_amount_with_tax, 80);
            prnt.addText(list_line);
        }

        prnt.addDoubleLine();

        list_line = "";

        list_line = prnt.textBoxExpandable(list_line, "", 80 - 19);
        list_line = prnt.currencyBox(list_line, totalRevenue, 19);

        prnt.addRtrimmedText(list_line);
    }

    /**
     * One grouped row. total_amount_with_tax holds the sum of stored line totals for that name and
     * price.
     */
    public class Income
    {
        public String product_name;
        public BDecimal total_amount_with_tax,quantity,price_with_tax;
    }

    /**
     * Filled by reportQuery in ORDER BY order and read by each prepareFor method.
     */
    public ArrayList<Income> items;

    /**
     * Sum of every row's total_amount_with_tax, printed once at the end.
     */
    public BDecimal totalRevenue;
}
