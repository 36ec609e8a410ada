/*
 * Renders a blank counting sheet for a stored inventory. It has the same title, user and
 * start-date header as the full inventory report, then one row per item with product name, measure
 * and five underscores in the entry column for the counted amount to be written by hand. No stock,
 * surplus, deficit, confirm date or signature block is written. The constructor loads the
 * inventory once; preview copies the builder's text into the inherited buffer, and export runs
 * preview before printing.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import app.model.Inventory;
import app.model.InventoryItem;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;
import eu.ralsaren.pantheonra.util.Format;
import java.util.ArrayList;

public class InventoryReportCompact extends ReportBase implements Printable {
    private Inventory inventory;
    private ArrayList<InventoryItem> items;

    public InventoryReportCompact(long id) {
        loadInventory(id);
    }

    @Override
    public void preview(ReportBuilder w) {
        // The buffer is cleared first so repeated previews replace the builder text instead of
        // appending to it.
        w.logBuffer();

        // clear the buffer
        buffer.setLength(0);

        // append the source to the buffer
        buffer.append(w.getText());
    }

    @Override
    public void export(ReportBuilder w) throws PrinterException {
        // preview runs first so the buffer matches what is printed.
        preview(w);
        new PrintController().printReport(w, DrawerOpenOption.SKIP);
    }

    @Override
    public void printCompact(ReportBuilder w) {
        w.appendDashLine();
        w.addCentered(w.getResourceString(R.string.report_inventory_title), ' ');
        w.addCentered(inventory.ref, ' ');
        w.appendDashLine();

        TableWriter ref = new TableWriter(w, 0, 10);
        ref.setAlignments(0, 1);
        ref.writeRow(w.getResourceString(R.string.field_user_name) + ":", inventory.userName);
        ref.writeRow(w.getResourceString(R.string.report_inventory_start) + ":", Format.localDate(inventory.dateStart));
        w.addLine("");

        TableWriter products = new TableWriter(w, 0, 15, 20);
        products.setAlignments(0, 0, 1);
        products.writeRow(w.getResourceString(R.string.report_inventory_product), "", w.getResourceString(R.string.report_inventory_entry));
        w.appendDashLine();
        // Iterate items
        for (InventoryItem inventoryItem : items) {
            // Each item row ends in five underscores instead of a quantity, leaving space to write
            // the counted amount.
            products.writeRow(inventoryItem.productName, inventoryItem.measureName, ReportBuilder.repeat("_", 5));
        }
        // Four blank lines close the sheet; unlike the full report, no signature rows follow.
        w.addLine("");
        w.addLine("");
        w.addLine("");
        w.addLine("");
    }

    @Override
    public void printWide(ReportBuilder w) {
        w.appendDashLine();
        w.addCentered(w.getResourceString(R.string.report_inventory_title), ' ');
        w.addCentered(inventory.ref, ' ');
        w.appendDashLine();

        TableWriter ref = new TableWriter(w, 0, 10);
        ref.setAlignments(0, 1);
        ref.writeRow(w.getResourceString(R.string.field_user_name) + ":", inventory.userName);
        ref.writeRow(w.getResourceString(R.string.report_inventory_start) + ":", Format.localDate(inventory.dateStart));
        w.addLine("");

        TableWriter products = new TableWriter(w, 0, 20, 25);
        products.setAlignments(0, 0, 1);
        products.writeRow(w.getResourceString(R.string.report_inventory_product), "", w.getResourceString(R.string.report_inventory_entry));
        w.appendDashLine();
        // Iterate items
        for (InventoryItem inventoryItem : items) {
            // Same blank entry as the compact layout; only the column spacing differs.
            products.writeRow(inventoryItem.productName, inventoryItem.measureName, ReportBuilder.repeat("_", 5));
        }
        w.addLine("");
        w.addLine("");
        w.addLine("");
        w.addLine("");
    }

    @Override
    public void printFull(ReportBuilder w) {
        w.appendDashLine();
        w.addCentered(w.getResourceString(R.string.report_inventory_title), ' ');
        w.addCentered(inventory.ref, ' ');
        w.appendDashLine();

        TableWriter ref = new TableWriter(w, 0, 10, 38, 40, 50);
        ref.setAlignments(0, 1, 1, 0, 1);
        ref.writeRow(w.getResourceString(R.string.field_user_name) + ":", inventory.userName);
        ref.writeRow(w.getResourceString(R.string.report_inventory_start) + ":", Format.localDate(inventory.dateStart));
        w.addLine("");

        TableWriter products = new TableWriter(w, 0, 19, 24, 38, 52, 66);
        products.setAlignments(0, 0, 1);
        products.writeRow(w.getResourceString(R.string.report_inventory_product), "", w.getResourceString(R.string.report_inventory_entry));
        w.appendDashLine();
        // Iterate items
        for (InventoryItem inventoryItem : items) {
            products.writeRow(inventoryItem.productName, inventoryItem.measureName, ReportBuilder.repeat("_", 5));
        }
        w.addLine("");
        w.addLine("");
        w.addLine("");
        w.addLine("");
    }

    @Override
    public String getFilename() {
        try {
            // Uses the same naming as the full report, so both documents for one inventory get the
            // same file name. Separators become underscores, and any exception yields plain
            // inventory.
            return "inventory_" + inventory.ref.replace("/", "_").replace("\\", "_");
        } catch (Exception e) {
            return "inventory";
        }
    }

    public void loadInventory(long id) {
        // Replaces both fields; every print method and getFilename read them.
        inventory = Inventory.findById(id);
        items = inventory.getLoadedItems();
    }
}
