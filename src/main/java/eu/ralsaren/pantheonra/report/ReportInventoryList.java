/*
 * Builds a blank count sheet for an inventory. It has the same title, reference, user and
 * start-time header as ReportInventory, followed by one row per item with product, measure and an
 * underscore blank for writing in the counted quantity. The flow matches ReportInventory: the
 * constructor loads data through reportQuery, a prepareFor* method fills the ReportBuilder, and
 * printPreview or printReport outputs it. No confirm time or signature block is printed.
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

public class ReportInventoryList extends BaseReport implements IReportPrintable {
	// The difference between ReportInventory and ReportInventoryList:
	// This one does not show stock/surplus/deficit columns, only a blank line for the quantity.
	// Report query
	private Inventory inventory;
	/**
	 * Loaded once by reportQuery; only product_name and measure_name of each item are read by the
	 * layouts.
	 */
	private ArrayList<InventoryItem> items;

	public ReportInventoryList(long id) {
		reportQuery(id);
	}

	public void reportQuery(long id) {
		inventory = Inventory.get(id);
		// Inventory.get must return an inventory here; a null result makes this call throw a
		// NullPointerException during construction.
		items = inventory.getItems();
	}

	@Override
	public void prepareFor32(ReportBuilder report) {
		report.addLine();
		report.addTextCenter(report.getString(R.string.report_inventory_title), ' ');
		report.addTextCenter(inventory.inventory_ref, ' ');
		report.addLine();

		Columns columns2 = new Columns(report, Integer.valueOf(0), Integer.valueOf(10));
		columns2.setAlignements(columns2.AlignLeft, columns2.AlignRight);
		columns2.build(report.getString(R.string.report_inventory_user) + ":", inventory.user_name);
		columns2.build(report.getString(R.string.report_inventory_started) + ":", Format.localDateTime(inventory.inventory_date_start));
		report.addText("");

		Columns columns1 = new Columns(report, Integer.valueOf(0), Integer.valueOf(15), Integer.valueOf(20));
		// Alignment constants are read from columns2, but they apply to columns1's three columns:
		// product and measure left, quantity right.
		columns1.setAlignements(columns2.AlignLeft, columns2.AlignLeft, columns2.AlignRight);

		columns1.build(report.getString(R.string.report_inventory_product), "", report.getString(R.string.report_inventory_quantity));
		report.addLine();

		for (InventoryItem item : items) {
			// Five underscores fill the right-aligned quantity column as a blank to fill in; no
			// stored quantity is printed.
			columns1.build(item.product_name, item.measure_name, ReportBuilder.getPadding("_", 5));
		}

		// Four blank lines end the sheet; unlike ReportInventory, no addSignature call follows
		// them.
		report.addText("");
		report.addText("");
		report.addText("");
		report.addText("");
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
		report.addText("");

		// Same three-column row as prepareFor32, with positions 0, 20 and 25 instead of 0, 15 and
		// 20.
		Columns columns1 = new Columns(report, 0, 20, 25);
		columns1.setAlignements(columns2.AlignLeft, columns2.AlignLeft, columns2.AlignRight);

		columns1.build(report.getString(R.string.report_inventory_product), "", report.getString(R.string.report_inventory_quantity));
		report.addLine();

		for (InventoryItem item : items) {
			columns1.build(item.product_name, item.measure_name, ReportBuilder.getPadding("_", 5));
		}

		report.addText("");
		report.addText("");
		report.addText("");
		report.addText("");
	}

	@Override
	public void prepareFor80(ReportBuilder report) {
		report.addLine();
		report.addTextCenter(report.getString(R.string.report_inventory_title), ' ');
		report.addTextCenter(inventory.inventory_ref, ' ');
		report.addLine();

		Columns columns2 = new Columns(report, Integer.valueOf(0), Integer.valueOf(10), 38, 40, 50);
		columns2.setAlignements(columns2.AlignLeft, columns2.AlignRight, columns2.AlignRight, columns2.AlignLeft, columns2.AlignRight);
		columns2.build(report.getString(R.string.report_inventory_user) + ":", inventory.user_name);
		columns2.build(report.getString(R.string.report_inventory_started) + ":", Format.localDateTime(inventory.inventory_date_start));
		report.addText("");

		Columns columns1 = new Columns(report, Integer.valueOf(0), Integer.valueOf(19), Integer.valueOf(24), 38, 52, 66);
		columns1.setAlignements(columns2.AlignLeft, columns2.AlignLeft, columns2.AlignRight);

		// Only three values are passed, so only the first three of the six positions receive text.
		columns1.build(report.getString(R.string.report_inventory_product), "", report.getString(R.string.report_inventory_quantity));
		report.addLine();

		for (InventoryItem item : items) {
			columns1.build(item.product_name, item.measure_name, ReportBuilder.getPadding("_", 5));
		}

		report.addText("");
		report.addText("");
		report.addText("");
		report.addText("");
	}

	private String fBDecimal(BDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}

	@Override
	public String getFilename() {
		try {
			// Uses the same naming as ReportInventory, so both reports for one inventory get the
			// same file name, e.g. inventory_A_B_C for reference A/B\C.
			String ref = inventory.inventory_ref.replace("/", "_").replace("\\", "_");
			return "inventory_" + ref;
		} catch (Exception e) {
			// Any exception, such as a null reference, falls back to the plain name inventory.
			return "inventory";
		}
	}

	@Override
	public void printPreview(ReportBuilder report) {
		// Show report in log.
		report.sendToLog();
		// Show report on screen.
		printPreviewBuffer.setLength(0);
		// The buffer is cleared first, so only this sheet's text is left for the screen preview.
		printPreviewBuffer.append(report.getText());
	}

	@Override
	public void printReport(ReportBuilder report) throws PantheonError {
		// Refreshes the preview first so log and screen match the printed sheet, then sends the
		// builder to a new PrintController with Drawer.SKIP.
		printPreview(report);
		PrintController printController = new PrintController();
		printController.sendToPrinter(report, Drawer.SKIP);
	}
}
