/*
 * Loads the stock of one warehouse from the local database, optionally narrowed by a product-name
 * substring and a category, then renders those rows as a printed report at three line widths, as
 * row maps for a GUI list, or as a single value total. filterQuery must run first, because every
 * other method reads the items list it fills, and reportQuery is filterQuery with both filters
 * off. Each row's value is its quantity multiplied by its price with tax.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportWarehouseState extends BaseReport {
    /**
     * Holds the rows from the latest filterQuery call and is replaced by a new list on every call.
     * It is null until the first query.
     */
    public ArrayList<StavkaSkladista> items;

    public void reportQuery(long warehouseId) {
        filterQuery(warehouseId, null, null);
    }

    public void filterQuery(long warehouseId, String productName, Long categoryID) {
        items = new ArrayList<>();

        // Only products flagged 'Y' for warehouse tracking are listed. The LIKE and category
        // clauses are appended under the same tests that add their arguments below, so
        // placeholders and arguments stay in order. For example, name "sol" with category 3 gives
        // the arguments [warehouseId, "%sol%", "3"].
        String sql = "SELECT p.code, p.name, p.is_for_sale, wi.quantity, m.measure_ref, p.price_with_tax " +
                "FROM tRA_SetItem p " +
                "JOIN tRA_Stock wi on p.product_id=wi.product_id  " +
                "JOIN tRA_SetItemCateg pc on p.product_category_id=pc.product_category_id   " +
                "LEFT JOIN tRA_SetUM m on p.measure_id=m.measure_id " +
                "WHERE warehouse_id = ?" +
                " AND p.is_track_warehouse = 'Y'" +
                (productName != null && !Format.isEmpty(productName) ? " AND p.name LIKE ? " : "") +
                (categoryID != null ? " AND pc.product_category_id = ? " : "") +
                " ORDER BY p.name";

        ArrayList<String> argsArray = new ArrayList<String>();
        argsArray.add(Long.toString(warehouseId));
        if (productName != null && !Format.isEmpty(productName))
            argsArray.add("%" + productName + "%");
        if (categoryID != null)
            argsArray.add(Long.toString(categoryID));
        // Passing an empty array makes toArray return a String array sized to the list.
        String[] args = new String[0];
        args = argsArray.toArray(args);

        DbSession dbSession = DbSession.getSession();
        Cursor cursor = dbSession.soloDb().rawQuery(sql, args);
        // moveToFirst returns false on an empty result, so the loop body never runs and items
        // stays empty.
        for (boolean hasRows = cursor.moveToFirst(); hasRows; hasRows = cursor.moveToNext()) {
            StavkaSkladista StavkaSkladista = new StavkaSkladista();
            StavkaSkladista.sifra = DbUtil.getString(cursor, "code");
            StavkaSkladista.name = DbUtil.getString(cursor, "name");
            StavkaSkladista.quantity = DbUtil.getBDecimal0(cursor, "quantity");
            StavkaSkladista.measure_ref = DbUtil.getString(cursor, "measure_ref");
            StavkaSkladista.is_for_sale = DbUtil.getString(cursor, "is_for_sale");
            StavkaSkladista.price_with_tax = DbUtil.getBDecimal0(cursor, "price_with_tax");
            items.add(StavkaSkladista);
        }
        cursor.close();
    }

    @Override
    public void prepareFor32(ReportBuilder rb) {
        rb.addText("");
        rb.addLine();

        String row = "";
        row += ReportBuilder.padRight(rb.getString(R.string.report_code), 7);
        row += ReportBuilder.padRight(rb.getString(R.string.report_name), 18);
        row += ReportBuilder.padRight(rb.getString(R.string.report_measure), 7);
        row += ReportBuilder.padRight(rb.getString(R.string.report_quantity), 15);
        row += ReportBuilder.padRight(rb.getString(R.string.label_price), 7);
        row += ReportBuilder.padLeft(rb.getString(R.string.label_total), 10);
        rb.addText(row);

        rb.addLine();
        // The offsets 7 and 25 equal the running header widths 7 and 7+18, which keeps code and
        // name under their headings. Only the last column gets alignment 1, matching the padLeft
        // used for the total heading.
        Columns columns = new Columns(rb, 0, 7, 25, 0, 15, 23);
        columns.setAlignements(0, 0, 0, 0, 0, 1);

        for (StavkaSkladista item : items) {
            // Null text fields print as empty strings. The total is computed from the unrounded
            // quantity and price and rounded only afterwards, so 3 × 2.50 is rounded from 7.50
            // rather than from 3 × a rounded price.
            columns.build(
                    item.sifra                  != null ? item.sifra        : "",
                    item.name                   != null ? item.name         : "",
                    item.measure_ref            != null ? item.measure_ref  : "",
                    item.quantity,
                    item.price_with_tax.roundI(),
                    item.quantity.multiply(item.price_with_tax).roundI()
            );
        }
        rb.addText("");
    }

    @Override
    public void prepareFor42(ReportBuilder rb) {
        rb.addText("");
        rb.addLine();

        String row = "";
        row += ReportBuilder.padRight(rb.getString(R.string.report_code), 10);
        row += ReportBuilder.padRight(rb.getString(R.string.report_name), 22);
        row += ReportBuilder.padRight(rb.getString(R.string.report_measure), 10);
        row += ReportBuilder.padRight(rb.getString(R.string.report_quantity), 16);
        row += ReportBuilder.padRight(rb.getString(R.string.label_price), 12);
        row += ReportBuilder.padLeft(rb.getString(R.string.label_total), 14);
        rb.addText(row);

        rb.addLine();
        // The offsets 10 and 32 follow the header widths 10 and 10+22 used above.
        Columns columns = new Columns(rb, 0, 10, 32, 0, 16, 28);
        columns.setAlignements(0, 0, 0, 0, 0, 1);

        for (StavkaSkladista StavkaSkladista : items) {
            // Only the code is defaulted, and it is written back into the stored item, so later
            // renders and prepareForGUI see "" instead of null. Name and measure are passed
            // through as stored.
            if (StavkaSkladista.sifra == null)
                StavkaSkladista.sifra = "";
            columns.build(
                    StavkaSkladista.sifra,
                    StavkaSkladista.name,
                    StavkaSkladista.measure_ref,
                    StavkaSkladista.quantity,
                    StavkaSkladista.price_with_tax.roundI(),
                    StavkaSkladista.quantity.multiply(StavkaSkladista.price_with_tax).roundI()
            );
        }

        rb.addText("");
    }

    public ArrayList<HashMap<String, String>> prepareForGUI() {
        ArrayList<HashMap<String, String>> report = new ArrayList<>();

        for (StavkaSkladista StavkaSkladista : items) {
            HashMap<String, String> row = new HashMap<>();
            row.put("column1", StavkaSkladista.sifra);
            row.put("column2", StavkaSkladista.name);
            row.put("column3", StavkaSkladista.measure_ref);
            // Only the exact value "Y" shows "Da". Any other value, including null, shows "Ne".
            row.put("column4", "Y".equals(StavkaSkladista.is_for_sale) ? "Da" : "Ne");
            // The quantity is also formatted with the currency formatter, like the two money
            // columns.
            row.put("column5", Format.localCurrency(StavkaSkladista.quantity));
            row.put("column6", Format.localCurrency(StavkaSkladista.price_with_tax));
            row.put("column7", Format.localCurrency(StavkaSkladista.quantity.multiply(StavkaSkladista.price_with_tax)));
            report.add(row);
        }
        return report;
    }

    /**
     * Sums quantity × price with tax over every loaded row without rounding, and returns ZERO when
     * no rows are loaded. For example, rows 2 × 1.50 and 4 × 0.25 give 4.00.
     */
    public BDecimal getTotalsForSelectedItems() {
        BDecimal total_price = BDecimal.ZERO;
        for (StavkaSkladista StavkaSkladista : items) {
            total_price = total_price.add(StavkaSkladista.quantity.multiply(StavkaSkladista.price_with_tax));
        }
        return total_price;
    }

    @Override
    public void prepareFor80(ReportBuilder rb) {
        rb.addText("");
        rb.addLine();

        String row = "";
        row += ReportBuilder.padRight(rb.getString(R.string.report_code), 10);
        row += ReportBuilder.padRight(rb.getString(R.string.report_name), 30);
        row += ReportBuilder.padRight(rb.getString(R.string.report_measure), 7);
        row += ReportBuilder.padRight(rb.getString(R.string.report_quantity), 13);
        row += ReportBuilder.padRight(rb.getString(R.string.label_price), 8);
        row += ReportBuilder.padLeft(rb.getString(R.string.label_total), 11);
        rb.addText(row);

        rb.addLine();
        // The offsets 10, 40 and 47 are the running header widths 10, 10+30 and 40+7, and 60 is
        // 47+13.
        Columns columns = new Columns(rb, 0, 10, 40, 47, 60, 70);
        columns.setAlignements(0, 0, 0, 0, 0, 1);

        for (StavkaSkladista StavkaSkladista : items) {
            if (StavkaSkladista.sifra == null)
                StavkaSkladista.sifra = "";
            columns.build(
                    StavkaSkladista.sifra,
                    StavkaSkladista.name,
                    StavkaSkladista.measure_ref,
                    StavkaSkladista.quantity,
                    StavkaSkladista.price_with_tax.roundI(),
                    StavkaSkladista.quantity.multiply(StavkaSkladista.price_with_tax).roundI()
            );
        }

        rb.addText("");
    }

    /**
     * Holds one row of the stock query. sifra receives the product's code column, and is_for_sale
     * keeps the raw flag that prepareForGUI turns into Da or Ne.
     */
    public class StavkaSkladista {
        public String  sifra;
        public String  name;
        public BDecimal quantity;
        public String  measure_ref;
        public String is_for_sale;
        public BDecimal price_with_tax;
    }

}
