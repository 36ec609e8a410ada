/*
 * Loads the line items of one invoice, or of the row with the highest invoice_id when no id is
 * given, and prints them as a product, quantity and measure table in three widths. load must run
 * before any print method, because the printers loop over the items list that load fills. load
 * also works out the invoice totals and the partner flag from the same queries. The three print
 * methods differ only in column widths. Each puts a dash line above and below the header and a
 * double line after the last item.
 */
package app.invoice2;

import app.money.BillingFactory;
import app.money.Money;

import app.report.ReportBase;
import app.report.ReportBuilder;

import db.CursorValues;
import db.DbSession;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The public fields items, invoiceTotal and taxAmount are null until load assigns them.
 */
public class InvoiceItems extends ReportBase {

    private NumberFormat format = new DecimalFormat("#0.0#");

    public ArrayList<InvoiceItem> items;
    /**
     * Read from the invoice header column, which is repeated on every joined row, so the value
     * from the last row is kept. It stays zero when the invoice has no items.
     */
    public Money invoiceTotal;
    /**
     * The stored invoice total minus the sum of the per-line quantity × price_with_tax amounts,
     * computed at the end of load.
     */
    public Money taxAmount;
    /**
     * Running sum of quantity × original_price_with_tax over all lines, with each term passed
     * through dividePrecision with the rounding amount.
     */
    private Money originalTotal;
    /**
     * Set from the partner's is_in_pdv column. It is left unchanged when the invoice has no
     * matching partner row.
     */
    private boolean inPdv;
    /**
     * originalTotal minus the calculated line total, rounded to the standard scale.
     */
    private Money discountAmount;

    @Override
    public void printCompact(ReportBuilder builder) {
        builder.appendDashLine();

        StringBuilder header = new StringBuilder();
        // The header columns are 16 + 8 + 8, giving a 32-character row. The item rows below use
        // the same widths, so values line up under their headings.
        header.append(ReportBuilder.padRight(builder.getResourceString(R.string.product), 16));
        header.append(ReportBuilder.padLeft(builder.getResourceString(R.string.quantity), 8));
        header.append(ReportBuilder.padLeft(builder.getResourceString(R.string.measurement), 8));
        builder.addLine(header.toString());

        builder.appendDashLine();

        for (InvoiceItem item : items) {
            StringBuilder line = new StringBuilder();

            // formatWrapped gets an empty prefix, the 16-character column width and the builder's
            // line width. The quantity is then appended in an 8-character field and the measure in
            // another 8.
            String wrappedValue = builder.formatWrapped("", item.productName, 16, builder.getLineWidth());
            line.append(builder.appendAmount(wrappedValue, item.quantity, 8));
            line.append(ReportBuilder.padLeft(item.measureRef, 8));

            builder.addTrimmedLine(line.toString());
        }

        // A double line closes the table and separates it from the next section the caller prints.
        builder.appendDoubleLine();
    }

    @Override
    public void printWide(ReportBuilder builder) {
        builder.appendDashLine();

        StringBuilder header = new StringBuilder();
        // Same layout as the compact table with wider columns: 24 + 9 + 9 = 42 characters.
        header.append(ReportBuilder.padRight(builder.getResourceString(R.string.product), 24));
        header.append(ReportBuilder.padLeft(builder.getResourceString(R.string.quantity), 9));
        header.append(ReportBuilder.padLeft(builder.getResourceString(R.string.measurement), 9));
        builder.addLine(header.toString());

        builder.appendDashLine();

        for (InvoiceItem item : items) {
            StringBuilder line = new StringBuilder();

            String wrappedValue = builder.formatWrapped("", item.productName, 24, builder.getLineWidth());
            line.append(builder.appendAmount(wrappedValue, item.quantity, 9));
            line.append(ReportBuilder.padLeft(item.measureRef, 9));

            builder.addTrimmedLine(line.toString());
        }

        builder.appendDoubleLine();
    }

    @Override
    public void printFull(ReportBuilder builder) {
        builder.appendDashLine();

        StringBuilder header = new StringBuilder();
        // Full width uses 56 + 12 + 12 = 80 characters, with the same column order.
        header.append(ReportBuilder.padRight(builder.getResourceString(R.string.product), 56));
        header.append(ReportBuilder.padLeft(builder.getResourceString(R.string.quantity), 12));
        header.append(ReportBuilder.padLeft(builder.getResourceString(R.string.measurement), 12));
        builder.addLine(header.toString());

        builder.appendDashLine();

        for (InvoiceItem item : items) {
            StringBuilder line = new StringBuilder();

            String wrappedValue = builder.formatWrapped("", item.productName, 56, builder.getLineWidth());
            line.append(builder.appendAmount(wrappedValue, item.quantity, 12));
            line.append(ReportBuilder.padLeft(item.measureRef, 12));

            builder.addTrimmedLine(line.toString());
        }

        builder.appendDoubleLine();
    }

