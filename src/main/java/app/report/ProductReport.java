/*
 * Produces a receipt-style list of products sold, with quantity, unit price and income for each,
 * plus a grand total. A load method reads invoice items for a journal or a filter set into items
 * and total, one row per product name and price. The print methods then lay those rows out at 32,
 * 42 or 80 columns.
 */
package app.report;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

import app.db.CursorReader;
import db.DbSession;
import app.enums.FiscalStatus;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.PaidBillFilter;
import app.enums.ReversalType;
import app.money.Money;
import app.money.PolicyFactory;
import app.util.FormatUtil;

public class ProductReport extends ReceiptFormatter
{
    /**
     * One row per distinct product name and unit price; income holds the summed line totals read
     * from the database.
     */
    public class ProductItem
    {
        public String          name;
        public Money           quantity;
        public Money           price;
        public Money           income;
    }

    public ArrayList<ProductItem> items;
    /**
     * Sum of the income of every item.
     */
    public Money total;

    @Override
    public void printNarrow(ReportBuilder pb)
    {
        pb.printDashLine();
        pb.printLine(pb.getResourceString(R.string.report_product_name));
        String s = "";
        // Header widths add up to the paper width: 10 + 10 + 12 = 32.
        s += pb.padRight(pb.getResourceString(R.string.report_quantity), 10);
        s += pb.padLeft(pb.getResourceString(R.string.report_price), 10);
        s += pb.padLeft(pb.getResourceString(R.string.report_income), 12);
        pb.printLine(s);
        pb.printDashLine();
        for (ProductItem item : items) {
            // A null name prints as an empty line instead of failing on trim.
            String name = item.name == null ? "" : item.name.trim();
            // Each product takes two lines: the name wrapped to the full width, then quantity,
            // price and income in three columns.
            String allInOne = pb.wrapText(name, 32);
            pb.printTrimmed(allInOne);
            pb.printLine(pb.formatThreeColumns(item.quantity, item.price, item.income, 32));
        }
        pb.printEqualsLine();
        // The total row uses the 21 + 11 split, so its amount ends at the right edge of the 32
        // columns.
        String name = pb.appendWrapped("", "", 21);
        String total = pb.formatWithAmount(name, this.total, 11);
        pb.printTrimmed(total);
    }

    @Override
    public void printMedium(ReportBuilder pb)
    {
        pb.printDashLine();
        pb.printLine(pb.getResourceString(R.string.report_product_name));
        String s = "";
        // Header widths 12 + 12 + 18 = 42 columns.
        s += pb.padRight(pb.getResourceString(R.string.report_quantity), 12);
        s += pb.padLeft(pb.getResourceString(R.string.report_price), 12);
        s += pb.padLeft(pb.getResourceString(R.string.report_income), 18);
        pb.printLine(s);
        pb.printDashLine();
        for (ProductItem item : items) {
            String name = item.name == null ? "" : item.name.trim();
            String allInOne = pb.wrapText(name, 42);
            pb.printTrimmed(allInOne);
            pb.printLine(pb.formatThreeColumns(item.quantity, item.price, item.income, 42));
        }
        pb.printEqualsLine();
        String name = pb.appendWrapped("", "", 31);
        String total = pb.formatWithAmount(name, this.total, 11);
        pb.printTrimmed(total);
    }

    @Override
    public void printWide(ReportBuilder pb)
    {
        pb.printDashLine();
        pb.printLine(pb.getResourceString(R.string.report_product_name));
        String s = "";
        // Header widths 22 + 22 + 36 = 80 columns.
        s += pb.padRight(pb.getResourceString(R.string.report_quantity), 22);
        s += pb.padLeft(pb.getResourceString(R.string.report_price), 22);
        s += pb.padLeft(pb.getResourceString(R.string.report_income), 36);
        pb.printLine(s);
        pb.printDashLine();
        for (ProductItem item : items) {
            String name = item.name == null ? "" : item.name.trim();
            String allInOne = pb.wrapText(name, 80);
            pb.printTrimmed(allInOne);
            pb.printLine(pb.formatThreeColumns(item.quantity, item.price, item.income, 80));
        }
        pb.printEqualsLine();
        String name = pb.appendWrapped("", "", 61);
        String total = pb.formatWithAmount(name, this.total, 19);
        pb.printTrimmed(total);
    }

