/*
 * Loads the line items of one invoice from SQLite and prints them as a three-column table of name,
 * quantity and amount with tax. loadItems must run before any print method, because it fills items
 * and the totals and sets inPdv from the joined partner row. The compact, wide and full methods
 * differ only in column widths. Each method uses the same widths for its heading and its rows, so
 * the columns line up.
 */
package receipt;

import eu.ralsaren.pantheonra.R;
import app.money.BillingFactory;
import app.money.Money;
import app.report.ReportBase;
import app.report.ReportBuilder;
import db.CursorValues;
import db.DbSession;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class InvoiceItemsPrinter extends ReportBase {
	/**
	 * Filled by loadItems in query order; it is null until loadItems runs.
	 */
	public ArrayList<ItemRow> items;
	/**
	 * After loadItems this holds the stored invoice total minus the summed quantity × price with
	 * tax, not a sum of items; a total of 10.00 and a sum of 9.99 give 0.01.
	 */
	public Money subtotal;

	private NumberFormat numberFormat = new DecimalFormat("#0.0#");

	/**
	 * One row of the item query. amount is passed through the rounding policy, and the other money
	 * fields are read as stored.
	 */
	public class ItemRow {
		public String productName;
		public Money quantity;
		public String measureRef;
		public Money price;
		public Money priceWithTax;
		public Money amountWithTax;
		public Money originalPrice;
		public Money originalPriceWithTax;
		public Money amount;
		public Money discountFactor;
		public Money invoiceDiscountFactor;
		public String taxFactor;
		public String note;
	}

	/**
	 * Running sum of quantity × original price with tax, used only to derive discount.
	 */
	private Money originalTotal;
	/**
	 * Summed original amounts minus summed discounted amounts; 12.00 and 10.00 give 2.00.
	 */
	private Money discount;
	/**
	 * Invoice-level total copied from each row; it stays ZERO when the invoice has no items.
	 */
	public Money totalWithTax;
	/**
	 * Set from the partner row joined in the second query of loadItems.
	 */
	private boolean inPdv;

	@Override
	public void printCompact(ReportBuilder report) {

		report.appendDashLine();
		String descTitle = report.getResourceString(R.string.report_desc);
		String quantityTitle = report.getResourceString(R.string.report_quantity);
		String totalTitle = report.getResourceString(R.string.report_total);
		// Widths 16 + 8 + 8 make a 32-character heading; the rows below use the same widths.
		String firstStartspacing = "" + ReportBuilder.padRight(descTitle, 16);
		String firstLine = firstStartspacing + ReportBuilder.padLeft(quantityTitle, 8);
		firstLine = firstLine + ReportBuilder.padLeft(totalTitle, 8);
		report.addLine(firstLine);
		report.appendDashLine();

		for (ItemRow item : items) {
			String prodcuctName = item.productName;
			// The name wraps at 16 characters within the line width, then quantity and amount are
			// appended in 8-character columns.
			String prodName = report.formatWrapped("", prodcuctName, 16, report.getLineWidth());
			String nameAndQuantity = report.appendAmount(prodName, item.quantity, 8);
			String line = report.formatAmountColumn(nameAndQuantity, item.amountWithTax, 8);
			report.addTrimmedLine(line);
		}
		report.appendDoubleLine();
	}

	@Override
	public void printWide(ReportBuilder report) {
		report.appendDashLine();
		String descTitle = report.getResourceString(R.string.report_desc);
		String quantityTitle = report.getResourceString(R.string.report_quantity);
		String totalTitle = report.getResourceString(R.string.report_total);
		// The heading is 24 + 9 + 9 = 42 characters, matching the row widths below.
		String firstStartspacing = "" + ReportBuilder.padRight(descTitle, 24);
		String firstLine = firstStartspacing + ReportBuilder.padLeft(quantityTitle, 9);
		firstLine = firstLine + ReportBuilder.padLeft(totalTitle, 9);
		report.addLine(firstLine);

		report.appendDashLine();
		for (ItemRow item : items) {

			String prodcuctName = item.productName;
			String prodName = report.formatWrapped("", prodcuctName, 24, report.getLineWidth());
			String nameAndQuantity = report.appendAmount(prodName, item.quantity, 9);
			String line = report.formatAmountColumn(nameAndQuantity, item.amountWithTax, 9);
			report.addTrimmedLine(line);
		}
		report.appendDoubleLine();
	}

	@Override
	public void printFull(ReportBuilder report) {
		report.appendDashLine();
		String descTitle = report.getResourceString(R.string.report_desc);
		String quantityTitle = report.getResourceString(R.string.report_quantity);
		String totalTitle = report.getResourceString(R.string.report_total);
		// The full layout spans 56 + 12 + 12 = 80 characters for both heading and rows.
		String firstStartspacing = "" + ReportBuilder.padRight(descTitle, 56);
		String firstLine = firstStartspacing + ReportBuilder.padLeft(quantityTitle, 12);
		firstLine = firstLine + ReportBuilder.padLeft(totalTitle, 12);
		report.addLine(firstLine);
		report.appendDashLine();

		for (ItemRow item : items) {
			String prodcuctName = item.productName;
			String prodName = report.formatWrapped("", prodcuctName, 56, report.getLineWidth());
			String nameAndQuantity = report.appendAmount(prodName, item.quantity, 12);
			String line = report.formatAmountColumn(nameAndQuantity, item.amountWithTax, 12);
			report.addTrimmedLine(line);

		}
		report.appendDoubleLine();
	}

	/**
	 * Loads the items and totals of an invoice; a null id loads the latest invoice.
	 * 
	 * @param invoiceId invoice id
	 */
	public void loadItems(Long invoiceId) {
		items = new ArrayList<ItemRow>();
		// Totals restart from zero, so reloading does not add to a previous invoice's sums.
		originalTotal = subtotal = totalWithTax = Money.ZERO;

		final String query;
		final String[] queryParams;

		// Both queries select the same columns; only the WHERE differs, either an id parameter or
		// a MAX(invoice_id) subquery.
		if (invoiceId != null) {
			query = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, "
					+ "       ii.total_price_with_tax amount_with_tax, "
					+ "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, "
					+ "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, "
					+ "       ii.discount_factor, "
					+ "       ii.measure_ref, \t\t  i.discount_factor as invoice_discount_factor, \t\t  ii.tax_factor,"
					+ "\t\t  ii.original_price,"
					+ "\t\t  ii.price,"
					+ "\t\t  ii.acNote,"
					+ "\t\t  ii.quantity * ii.price amount, \t\t  i.total_amount_with_tax total_amount_with_tax "
					+ "  FROM tRA_Move i   " + "JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " + "WHERE i.invoice_id=? "
					+ "";

			queryParams = new String[] { Long.toString(invoiceId) };
		} else {
			query = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, "
					+ "       ii.total_price_with_tax amount_with_tax, "
					+ "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, "
					+ "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, "
					+ "       ii.discount_factor, "
					+ "       ii.measure_ref, \t\t  i.discount_factor as invoice_discount_factor, \t\t  ii.tax_factor,"
					+ "\t\t  ii.original_price,"
					+ "\t\t  ii.price,"
					+ "\t\t  ii.acNote,"
					+ "\t\t  ii.quantity * ii.price amount, \t\t  i.total_amount_with_tax total_amount_with_tax "
					+ "  FROM tRA_Move i   " + "JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " + "WHERE i.invoice_id=("
					+ "SELECT MAX(invoice_id) FROM " + "tRA_Move" + ") " + "";

			queryParams = null;
		}
		// Rounding amount applied through dividePrecision to each row's amount and to each value
		// added to the running sums.
		Money roundPolicy = BillingFactory.createRoundingPolicy().getAmount();
		DbSession ds = DbSession.getSession();
		SQLiteDatabase db = ds.openDatabase();
		Cursor c = db.rawQuery(query, queryParams);

		// The loop ends when moveToFirst or moveToNext reports no row, so an invoice without items
		// leaves items empty.
		for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
			ItemRow item = new ItemRow();

			item.productName = c.getString(c.getColumnIndex("product_name"));
			item.measureRef = c.getString(c.getColumnIndex("measure_ref"));
			item.quantity = CursorValues.readEntity(c, "quantity");
			item.originalPriceWithTax = CursorValues.readEntity(c, "original_price_with_tax");
			item.priceWithTax = CursorValues.readEntity(c, "price_with_tax");
			item.amountWithTax = CursorValues.readEntity(c, "amount_with_tax");
			item.discountFactor = CursorValues.readEntity(c, "discount_factor");
			item.invoiceDiscountFactor = CursorValues.readEntity(c, "invoice_discount_factor");
			item.taxFactor = c.getString(c.getColumnIndex("tax_factor"));

			item.originalPrice = CursorValues.readEntity(c, "original_price");
			item.price = CursorValues.readEntity(c, "price");
			// amount is quantity × price computed in SQL, then passed through dividePrecision.
			item.amount = CursorValues.readEntity(c, "amount").dividePrecision(roundPolicy);
			item.note = c.getString(c.getColumnIndex("acNote"));

			items.add(item);
			// Each joined row carries the same invoice total, so the last assignment holds it.
			totalWithTax = CursorValues.readEntity(c, "total_amount_with_tax");
			subtotal = subtotal.add(CursorValues.readEntity(c, "amount_with_tax_calculated").dividePrecision(roundPolicy));
			originalTotal = originalTotal.add(CursorValues.readEntity(c, "original_amount_with_tax").dividePrecision(roundPolicy));
		}
		c.close();

		// The join needs a matching partner row. Without one, inPdv stays false.
		inPdv = false;
		db = ds.openDatabase();
		// queryParams is reused: it holds the id when one was given, and it is null when the MAX
		// subquery has no placeholder, which matches this WHERE.
		c = db.rawQuery("SELECT is_in_pdv " + " FROM tRA_Move i " + " JOIN tRA_SetSubj p ON i.partner_id = p.partner_id " + " WHERE i.invoice_id = " + (invoiceId != null ? "? " : "(SELECT MAX(invoice_id) FROM tRA_Move) "),
				queryParams);

		if (c.moveToFirst()) {
			inPdv = CursorValues.readBoolean(c, "is_in_pdv");
		}
		c.close();

		// discount must be computed before the next line overwrites subtotal, because it needs the
		// summed calculated amounts.
		discount = originalTotal.subtract(subtotal).roundToStandardScale();
		// subtotal becomes the difference between the stored invoice total and the recomputed item
		// amounts.
		subtotal = totalWithTax.subtract(subtotal).roundToPrecision();
	}
}