    /**
     * Resets all results and then reads one row per item, so calling it again replaces earlier
     * data instead of appending to it. A null id selects the invoice with the largest invoice_id
     * in tRA_Move.
     */
    public void load(Long invoiceId) {
        items = new ArrayList<>();
        Money total = Money.ZERO;
        invoiceTotal = Money.ZERO;
        // These are reset so a reload starts from zero. originalTotal accumulates in the loop
        // below.
        taxAmount = originalTotal = Money.ZERO;

        String sql;
        String[] args = new String[1];

        // Both branches select the same columns. Only the WHERE clause differs: a bound ?
        // parameter here, a MAX(invoice_id) subquery below.
        if (invoiceId != null) {
            args[0] = Long.toString(invoiceId);
            sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax," +
                       "        ii.total_price_with_tax amount_with_tax," +
                       "        ii.quantity * ii.price_with_tax amount_with_tax_calculated," +
                       "        ii.quantity * ii.original_price_with_tax original_amount_with_tax," +
                       "        ii.discount_factor," +
                       "        ii.measure_ref, " +
                     "\t\t  i.discount_factor as invoice_discount_factor, " +
                     "\t\t  ii.tax_factor," +
                     "\t\t  ii.original_price," +
                     "\t\t  ii.price," +
                     "\t\t  ii.acNote," +
                     "\t\t  ii.quantity * ii.price amount, " +
                    "\t\t  i.total_amount_with_tax total_amount_with_tax " +
                    "  FROM tRA_Move i " +
                    "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                    "WHERE i.invoice_id=? ";
        } else {
            sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax," +
                       "        ii.total_price_with_tax amount_with_tax," +
                       "        ii.quantity * ii.price_with_tax amount_with_tax_calculated," +
                       "        ii.quantity * ii.original_price_with_tax original_amount_with_tax," +
                       "        ii.discount_factor," +
                       "        ii.measure_ref, " +
                    "\t\t  i.discount_factor as invoice_discount_factor, " +
                    "\t\t  ii.tax_factor," +
                    "\t\t  ii.original_price," +
                    "\t\t  ii.price," +
                    "\t\t  ii.acNote," +
                    "\t\t  ii.quantity * ii.price amount, " +
                    "\t\t  i.total_amount_with_tax total_amount_with_tax " +
                    "  FROM tRA_Move i " +
                    "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                    "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM " + "tRA_Move" + ") ";
            // args is set to null so rawQuery gets no bind values for a statement with no
            // placeholder. The second query below also checks args to choose between ? and the
            // subquery, so the two must stay in step.
            args = null;
        }

        // The rounding amount is fetched once and applied to every computed amount in the loop.
        Money rounding = BillingFactory.createRoundingPolicy().getAmount();
        DbSession session = DbSession.getSession();

        Cursor cursor = session.openDatabase().rawQuery(sql, args);
        // moveToFirst returns false for an empty result, which leaves items empty and all totals
        // zero.
        boolean hasMore = cursor.moveToFirst();

        while (hasMore) {
            InvoiceItem item = new InvoiceItem();

            item.productName = cursor.getString(cursor.getColumnIndex("product_name"));
            item.measureRef = cursor.getString(cursor.getColumnIndex("measure_ref"));
            item.quantity = CursorValues.readEntity(cursor, "quantity");
            item.originalPriceWithTax = CursorValues.readEntity(cursor, "original_price_with_tax");
            item.priceWithTax = CursorValues.readEntity(cursor, "price_with_tax");
            item.amountWithTax = CursorValues.readEntity(cursor, "amount_with_tax");
            item.discountFactor = CursorValues.readEntity(cursor, "discount_factor");
            item.invoiceDiscountFactor = CursorValues.readEntity(cursor, "invoice_discount_factor");
            item.taxFactor = cursor.getString(cursor.getColumnIndex("tax_factor"));

            item.originalPrice = CursorValues.readEntity(cursor, "original_price");
            item.price = CursorValues.readEntity(cursor, "price");
            // The net line amount is quantity × price from SQL, passed through dividePrecision
            // with the rounding amount. The stored per-line total is read unchanged into
            // amountWithTax above.
            item.amount = CursorValues.readEntity(cursor, "amount").dividePrecision(rounding);
            item.note = cursor.getString(cursor.getColumnIndex("acNote"));

            items.add(item);

            // Overwritten on each row. The value comes from the invoice header, so every row
            // carries the same one.
            invoiceTotal = CursorValues.readEntity(cursor,"total_amount_with_tax");

            // This total is built from the SQL product quantity × price_with_tax, not from the
            // stored total_price_with_tax column. Its difference from invoiceTotal is what ends up
            // in taxAmount.
            total = total.add(CursorValues.readEntity(cursor,"amount_with_tax_calculated").dividePrecision(rounding));
            originalTotal = originalTotal.add(CursorValues.readEntity(cursor,"original_amount_with_tax").dividePrecision(rounding));

            hasMore = cursor.moveToNext();
        }

        // The cursor is closed before the variable is reused for the partner query.
        cursor.close();

        // Joins the invoice to tRA_SetSubj by partner_id, so an invoice without a partner gives no
        // row.
        cursor = session.openDatabase().rawQuery("SELECT is_in_pdv " +
                " FROM tRA_Move i " +
                " JOIN tRA_SetSubj p ON i.partner_id = p.partner_id " +
                " WHERE i.invoice_id = " + (args != null ? "?" : "(SELECT MAX(invoice_id) FROM tRA_Move)") + " ", args);

        if (cursor.moveToFirst())
            inPdv = CursorValues.readBoolean(cursor, "is_in_pdv");

        cursor.close();
        // differences between the summed item amounts and the original / stored invoice totals
        discountAmount = originalTotal.subtract(total).roundToStandardScale();
        // Example: an invoice total of 125.00 and a calculated line total of 100.00 give a
        // taxAmount of 25.00 before roundToPrecision.
        taxAmount = invoiceTotal.subtract(total).roundToPrecision();
    }

    /**
     * Plain holder for one row of the item query. It is an inner, non-static class, so each
     * instance is tied to the InvoiceItems that created it.
     */
    public class InvoiceItem {
        public String productName;
        public Money quantity;
        public Money originalPriceWithTax;
        public Money originalPrice;
        public Money priceWithTax;
        public Money price;
        public Money amountWithTax;
        public Money amount;
        public String measureRef;
        public Money discountFactor;
        public Money invoiceDiscountFactor;
        public String taxFactor;
        public String note;
    }

}
