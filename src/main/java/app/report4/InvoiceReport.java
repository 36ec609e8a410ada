/*
 * Formats one invoice's line items and totals as a printed receipt in narrow, medium and wide
 * layouts, each with a detailed form when the more-details printer setting is on and a compact
 * form otherwise. loadItems must run first: it reads the items of one order, or of the newest
 * order when no id is given, into items, and derives total, discount, toPay, roundingDifference
 * and inPdv, which the print methods only read. Each print method writes a header, one block per
 * item and an equals line, then calls printTotals with its own line width and amount column width.
 * printTotals shows the subtotal, discount and rounding lines only when there is a discount or a
 * rounding difference, and always ends with the amount to pay.
 */
package app.report4;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;

import db.DbSession;
import app.db.CursorReader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.report.ReportBuilder;

import app.money.PolicyFactory;
import app.money.Money;
import app.settings.AppSettings;
import app.report.ReceiptFormatter;

public class InvoiceReport extends ReceiptFormatter {
	/**
	 * One receipt row, filled by loadItems from one order item row; taxFactor stays as the raw
	 * comma-separated string and becomes percentages only at print time.
	 */
	public class LineItem {
		public String productName;
		public String productCode;
		/**
		 * Unit label; the print methods pad or cut it to 4 characters in narrow and medium layouts
		 * and to 3 in the wide layout.
		 */
		public String measureRef;
		public Money quantity;
		public Money originalPriceWithTax;
		public Money priceWithTax;
		public Money amountWithTax;
		/**
		 * The item's own discount as a fraction, printed multiplied by 100 as a percentage.
		 */
		public Money discountFactor;
		/**
		 * Read from the order row, so it is the same for every item of one invoice; it is printed
		 * only when the item has no discount of its own.
		 */
		public Money invoiceDiscountFactor;
		/**
		 * One or more tax fractions separated by commas, for example "0.25,0.05", printed as "25.0
		 * 5.0".
		 */
		public String taxFactor;
		public Money originalPrice;
		/** line total without tax */
		public Money amountWithoutTax;
		public String note;
	}
	/**
	 * Replaced with a new list on each loadItems call; the print methods iterate it without a null
	 * check, so loadItems must be called before any of them.
	 */
	public ArrayList<LineItem> items;
	/**
	 * The order's stored total_amount_with_tax; it stays zero when the order has no items.
	 */
	public Money toPay;
	/**
	 * Sum of quantity times original price with tax, with each line rounded before it is added;
	 * this is the amount before any discount.
	 */
	private Money total;
	/**
	 * total minus the sum of discounted line amounts, rounded to the policy scale.
	 */
	private Money discount;
	/**
	 * Stored amount to pay minus the sum of discounted line amounts; it can be negative or
	 * positive.
	 */
	public Money roundingDifference;
	/**
	 * When true, each detailed item gets two extra lines with the price and amount without tax.
	 */
	private boolean inPdv;

	/**
	 * Keeps one or two decimals, so 0.2 becomes "20.0" and 0.125 becomes "12.5".
	 */
	private NumberFormat percentFormat = new java.text.DecimalFormat("#0.0#");

	/**
	 * approxWidth is the full line width and amountWidth the right-hand amount column, so each
	 * label wraps into the rest; with 32 and 10 the label gets 22 characters.
	 */
	private void printTotals(ReportBuilder report, int approxWidth, int amountWidth) {
		// With no discount and no rounding, the subtotal would only repeat the amount to pay, so
		// just the final line is printed.
		if ((hasDiscount() || hasRounding())) {
			String label = report.getResourceString(R.string.report_total) + " " + report.getResourceString(R.string.report_currency);
			label = report.appendWrapped("", label, approxWidth - amountWidth);
			report.printTrimmed(report.formatWithAmount(label, total, amountWidth));
			if (hasDiscount()) {
				// The label is upper-cased using the device's default locale.
				label = report.getResourceString(R.string.report_discount).toUpperCase(Locale.getDefault()) + " " + report.getResourceString(R.string.report_currency);
				label = report.appendWrapped("", label, approxWidth - amountWidth);
				report.printTrimmed(report.formatWithAmount(label, discount, amountWidth));
			}
			if (hasRounding()) {
				label = report.getResourceString(R.string.label_rounding_difference).toUpperCase(Locale.getDefault()) + " " + report.getResourceString(R.string.report_currency);
				label = report.appendWrapped("", label, approxWidth - amountWidth);
				report.printTrimmed(report.formatWithAmount(label, roundingDifference, amountWidth));
			}
			// Separates the breakdown from the amount-to-pay line.
			report.printEqualsLine();
		}
		String label = report.getResourceString(R.string.report_to_pay) + " " + report.getResourceString(R.string.report_currency);
		label = report.appendWrapped("", label, approxWidth - amountWidth);
		report.printTrimmed(report.formatWithAmount(label, toPay, amountWidth));
	}
	
