/*
 * Builds a printable count sheet for one stored inventory: a centered title and the inventory
 * name, the user and start time, then one row per item with product name, measure name and a blank
 * underscore field for the counted quantity. The constructor loads the inventory and its item list
 * into two fields, and every layout method reads them, so loading must happen before any output.
 * The narrow, medium and wide variants write the same content and differ only in the numbers given
 * to each ColumnLayout. print logs the finished builder and copies its text into the inherited
 * buffer; printSummary does that and then sends the report to the printer.
 */
package app.report;

import eu.ralsaren.pantheonra.R;

import app.entity.Inventory;
import app.entity.InventoryItem;
import app.printer2.PrintController;
import app.printer2.PrintException;
import app.util.FormatUtil;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;

import java.util.ArrayList;

public class InventorySummaryReport extends ReceiptFormatter implements ReportItem {

    private Inventory inventory;
    private ArrayList<InventoryItem> items;

    /**
     * Loads here so the fields are set before any print method can dereference inventory or items.
     */
    public InventorySummaryReport(long inventoryId) {
        load(inventoryId);
    }

    @Override
    public void print(ReportBuilder reportBuilder) {
        reportBuilder.printToLog();

        // Clearing first means the buffer holds only this report's text, even if print is called
        // more than once.
        buffer.setLength(0);
        buffer.append(reportBuilder.getText());
    }

    @Override
    public void printSummary(ReportBuilder reportBuilder) throws PrintException {
        // Runs print first so the log and buffer reflect the same text that is then sent to the
        // printer.
        print(reportBuilder);

        PrintController printController = new PrintController();
        // DrawerOpenOption.SKIP is passed so printing this sheet does not request the cash drawer
        // to open.
        printController.printReport(reportBuilder, DrawerOpenOption.SKIP);
    }

    @Override
    public String getTitle() {
        // Path separators are swapped for underscores, so a name like "A/B\C" gives
        // "inventory_A_B_C"; if inventory or its name is null the call throws and the catch
        // returns the plain "inventory".
        try {
            return "inventory_" + inventory.name.replace("/", "_").replace("\\", "_");
        } catch (Exception e) {
            return "inventory";
        }
    }

    @Override
    public void printNarrow(ReportBuilder reportBuilder) {

        reportBuilder.printDashLine();

        // 居中标题
        reportBuilder.printWrapped(reportBuilder.getResourceString(R.string.report_inventory_title), ' ');
        // The second argument is the same blank character used for the title line above.
        reportBuilder.printWrapped(inventory.name, ' ');

        reportBuilder.printDashLine();

        ColumnLayout cl = new ColumnLayout(reportBuilder, 0, 10);
        cl.setAlignments(0, 1);

        cl.addRow(reportBuilder.getResourceString(R.string.report_inventory_user) + ":", inventory.user);
        cl.addRow(reportBuilder.getResourceString(R.string.report_inventory_started) + ":", FormatUtil.formatDateLong(inventory.startedAt));

        // An empty line separates the user and start-time block from the item table.
        reportBuilder.printLine("");

        ColumnLayout cl2 = new ColumnLayout(reportBuilder, 0, 15, 20);
 
        cl2.setAlignments(0, 0, 1);
        // The middle header cell is left empty because that column holds each item's measure name,
        // which needs no heading.
        cl2.addRow(
                reportBuilder.getResourceString(R.string.report_inventory_product),
                "", 
                reportBuilder.getResourceString(R.string.report_inventory_quantity)
        );

        reportBuilder.printDashLine();

        // 数量一栏留空, 供手写填写
        for (InventoryItem item : items) {
            cl2.addRow(
                    item.productName,
                    item.measureName,
                    ReportBuilder.repeat("_", 5)
            );
        }

        // Four empty lines leave blank space after the last item row.
        reportBuilder.printLine("");
        reportBuilder.printLine("");
        reportBuilder.printLine("");
        reportBuilder.printLine("");
    }

    @Override
    public void printMedium(ReportBuilder reportBuilder) {

        reportBuilder.printDashLine();

        // 居中标题
        reportBuilder.printWrapped(reportBuilder.getResourceString(R.string.report_inventory_title), ' ');
        reportBuilder.printWrapped(inventory.name, ' ');

        reportBuilder.printDashLine();

        ColumnLayout cl = new ColumnLayout(reportBuilder, 0, 10);
        cl.setAlignments(0, 1);

        cl.addRow(reportBuilder.getResourceString(R.string.report_inventory_user) + ":", inventory.user);
        cl.addRow(reportBuilder.getResourceString(R.string.report_inventory_started) + ":", FormatUtil.formatDateLong(inventory.startedAt));

        reportBuilder.printLine("");

        ColumnLayout cl2 = new ColumnLayout(reportBuilder, 0, 20, 25);
 
        cl2.setAlignments(0, 0, 1);
        cl2.addRow(
                reportBuilder.getResourceString(R.string.report_inventory_product),
                "", 
                reportBuilder.getResourceString(R.string.report_inventory_quantity)
        );

        reportBuilder.printDashLine();

        for (InventoryItem item : items) {
            // As in the narrow layout, the quantity cell is five underscores to be filled in by
            // hand.
            cl2.addRow(
                    item.productName,
                    item.measureName,
                    ReportBuilder.repeat("_", 5)
            );
        }

        reportBuilder.printLine("");
        reportBuilder.printLine("");
        reportBuilder.printLine("");
        reportBuilder.printLine("");
    }

    @Override
    public void printWide(ReportBuilder reportBuilder) {

        reportBuilder.printDashLine();

        // 居中标题
        reportBuilder.printWrapped(reportBuilder.getResourceString(R.string.report_inventory_title), ' ');
        reportBuilder.printWrapped(inventory.name, ' ');

        reportBuilder.printDashLine();

        ColumnLayout cl = new ColumnLayout(reportBuilder, 0, 10, 38, 40, 50);
        cl.setAlignments(0, 1, 1, 0, 1);

        cl.addRow(reportBuilder.getResourceString(R.string.report_inventory_user) + ":", inventory.user);
        cl.addRow(reportBuilder.getResourceString(R.string.report_inventory_started) + ":", FormatUtil.formatDateLong(inventory.startedAt));

        reportBuilder.printLine("");

        // Six numbers are passed here while the alignments and every row use three cells.
        ColumnLayout cl2 = new ColumnLayout(reportBuilder, 0, 19, 24, 38, 52, 66);
 
        cl2.setAlignments(0, 0, 1);
        cl2.addRow(
                reportBuilder.getResourceString(R.string.report_inventory_product),
                "", 
                reportBuilder.getResourceString(R.string.report_inventory_quantity)
        );

        reportBuilder.printDashLine();

        for (InventoryItem item : items) {
            cl2.addRow(
                    item.productName,
                    item.measureName,
                    ReportBuilder.repeat("_", 5)
            );
        }

        reportBuilder.printLine("");
        reportBuilder.printLine("");
        reportBuilder.printLine("");
        reportBuilder.printLine("");

    }

    /**
     * 这里就是对商品信息的加载逻辑
     * @param id 如果调用本构造体则会需要指定 id, 进而为其初始化
     */
    public void load(long id) {
        // If findById returns null, the getLoadedItems call on the next line throws before items
        // is set.
        inventory = Inventory.findById(id);
        items = inventory.getLoadedItems();
    }
}
