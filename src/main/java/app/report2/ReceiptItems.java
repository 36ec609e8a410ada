/*
 * Loads the line items of one invoice from the database and prints them as an item, quantity and
 * amount table at three widths. loadItems must run before any print method, since it creates the
 * list those methods iterate over; calling it again replaces the list and resets the totals. Each
 * print method writes a dash line, a padded header, one wrapped row per item and a closing equals
 * line, and the three differ only in column widths. Printed line amounts come from the stored line
 * totals, while the running sums multiply quantity by price in SQL and divide by the policy
 * divisor.
 */
package app.report2;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;

import app.db.CursorReader;
import db.DbSession;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.report.ReportBuilder;
import app.report.ReceiptFormatter;

import app.money.Money;
import app.money.PolicyFactory;

public class ReceiptItems extends ReceiptFormatter {

    /**
     * One printed row: name, quantity and the stored line total with tax, all filled from a single
     * result row.
     */
    public class Item {
        public String name;
        public Money quantity;
        public Money amount;
    }

    /**
     * Null until loadItems runs; when the invoice has no lines it is empty, and only the header
     * and rules are printed.
     */
    public ArrayList<Item> items;
    /**
     * The invoice's total with tax, taken from the joined invoice column; it stays ZERO when the
     * query returns no rows.
     */
    public Money total;

    /**
     * Sum over all lines of quantity times original price with tax, each product divided by the
     * policy divisor.
     */
    private Money originalTotal;

    public ReceiptItems() {
        new DecimalFormat("#0.0#");
    }

    /**
     * Columns of 16, 8 and 8 characters give a 32-wide header; names wrap at 16 characters.
     */
    @Override
    public void printNarrow(ReportBuilder builder) {
        builder.printDashLine();

        // Print header
        StringBuilder buf = new StringBuilder();
        buf.append(ReportBuilder.padRight(builder.getResourceString(R.string.report_item), 16));
        buf.append(ReportBuilder.padLeft(builder.getResourceString(R.string.report_qty), 8));
        builder.printLine(buf.append(ReportBuilder.padLeft(builder.getResourceString(R.string.report_amount), 8)).toString());

        builder.printDashLine();

        // Print item
        for (Item item : items) {

            // One buffer is reused for the header and every row, so it is cleared before each item
            // name is written.
            buf.setLength(0);
            buf.append(builder.formatWrapped("", item.name, 16, builder.getWidth()));

            builder.printTrimmed(builder.formatWithAmount(builder.formatAmountLine(buf.toString(), item.quantity, 8), item.amount, 8));
        }

        builder.printEqualsLine();
    }

    /**
     * Same table as printNarrow with columns of 24, 9 and 9, a 42-wide header.
     */
    @Override
    public void printMedium(ReportBuilder builder) {
        builder.printDashLine();

        // Print header
        StringBuilder buf = new StringBuilder();
        buf.append(ReportBuilder.padRight(builder.getResourceString(R.string.report_item), 24));
        buf.append(ReportBuilder.padLeft(builder.getResourceString(R.string.report_qty), 9));
        builder.printLine(buf.append(ReportBuilder.padLeft(builder.getResourceString(R.string.report_amount), 9)).toString());
        builder.printDashLine();

        // Print item
        for (Item item : items) {

            buf.setLength(0);
            buf.append(builder.formatWrapped("", item.name, 24, builder.getWidth()));

            builder.printTrimmed(builder.formatWithAmount(builder.formatAmountLine(buf.toString(), item.quantity, 9), item.amount, 9));
        }

        builder.printEqualsLine();
    }

    /**
     * Columns of 56, 12 and 12 make an 80-wide header.
     */
    @Override
    public void printWide(ReportBuilder builder) {
        builder.printDashLine();

        // Print header
        StringBuilder buf = new StringBuilder();
        buf.append(ReportBuilder.padRight(builder.getResourceString(R.string.report_item), 56));
        buf.append(ReportBuilder.padLeft(builder.getResourceString(R.string.report_qty), 12));
        builder.printLine(buf.append(ReportBuilder.padLeft(builder.getResourceString(R.string.report_amount), 12)).toString());
        builder.printDashLine();

        // Print item
        for (Item item : items) {

            buf.setLength(0);
            buf.append(builder.formatWrapped("", item.name, 56, builder.getWidth()));

            builder.printTrimmed(builder.formatWithAmount(builder.formatAmountLine(buf.toString(), item.quantity, 12), item.amount, 12));
        }

        builder.printEqualsLine();
    }