	private boolean hasDiscount() {
		// Only a positive discount counts; a zero or negative difference prints no discount line.
		return discount != null && discount.isGreaterThan(Money.ZERO);
	}

	private boolean hasRounding() {
		// Unlike the discount, a difference of either sign is shown.
		return roundingDifference != null && !roundingDifference.isEqualTo(Money.ZERO);
	}

	@Override
	public void printNarrow(ReportBuilder report) {
		// The detailed layout gives each item two lines, name, tax and amount, then quantity,
		// unit, price and discount, followed by optional without-tax lines and the note.
		if (AppSettings.isPrinterMoreDetailsYn()) {
			report.printDashLine();
			// Column widths 17, 7 and 8 add up to 32, the width later passed to printTotals.
			String line =
					ReportBuilder.padRight(report.getResourceString(R.string.report_item), 17);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_tax_percent) + "%", 7);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_amount), 8);
			report.printLine(line);
			
			// Second header row, 11 + 11 + 10 = 32 characters, for the second line of each item.
			line = ReportBuilder.padLeft(report.getResourceString(R.string.report_quantity), 11);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_price), 11);
			line += ReportBuilder.padLeft("(" + report.getResourceString(R.string.report_discount) + "%)", 10);
			report.printLine(line);
			
			report.printDashLine();
			for (LineItem item : items) {
				line = report.appendWrapped("", item.productName, 17);
				// A null or empty tax factor leaves a blank 7-character column so the amount stays
				// aligned.
				if (!TextUtils.isEmpty(item.taxFactor)) {
					String [] taxes = TextUtils.split(item.taxFactor, ",");
					String taxValue;
					// A single rate is formatted directly; several rates are each multiplied by
					// 100 and joined with spaces, so "0.25,0.05" gives "25.0 5.0".
					if (taxes.length == 1) {
						double tax = Double.valueOf(taxes[0]) * 100;
						taxValue = percentFormat.format(tax);
					}
					else {
						for (int i = 0; i < taxes.length; i++) {
							double tax = Double.valueOf(taxes[i]) * 100;
							taxes[i] = percentFormat.format(tax);
						}
						taxValue = TextUtils.join(" ", taxes);
					}
					line = report.alignRight(line, taxValue, 7);
				}
				else
					line += ReportBuilder.padLeft("", 7);
				// The amount with tax fills the last 8 characters of the first item line.
				report.printTrimmed(report.formatWithAmount(line, item.amountWithTax, 8));

				// Second item line: quantity in 7 characters, then a 4-character unit.
				line = report.formatAmountLine("", item.quantity, 7);

				if (item.measureRef != null) {
					// Appending four spaces and cutting to 4 both pads short units and shortens
					// long ones, so "kg" gives "kg  " and "liter" gives "lite".
					line += (item.measureRef + "    ").substring(0, 4);
				}
				else
					line += "    ";
				// This column shows the original price before discount, while the first line shows
				// the discounted amount.
				line = report.formatWithAmount(line, item.originalPriceWithTax, 11);

				// The discount column appears when the item has its own discount, or when the
				// invoice discount is non-zero and the setting to show it is on. The invoice factor is
				// printed when the item has no discount of its own.
				if (!item.discountFactor.roundToDefaultScale().isEqualTo(Money.ZERO) ||
						(!item.invoiceDiscountFactor.roundToDefaultScale().isEqualTo(Money.ZERO)
								&& AppSettings.isPrinterShowInvoiceDiscountItems()))
				{
					// The item's own factor wins when it is non-zero after rounding; otherwise the
					// invoice factor is used, so 0.15 times 100 gives 15.
					Money moneyTemp = (item.discountFactor.roundToDefaultScale().isEqualTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);

					// whole percentages are printed without decimals
					if (moneyTemp.remainder(Money.ONE).signum() == 0)
						moneyTemp = moneyTemp.roundToInteger();
					else
						moneyTemp = moneyTemp.roundToCents();
					// With no discount, nothing is appended and the line ends after the price
					// column.
					line += ReportBuilder.padLeft(moneyTemp.toPlainString() + "%", 9);
				}
				report.printTrimmed(line);

				// Without-tax lines are indented two spaces, with the label in 17 characters and
				// the amount in 8.
				if (inPdv) {
					line = report.appendWrapped("  ", report.getResourceString(R.string.report_price_without_tax2) + " :", 17);
					line = report.formatWithAmount(line, item.originalPrice, 8);
					report.printTrimmed(line);

					line = report.appendWrapped("  ", report.getResourceString(R.string.report_amount_without_tax2) + " :", 17);
					line = report.formatWithAmount(line, item.amountWithoutTax, 8);
					report.printTrimmed(line);
				}
				// The note is printed on its own line after the item's other lines.
				if (!TextUtils.isEmpty(item.note))
					report.printTrimmed(item.note);
			}
		}
		else {
			// Compact layout 10 + 6 + 8 + 8 = 32, one line per item showing the discounted price
			// with tax.
			report.printDashLine();
			String line =
					ReportBuilder.padRight(report.getResourceString(R.string.report_item), 10);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_qty), 6);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_price), 8);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_amount), 8);
			report.printLine(line);
			report.printDashLine();
			for (LineItem item : items) {
				line = "";
				line = report.appendWrapped(line, item.productName, 10);
				line = report.formatAmountLine(line, item.quantity, 6);
				line = report.formatWithAmount(line, item.priceWithTax, 8);
				line = report.formatWithAmount(line, item.amountWithTax, 8);
				report.printTrimmed(line);
				if (!TextUtils.isEmpty(item.note))
					report.printTrimmed(item.note);
			}
		}
		report.printEqualsLine();
		// 32 and 10 match the narrow column widths used above.
		printTotals(report, 32, 10);
	}

	@Override
	public void printMedium(ReportBuilder report) {
		// Same structure as the narrow detailed layout, but 42 characters wide (16 + 8 + 9 + 9)
		// and with the discounted price on the first line.
		if (AppSettings.isPrinterMoreDetailsYn()) {
			report.printDashLine();
			String line =
					ReportBuilder.padRight(report.getResourceString(R.string.report_item), 16);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_tax_percent) + "%", 8);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_price), 9);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_amount), 9);
			report.printLine(line);
			
			line = ReportBuilder.repeat("", 4);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_quantity), 11);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_price), 10);
			line += ReportBuilder.padLeft("(" + report.getResourceString(R.string.report_discount) + "%)", 10);
			report.printLine(line);
			
			report.printDashLine();
			for (LineItem item : items) {
				line = report.appendWrapped("", item.productName, 16);

				if (!TextUtils.isEmpty(item.taxFactor)) {
					String [] taxes = TextUtils.split(item.taxFactor, ",");
					String taxValue;
					if (taxes.length == 1) {
						double tax = Double.valueOf(taxes[0]) * 100;
						taxValue = percentFormat.format(tax);
					}
					else {
						for (int i = 0; i < taxes.length; i++) {
							double tax = Double.valueOf(taxes[i]) * 100;
							taxes[i] = percentFormat.format(tax);
						}
						taxValue = TextUtils.join(" ", taxes);
					}
					line = report.alignRight(line, taxValue, 8);
				}
				else
					line += ReportBuilder.padLeft("", 8);

				// The first line holds the discounted price and amount; the second line below
				// holds the original price and the discount.
				line = report.formatWithAmount(line, item.priceWithTax, 9);
				line = report.formatWithAmount(line, item.amountWithTax, 9);
				report.printTrimmed(line);

				line = ReportBuilder.repeat("", 4);
				// Quantity in 7 characters, then a 4-character unit padded or cut as in the narrow
				// layout.
				line = report.formatAmountLine(line, item.quantity, 7);

				if (item.measureRef != null) {
					line += (item.measureRef + "    ").substring(0, 4);
				}
				else
					line += "    ";
				line = report.formatWithAmount(line, item.originalPriceWithTax, 10);

				if (!item.discountFactor.roundToDefaultScale().isEqualTo(Money.ZERO) ||
						(!item.invoiceDiscountFactor.roundToDefaultScale().isEqualTo(Money.ZERO)
								&& AppSettings.isPrinterShowInvoiceDiscountItems()))
				{
					Money moneyTemp = (item.discountFactor.roundToDefaultScale().isEqualTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);

					if (moneyTemp.remainder(Money.ONE).signum() == 0)
						moneyTemp = moneyTemp.roundToInteger();
					else
						moneyTemp = moneyTemp.roundToCents();

					// The discount percentage is right-aligned in 9 characters.
					line += ReportBuilder.padLeftWith(moneyTemp.toPlainString() + "%", 9, ' ');
				}
				report.printTrimmed(line);

				if (inPdv) {
					// In this layout the label gets 19 characters and the amount 10.
					line = report.appendWrapped("  ", report.getResourceString(R.string.report_price_without_tax2) + " :", 19);
					line = report.formatWithAmount(line, item.originalPrice, 10);
					report.printTrimmed(line);

					line = report.appendWrapped("  ", report.getResourceString(R.string.report_amount_without_tax2) + " :", 19);
					line = report.formatWithAmount(line, item.amountWithoutTax, 10);
					report.printTrimmed(line);
				}

				if (!TextUtils.isEmpty(item.note))
					report.printTrimmed(item.note);

			}
		}
		else {
			report.printDashLine();
			// Compact header 12 + 12 + 9 + 9 = 42 characters.
			String line =
					ReportBuilder.padRight(report.getResourceString(R.string.report_item), 12);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_quantity), 12);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_price), 9);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_amount), 9);
			report.printLine(line);
			report.printDashLine();
			for (LineItem item : items) {
				line = "";
				line = report.appendWrapped(line, item.productName, 17);
				line = report.formatWithAmount(line, item.quantity, 7);
				line = report.formatWithAmount(line, item.priceWithTax, 9);
				line = report.formatWithAmount(line, item.amountWithTax, 9);
				report.printTrimmed(line);
				if (!TextUtils.isEmpty(item.note))
					report.printTrimmed(item.note);
			}
		}
		report.printEqualsLine();
		// 42 and 10 match the medium column widths.
		printTotals(report, 42, 10);
	}

	@Override
	public void printWide(ReportBuilder report) {
		// The detailed wide layout puts each item on one line: 25 + 10 + 10 + 10 + 10 + 15 = 80
		// characters.
		if (AppSettings.isPrinterMoreDetailsYn()) {
			String line;
			report.printDashLine();
			line =
					ReportBuilder.padRight(report.getResourceString(R.string.report_item), 25);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_quantity), 10);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_price), 10);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_discount) + "%", 10);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_tax_percent) + "%", 10);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_amount), 15);
			report.printLine(line);
			report.printDashLine();
			for (LineItem item : items) {
				line = report.appendWrapped("", item.productName, 25);

				line = report.formatAmountLine(line, item.quantity, 7);

				if (item.measureRef != null) {
					// The unit is cut to 3 characters here, so quantity and unit fill 10
					// characters.
					line += (item.measureRef + "   ").substring(0, 3);
				}
				else
					line += "   ";

				line = report.formatWithAmount(line, item.originalPriceWithTax, 10);

				if (!item.discountFactor.roundToDefaultScale().isEqualTo(Money.ZERO) ||
						(!item.invoiceDiscountFactor.roundToDefaultScale().isEqualTo(Money.ZERO)
								&& AppSettings.isPrinterShowInvoiceDiscountItems()))
				{
					Money moneyTemp = (item.discountFactor.roundToDefaultScale().isEqualTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);
					if (moneyTemp.remainder(Money.ONE).signum() == 0)
						moneyTemp = moneyTemp.roundToInteger();
					else
						moneyTemp = moneyTemp.roundToCents();
					// Unlike the other layouts, a blank column is appended when there is no
					// discount, because the tax and amount columns follow on the same line.
					line += ReportBuilder.padLeftWith(moneyTemp.toPlainString() + "%", 10, ' ');
				}
				else
					line += ReportBuilder.padLeft("", 10);

				if (!TextUtils.isEmpty(item.taxFactor)) {
					String [] taxes = TextUtils.split(item.taxFactor, ",");
					String taxValue;
					if (taxes.length == 1) {
						double tax = Double.valueOf(taxes[0]) * 100;
						taxValue = percentFormat.format(tax);
					}
					else {
						for (int i = 0; i < taxes.length; i++) {
							double tax = Double.valueOf(taxes[i]) * 100;
							taxes[i] = percentFormat.format(tax);
						}
						taxValue = TextUtils.join(" ", taxes);
					}
					// The tax column is 10 characters here.
					line = report.alignRight(line, taxValue, 10);
				}
				else
					line += ReportBuilder.padLeft("", 10);

				line = report.formatWithAmount(line, item.amountWithTax, 15);
				report.printTrimmed(line);

				if (inPdv) {
					line = report.appendWrapped("  ", report.getResourceString(R.string.report_price_without_tax2) + " :", 20);
					line = report.formatWithAmount(line, item.originalPrice, 15);
					report.printTrimmed(line);

					line = report.appendWrapped("  ", report.getResourceString(R.string.report_amount_without_tax2) + " :", 20);
					line = report.formatWithAmount(line, item.amountWithoutTax, 15);
					report.printTrimmed(line);
				}

				if (!TextUtils.isEmpty(item.note))
					report.printTrimmed(item.note);

			}
		}
		else {
			String line;
			report.printDashLine();
			// Compact wide layout: code 10, name 30, quantity 10, price 15, amount 15, also 80 in
			// all.
			line =
					ReportBuilder.padRight(report.getResourceString(R.string.report_code), 10);
			line += ReportBuilder.padRight(report.getResourceString(R.string.report_item), 30);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_qty), 10);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_price), 15);
			line += ReportBuilder.padLeft(report.getResourceString(R.string.report_amount), 15);
			report.printLine(line);
			report.printDashLine();
			for (LineItem item : items) {
				line = "";
				line = report.appendWrapped(line, item.productCode, 10);
				line = report.appendWrapped(line, item.productName, 30);
				line = report.formatAmountLine(line, item.quantity, 10);
				line = report.formatWithAmount(line, item.priceWithTax, 15);
				line = report.formatWithAmount(line, item.amountWithTax, 15);
				report.printTrimmed(line);
				if (!TextUtils.isEmpty(item.note))
					report.printTrimmed(item.note);
			}
		}
		report.printEqualsLine();
		// 80 and 15 match the wide column widths.
		printTotals(report, 80, 15);
	}

	/** Loads line items from tRA_Order and tRA_OrderItem
	 * @param invoiceId invoice id whose items are to be loaded or null if latest invoice should be loaded
	 */
	public void loadItems(Long invoiceId) {
		items = new ArrayList<LineItem>();
		// All totals restart at zero, so an order with no items leaves toPay, discount and
		// roundingDifference at zero.
		total = toPay = roundingDifference = Money.ZERO;
		Money calculatedTotal = Money.ZERO;
		String sql;
		String table = "tRA_Order";
		String[] args = null;
		if (invoiceId != null) {
			// Joins the order table with its item table, named by adding "Item", and has SQL
			// compute quantity times each price for every row.
			sql =
					"SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, " +
							"       ii.total_price_with_tax amount_with_tax, " +
							"       ii.quantity * ii.price_with_tax amount_with_tax_calculated, " +
							"       ii.quantity * ii.original_price_with_tax original_amount_with_tax, " +
							"       ii.discount_factor, " +
							"       ii.measure_ref, " +
							"\t\t  i.discount_factor as invoice_discount_factor, " +
							"\t\t  ii.tax_factor," +
							"\t\t  ii.original_price," +
							"\t\t  ii.price," +
							"\t\t  ii.acNote," +
							"\t\t  ii.quantity * ii.price amount, " +
							"\t\t  i.total_amount_with_tax total_amount_with_tax" +
							"   FROM " + table + " i" +
							"   JOIN "+table+"Item ii ON ii.order_id=i.order_id " +
							"WHERE i.order_id=? ";
			args = new String[] { Long.toString(invoiceId) };
		} else {
			// Same columns, but for the order with the highest order_id; args stays null since
			// there is no placeholder.
			sql =
					"SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, " +
							"       ii.total_price_with_tax amount_with_tax, " +
							"       ii.quantity * ii.price_with_tax amount_with_tax_calculated, " +
							"       ii.quantity * ii.original_price_with_tax original_amount_with_tax, " +
							"       ii.discount_factor, " +
							"       ii.measure_ref, " +
							"\t\t  i.discount_factor as invoice_discount_factor, " +
							"\t\t  ii.tax_factor," +
							"\t\t  ii.original_price," +
							"\t\t  ii.price," +
							"\t\t  ii.acNote," +
							"\t\t  ii.quantity * ii.price amount, " +
							"\t\t  i.total_amount_with_tax total_amount_with_tax" +
							"   FROM "+table+" i" +
							"   JOIN "+table+"Item ii ON ii.order_id=i.order_id " +
							"WHERE i.order_id=(SELECT MAX(order_id) FROM "+table+") ";
		}

		// Each computed line amount is rounded with roundTo against this calculator before it is
		// summed, so the totals add up rounded line amounts.
		Money acMoney = PolicyFactory.createPolicy().createCalculator();

		DbSession session = DbSession.getSession();
		Cursor cursor = session.openDatabase().rawQuery(sql, args);
		// moveToFirst returns false on an empty result, so the loop body never runs and the totals
		// stay zero.
		for (boolean has = cursor.moveToFirst(); has; has = cursor.moveToNext()) {
			LineItem li = new LineItem();
			li.productName = cursor.getString(cursor.getColumnIndex("product_name"));
			li.measureRef = cursor.getString(cursor.getColumnIndex("measure_ref"));
			li.quantity = CursorReader.getAmount(cursor, "quantity");
			li.originalPriceWithTax = CursorReader.getAmount(cursor, "original_price_with_tax");
			li.priceWithTax = CursorReader.getAmount(cursor, "price_with_tax");
			li.amountWithTax = CursorReader.getAmount(cursor, "amount_with_tax");
			li.discountFactor = CursorReader.getAmount(cursor, "discount_factor");
			li.invoiceDiscountFactor = CursorReader.getAmount(cursor, "invoice_discount_factor");
			li.taxFactor = cursor.getString(cursor.getColumnIndex("tax_factor"));
			li.originalPrice = CursorReader.getAmount(cursor, "original_price");
			CursorReader.getAmount(cursor, "price");
			// Quantity times price without tax, computed in SQL and rounded per line.
			li.amountWithoutTax = CursorReader.getAmount(cursor, "amount").roundTo(acMoney);
			li.note = cursor.getString(cursor.getColumnIndex("acNote"));
			items.add(li);
			// Overwritten on each row; it comes from the order row, so every row carries the same
			// value.
			toPay = CursorReader.getAmount(cursor, "total_amount_with_tax");
			// Sum of quantity times the discounted price with tax.
			calculatedTotal = calculatedTotal.add(CursorReader.getAmount(cursor, "amount_with_tax_calculated").roundTo(acMoney));
			// Sum of quantity times the original price with tax.
			total = total.add(CursorReader.getAmount(cursor, "original_amount_with_tax").roundTo(acMoney));
		}
		cursor.close();

		// without an id the latest order is used, as in the item query
		String orderFilter = args != null
				? " WHERE i.order_id = ? "
				: " WHERE i.order_id = (SELECT MAX(order_id) FROM " + table + ") ";
		// The partner flag comes from tRA_SetSubj through partner_id. If no partner row matches,
		// inPdv stays false.
		inPdv = false;
		// Reuses args: one id for the placeholder filter, or null for the latest-order filter,
		// which has no placeholder.
		cursor = session.openDatabase().rawQuery(
				"SELECT is_in_pdv " +
						" FROM " + table + " i " +
						" JOIN tRA_SetSubj p ON i.partner_id = p.partner_id " +
						orderFilter, args);
		// Only the first matching row is read; with no match inPdv stays false.
		if (cursor.moveToFirst())
			inPdv = CursorReader.getBoolean(cursor, "is_in_pdv");
		cursor.close();

		discount = total.subtract(calculatedTotal).roundToPolicyScale();
		// Continuing the example, a stored amount to pay of 23.05 gives a rounding difference of
		// 0.05.
		roundingDifference = toPay.subtract(calculatedTotal).roundToDefaultScale();
	}

}
