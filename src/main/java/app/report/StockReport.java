/*
 * Loads the stock of one warehouse from the local database and renders it as a report, a money
 * total or table rows. loadItems runs a SQL join over products, stock, categories and units, and
 * fills the items list. The three print layouts, total and toRows all iterate that list, so
 * loadItems or loadForWarehouse must run first. Each printed row shows code, name, unit, quantity,
 * unit price and amount, where the amount is quantity times price.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import android.database.Cursor;

import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;

import java.util.ArrayList;
import java.util.HashMap;

public class StockReport extends ReportBase {

  /**
   * One result row; quantity and price are Money values read from the cursor, and code, name and
   * unit may be null.
   */
  public class StockItem {

    public String code;
    public String name;
    public String measureRef;
    public Money quantity;
    public Money price;
    public String isForSale;
  }

  /**
   * Null until loadItems runs; each load replaces it with a new list.
   */
  public ArrayList<StockItem> items;

  /**
   * Header labels are padded to fixed widths with the amount label right-aligned, then rows go
   * through a TableWriter with only the last column right-aligned.
   */
  @Override
  public void printCompact(ReportBuilder printer) {

    printer.addLine("");

    printer.appendDashLine();

    StringBuilder sb = new StringBuilder();

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.code), 7));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.name), 18));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.unit), 7));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.quantity), 15));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.price), 7));

    sb.append(ReportBuilder.padLeft(printer.getResourceString(R.string.amount), 10));

    printer.addLine(sb.toString());

    printer.appendDashLine();

    Integer[] cols = new Integer[]{0, 7, 25, 0, 15, 23};
    TableWriter writer = new TableWriter(printer, cols);
    writer.setAlignments(new Integer[]{writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_RIGHT});

    for (StockItem item : this.items) {
      // Null text fields are replaced with "" only for this call and the item is left unchanged.
      // The amount multiplies the unrounded price and rounds afterwards.
      writer.writeRow((item.code == null ? "" : item.code), (item.name == null ? "" : item.name), (item.measureRef == null ? "" : item.measureRef), item.quantity, item.price.roundToStandardScale(), item.quantity.multiply(item.price).roundToStandardScale());

    }

    printer.addLine("");
  }

  /**
   * Same shape as the compact layout with wider header fields; a null code is overwritten with ""
   * on the item itself, so it stays changed after printing.
   */
  @Override
  public void printWide(ReportBuilder printer) {

    printer.addLine("");

    printer.appendDashLine();

    StringBuilder sb = new StringBuilder();

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.code), 10));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.name), 22));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.unit), 10));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.quantity), 16));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.price), 12));

    sb.append(ReportBuilder.padLeft(printer.getResourceString(R.string.amount), 14));

    printer.addLine(sb.toString());

    printer.appendDashLine();

    Integer[] cols = new Integer[]{0, 10, 32, 0, 16, 28};
    TableWriter writer = new TableWriter(printer, cols);
    writer.setAlignments(new Integer[]{writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_RIGHT});

    for (StockItem item : this.items) {

      if (item.code == null) {
        item.code = "";
      }

      writer.writeRow(item.code, item.name, item.measureRef, item.quantity, item.price.roundToStandardScale(), item.quantity.multiply(item.price).roundToStandardScale());

    }

    printer.addLine("");
  }

  /**
   * Column starts 0, 10, 40, 47, 60 and 70 give text widths of 9, 29, 6, 12 and 9, with one
   * separating space each, and the last column spans 80 - 70 = 10.
   */
  @Override
  public void printFull(ReportBuilder printer) {

    printer.addLine("");

    printer.appendDashLine();

    StringBuilder sb = new StringBuilder();
    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.code), 10));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.name), 30));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.unit), 7));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.quantity), 13));

    sb.append(ReportBuilder.padRight(printer.getResourceString(R.string.price), 8));

    sb.append(ReportBuilder.padLeft(printer.getResourceString(R.string.amount), 11));

    printer.addLine(sb.toString());

    printer.appendDashLine();

    Integer[] cols = new Integer[]{0, 10, 40, 47, 60, 70};
    TableWriter writer = new TableWriter(printer, cols);
    writer.setAlignments(new Integer[]{writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_LEFT, writer.ALIGN_RIGHT});

    for (StockItem item : this.items) {
      if (item.code == null) {
        item.code = "";
      }
      writer.writeRow(item.code, item.name, item.measureRef, item.quantity, item.price.roundToStandardScale(), item.quantity.multiply(item.price).roundToStandardScale());
    }

    printer.addLine("");
  }

  /**
   * Builds the query with optional clauses and adds arguments in the same order as their
   * placeholders: warehouse, then name pattern, then category. Only products marked for warehouse
   * tracking are included. The inner join on category drops products with no matching category,
   * and the left join on unit leaves measure_ref null when no unit matches. Rows come back ordered
   * by name.
   */
  public void loadItems(long warehouseId, String columnFilter, Long categoryId) {

    this.items = new ArrayList<StockItem>();

    String sql = "SELECT p.code, p.name, p.is_for_sale, wi.quantity, m.measure_ref, p.price_with_tax" +
            " FROM tRA_SetItem p JOIN tRA_Stock wi" +
            " on p.product_id=wi.product_id " +
            " JOIN tRA_SetItemCateg pc on p.product_category_id=pc.product_category_id  " +
            " LEFT JOIN tRA_SetUM m on p.measure_id=m.measure_id" +
            " WHERE warehouse_id = ? AND p.is_track_warehouse = 'Y'" +
            ((columnFilter != null && !Format.isEmpty(columnFilter)) ? " AND p.name LIKE ? " : "") +
            ((categoryId != null) ? " AND pc.product_category_id = ? " : "") +
            " ORDER BY p.name";

    ArrayList<String> args = new ArrayList<String>();
    args.add(Long.toString(warehouseId));

    if (columnFilter != null && !Format.isEmpty(columnFilter)) {
      // The filter is wrapped for a substring LIKE match, e.g. "milk" becomes "%milk%".
      args.add("%" + columnFilter + "%");
    }
    if (categoryId != null) {
      args.add(Long.toString(categoryId));
    }

    String[] columnArgs = args.toArray(new String[0]);

    Cursor c = DbSession.getSession().openDatabase().rawQuery(sql, columnArgs);

    // moveToFirst returns false on an empty result, so items is then left as an empty list.
    for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {

      StockItem item = new StockItem();
      item.code = CursorValues.readString(c, "code");
      item.name = CursorValues.readString(c, "name");
      item.quantity = CursorValues.readEntity(c, "quantity");
      item.measureRef = CursorValues.readString(c, "measure_ref");
      item.isForSale = CursorValues.readString(c, "is_for_sale");
      item.price = CursorValues.readEntity(c, "price_with_tax");
      this.items.add(item);
    }

    c.close();

  }

  /**
   * Sums quantity times price without rounding, so it can differ slightly from the sum of the
   * per-row amounts, which are rounded. With no items it returns Money.ZERO.
   */
  public Money total() {
    Money total = Money.ZERO;
    for (StockItem item : this.items) {
      total = total.add(item.quantity.multiply(item.price));
    }
    return total;
  }

  /**
   * Each row is a map keyed column1 to column7, in the order code, name, unit, for-sale flag,
   * quantity, price and amount.
   */
  public ArrayList<HashMap<String, String>> toRows() {
    ArrayList<HashMap<String, String>> tableRows = new ArrayList<HashMap<String, String>>();

    for (StockItem item : this.items) {
      HashMap<String, String> row = new HashMap<String, String>();
      row.put("column1", item.code);
      row.put("column2", item.name);
      row.put("column3", item.measureRef);
      // Only the exact value "Y" maps to "Da"; null or any other value gives "Ne".
      row.put("column4", ("Y".equals(item.isForSale) ? "Da" : "Ne"));
      // The quantity is also formatted with the currency formatter, the same as price and amount.
      row.put("column5", Format.localCurrency(item.quantity));
      row.put("column6", Format.localCurrency(item.price));

      row.put("column7", Format.localCurrency(item.quantity.multiply(item.price)));
      tableRows.add(row);
    }

    return tableRows;
  }

  /**
   * Loads every tracked product in the warehouse, with no name or category filter.
   */
  public void loadForWarehouse(long warehouseId) {
    loadItems(warehouseId, null, null);
  }
}
