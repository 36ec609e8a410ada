/*
 * Builds a table report that lists each item of one table by product name and quantity, and fills
 * or prints it through a ReportBuilder. The constructor loads the table and its items once. The
 * print methods then lay out a title, document and date lines, and a two-column table framed by
 * dash lines. The compact and wide layouts use narrow columns, while the full layout uses wider
 * ones. preview copies the builder's text into the buffer shared through ReportBase, and export
 * runs preview before printing.
 */
package app.export;

import app.model.Product;
import app.model.TableEntity;
import app.model.TableItemEntity;

import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;

import app.report.Printable;
import app.report.ReportBase;
import app.report.ReportBuilder;

import eu.ralsaren.pantheonra.util.Format;

import eu.ralsaren.pantheonra.R;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Date;

	@SuppressLint("DefaultLocale")
public class ReportExporter extends ReportBase implements Printable {

	private final TableEntity header;
	/**
	 * Loaded once in the constructor from findPositiveByTableId; every layout reuses this same
	 * list.
	 */
	ArrayList<TableItemEntity> lines;

	public ReportExporter(Long tableId) {
		header = TableEntity.findById(tableId);
		lines = TableItemEntity.findPositiveByTableId(tableId);
	}

	private void writeHeader(ReportBuilder b) {
		b.addCenteredTrimmed(b.getResourceString(R.string.reptitle_table), ' ');
	}

	private void writeBody(ReportBuilder b) {
		writeHeader(b);
		b.addLine("");
		b.addLine(b.getResourceString(R.string.document) + header.tableName);
		b.addLine(b.getResourceString(R.string.date) + Format.localDate(new Date()));
		b.addLine("");

		b.appendDashLine();

		String hdr = "";
		hdr += ReportBuilder.padRight(b.getResourceString(R.string.name), 17);
		hdr += ReportBuilder.padLeft(b.getResourceString(R.string.qty), 11);
		b.addLine(hdr);
		b.appendDashLine();

		for (TableItemEntity le : lines) {
			// The product name fills a 17-wide column, wrapped against the builder's line width,
			// and the quantity goes in an 11-wide column. Each item does its own Product.loadById
			// lookup.
			String line = b.formatWrapped("", Product.loadById(le.productId).productName, 17, b.getLineWidth());
			line = b.appendAmount(line, le.totalQuantity, 11);
			b.addTrimmedLine(line);
		}
		b.appendDashLine();
	}

	@Override
	public void preview(ReportBuilder b) {
		b.logBuffer();
		// The buffer is static on ReportBase, so it is emptied first to keep text from earlier
		// reports out of this one.
		app.report.ReportBase.buffer.setLength(0);
		app.report.ReportBase.buffer.append(b.getText());
	}

	@Override
	public void export(ReportBuilder b) throws PrinterException {
		// Fills the shared buffer through preview first, then prints with DrawerOpenOption.SKIP.
		preview(b);
		PrintController pc = new PrintController();
		pc.printReport(b, DrawerOpenOption.SKIP);
	}

	@Override
	public void printCompact(ReportBuilder b) {
		writeBody(b);
	}

	@Override
	public void printWide(ReportBuilder b) {
		writeBody(b);
	}

	@Override
	public void printFull(ReportBuilder b) {
		writeHeader(b);
		b.addLine("");
		b.addLine(b.getResourceString(R.string.document) + header.tableName);
		b.addLine(b.getResourceString(R.string.date) + Format.localDate(new Date()));
		b.addLine("");

		b.appendDashLine();

		String hdr = "";
		hdr += ReportBuilder.padRight(b.getResourceString(R.string.name), 60);
		hdr += ReportBuilder.padLeft(b.getResourceString(R.string.qty), 20);
		b.addLine(hdr);
		b.appendDashLine();

		for (TableItemEntity le : lines) {
			String line = b.formatWrapped("", Product.loadById(le.productId).productName, 60, b.getLineWidth());
			line = b.appendAmount(line, le.totalQuantity, 20);
			b.addTrimmedLine(line);
		}
		b.appendDashLine();
	}

	@Override
	public String getFilename() {
		try {
			// Slashes and backslashes become underscores, so table "A/1" gives "tbl_A_1". If
			// header or its name is null, the exception is caught and plain "tbl" is returned.
			return "tbl_" + header.tableName.replace("/", "_").replace("\\", "_");
		} catch (Exception e) {
			return "tbl";
		}
	}
}
