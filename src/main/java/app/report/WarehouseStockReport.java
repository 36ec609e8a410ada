/*
 * Lists the stock of warehouse-tracked products in one warehouse, optionally narrowed by a name
 * substring and a product category. It renders that stock as a fixed-column table at three paper
 * widths, or as string maps keyed column1 to column7. loadItems, or loadAllItems, must run first:
 * it replaces items with fresh query results, and the print methods, getTotal and toRows all
 * iterate that list. Each row's value is quantity times tax-inclusive price. The printed tables
 * round that value to the policy scale, while getTotal and toRows use the unrounded product.
 */
package app.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;

import app.db.CursorReader;
import db.DbSession;
import app.money.Money;

import java.util.ArrayList;
import java.util.HashMap;

import static app.util.FormatUtil.formatMoney;
import static app.util.FormatUtil.isBlank;

public class WarehouseStockReport extends ReceiptFormatter {

    /**
     * One query row; quantity and price are read as Money, and isForSale keeps the raw is_for_sale
     * flag text.
     */
    public class StockItem {
        public String code;
        public String name;
        public Money quantity;
        public Money price;
        public String measure;
        public String isForSale;
    }
    
    /**
     * Null until a load runs, and replaced, not appended to, by each load.
     */
    public ArrayList<StockItem> items;

