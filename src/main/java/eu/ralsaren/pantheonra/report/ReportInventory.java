/*
 * Builds a printable inventory count report in three layouts (prepareFor32, prepareFor42,
 * prepareFor80) and then previews or prints it. The constructor loads the inventory and its items
 * once through reportQuery. Each prepareFor* method then writes several parts into the given
 * ReportBuilder: a title and reference header, the user with start and confirm times, a column
 * header, one entry per item with stock, counted quantity, surplus and deficit, blank lines and a
 * signature block. The narrower two layouts spread each item over two rows and the widest uses
 * one. printPreview copies the built text into the inherited preview buffer, and printReport does
 * that before sending the report to the printer.
 */
package eu.ralsaren.pantheonra.report;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.print.Drawer;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

public class ReportInventory extends BaseReport implements IReportPrintable {

	// Report query
	private Inventory inventory;
	/**
	 * Filled once by reportQuery and read by every prepareFor* method; rows print in the order
	 * this list holds them.
	 */
	private ArrayList<InventoryItem> items;

	public ReportInventory(long id) {
		// Loads the data at construction so any layout method can run straight away; a failed
		// lookup surfaces here rather than while printing.
		reportQuery(id);
	}

	public void reportQuery(long id) {
		inventory = Inventory.get(id);
		// If Inventory.get returns null this line throws a NullPointerException, so the id must
		// name an existing inventory.
		items = inventory.getItems();
	}

	@Override
	public void prepareFor32(ReportBuilder report) {
		report.addLine();
		report.addTextCenter(report.getString(R.string.report_inventory_title), ' ');
		report.addTextCenter(inventory.inventory_ref, ' ');
		report.addLine();

		// Label/value block with labels left-aligned and values right-aligned; the same Columns
		// object is reused for all three rows, so its alignments are set only once.
		Columns columns2 = new Columns(report, Integer.valueOf(0), Integer.valueOf(10));
		columns2.setAlignements(columns2.AlignLeft, columns2.AlignRight);
		columns2.build(report.getString(R.string.report_inventory_user) + ":", inventory.user_name);
		columns2.build(report.getString(R.string.report_inventory_started) + ":", Format.localDateTime(inventory.inventory_date_start));
		columns2.build(report.getString(R.string.report_inventory_confirmed) + ":", Format.localDateTime(inventory.inventory_date_confirm));
		report.addText("");

		// In this layout each item takes two rows: columns1 holds product, measure and stock, and
		// columns3 holds counted quantity, surplus and deficit. The header below is therefore also
		// printed as two rows.
		Columns columns1 = new Columns(report, Integer.valueOf(0), Integer.valueOf(15), Integer.valueOf(20));
		Columns columns3 = new Columns(report, Integer.valueOf(0), Integer.valueOf(12), Integer.valueOf(22));
		columns1.setAlignements(columns2.AlignLeft, columns2.AlignLeft, columns2.AlignRight);
		columns3.setAlignements(columns2.AlignRight, columns2.AlignRight, columns2.AlignRight);

		columns1.build(report.getString(R.string.report_inventory_product), "", report.getString(R.string.report_inventory_stock));
		columns3.build(report.getString(R.string.report_inventory_quantity), report.getString(R.string.report_inventory_surplus), report.getString(R.string.report_inventory_deficit));
		report.addLine();

		// Every numeric cell goes through fBDecimal, so stock, quantity, surplus and deficit share
		// one number format.
		for (InventoryItem item : items) {
			columns1.build(item.product_name, item.measure_name, fBDecimal(item.quantity_stock));
			columns3.build(fBDecimal(item.quantity), fBDecimal(item.surplus), fBDecimal(item.deficit));
		}

		// Four blank lines separate the item table from the signature block.
		report.addText("");
		report.addText("");
		report.addText("");
		report.addText("");

		addSignature(report);
	}

	/**
	 * Picks the signature layout from the builder's width, not from which prepareFor* method
	 * called it. Below 80 it prints three stacked label lines, each followed by a blank line; at
	 * 80 or more it puts all three labels on one row.
	 */
	private void addSignature(ReportBuilder report) {
		int width = report.getWidth();
		if (width < 80) {
			Columns columnsS = new Columns(report, Integer.valueOf(0), Integer.valueOf(10));
			columnsS.setAlignements(columnsS.AlignLeft, columnsS.AlignRight);
			// The underscore run is width-10 characters long, e.g. 22 for a 32-wide report and 32
			// for a 42-wide one.
			columnsS.build(report.getString(R.string.report_inventory_signature1) + ":", ReportBuilder.getPadding("_", width-10));
			report.addText("");
			columnsS.build(report.getString(R.string.report_inventory_signature2) + ":", ReportBuilder.getPadding("_", width-10));
			report.addText("");
			columnsS.build(report.getString(R.string.report_inventory_signature3) + ":", ReportBuilder.getPadding("_", width-10));
			report.addText("");
		} else {
			Columns columnsS = new Columns(report, Integer.valueOf(0), 26, 52);
			columnsS.setAlignements(columnsS.AlignLeft, columnsS.AlignLeft, columnsS.AlignLeft);
			// Each label with its colon is right-padded with underscores to 26 characters, the
			// same step as the gaps between positions 0, 26 and 52.
			columnsS.build(ReportBuilder.padRight(report.getString(R.string.report_inventory_signature1) + ": ", 26, '_'),
					ReportBuilder.padRight(report.getString(R.string.report_inventory_signature2) + ":", 26, '_'),
					ReportBuilder.padRight(report.getString(R.string.report_inventory_signature3) + ":", 26, '_'));
			report.addText("");
		}
	}

