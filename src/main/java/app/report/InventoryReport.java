/*
 * Renders a stored inventory count as a plain-text report in three layouts and sends it to the
 * printer. The constructor loads the inventory and its items once. printCompact, printWide and
 * printFull each write the same sequence to a ReportBuilder: a title block, user and date rows,
 * column headings, one entry per item, blank space and the signature block. preview copies the
 * builder's text into the inherited buffer, and export runs preview before printing, so the buffer
 * holds the printed text.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import app.model.Inventory;
import app.model.InventoryItem;
import app.money.Money;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;
import eu.ralsaren.pantheonra.util.Format;
import java.util.ArrayList;

public class InventoryReport extends ReportBase implements Printable {
    /**
     * Both fields are set together by loadInventory and are read by every print method and by
     * getFilename.
     */
    private Inventory inventory;
    private ArrayList<InventoryItem> items;

    public InventoryReport(long id) {
        loadInventory(id);
    }

    /**
     * Picks the signature layout from the builder's line width. Below 80 characters, each of the
     * three labels gets its own row followed by a blank line; otherwise all three sit side by side
     * on one row.
     */
    private void writeSignatures(ReportBuilder w) {
        int lineWidth = w.getLineWidth();
        if (lineWidth < 80) {
            TableWriter t = new TableWriter(w, 0, 10);
            t.setAlignments(0, 1);
            // create underline string at the acurrate length
            String underline = ReportBuilder.repeat("_", lineWidth - 10);

            // The underline is lineWidth minus 10 characters, the 10 matching the second value
            // given to this TableWriter, so a 42-character builder gets 32 underscores after each
            // label.
            t.writeRow(w.getResourceString(R.string.report_inventory_by) + ":", underline);
            w.addLine("");
            t.writeRow(w.getResourceString(R.string.report_inventory_by_boss) + ":", underline);
            w.addLine("");
            t.writeRow(w.getResourceString(R.string.report_inventory_by_inspectors) + ":", underline);
            w.addLine("");
        } else {
            // Each label is padded with underscores to 26 characters, the spacing between 0, 26
            // and 52, so the three blanks take 78 characters and fit the 80 or more this branch
            // requires.
            TableWriter t = new TableWriter(w, 0, 26, 52);
            t.setAlignments(0, 0, 0);
            t.writeRow(
                    ReportBuilder.padRightWith(w.getResourceString(R.string.report_inventory_by) + ": ", 26, '_'),
                    ReportBuilder.padRightWith(w.getResourceString(R.string.report_inventory_by_boss) + ":", 26, '_'),
                    ReportBuilder.padRightWith(w.getResourceString(R.string.report_inventory_by_inspectors) + ":", 26, '_')
            );
            w.addLine("");
        }
    }

    /**
     * Used for every quantity column (stock, counted, surplus and deficit), so all of them pass
     * through the same stripTrailingZeros and toPlainString steps.
     */
    private String formatDecimal(Money value) {
        return value.stripTrailingZeros().toPlainString();
    }

    @Override
    public void preview(ReportBuilder w) {
        // The buffer is reset before copying, so repeated previews replace the text instead of
        // appending to it.
        w.logBuffer();

        // clear the buffer
        buffer.setLength(0);

        // append the source to the buffer
        buffer.append(w.getText());
    }

    @Override
    public void export(ReportBuilder w) throws PrinterException {
        // preview runs first so the inherited buffer holds the same text that goes to the printer.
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
        ref.writeRow(w.getResourceString(R.string.report_inventory_confirm) + ":", Format.localDate(inventory.dateConfirm));
        w.addLine("");

        // Compact and wide layouts print each item over two rows. The products writer gives name,
        // measure and stock, and the summary writer gives counted quantity, surplus and deficit;
        // the headings follow the same two-row pattern.
        TableWriter products = new TableWriter(w, 0, 15, 20);
        TableWriter summary = new TableWriter(w, 0, 12, 22);
        products.setAlignments(0, 0, 1);
        summary.setAlignments(1, 1, 1);
        products.writeRow(w.getResourceString(R.string.report_inventory_product), "", w.getResourceString(R.string.report_inventory_available_small));
        summary.writeRow(w.getResourceString(R.string.report_inventory_entry), w.getResourceString(R.string.report_inventory_surplus), w.getResourceString(R.string.report_inventory_deficit));
        w.appendDashLine();
        // Iterate items
        for (InventoryItem inventoryItem : items) {
            products.writeRow(inventoryItem.productName, inventoryItem.measureName, formatDecimal(inventoryItem.quantityStock));
            summary.writeRow(formatDecimal(inventoryItem.quantity), formatDecimal(inventoryItem.surplus), formatDecimal(inventoryItem.deficit));
        }
        // Four blank lines leave writing room above the signature block.
        w.addLine("");
        w.addLine("");
        w.addLine("");
        w.addLine("");
        writeSignatures(w);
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
        ref.writeRow(w.getResourceString(R.string.report_inventory_confirm) + ":", Format.localDate(inventory.dateConfirm));
        w.addLine("");

        TableWriter products = new TableWriter(w, 0, 20, 25);
        // Unlike the compact layout, the summary writer here starts at 6 rather than 0 and uses
        // wider spacing.
        TableWriter summary = new TableWriter(w, 6, 20, 34);
        products.setAlignments(0, 0, 1);
        summary.setAlignments(1, 1, 1);
        products.writeRow(w.getResourceString(R.string.report_inventory_product), "", w.getResourceString(R.string.report_inventory_available_small));
        summary.writeRow(w.getResourceString(R.string.report_inventory_entry), w.getResourceString(R.string.report_inventory_surplus), w.getResourceString(R.string.report_inventory_deficit));
        w.appendDashLine();
        // Iterate items
        for (InventoryItem inventoryItem : items) {
            products.writeRow(inventoryItem.productName, inventoryItem.measureName, formatDecimal(inventoryItem.quantityStock));
            summary.writeRow(formatDecimal(inventoryItem.quantity), formatDecimal(inventoryItem.surplus), formatDecimal(inventoryItem.deficit));
        }
        w.addLine("");
        w.addLine("");
        w.addLine("");
        w.addLine("");
        writeSignatures(w);
    }

    @Override
    public void printFull(ReportBuilder w) {
        w.appendDashLine();
        w.addCentered(w.getResourceString(R.string.report_inventory_title), ' ');
        w.addCentered(inventory.ref, ' ');
        w.appendDashLine();

        // Five columns let the start and confirm dates share one row; the user row fills the three
        // unused columns with empty strings.
        TableWriter ref = new TableWriter(w, 0, 10, 38, 40, 50);
        ref.setAlignments(0, 1, 1, 0, 1);
        ref.writeRow(w.getResourceString(R.string.field_user_name) + ":", inventory.userName, "", "", "");
        ref.writeRow(w.getResourceString(R.string.report_inventory_start) + ":", Format.localDate(inventory.dateStart), "", w.getResourceString(R.string.report_inventory_confirm) + ":", Format.localDate(inventory.dateConfirm));
        w.addLine("");

        // With six columns each item fits on a single row, instead of the two rows per item used
        // by the compact and wide layouts.
        TableWriter products = new TableWriter(w, 0, 19, 24, 38, 52, 66);
        products.setAlignments(0, 0, 1, 1, 1, 1);
        products.writeRow(w.getResourceString(R.string.report_inventory_product), "", w.getResourceString(R.string.report_inventory_available_small), w.getResourceString(R.string.report_inventory_entry), w.getResourceString(R.string.report_inventory_surplus), w.getResourceString(R.string.report_inventory_deficit));
        w.appendDashLine();
        // Iterate items
        for (InventoryItem inventoryItem : items) {
            products.writeRow(inventoryItem.productName, inventoryItem.measureName, formatDecimal(inventoryItem.quantityStock), formatDecimal(inventoryItem.quantity), formatDecimal(inventoryItem.surplus), formatDecimal(inventoryItem.deficit));
        }
        w.addLine("");
        w.addLine("");
        w.addLine("");
        w.addLine("");
        writeSignatures(w);
    }

    @Override
    public String getFilename() {
        try {
            // Slashes and backslashes in the reference become underscores so it can serve as a
            // single file name: ref A/B\C gives inventory_A_B_C. Any exception, such as a null
            // inventory or ref, falls back to plain inventory.
            return "inventory_" + inventory.ref.replace("/", "_").replace("\\", "_");
        } catch (Exception e) {
            return "inventory";
        }
    }

    /**
     * Public, so the report can be pointed at another inventory. Both fields are replaced
     * together, and the print methods and getFilename rely on them being set, which the
     * constructor ensures.
     */
    public void loadInventory(long id) {
        inventory = Inventory.findById(id);
        items = inventory.getLoadedItems();
    }
}