    @Override
    public void printNarrow(ReportBuilder rb) {
        rb.printLine("");
        rb.printDashLine();
        // Header widths add up to 64 characters, and only the total label is padded on the left so
        // it lines up at the right edge.
        String LINE = "";
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_code),7);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_name),18);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_measure),7);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_quantity),15);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.label_price),7);
        LINE+=ReportBuilder.padLeft(rb.getResourceString(R.string.label_total),10);
        rb.printLine(LINE);
        rb.printDashLine();
        ColumnLayout columnLayout = new ColumnLayout(rb,0,7,25,0,15,23);
        // Only the sixth column, the total, gets a different alignment flag, matching its
        // left-padded header.
        columnLayout.setAlignments(0,0,0,0,0,1);
        for (StockItem item : items) {
            // Nulls in code, name and measure become empty strings here without touching the item;
            // quantity and price are dereferenced, so both must be non-null.
            columnLayout.addRow(item.code==null?"":item.code, item.name==null?"":item.name, item.measure==null?"":item.measure,item.quantity,item.price.roundToPolicyScale(),item.quantity.multiply(item.price).roundToPolicyScale());
        }
        rb.printLine("");
    }

    @Override
    public void printMedium(ReportBuilder rb) {
        rb.printLine("");
        rb.printDashLine();
        String LINE = "";
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_code),10);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_name),22);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_measure),10);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_quantity),16);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.label_price),12);
        LINE+=ReportBuilder.padLeft(rb.getResourceString(R.string.label_total),14);
        rb.printLine(LINE);
        rb.printDashLine();
        ColumnLayout columnLayout = new ColumnLayout(rb,0,10,32,0,16,28);
        columnLayout.setAlignments(0,0,0,0,0,1);
        for (StockItem item : items) {
            // Unlike the narrow layout, this writes "" back into the item, so a later toRows sees
            // "" instead of null; name and measure pass through unchanged.
            if (item.code==null) item.code="";
            columnLayout.addRow(item.code, item.name, item.measure,item.quantity,item.price.roundToPolicyScale(),item.quantity.multiply(item.price).roundToPolicyScale());    
        }
        rb.printLine("");
    }

    @Override
    public void printWide(ReportBuilder rb) {
        rb.printLine("");
        rb.printDashLine();
        String LINE = "";
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_code),10);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_name),30);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_measure),7);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.report_quantity),13);
        LINE+=ReportBuilder.padRight(rb.getResourceString(R.string.label_price),8);
        LINE+=ReportBuilder.padLeft(rb.getResourceString(R.string.label_total),11);
        rb.printLine(LINE);
        rb.printDashLine();
        ColumnLayout columnLayout = new ColumnLayout(rb,0,10,40,47,60,70);
        columnLayout.setAlignments(0,0,0,0,0,1);
        for (StockItem item : items) {
            // As in the medium layout, a null code is replaced in the item itself.
            if (item.code==null) item.code="";
            columnLayout.addRow(item.code, item.name, item.measure,item.quantity,item.price.roundToPolicyScale(),item.quantity.multiply(item.price).roundToPolicyScale());
        }
        rb.printLine("");
    }

    public void loadItems(long warehouseId, String filter, Long categoryId) {
        items = new ArrayList<>();
        Cursor c;
        // Placeholders and arguments are added in the same order: warehouse, then name pattern,
        // then category. For filter "mil" and category 5, args become the warehouse id, "%mil%"
        // and "5". The inner join on category drops products with no matching category row, while
        // the left join on measure keeps products with no unit, which leaves measure null.
        String sql = "SELECT p.code, p.name, p.is_for_sale, wi.quantity, m.measure_ref, p.price_with_tax" +
                " FROM tRA_SetItem p" +
                " JOIN tRA_Stock wi on p.product_id=wi.product_id " +
                        " JOIN tRA_SetItemCateg pc on p.product_category_id=pc.product_category_id  "+
                        " LEFT JOIN tRA_SetUM m on p.measure_id=m.measure_id" +
                " WHERE warehouse_id = ?" +
                " AND p.is_track_warehouse = 'Y'" +
                (filter!=null&&!isBlank(filter)?" AND p.name LIKE ? ":"") +
                (categoryId!=null?" AND pc.product_category_id = ? ":"") +
                " ORDER BY p.name";
        ArrayList<String> args = new ArrayList<>();
        args.add(Long.toString(warehouseId));
        if (filter!=null&&!isBlank(filter)) {
            args.add("%"+filter+"%");
        }
        if (categoryId!=null) {
            args.add(Long.toString(categoryId));
        }
        c = DbSession.getSession().openDatabase().rawQuery(sql,args.toArray(new String[]{}));
        // The loop starts at moveToFirst and stops when moveToNext returns false, so an empty
        // result leaves items empty.
        for (boolean hasData=c.moveToFirst();hasData;hasData=c.moveToNext()) {
            StockItem item = new StockItem();
            item.code = CursorReader.getString(c,"code");
            item.name = CursorReader.getString(c,"name");
            item.quantity = CursorReader.getAmount(c,"quantity");
            item.measure = CursorReader.getString(c,"measure_ref");
            item.isForSale = CursorReader.getString(c,"is_for_sale");
            item.price = CursorReader.getAmount(c,"price_with_tax");
            items.add(item);
        }
        // The cursor is closed only after every row has been copied into items.
        c.close();
    }

    public Money getTotal()  {
        // Sums unrounded quantity times price starting from zero, so an empty list totals
        // Money.ZERO.
        Money total= Money.ZERO;
        for (StockItem item: items)
            total = total.add(item.quantity.multiply(item.price));
        return total;
    }

    public void loadAllItems(long warehouseId) {
        loadItems(warehouseId, null,null);
    }

    public ArrayList<HashMap<String,String>> toRows() {
        ArrayList<HashMap<String,String>> result = new ArrayList<>();
        for (StockItem item : items) {
            HashMap<String,String> row = new HashMap<>();
            row.put("column1",item.code);
            row.put("column2",item.name);
            row.put("column3",item.measure);
            // Only the exact flag "Y" maps to "Da"; null or any other value maps to "Ne".
            row.put("column4","Y".equals(item.isForSale)?"Da":"Ne");
            row.put("column5",formatMoney(item.quantity));
            row.put("column6",formatMoney(item.price));
            row.put("column7",formatMoney(item.quantity.multiply(item.price)));
            result.add(row);
        }
        return result;
    }
}
