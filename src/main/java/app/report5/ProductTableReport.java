/*
 * Formats a receipt listing what is on a table. It shows a header, the table name, the current
 * date, then one line per available item with the product name and total quantity. The table and
 * its items are loaded once in the constructor, so every print shows that snapshot. Narrow and
 * medium widths share addTableBody with columns of 17 and 11; wide repeats the layout with columns
 * of 60 and 20. print writes no report lines itself: it logs the builder and copies its text into
 * the inherited buffer. printSummary does the same and then sends the builder to the printer
 * without opening the cash drawer.
 */
package app.report5;

import android.annotation.SuppressLint;

import eu.ralsaren.pantheonra.R;

import app.entity.Product;
import app.entity.TableEntity;
import app.entity.TableItemEntity;

import java.util.ArrayList;
import java.util.Date;

import app.printer2.PrintController;
import app.printer2.PrintException;

import app.report.ReceiptFormatter;
import app.report.ReportBuilder;
import app.report.ReportItem;

import app.util.FormatUtil;

import eu.ralsaren.pantheonra.print.DrawerOpenOption;

@SuppressLint("DefaultLocale")
public class ProductTableReport extends ReceiptFormatter implements ReportItem{
    private final TableEntity invoice;
    /**
     * Only available items are listed, as returned by listAvailableByTable.
     */
    ArrayList<TableItemEntity> items;

    public ProductTableReport(Long id) {
        this.invoice = TableEntity.findById(id);
        this.items = TableItemEntity.listAvailableByTable(id);
    }

    private void addTableHeader(ReportBuilder b) {
        b.printTrimmedWrapped(b.getResourceString(R.string.report_table_header), ' ');
    }

    private void addTableBody(ReportBuilder b) {
        addTableHeader(b);
        b.printLine("");
        b.printLine(b.getResourceString(R.string.report_table_name) + invoice.tableName);
        b.printLine(b.getResourceString(R.string.report_date) + FormatUtil.formatDateLong(new Date()));

        b.printLine("");
        b.printDashLine();

        String header = "";
        // The item and quantity columns total 28 characters, matching the narrow and medium rows
        // below.
        header += ReportBuilder.padRight(b.getResourceString(R.string.report_item), 17);
        header += ReportBuilder.padLeft(b.getResourceString(R.string.report_quantity), 11);
        b.printLine(header);

        b.printDashLine();

        for (TableItemEntity entry : items) {


            // Each row looks the product up by id, wraps its name within 17 characters, and
            // right-aligns the total quantity in 11.
            b.printTrimmed(
                    b.formatAmountLine(
                            b.formatWrapped("",      Product.findById(entry.productId).name, 17, b.getWidth()),
                            entry.totalQuantity,
                            11
                    )
            );
        }

        b.printDashLine();
    }

    @Override
    public void print(ReportBuilder builder) {

        builder.printToLog();

        // Clearing the buffer first keeps a repeated print from appending to the previous text.
        buffer.setLength(0);
        buffer.append(builder.getText());
    }

    @Override
    public void printSummary(ReportBuilder b) throws PrintException {
        print(b);
        PrintController printController = new PrintController();
        // DrawerOpenOption.SKIP keeps the cash drawer closed for this report.
        printController.printReport(b, DrawerOpenOption.SKIP);
    }

    @Override
    public String getTitle() {
        try {
            // Path separators become underscores, so table "A/1" gives "tbl_A_1". Any exception,
            // such as a missing table or name, gives just "tbl".
            return "tbl_" + invoice.tableName.replace("/", "_").replace("\\", "_");
        } catch (Exception e) {
            return "tbl";
        }
    }

    @Override
    public void printNarrow(ReportBuilder b) {
        addTableBody(b);
    }

    @Override
    public void printMedium(ReportBuilder b) {
        addTableBody(b);
    }

    @Override
    public void printWide(ReportBuilder b) {
        addTableHeader(b);
        b.printLine("");
        b.printLine(b.getResourceString(R.string.report_table_name) + invoice.tableName);
        b.printLine(b.getResourceString(R.string.report_date) + FormatUtil.formatDateLong(new Date()));
        b.printLine("");
        b.printDashLine();

        String header = "";
        // The wide layout uses 60 + 20 = 80 characters for the item and quantity columns.
        header += ReportBuilder.padRight(b.getResourceString(R.string.report_item), 60);
        header += ReportBuilder.padLeft(b.getResourceString(R.string.report_quantity), 20);
        b.printLine(header);

        b.printDashLine();


        for (TableItemEntity entry : items) {


            // Same row format as the narrow layout, with names wrapped at 60 and quantities
            // right-aligned in 20.
            b.printTrimmed(
                    b.formatAmountLine(
                            b.formatWrapped("",      Product.findById(entry.productId).name, 60, b.getWidth()),
                            entry.totalQuantity,
                            20
                    )
            );
        }

        b.printDashLine();
    }
}