    /**
     * A null invoiceId selects the invoice with the highest invoice_id instead, with no bound
     * arguments.
     */
    public void loadItems(Long invoiceId) {
        items = new ArrayList<Item>();
        total = Money.ZERO;
        originalTotal = Money.ZERO;

        Money totalCheck = Money.ZERO;


        String sql;
        String[] args = null;

        if (invoiceId != null) {
            // The join yields one row per line item, each repeating the invoice's columns. Every
            // alias here is read by name below through getColumnIndex, so renaming an alias means
            // changing the matching read.
            sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax,"
                    + "        ii.total_price_with_tax amount_with_tax,"
                    + "        ii.quantity * ii.price_with_tax amount_with_tax_calculated,"
                    + "        ii.quantity * ii.original_price_with_tax original_amount_with_tax,"
                    + "        ii.discount_factor,"
                    + "        ii.measure_ref, "
                    + "\t\t  i.discount_factor as invoice_discount_factor, "
                    + "\t\t  ii.tax_factor,"
                    + "\t\t  ii.original_price,"
                    + "\t\t  ii.price,"
                    + "\t\t  ii.acNote,"
                    + "\t\t  ii.quantity * ii.price amount, "
                    + "\t\t  i.total_amount_with_tax total_amount_with_tax "
                    + "  FROM " + "tRA_Move" + " i "
                    + "  JOIN " + "tRA_MoveItem" + " ii ON ii.invoice_id=i.invoice_id "
                    + "WHERE i.invoice_id=? ";

            args = new String[]{Long.toString(invoiceId)};
        }
        else
        {
            sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax,"
                    + "        ii.total_price_with_tax amount_with_tax,"
                    + "        ii.quantity * ii.price_with_tax amount_with_tax_calculated,"
                    + "        ii.quantity * ii.original_price_with_tax original_amount_with_tax,"
                    + "        ii.discount_factor,"
                    + "        ii.measure_ref, "
                    + "\t\t  i.discount_factor as invoice_discount_factor, "
                    + "\t\t  ii.tax_factor,"
                    + "\t\t  ii.original_price,"
                    + "\t\t  ii.price,"
                    + "\t\t  ii.acNote,"
                    + "\t\t  ii.quantity * ii.price amount, "
                    + "\t\t  i.total_amount_with_tax total_amount_with_tax "
                    + "  FROM " + "tRA_Move" + " i "
                    + "  JOIN " + "tRA_MoveItem" + " ii ON ii.invoice_id=i.invoice_id "
                    + "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM " + "tRA_Move" + ") ";

        }

        // The divisor is fetched once and applied to each SQL product of two stored amounts before
        // that product is summed.
        Money divisor = PolicyFactory.createPolicy().getDivisor();

        // Open database session
        DbSession session = DbSession.getSession();

        // Read data from database
        Cursor cursor = session.openDatabase().rawQuery(sql, args);

        // moveToFirst returns false on an empty result, so no item is added and the totals keep
        // their ZERO start values.
        for (boolean go = cursor.moveToFirst(); go; go = cursor.moveToNext()) {

            Item item = new Item();
            item.name = cursor.getString(cursor.getColumnIndex("product_name"));
            String measureRef = cursor.getString(cursor.getColumnIndex("measure_ref"));
            item.quantity = CursorReader.getAmount(cursor, "quantity");

            Money originalPriceVal = CursorReader.getAmount(cursor, "original_price_with_tax");
            Money discountedPriceVal = CursorReader.getAmount(cursor, "price_with_tax");

            // The stored total_price_with_tax is used, not quantity times price, so the printed
            // line totals match what was saved.
            item.amount = CursorReader.getAmount(cursor, "amount_with_tax");

            Money itemDiscountFactor = CursorReader.getAmount(cursor, "discount_factor"); // get item discount
            Money invoiceDiscountFactor = CursorReader.getAmount(cursor, "invoice_discount_factor"); // get invoice discount

            String taxFactor = cursor.getString(cursor.getColumnIndex("tax_factor"));
            Money originalPrice = CursorReader.getAmount(cursor, "original_price");
            Money price = CursorReader.getAmount(cursor, "price");

            Money calculatedAmount = CursorReader.getAmount(cursor, "amount").divideScaledDefault(divisor);

			String accountContent = cursor.getString(cursor.getColumnIndex("acNote"));

            items.add(item);

            // Overwritten on every row; since each row carries the same invoice total, the final
            // value is that total.
            total = CursorReader.getAmount(cursor, "total_amount_with_tax");
            // For quantity 2 and price_with_tax 3.50 the SQL product is 7.00, which is divided by
            // the divisor before being added.
            totalCheck = totalCheck.add(CursorReader.getAmount(cursor, "amount_with_tax_calculated").divideScaledDefault(divisor));
            originalTotal = originalTotal.add(CursorReader.getAmount(cursor, "original_amount_with_tax").divideScaledDefault(divisor));
        }

        // The item cursor is closed before the partner query opens a second cursor on the same
        // session database.
        cursor.close();

        // check if is partner in pdv
        String sql2 = "SELECT is_in_pdv "
                + " FROM " + "tRA_Move" + " i "
                + " JOIN " + "tRA_SetSubj" + " p ON i.partner_id = p.partner_id "
                + " WHERE i.invoice_id = ? ";
        // Reuses args, so the partner lookup uses the same invoice_id value as the item query.
        Cursor cursor2 = session.openDatabase().rawQuery(sql2, args);
        if (cursor2.moveToFirst()) {
            CursorReader.getBoolean(cursor2, "is_in_pdv");
        }
        cursor2.close();


        originalTotal.subtract(totalCheck).roundToPolicyScale();

        total.subtract(totalCheck).roundToDefaultScale();
    }
}
