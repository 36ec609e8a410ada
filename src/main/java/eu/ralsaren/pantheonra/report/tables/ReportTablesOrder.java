/*
 * Prints the items currently recorded on one table: a centered header, the table name, the current
 * date and time, and one item and quantity row per entry. The constructor loads the table and its
 * items once. Every later render uses that snapshot, while product names are looked up per row
 * while rendering. The 32- and 42-character widths share one layout, and the 80 layout widens the
 * columns. printReport fills the shared preview buffer first and then sends the same builder to
 * the printer.
 */
package eu.ralsaren.pantheonra.report.tables;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;
import eu.ralsaren.pantheonra.print.Drawer;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.report.BaseReport;
import eu.ralsaren.pantheonra.report.IReportPrintable;
import eu.ralsaren.pantheonra.report.ReportBuilder;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportTablesOrder extends BaseReport implements IReportPrintable
{
    private static final String LOG = "ReportTableOrder";
    private final Table table;
    
    ArrayList<TableItem> items;
	/**
	 * Table.get and TableItem.queryByTableForReport run here, so items added to the table after
	 * construction do not appear in this report.
	 */
	public ReportTablesOrder(Long tableId)throws BusinessError 
    {
		this.table = Table.get(tableId);
        this.items = TableItem.queryByTableForReport(tableId);
	}
	@Override
	public void prepareFor32(ReportBuilder rb) throws BusinessError
	{
		printInvoice32And42(rb);
	}
	@Override
	public void prepareFor42(ReportBuilder rb) throws BusinessError
	{
		printInvoice32And42(rb);
	}

    private void header(ReportBuilder rb) 
    {
        rb.addTextCenterTrimmed(rb.getString(R.string.report_table_header), ' ');
    }

	/**
	 * The name and quantity columns take 17 + 11 = 28 characters, so the same layout fits within
	 * both the 32- and 42-character widths.
	 */
	private void printInvoice32And42(ReportBuilder rb) throws BusinessError
	{
		header(rb);

		rb.addText("");
		rb.addText(rb.getString(R.string.report_table_name)+table.table_name);
		// The timestamp is taken at render time, not at construction, so a later reprint shows a
		// later time.
		rb.addText(rb.getString(R.string.report_date) + Format.localDateTime(new Date()));
        rb.addText("");     

		rb.addLine();

        String row = "";
        row += ReportBuilder.padRight(rb.getString(R.string.report_item), 17);
        row += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 11);
        rb.addText(row);
                 
		rb.addLine();

		for (TableItem ti : items)
		{
			row = "";
			// Product.get is called once per row to resolve the displayed name from product_id.
			row = rb.textBoxExpandableContinuous(row, Product.get(ti.product_id).name, 17, rb.getWidth());
			row = rb.quantityBox(row, ti.total_quantity, 11);
			rb.addRtrimmedText(row);
		}
		
		rb.addLine();
	}

	@Override
	public void printPreview(ReportBuilder rb) 
	{		
		rb.sendToLog();
		BaseReport.printPreviewBuffer.setLength(0);
		BaseReport.printPreviewBuffer.append(rb.getText());
	}

	@Override
	public void printReport(ReportBuilder rb) throws PantheonError 
	{
		// The preview runs first so the buffer matches what is sent to the printer; Drawer.SKIP is
		// passed with the print job.
		printPreview(rb);
		
		PrintController pc = new PrintController();
		pc.sendToPrinter(rb, Drawer.SKIP);
	}

	@Override
	public String getFilename() 
    {
        try {            
            String filename = table.table_name;
            filename = filename.replace("/", "_").replace("\\", "_");
            
            return "tbl_"+filename;
        }
        catch(Exception el) 
        {
            return "tbl";
        }
	}

	@Override
	public void prepareFor80(ReportBuilder rb) throws BusinessError
	{
		header(rb);

		rb.addText("");
		rb.addText(rb.getString(R.string.report_table_name)+table.table_name);
		rb.addText(rb.getString(R.string.report_date) + Format.localDateTime(new Date()));
        rb.addText("");     
		rb.addLine();

        String row = "";
        // The columns 60 + 20 fill the full 80-character line.
        row += ReportBuilder.padRight(rb.getString(R.string.report_item), 60);
        row += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 20);
        rb.addText(row);
                 
		rb.addLine();

		for (TableItem ti : items)
		{
			row = "";
			row = rb.textBoxExpandableContinuous(row, Product.get(ti.product_id).name, 60, rb.getWidth());
			row = rb.quantityBox(row, ti.total_quantity, 20);
			rb.addRtrimmedText(row);
		}
		rb.addLine();
	}
}