	@Override
	public void prepareFor42(ReportBuilder report) {
		report.addLine();
		report.addTextCenter(report.getString(R.string.report_inventory_title), ' ');
		report.addTextCenter(inventory.inventory_ref, ' ');
		report.addLine();

		Columns columns2 = new Columns(report, Integer.valueOf(0), Integer.valueOf(10));
		columns2.setAlignements(columns2.AlignLeft, columns2.AlignRight);
		columns2.build(report.getString(R.string.report_inventory_user) + ":", inventory.user_name);
		columns2.build(report.getString(R.string.report_inventory_started) + ":", Format.localDateTime(inventory.inventory_date_start));
		columns2.build(report.getString(R.string.report_inventory_confirmed) + ":", Format.localDateTime(inventory.inventory_date_confirm));
		report.addText("");

		// Same two-row item layout as prepareFor32 but with wider positions; columns3 starts at 6
		// instead of 0.
		Columns columns1 = new Columns(report, 0, 20, 25);
		Columns columns3 = new Columns(report, 6, 20, 34);
		columns1.setAlignements(columns2.AlignLeft, columns2.AlignLeft, columns2.AlignRight);
		columns3.setAlignements(columns2.AlignRight, columns2.AlignRight, columns2.AlignRight);

		columns1.build(report.getString(R.string.report_inventory_product), "", report.getString(R.string.report_inventory_stock));
		columns3.build(report.getString(R.string.report_inventory_quantity), report.getString(R.string.report_inventory_surplus), report.getString(R.string.report_inventory_deficit));
		report.addLine();

		for (InventoryItem item : items) {
			columns1.build(item.product_name, item.measure_name, fBDecimal(item.quantity_stock));
			columns3.build(fBDecimal(item.quantity), fBDecimal(item.surplus), fBDecimal(item.deficit));
		}

		report.addText("");
		report.addText("");
		report.addText("");
		report.addText("");

		addSignature(report);
	}

	@Override
	public void prepareFor80(ReportBuilder report) {
		report.addLine();
		report.addTextCenter(report.getString(R.string.report_inventory_title), ' ');
		report.addTextCenter(inventory.inventory_ref, ' ');
		report.addLine();

		// The user goes on the first row; start and confirm times sit side by side on the next,
		// with an empty third column between them.
		Columns columns2 = new Columns(report, Integer.valueOf(0), Integer.valueOf(10), 38, 40, 50);
		columns2.setAlignements(columns2.AlignLeft, columns2.AlignRight, columns2.AlignRight, columns2.AlignLeft, columns2.AlignRight);
		columns2.build(report.getString(R.string.report_inventory_user) + ":", inventory.user_name, "", "", "");
		columns2.build(report.getString(R.string.report_inventory_started) + ":", Format.localDateTime(inventory.inventory_date_start), "", report.getString(R.string.report_inventory_confirmed) + ":", Format.localDateTime(inventory.inventory_date_confirm));
		report.addText("");

		// Six positions let each item fit on one row with all four numbers.
		Columns columns1 = new Columns(report, Integer.valueOf(0), Integer.valueOf(19), Integer.valueOf(24), 38, 52, 66);

		columns1.setAlignements(columns2.AlignLeft, columns2.AlignLeft, columns2.AlignRight, columns2.AlignRight, columns2.AlignRight, columns2.AlignRight);

		columns1.build(report.getString(R.string.report_inventory_product), "", report.getString(R.string.report_inventory_stock), report.getString(R.string.report_inventory_quantity), report.getString(R.string.report_inventory_surplus), report.getString(R.string.report_inventory_deficit));
		report.addLine();

		for (InventoryItem item : items) {
			columns1.build(item.product_name, item.measure_name, fBDecimal(item.quantity_stock), fBDecimal(item.quantity), fBDecimal(item.surplus), fBDecimal(item.deficit));
		}

		report.addText("");
		report.addText("");
		report.addText("");
		report.addText("");

		addSignature(report);
	}

	/**
	 * Calls stripTrailingZeros and then toPlainString on the value; a null item field here throws
	 * a NullPointerException.
	 */
	private String fBDecimal(BDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}

	@Override
	public String getFilename() {
		try {
			// Slashes and backslashes in the reference become underscores so the result stays a
			// single file name, e.g. reference A/B\C gives inventory_A_B_C.
			String ref = inventory.inventory_ref.replace("/", "_").replace("\\", "_");
			return "inventory_" + ref;
		} catch (Exception e) {
			return "inventory";
		}
	}

	@Override
	public void printPreview(ReportBuilder report) {
		// Show report in log.
		report.sendToLog();
		// Show report on screen.
		printPreviewBuffer.setLength(0);
		// Clearing first keeps text from an earlier preview out of the inherited buffer.
		printPreviewBuffer.append(report.getText());
	}

	@Override
	public void printReport(ReportBuilder report) throws PantheonError {
		// Refreshes the log and preview buffer so they match what is printed, then passes the same
		// builder to a new PrintController with Drawer.SKIP.
		printPreview(report);
		PrintController printController = new PrintController();
		printController.sendToPrinter(report, Drawer.SKIP);
	}
}