    /**
     * Resets items and total, then reads the items of type 'I' invoices in the journal.
     */
    public void loadByJournal(long journalID)
    {
        items = new ArrayList<>();
        total = Money.ZERO;

        SQLiteDatabase db = DbSession.getSession().openDatabase();
        // Grouping by name and price means one product sold at two prices gives two rows. ORDER BY
        // 1 DESC sorts by product name in reverse order. Income comes from
        // sum(total_price_with_tax), the stored line totals, rather than from price times
        // quantity.
        String      qry = "SELECT ii.product_name, sum(ii.quantity) quantity, ii.price_with_tax price_with_tax, " +
                " sum(ii.price_with_tax*ii.quantity) total_amount_with_tax, " +
                " sum(ii.total_price_with_tax) total_amount_with_tax2 " +
                "  FROM tRA_Move i " +
                "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                " WHERE i.invoice_type='I' AND i.journal_id=? " +
                " GROUP BY ii.product_name, ii.price_with_tax " +
                " ORDER BY 1 DESC";
        String[]    prms = { Long.toString(journalID) };

        PolicyFactory.createPolicy().getDivisor();

        Cursor c = db.rawQuery(qry, prms);

        try {
            // No rows leave items empty and total at zero; the cursor is closed in finally even if
            // reading fails.
            for (boolean first = c.moveToFirst(); first; first = c.moveToNext()) {
                ProductItem pi = new ProductItem();

                pi.name = CursorReader.getString(c, "product_name");
                Money pi_value_lt = CursorReader.getAmount(c, "total_amount_with_tax2");
                pi.quantity = CursorReader.getAmount(c, "quantity");
                pi.price = CursorReader.getAmount(c, "price_with_tax");
                pi.income = pi_value_lt;

                items.add(pi);

                // The running total adds the same line-total value stored as income, so total
                // always equals the sum of the printed incomes.
                total = total.add(pi_value_lt);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Filters work as in PaymentTypeReport.loadFiltered: a null or blank filter adds no condition,
     * and with documentKind null no invoice type is required.
     */
    public void loadFiltered(InvoiceType documentKind, Date dateFrom, Date dateTo, ReversalType reversalType, PaidBillFilter paidBills, FiscalStatus fiscalStatus, String partnerName) {
        items = new ArrayList<>();
        total = Money.ZERO;

        Money div = PolicyFactory.createPolicy().getDivisor();

        ArrayList<String> params = new ArrayList<>();

        StringBuilder qry = new StringBuilder();

        qry.append("SELECT ii.product_name, sum(ii.quantity) quantity, ii.price_with_tax price_with_tax, " +
                " sum(ii.price_with_tax*ii.quantity) total_amount_with_tax " +
                ", sum(ii.total_price_with_tax) total_amount_with_tax2 " +
                "FROM tRA_Move i " +
                "JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                "LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " +
                "WHERE 1=1");
        qry.append(documentKind == null ? "" : " AND i.invoice_type = ? ");


        // Date bounds here are exclusive on both ends.
        qry.append(dateFrom == null ? "" : " AND i.invoice_uts > ? ");
        qry.append(dateTo == null ? "" : " AND i.invoice_uts < ? ");
        qry.append(reversalType == null || reversalType == ReversalType.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ");
        qry.append(paidBills == null || paidBills == PaidBillFilter.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ");
        qry.append(fiscalStatus == null || fiscalStatus == FiscalStatus.Blank ? "" :
                " AND (i.jir_code " + (fiscalStatus == FiscalStatus.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) "));
        qry.append(partnerName == null ? "" : " AND p.name LIKE ? ");
        qry.append(" GROUP BY ii.product_name, ii.price_with_tax " +
                " ORDER BY 1 DESC");

        // dodaj parametre
        if (documentKind != null) {
            // Values are added in the order their placeholders were appended; the fiscal filter is
            // written into the SQL and needs none.
            params.add(documentKind.getCode());
        }

        if (dateFrom != null) {
            params.add(FormatUtil.formatSqlDate(dateFrom));
        }
        if (dateTo != null) {
            params.add(FormatUtil.formatSqlDate(dateTo));
        }
        if (reversalType != null && reversalType != ReversalType.REVERSAL_BLANK) {
            params.add(FormatUtil.boolToString(reversalType == ReversalType.REVERSAL_CANCELED));
        }
        if (paidBills != null && paidBills != PaidBillFilter.PAID_BILL_BLANK) {
            params.add(FormatUtil.boolToString(paidBills == PaidBillFilter.PAID_BILL_PAID));
        }
        if (partnerName != null) {
            params.add("%" + partnerName + "%");
        }
        
        SQLiteDatabase db = DbSession.getSession().openDatabase();

        String[] prms = params.toArray(new String[0]);
        Cursor      c = db.rawQuery(qry.toString(), prms);

        try {
            for (boolean first = c.moveToFirst(); first; first = c.moveToNext()) {
                ProductItem pi = new ProductItem();

                pi.name = CursorReader.getString(c, "product_name");
                Money pi_value = CursorReader.getAmount(c, "total_amount_with_tax").divideScaled(div);
                Money pi_value_lt = CursorReader.getAmount(c, "total_amount_with_tax2");
                pi.quantity = CursorReader.getAmount(c, "quantity");
                pi.price = CursorReader.getAmount(c, "price_with_tax");
                // Income and the total use the stored line totals, as in loadByJournal.
                pi.income = pi_value_lt;

                items.add(pi);

                total = total.add(pi_value_lt);
            }
        } finally {
            c.close();
        }
    }
}
