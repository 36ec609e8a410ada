/*
 * Prints the item lines of one invoice as a receipt section in three widths. loadItems must run
 * first: it queries the invoice's items joined with their invoice row, fills items with name,
 * quantity and measure, and sets totalWithTax. The print methods only read items. Each one prints
 * a header of item, quantity and measure between dash lines, then one row per item with the name
 * wrapped into the first column, and closes with an equals line. The columns are 16/8/8 wide for
 * narrow, 24/9/9 for medium and 56/12/12 for wide.
 */
package app.report3;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;

import app.db.CursorReader;
import db.DbSession;

import app.money.Money;
import app.money.PolicyFactory;

import app.report.ReceiptFormatter;
import app.report.ReportBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class InvoiceItemsReport extends ReceiptFormatter {

    /**
     * Filled by loadItems, which every print method requires to have run first.
     */
    public ArrayList<InvoiceItem> items;

    /**
     * Stored invoice total with tax from total_amount_with_tax. Every joined row carries the same
     * value, and it stays zero when the invoice has no items.
     */
    public Money totalWithTax;
    /**
     * Sum over items of quantity times original price with tax, each line rounded to the invoice
     * rounding step before adding.
     */
    private Money originalTotalWithTax;

    public InvoiceItemsReport() {
        DecimalFormat df = new DecimalFormat("#0.0#");
    }
    
    @Override
    public void printNarrow(ReportBuilder b) {
        b.printDashLine();
        String line = "";
        // The header widths match the row widths below, so each value sits under its title.
        line += ReportBuilder.padRight(b.getResourceString(R.string.report_item), 16);
        line += ReportBuilder.padLeft(b.getResourceString(R.string.report_qty), 8); 
        line += ReportBuilder.padLeft(b.getResourceString(R.string.report_measure), 8);
        b.printLine(line);
        b.printDashLine();
        for (InvoiceItem item: items) {
            // Wrap long names of goods/services            
            line = "";            
            // The name is wrapped to the 16-wide item column, and the quantity is then placed in
            // an 8-wide field after it.
            line = b.formatAmountLine(b.formatWrapped("", item.productName, 16, b.getWidth()),
                    item.quantity, 8);
            line += ReportBuilder.padLeft(item.measure, 8);            
            b.printTrimmed(line);
        }
        b.printEqualsLine();
    }

    @Override
    public void printMedium(ReportBuilder b) {
        b.printDashLine();
        String line = "";
        // Medium layout: the same columns at 24/9/9.
        line += ReportBuilder.padRight(b.getResourceString(R.string.report_item), 24);
        line += ReportBuilder.padLeft(b.getResourceString(R.string.report_qty), 9); 
        line += ReportBuilder.padLeft(b.getResourceString(R.string.report_measure), 9);
        b.printLine(line);
        b.printDashLine();
        for (InvoiceItem item: items) {
            // Wrap long names of goods/services
            line = "";
            // The name is wrapped to the 24-wide column, and the quantity follows in a 9-wide
            // field.
            line = b.formatAmountLine(b.formatWrapped("", item.productName, 24, b.getWidth()),
                    item.quantity, 9);
            line += ReportBuilder.padLeft(item.measure, 9);
            b.printTrimmed(line);
        }
        b.printEqualsLine();
    }

    @Override
    public void printWide(ReportBuilder b) {
        b.printDashLine();
        String line = "";
        // Wide layout: the same columns at 56/12/12.
        line += ReportBuilder.padRight(b.getResourceString(R.string.report_item), 56);
        line += ReportBuilder.padLeft(b.getResourceString(R.string.report_qty), 12);
        line += ReportBuilder.padLeft(b.getResourceString(R.string.report_measure), 12);
        b.printLine(line);
        b.printDashLine();
        for (InvoiceItem item: items) {
            line = "";
            // Wrap long names of goods/services
            line = b.formatAmountLine(b.formatWrapped("", item.productName, 56, b.getWidth()), item.quantity, 12);
            // The measure is right-aligned in 12 columns to match the header.
            line += ReportBuilder.padLeft(item.measure, 12);
            b.printTrimmed(line);
        }
        b.printEqualsLine();
    }

    /**
     * @param invoiceId the invoiceId to load, null for the last one
     */
    public void loadItems(Long invoiceId) {
        // All results are reset on each call, so reloading for another invoice carries over no old
        // rows or sums.
        items = new ArrayList<>();
        totalWithTax = Money.ZERO;
        originalTotalWithTax = Money.ZERO;
        // Sum of the calculated item amounts with tax
        Money calculatedTotalWithTax = Money.ZERO;

        // Products such as quantity * price_with_tax are computed in SQL per item, and the invoice
        // columns are repeated on every item row through the join on invoice_id.
        String sql = "SELECT " +
                "ii.product_name, " +
                "ii.quantity, " +
                "ii.price_with_tax, " +
                "ii.original_price_with_tax, " +
                "       ii.total_price_with_tax amount_with_tax, " +
                "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, " +
                "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, " +
                "       ii.discount_factor, " +
                "       ii.measure_ref, " +
                "\t\t  i.discount_factor as invoice_discount_factor, " +
                "\t\t  ii.tax_factor," +
                "\t\t  ii.original_price," +
                "\t\t  ii.price," +
                "\t\t  ii.acNote," +
                "\t\t  ii.quantity * ii.price amount, " +
                "\t\t  i.total_amount_with_tax total_amount_with_tax "+
                "  FROM tRA_Move i " +
                "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id ";

        String[] sqlArgs;
        // A given id is bound as a parameter. With null, the subquery selects the highest
        // invoice_id and no arguments are bound.
        if(invoiceId != null){
            sql += "WHERE i.invoice_id=? ";
            sqlArgs = new String[]{ Long.toString(invoiceId) };
        } else {
            // last invoice ID
            sql += "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM " + "tRA_Move" + ") ";
            sqlArgs = null;
        }

        // Each computed line amount is rounded to this step before summing. With a step of 0.01,
        // for example, a line of 3 × 1.333 = 3.999 is rounded to that step first.
        Money decimalInvoiceRound = PolicyFactory.createPolicy().getInvoiceRounding();

        DbSession dbSession = DbSession.getSession();
        Cursor cursor = dbSession.openDatabase().rawQuery(sql, sqlArgs);
        // moveToFirst returns false when there are no rows, which leaves items empty and all sums
        // at zero.
        for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){
            InvoiceItem item = new InvoiceItem();
            item.productName = cursor.getString(cursor.getColumnIndex("product_name"));
            item.measure = cursor.getString(cursor.getColumnIndex("measure_ref"));
            item.quantity = CursorReader.getAmount(cursor, "quantity");

            Money originalPriceWithTax = CursorReader.getAmount(cursor, "original_price_with_tax");
            Money priceWithTax = CursorReader.getAmount(cursor, "price_with_tax");
            Money totalPriceWithTax = CursorReader.getAmount(cursor, "amount_with_tax");
            Money discountFactor = CursorReader.getAmount(cursor, "discount_factor");
            Money invoiceDiscountFactor = CursorReader.getAmount(cursor, "invoice_discount_factor");
            String taxFactorStr = cursor.getString(cursor.getColumnIndex("tax_factor"));
            Money original_price = CursorReader.getAmount(cursor, "original_price");
            Money price = CursorReader.getAmount(cursor, "price");
            Money amount = CursorReader.getAmount(cursor, "amount");
            amount.roundTo(decimalInvoiceRound);
            String acciseNoteStr = cursor.getString(cursor.getColumnIndex("acNote"));         

            this.items.add(item);

            // Reassigned on every row; since all rows belong to one invoice, the last row's value
            // stands.
            totalWithTax = CursorReader.getAmount(cursor, "total_amount_with_tax");

            Money amountWithTaxCalculated = CursorReader.getAmount(cursor, "amount_with_tax_calculated");

            // roundTo returns the rounded value, which is reassigned here before being added to
            // the running sum.
            amountWithTaxCalculated = amountWithTaxCalculated.roundTo(decimalInvoiceRound);
            calculatedTotalWithTax = calculatedTotalWithTax.add(amountWithTaxCalculated);

            Money totalAmountWithTaxCalculated = CursorReader.getAmount(cursor, "original_amount_with_tax");

            totalAmountWithTaxCalculated = totalAmountWithTaxCalculated.roundTo(decimalInvoiceRound);
            originalTotalWithTax = originalTotalWithTax.add(totalAmountWithTaxCalculated);
        }
        cursor.close();

        // Uses the same id selection as the item query, so sqlArgs fits its one placeholder, or is
        // null when the subquery is used.
        sql = "SELECT is_in_pdv " +
                " FROM " + "tRA_Move" + " i " +
                " JOIN " + "tRA_SetSubj" + " p ON i.partner_id = p.partner_id " +
                " WHERE i.invoice_id = " +
                (invoiceId != null ? "? " : "(SELECT MAX(invoice_id) FROM " + "tRA_Move" + ") ");

        cursor = dbSession.openDatabase().rawQuery(sql, sqlArgs);
        if(cursor.moveToFirst()){
            CursorReader.getBoolean(cursor, "is_in_pdv");
        }
        cursor.close();

        // Difference between the sums at original and at current prices with tax, e.g. 10.00 −
        // 8.50 = 1.50.
        Money discount = this.originalTotalWithTax.subtract(calculatedTotalWithTax);
        discount.roundToPolicyScale();

        // TODO use those values
        Money totalDiscount = totalWithTax.subtract(calculatedTotalWithTax);
        totalDiscount.roundToDefaultScale();
    }

    /**
     * One printed row; it is an inner class, so each instance is tied to a report object.
     */
    public class InvoiceItem {
        public Money quantity;
        public String productName;
        public String measure;
    }

}
