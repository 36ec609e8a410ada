/*
 * Builds the item section of a printed invoice receipt from the database and lays it out for 32-,
 * 42- and 80-column printers. reportQuery must run first: it loads one entry per invoice item into
 * items, collects the invoice totals, and sets the VAT, netto and detail flags that the prepareFor
 * methods read. Each prepareFor method picks a detailed or compact layout from printMoreDetails,
 * writes header rows, then one or more rows per item through the ReportBuilder padding and box
 * helpers. Only the 80-column layout ends with the sum rows that addSumRows builds from those
 * totals. The test methods fill sample data in place of the query before calling a layout.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.entity.Invoice;
import app.enums.Country;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReportInvoiceItem extends BaseReport {

	/**
	 * One printed invoice line as loaded by reportQuery; the layouts read these fields directly,
	 * and the test methods fill only some of them.
	 */
	public class StavkaRacuna {
		public String name;
		public String code;
		public BDecimal original_price_with_tax;
		public BDecimal price_with_tax;
		public BDecimal original_price;
		public BDecimal quantity;
		/**
		 * Quantity times net price, divided by the billing divisor, printed as the amount without
		 * tax on netto rows.
		 */
		public BDecimal amount;
		/**
		 * Line total taken as stored on the item row, not recomputed from quantity and price.
		 */
		public BDecimal amount_with_tax;
		public BDecimal price;
		public String bar_code;
		/**
		 * Discount as a fraction; the layouts multiply it by 100 for the percentage text, so 0.15
		 * prints as 15%.
		 */
		public BDecimal discount_factor;
		/**
		 * Invoice-level discount fraction, repeated on every line of the same invoice by the join.
		 */
		public BDecimal invoice_discount_factor;
		public String tax_ref;
		/**
		 * Comma-separated tax fractions as stored, for example "0.2" or "0.2,0.1"; each is turned
		 * into a percentage when printed.
		 */
		public String tax_factor;
		public String measure_ref;
		public String note;
	}

	/**
	 * Filled in query order; replaced, not appended to, by each call of reportQuery or a test
	 * method.
	 */
	public ArrayList<StavkaRacuna> items;
	/**
	 * Amount to pay as stored on the invoice header, printed on the final sum row.
	 */
	public BDecimal totalAmountWithTax;
	/**
	 * Set from the is_in_pdv column of each fetched row; the layouts use it to show or blank the
	 * tax percentage column.
	 */
	private boolean is_in_pdv;
	/**
	 * True only when the invoice is in VAT and has a partner or a subject row; enables the price
	 * and amount without tax rows.
	 */
	private boolean show_netto_values;
	/**
	 * Sum of quantity times original price with tax over all lines, printed as the total before
	 * discount.
	 */
	private BDecimal originalTotalAmountWithTax;
	/**
	 * Difference between the original total and the total recomputed from discounted prices.
	 */
	private BDecimal totalDiscountWithTax;
	/**
	 * Stored invoice total minus the total recomputed from line prices; non-zero values get their
	 * own sum row.
	 */
	public BDecimal roundingDifference;
	private final Invoice invoice;
	/**
	 * Read from settings when the object is created; reportQuery can only switch it on, never off.
	 */
	private boolean printMoreDetails = AppSettings.isPrinterMoreDetailsYn();

	public ReportInvoiceItem() {
		this.invoice = null;
	}

	public ReportInvoiceItem(final Long invoiceId) {
		this.invoice = Invoice.get(invoiceId);
	}

	/**
	 * At least one and at most two decimals, so 20 prints as "20.0" and 8.25 as "8.25".
	 */
	private NumberFormat nf = new DecimalFormat("#0.0#");

	/**
	 * Loads the lines and totals of one invoice, or of the invoice with the highest id when
	 * invoiceId is null, and derives the discount, rounding and display flags used by the layouts.
	 */
	public void reportQuery(final Long invoiceId) {
		this.items = new ArrayList<StavkaRacuna>();
		totalAmountWithTax = BDecimal.ZERO;
		originalTotalAmountWithTax = BDecimal.ZERO;
		roundingDifference = BDecimal.ZERO;

		// Running sum of quantity times discounted price with tax, used as the reference for both
		// discount and rounding difference.
		BDecimal totalAmountWithTaxCalculated = BDecimal.ZERO;

		String sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, " +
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
			"\t\t  i.total_amount_with_tax total_amount_with_tax," +
			"       i.is_in_pdv," +
			"\t\t  p.code," +
			"\t\t  p.upc_code " +
			"    FROM tRA_Move i" +
			"   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
			"   JOIN tRA_SetItem p ON p.product_id=ii.product_id ";
		// Stays null for the subquery case, because that SQL then holds no placeholder; the same
		// array is reused for the follow-up queries below.
		String[] args;
		if (invoiceId != null) {
			sql += "WHERE i.invoice_id=? ";
			args = new String[]{Long.toString(invoiceId)};
		} else {
			sql += "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";
			args = null;
		}

		// Raw products from SQL are scaled by this divisor before they are summed or stored as
		// amount.
		BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();

		DbSession dbSession = DbSession.getSession();
		Cursor c = dbSession.soloDb().rawQuery(sql, args);
		// An invoice with no items leaves items empty and all totals at zero, so only the header
		// and the to-pay row of zero would print.
		for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
			StavkaRacuna values = new StavkaRacuna();
			values.name = c.getString(c.getColumnIndex("product_name"));
			values.measure_ref = c.getString(c.getColumnIndex("measure_ref"));

			values.quantity = DbUtil.getBDecimal0(c, "quantity");
			values.original_price_with_tax = DbUtil.getBDecimal0(c, "original_price_with_tax");
			values.price_with_tax = DbUtil.getBDecimal0(c, "price_with_tax");
			values.amount_with_tax = DbUtil.getBDecimal0(c, "amount_with_tax");
			values.discount_factor = DbUtil.getBDecimal0(c, "discount_factor");
			values.invoice_discount_factor = DbUtil.getBDecimal0(c, "invoice_discount_factor");
			values.tax_factor = c.getString(c.getColumnIndex("tax_factor"));
			values.original_price = DbUtil.getBDecimal0(c, "original_price");
			values.price = DbUtil.getBDecimal0(c, "price");
			// The amount column is divided here, while amount_with_tax is used as stored, so the
			// two are on different bases unless the divisor is one.
			values.amount = DbUtil.getBDecimal0(c, "amount").divP(divisor);
			values.note = c.getString(c.getColumnIndex("acNote"));
			this.is_in_pdv = DbUtil.getBoolean(c, "is_in_pdv");
			values.code = c.getString(c.getColumnIndex("code"));
			values.bar_code = c.getString(c.getColumnIndex("upc_code"));
			this.items.add(values);

			// Every joined row carries the same header total, so overwriting it per row leaves the
			// invoice value after the loop.
			totalAmountWithTax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
			totalAmountWithTaxCalculated = totalAmountWithTaxCalculated.add(DbUtil.getBDecimal0(c, "amount_with_tax_calculated").divP(divisor));
			originalTotalAmountWithTax = originalTotalAmountWithTax.add(DbUtil.getBDecimal0(c, "original_amount_with_tax").divP(divisor));

		}
		c.close();

		// Keeps the placeholder count in step with args: one "?" when an id was passed, the max-id
		// subquery otherwise.
		final String idFilter = invoiceId != null ? "?" : "(SELECT MAX(invoice_id) FROM tRA_Move)";
		sql = "SELECT is_in_pdv FROM tRA_Move WHERE invoice_id = " + idFilter + " ";
		// This local value comes from the invoice header alone and decides the netto rows; the
		// field of the same name was set from the item rows in the loop.
		boolean is_in_pdv = getBooleanFromDb(sql, args, "is_in_pdv");

		sql = "SELECT 'Y' as is_partner FROM tRA_Move i JOIN tRA_SetSubj p ON i.partner_id = p.partner_id WHERE i.invoice_id = " + idFilter + " ";
		// Each of these queries yields true only if a row exists and its column reads as true
		// through DbUtil.getBoolean.
		boolean is_partner = getBooleanFromDb(sql, args, "is_partner");
		sql = "SELECT 'Y' as is_subject FROM tRA_MoveSubject WHERE invoice_id = " + idFilter + " ";
		boolean is_subject = getBooleanFromDb(sql, args, "is_subject");
		show_netto_values = is_in_pdv && (is_partner || is_subject);

		totalDiscountWithTax = originalTotalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundI();
		// Continuing the example, a stored total of 23.05 against 23.00 calculated leaves a
		// rounding difference of 0.05.
		roundingDifference = totalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundP();

		// The ternary binds looser than ||, so this is simply printMoreDetails or
		// show_netto_values.
		printMoreDetails = printMoreDetails || show_netto_values ? true : false;

	}

	/**
	 * Runs a one-row query and reads one flag column; no row gives false, and the cursor is closed
	 * in every case, including when the read throws.
	 */
	private boolean getBooleanFromDb(String sql, String[] args, String fieldName) {
		Cursor c = null;
		DbSession dbSession = DbSession.getSession();

		try {
			c = dbSession.soloDb().rawQuery(sql, args);
			if (!c.moveToFirst()) {
				return false;
			}
			return DbUtil.getBoolean(c, fieldName);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Sample line with diacritics and wide numbers for checking a 32-column printout. It fills
	 * the fields the compact layout reads, plus the discount factors.
	 */
	public void testPrepareFor32(final ReportBuilder rb) {
		// Bypasses reportQuery, so the flags keep their current values and printMoreDetails
		// decides which layout branch the sample goes through.
		this.items = new ArrayList<StavkaRacuna>();

		StavkaRacuna sr = new StavkaRacuna();
		sr.name = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
		sr.quantity = new BDecimal(12.34);
		sr.price_with_tax = new BDecimal(1234.56);
		sr.amount_with_tax = new BDecimal(1234.56);
		sr.discount_factor = BDecimal.ZERO;
		sr.invoice_discount_factor = BDecimal.ZERO;
		this.items.add(sr);

		totalAmountWithTax = new BDecimal(1234.56);

		prepareFor32(rb);
	}

	/**
	 * Sample line with wider numbers for the 42-column layout; the discount factors and tax fields
	 * stay unset.
	 */
	public void testPrepareFor42(final ReportBuilder rb) {
		this.items = new ArrayList<StavkaRacuna>();

		StavkaRacuna sr = new StavkaRacuna();
		sr.name = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
		sr.quantity = new BDecimal(12345.67);
		sr.price_with_tax = new BDecimal(123456.78);
		sr.amount_with_tax = new BDecimal(123456.78);
		this.items.add(sr);

		totalAmountWithTax = new BDecimal(1234567890.12);

		prepareFor42(rb);
	}

	@Override
	public void prepareFor32(final ReportBuilder rb) {
		String row;

		// Detailed layout: each item takes two rows, optionally followed by a discount amount row,
		// netto rows and the note.
		if (printMoreDetails) {
			rb.addLine();

			// First header row splits 17 + 7 + 8 = 32 columns: item, tax percentage, amount.
			row = "";
			row += ReportBuilder.padRight(rb.getString(R.string.report_item), 17);
			if (is_in_pdv) {
				row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent) + "%", 7);
			} else {
				row += ReportBuilder.padLeft("", 7);
			}
			row += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 8);
			rb.addText(row);

			// Second header row splits 11 + 9 + 12 = 32 columns, aligned with the quantity, price
			// and discount of the second item row.
			row = "";
			row += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 11);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_price), 9);
			row += ReportBuilder.padLeft("(" + rb.getString(R.string.report_discount) + "%)", 12);
			rb.addText(row);

			rb.addLine();

			for (StavkaRacuna item : this.items) {

				row = "";
				// The name gets 17 columns here; the width passed in lets a long name continue
				// onto further rows.
				row = rb.textBoxExpandableContinuous(row, item.name, 17, rb.getWidth());
				if (TextUtils.isEmpty(item.tax_factor) || !is_in_pdv) {
					row += ReportBuilder.padLeft("", 7);
				} else {
					// Each fraction is scaled by 100 and formatted with nf; "0.2,0.1" prints as
					// "20.0 10.0", a single "0.25" as "25.0".
					String[] taxes = TextUtils.split(item.tax_factor, ",");

					String tax_text;
					if (taxes.length == 1) {
						double pct = Double.valueOf(taxes[0]) * 100.0;
						tax_text = nf.format(pct);
					} else {
						for (int i = 0; i < taxes.length; ++i) {
							double pct = Double.valueOf(taxes[i]) * 100.0;
							taxes[i] = nf.format(pct);
						}
						tax_text = TextUtils.join(" ", taxes);
					}
					row = rb.textBoxExpandablePadLeft(row, tax_text, 7);
				}
				row = rb.currencyBox(row, item.amount_with_tax, 8);
				rb.addRtrimmedText(row);

				row = "";
				// Second item row: quantity 7 + unit 4 + original price 9 + discount 12 = 32
				// columns.
				row = rb.quantityBox(row, item.quantity, 7);
				if (item.measure_ref != null) {
					// Pads the unit with spaces and cuts it to four characters, so "kg" becomes
					// "kg  " and "litre" becomes "litr".
					row += (item.measure_ref + "    ").substring(0, 4);
				} else {
					row += "    ";
				}

				row = rb.currencyBox(row, item.original_price_with_tax, 9);

				boolean showDiscount = false;
				// Shown when the line discount is non-zero after rounding, or when the invoice has
				// a discount and the settings ask to print it per item; the percentage itself
				// always comes from the line discount.
				if (!item.discount_factor.roundP().same(BDecimal.ZERO) || (!item.invoice_discount_factor.roundP().same(BDecimal.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
					showDiscount = true;
					BDecimal pct = item.discount_factor.multiply(BDecimal.HUNDRED);
					// Whole percentages drop decimals: 0.15 gives 15; 0.125 gives 12.5, which is
					// rounded to two places instead.
					if (pct.remainder(BDecimal.ONE).signum() == 0) {
						pct = pct.round0();
					} else {
						pct = pct.round2();
					}
					String discount = pct.toPlainString() + "%";
					row += ReportBuilder.padLeft(discount, 12);
				}

				rb.addRtrimmedText(row);

				if (AppSettings.getCountry() == Country.MONTENEGRO && showDiscount) {
					row = "";
					// Discount amount is original price × quantity × discount, negated: 10.00 × 3
					// × 0.1 prints as -3.00 on its own full-width row.
					BDecimal discountAmount = item.original_price_with_tax.multiply(item.quantity).multiply(item.discount_factor).negate().round2();
					row = row + rb.currencyBox(row, discountAmount, 32);
					rb.addText(row);
				}

				// Netto rows are printed for the VAT-with-partner case in every country except
				// Montenegro.
				if (show_netto_values && AppSettings.getCountry() != Country.MONTENEGRO) {
					row = "  ";
					row = rb.textBoxExpandable(row, rb.getString(R.string.report_price_without_tax2) + " :", 17);
					row = rb.currencyBox(row, item.original_price, 8);
					rb.addRtrimmedText(row);

					row = "  ";
					row = rb.textBoxExpandable(row, rb.getString(R.string.report_amount_without_tax2) + " :", 17);
					row = rb.currencyBox(row, item.amount, 8);
					rb.addRtrimmedText(row);
				}

				if (!TextUtils.isEmpty(item.note)) {
					rb.addRtrimmedText(item.note);
				}

			}

		} else {
			// Compact layout: one row per item, 10 + 6 + 8 + 8 = 32 columns for name, quantity,
			// price with tax and amount, plus the note if any.
			rb.addLine();

			row = "";
			row += ReportBuilder.padRight(rb.getString(R.string.report_item), 10);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 6);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_price), 8);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 8);
			rb.addText(row);

			rb.addLine();

			for (StavkaRacuna item : this.items) {

				row = "";
				row = rb.textBoxExpandableContinuous(row, item.name, 10, rb.getWidth());
				row = rb.quantityBox(row, item.quantity, 6);
				row = rb.currencyBox(row, item.price_with_tax, 8);
				row = rb.currencyBox(row, item.amount_with_tax, 8);
				rb.addRtrimmedText(row);

				if (!TextUtils.isEmpty(item.note)) {
					rb.addRtrimmedText(item.note);
				}

			}

		}

		// The 32-column layout ends with this separator and prints no sum rows of its own.
		rb.addDoubleLine();
	}

	@Override
	public void prepareFor42(final ReportBuilder rb) {
		String row;

		if (printMoreDetails) {
			rb.addLine();

			row = "";
			// First header row: 16 + 8 + 9 + 9 = 42 columns, adding a price column that the
			// 32-column layout lacks.
			row += ReportBuilder.padRight(rb.getString(R.string.report_item), 16);
			if (is_in_pdv) {
				row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent) + "%", 8);
			} else {
				row += ReportBuilder.padLeft("", 8);
			}
			row += ReportBuilder.padLeft(rb.getString(R.string.report_price), 9);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 9);
			rb.addText(row);

			// Second header row: 12 + 14 + 16 = 42 columns.
			row = "";
			row += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 12);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_price), 14);
			row += ReportBuilder.padLeft("(" + rb.getString(R.string.report_discount) + "%)", 16);
			rb.addText(row);

			rb.addLine();

			for (StavkaRacuna item : this.items) {

				row = "";
				row = rb.textBoxExpandableContinuous(row, item.name, 16, rb.getWidth());
				if (TextUtils.isEmpty(item.tax_factor) || !is_in_pdv) {
					row += ReportBuilder.padLeft("", 8);
				} else {
					String[] taxes = TextUtils.split(item.tax_factor, ",");

					String tax_text;
					if (taxes.length == 1) {
						double pct = Double.valueOf(taxes[0]) * 100.0;
						tax_text = nf.format(pct);
					} else {
						for (int i = 0; i < taxes.length; ++i) {
							double pct = Double.valueOf(taxes[i]) * 100.0;
							taxes[i] = nf.format(pct);
						}
						tax_text = TextUtils.join(" ", taxes);
					}
					row = rb.textBoxExpandablePadLeft(row, tax_text, 8);
				}
				row = rb.currencyBox(row, item.price_with_tax, 9);
				row = rb.currencyBox(row, item.amount_with_tax, 9);
				rb.addRtrimmedText(row);

				row = "";
				// Second item row: quantity 8 + unit 4 + original price 14 + discount 16 = 42
				// columns.
				row = rb.quantityBox(row, item.quantity, 8);
				if (item.measure_ref != null) {
					row += (item.measure_ref + "    ").substring(0, 4);
				} else {
					row += "    ";
				}

				row = rb.currencyBox(row, item.original_price_with_tax, 14);

				boolean showDiscount = false;
				if (!item.discount_factor.roundP().same(BDecimal.ZERO) || (!item.invoice_discount_factor.roundP().same(BDecimal.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
					showDiscount = true;
					BDecimal pct = item.discount_factor.multiply(BDecimal.HUNDRED);
					if (pct.remainder(BDecimal.ONE).signum() == 0) {
						pct = pct.round0();
					} else {
						pct = pct.round2();
					}
					String discount = pct.toPlainString() + "%";

					row += ReportBuilder.padLeft(discount, 16, ' ');
				}
				rb.addRtrimmedText(row);

				if (AppSettings.getCountry() == Country.MONTENEGRO && showDiscount) {
					row = "";
					BDecimal discountAmount = item.original_price_with_tax.multiply(item.quantity).multiply(item.discount_factor).negate().round2();
					// Same negated discount amount as in the 32-column layout, placed in a
					// 42-column box.
					row = row + rb.currencyBox(row, discountAmount, 42);

					rb.addText(row);
				}

				if (show_netto_values && AppSettings.getCountry() != Country.MONTENEGRO) {
					row = "  ";
					row = rb.textBoxExpandable(row, rb.getString(R.string.report_price_without_tax2) + " :", 19);
					row = rb.currencyBox(row, item.original_price, 9);
					rb.addRtrimmedText(row);

					row = "  ";
					row = rb.textBoxExpandable(row, rb.getString(R.string.report_amount_without_tax2) + " :", 19);
					row = rb.currencyBox(row, item.amount, 9);
					rb.addRtrimmedText(row);
				}
				if (!TextUtils.isEmpty(item.note)) {
					rb.addRtrimmedText(item.note);
				}

			}

		} else {
			// Compact header splits 12 + 12 + 9 + 9, while the item rows below split the first 24
			// columns as name 17 and quantity 7.
			rb.addLine();

			row = "";
			row += ReportBuilder.padRight(rb.getString(R.string.report_item), 12);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 12);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_price), 9);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 9);
			rb.addText(row);

			rb.addLine();

			for (StavkaRacuna item : this.items) {

				row = "";
				row = rb.textBoxExpandableContinuous(row, item.name, 17, rb.getWidth());
				row = rb.quantityBox(row, item.quantity, 7);
				row = rb.currencyBox(row, item.price_with_tax, 9);
				row = rb.currencyBox(row, item.amount_with_tax, 9);
				rb.addRtrimmedText(row);

				if (!TextUtils.isEmpty(item.note)) {
					rb.addRtrimmedText(item.note);
				}

			}

		}

		rb.addDoubleLine();
	}

	/**
	 * Writes the closing total rows with labels in width − amountWidth columns and values in
	 * amountWidth; with 80 and 15 the labels get 65 columns.
	 */
	private void addSumRows(final ReportBuilder rb, final int width, final int amountWidth) {
		String row = "";

		// The breakdown rows appear only when there is a positive discount or any rounding
		// difference; otherwise only the to-pay row prints.
		if (isInvoiceDiscounted() || isRoundingDifference()) {
			row = rb.textBoxExpandable(row, rb.getString(R.string.report_total) + " " + rb.getString(R.string.report_currency), width - amountWidth);
			row = rb.currencyBox(row, originalTotalAmountWithTax, amountWidth);
			rb.addRtrimmedText(row);

			if (isInvoiceDiscounted()) {
				row = "";
				// Uses the default locale for upper-casing the discount label.
				row = rb.textBoxExpandable(row, rb.getString(R.string.report_discount).toUpperCase(Locale.getDefault()) + " " +
					rb.getString(R.string.report_currency), width - amountWidth);
				row = rb.currencyBox(row, totalDiscountWithTax, amountWidth);
				rb.addRtrimmedText(row);
			}

			if (isRoundingDifference()) {
				row = "";
				row = rb.textBoxExpandable(row, rb.getString(R.string.label_rounding_difference).toUpperCase(Locale.getDefault()) + " " +
					rb.getString(R.string.report_currency), width - amountWidth);
				row = rb.currencyBox(row, roundingDifference, amountWidth);
				rb.addRtrimmedText(row);
			}

			rb.addDoubleLine();
		}

		row = "";

		// Always printed, showing the stored invoice total rather than the recomputed one.
		row = rb.textBoxExpandable(row, rb.getString(R.string.report_to_pay) + " " + rb.getString(R.string.report_currency), width - amountWidth);
		row = rb.currencyBox(row, totalAmountWithTax, amountWidth);
		rb.addRtrimmedText(row);
	}

	/**
	 * Null before reportQuery has run, which counts as no difference; a difference of either sign
	 * counts.
	 */
	private boolean isRoundingDifference() {
		return roundingDifference != null && !roundingDifference.same(BDecimal.ZERO);
	}

	/**
	 * Only a positive discount counts, so a recomputed total above the original prints no discount
	 * row.
	 */
	private boolean isInvoiceDiscounted() {
		return totalDiscountWithTax != null && totalDiscountWithTax.above(BDecimal.ZERO);
	}

	@Override
	public void prepareFor80(final ReportBuilder rb) {
		String row;

		// Detailed layout, with header and item columns chosen per country; each variant fills
		// exactly 80 columns.
		if (printMoreDetails) {
			rb.addLine();

			row = "";
			if (AppSettings.getCountry() == Country.KOSOVO) {
				// Kosovo header: number 4 + bar code 10 + item 13 + quantity 10 + price without
				// tax 17 + discount 8 + tax 8 + amount 10.
				row += ReportBuilder.padRight(rb.getString(R.string.report_numbering), 4);
				row += ReportBuilder.padRight(rb.getString(R.string.report_bar_code), 10);
				row += ReportBuilder.padRight(rb.getString(R.string.report_item), 13);
				row += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 10);

				row += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax), 17);
				row += ReportBuilder.padLeft(rb.getString(R.string.report_discount) + "%", 8);

				if (is_in_pdv) {
					row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent) + "%", 8);
				} else {
					row += ReportBuilder.padLeft("", 8);
				}
				row += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 10);
				rb.addText(row);

				rb.addLine();
			} else if (AppSettings.getCountry() == Country.MONTENEGRO) {
				// Montenegro header: item 20 + quantity 10 + price 10 + discount 17 + tax 13 +
				// amount 10; the item rows split the last 30 columns as 20 + 10.
				row += ReportBuilder.padRight(rb.getString(R.string.report_item), 20);
				row += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 10);

				row += ReportBuilder.padLeft(rb.getString(R.string.report_price), 10);
				row += ReportBuilder.padLeft(rb.getString(R.string.report_discount) + "%", 17);

				if (is_in_pdv) {
					row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent) + "%", 13);
				} else {
					row += ReportBuilder.padLeft("", 13);
				}
				row += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 10);
				rb.addText(row);

				rb.addLine();
			} else {
				// Default header: item 25 + quantity 10 + price 10 + discount 10 + tax 10 + amount
				// 15.
				row += ReportBuilder.padRight(rb.getString(R.string.report_item), 25);
				row += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 10);
				row += ReportBuilder.padLeft(rb.getString(R.string.report_price), 10);
				row += ReportBuilder.padLeft(rb.getString(R.string.report_discount) + "%", 10);
				if (is_in_pdv) {
					row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent) + "%", 10);
				} else {
					row += ReportBuilder.padLeft("", 10);
				}
				row += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 15);
				rb.addText(row);

				rb.addLine();

			}

			// Line counter for the Kosovo numbering column, starting at 1 for the first item;
			// other countries leave it unused.
			int num = 0;
			for (StavkaRacuna item : this.items) {

				row = "";
				if (AppSettings.getCountry() == Country.KOSOVO) {
					num = num + 1;
					row = rb.textBoxExpandable(row, String.valueOf(num), 4);
					if (item.bar_code != null) {
						row = rb.textBoxExpandable(row, item.bar_code, 10);
					} else {
						row = row + ReportBuilder.padLeft("", 10);
					}

					row = rb.textBoxExpandable(row, item.name, 13);
					row = rb.quantityBox(row, item.quantity, 7);
					if (item.measure_ref != null) {
						row += (item.measure_ref + "   ").substring(0, 3);
					} else {
						row += "   ";
					}
					// Kosovo prints the net original price here, while the other variants print
					// the original price with tax.
					row = rb.currencyBox(row, item.original_price, 17);

					// Blank discount column when the line discount rounds to zero and the invoice
					// discount is zero or not shown per item; the inverse of the condition in the
					// narrower layouts.
					if (item.discount_factor.roundP().same(BDecimal.ZERO) && (item.invoice_discount_factor.roundP().same(BDecimal.ZERO) || !AppSettings.isPrinterShowInvoiceDiscountItems())) {
						row += ReportBuilder.padLeft("", 8);
					} else {
						BDecimal pct = item.discount_factor.multiply(BDecimal.HUNDRED);
						if (pct.remainder(BDecimal.ONE).signum() == 0) {
							pct = pct.round0();
						} else {
							pct = pct.round2();
						}
						String discount = pct.toPlainString() + "%";
						row += ReportBuilder.padLeft(discount, 8, ' ');
					}
					if (TextUtils.isEmpty(item.tax_factor) || !is_in_pdv) {
						row += ReportBuilder.padLeft("", 8);
					} else {
						String[] taxes = TextUtils.split(item.tax_factor, ",");

						String tax_text;
						if (taxes.length == 1) {
							double pct = Double.valueOf(taxes[0]) * 100.0;
							tax_text = nf.format(pct);
						} else {
							for (int i = 0; i < taxes.length; ++i) {
								double pct = Double.valueOf(taxes[i]) * 100.0;
								taxes[i] = nf.format(pct);
							}
							tax_text = TextUtils.join(" ", taxes);
						}
						row = rb.textBoxExpandablePadLeft(row, tax_text, 8);
					}
					row = rb.currencyBox(row, item.amount_with_tax, 10);
					rb.addRtrimmedText(row);

					if (show_netto_values && AppSettings.getCountry() != Country.KOSOVO) {
						row = "  ";
						row = rb.textBoxExpandable(row, rb.getString(R.string.report_price_without_tax2) + " :", 15);
						row = rb.currencyBox(row, item.original_price, 10);
						rb.addRtrimmedText(row);

						row = "  ";
						row = rb.textBoxExpandable(row, rb.getString(R.string.report_amount_without_tax2) + " :", 15);
						row = rb.currencyBox(row, item.amount, 10);
						rb.addRtrimmedText(row);
					}

					if (!TextUtils.isEmpty(item.note)) {
						rb.addRtrimmedText(item.note);
					}
				} else if (AppSettings.getCountry() == Country.MONTENEGRO) {

					row = "";
					row = rb.textBoxExpandable(row, item.name, 20);
					row = rb.quantityBox(row, item.quantity, 7);
					if (item.measure_ref != null) {
						row += (item.measure_ref + "   ").substring(0, 3);
					} else {
						row += "   ";
					}
					row = rb.currencyBox(row, item.original_price_with_tax, 10);

					// Montenegro puts percentage and discount amount together in a 20-column cell,
					// for example "10%  -3.00".
					if (item.discount_factor.roundP().same(BDecimal.ZERO) && (item.invoice_discount_factor.roundP().same(BDecimal.ZERO) || !AppSettings.isPrinterShowInvoiceDiscountItems())) {
						row += ReportBuilder.padLeft("", 20);
					} else {
						BDecimal pct = item.discount_factor.multiply(BDecimal.HUNDRED);
						if (pct.remainder(BDecimal.ONE).signum() == 0) {
							pct = pct.round0();
						} else {
							pct = pct.round2();
						}
						String discount = pct.toPlainString() + "%";

						if (AppSettings.getCountry() == Country.MONTENEGRO) {
							BDecimal discountAmount = item.original_price_with_tax.multiply(item.quantity).multiply(item.discount_factor).negate().round2();
							discount = discount + "  " + discountAmount.toPlainString();
						}

						row += ReportBuilder.padLeft(discount, 20, ' ');
					}

					if (TextUtils.isEmpty(item.tax_factor) || !is_in_pdv) {
						row += ReportBuilder.padLeft("", 10);
					} else {
						String[] taxes = TextUtils.split(item.tax_factor, ",");

						String tax_text;
						if (taxes.length == 1) {
							double pct = Double.valueOf(taxes[0]) * 100.0;
							tax_text = nf.format(pct);
						} else {
							for (int i = 0; i < taxes.length; ++i) {
								double pct = Double.valueOf(taxes[i]) * 100.0;
								taxes[i] = nf.format(pct);
							}
							tax_text = TextUtils.join(" ", taxes);
						}
						row = rb.textBoxExpandablePadLeft(row, tax_text, 10);
					}
					row = rb.currencyBox(row, item.amount_with_tax, 10);
					rb.addRtrimmedText(row);

					if (!TextUtils.isEmpty(item.note)) {
						rb.addRtrimmedText(item.note);
					}
				} else {
					row = "";
					// Default item row: name 25, quantity 7 + unit 3, original price with tax 10,
					// discount 10, tax 10, amount 15.
					row = rb.textBoxExpandable(row, item.name, 25);
					row = rb.quantityBox(row, item.quantity, 7);
					if (item.measure_ref != null) {
						row += (item.measure_ref + "   ").substring(0, 3);
					} else {
						row += "   ";
					}
					row = rb.currencyBox(row, item.original_price_with_tax, 10);

					if (item.discount_factor.roundP().same(BDecimal.ZERO) && (item.invoice_discount_factor.roundP().same(BDecimal.ZERO) || !AppSettings.isPrinterShowInvoiceDiscountItems())) {
						row += ReportBuilder.padLeft("", 10);
					} else {
						BDecimal pct = item.discount_factor.multiply(BDecimal.HUNDRED);
						if (pct.remainder(BDecimal.ONE).signum() == 0) {
							pct = pct.round0();
						} else {
							pct = pct.round2();
						}
						String discount = pct.toPlainString() + "%";

						if (AppSettings.getCountry() != Country.MONTENEGRO) {
							row += ReportBuilder.padLeft(discount, 10, ' ');
						} else {
							BDecimal discountAmount = item.original_price_with_tax.multiply(item.quantity).multiply(item.discount_factor).negate().round2();

							discount = "(" + discount + ") " + discountAmount;

							row += ReportBuilder.padRight(discount, 10);
						}
					}
					if (TextUtils.isEmpty(item.tax_factor) || !is_in_pdv) {
						row += ReportBuilder.padLeft("", 10);
					} else {
						String[] taxes = TextUtils.split(item.tax_factor, ",");

						String tax_text;
						if (taxes.length == 1) {
							double pct = Double.valueOf(taxes[0]) * 100.0;
							tax_text = nf.format(pct);
						} else {
							for (int i = 0; i < taxes.length; ++i) {
								double pct = Double.valueOf(taxes[i]) * 100.0;
								taxes[i] = nf.format(pct);
							}
							tax_text = TextUtils.join(" ", taxes);
						}
						row = rb.textBoxExpandablePadLeft(row, tax_text, 10);
					}
					row = rb.currencyBox(row, item.amount_with_tax, 15);
					rb.addRtrimmedText(row);

					// Netto rows follow the item row whenever show_netto_values is set, with
					// labels in 20 columns and values in 15.
					if (show_netto_values) {
						row = "  ";
						row = rb.textBoxExpandable(row, rb.getString(R.string.report_price_without_tax2) + " :", 20);
						row = rb.currencyBox(row, item.original_price, 15);
						rb.addRtrimmedText(row);

						row = "  ";
						row = rb.textBoxExpandable(row, rb.getString(R.string.report_amount_without_tax2) + " :", 20);
						row = rb.currencyBox(row, item.amount, 15);
						rb.addRtrimmedText(row);
					}

					if (!TextUtils.isEmpty(item.note)) {
						rb.addRtrimmedText(item.note);
					}
				}
			}

		} else {

			// Compact layout: code 10 + item 30 + quantity 10 + price 15 + amount 15 = 80 columns,
			// one row per item plus its note.
			rb.addLine();

			row = "";
			row += ReportBuilder.padRight(rb.getString(R.string.report_code), 10);
			row += ReportBuilder.padRight(rb.getString(R.string.report_item), 30);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 10);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_price), 15);
			row += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 15);

			rb.addText(row);

			rb.addLine();

			for (StavkaRacuna item : this.items) {

				row = "";
				row = rb.textBoxExpandable(row, item.code, 10);
				row = rb.textBoxExpandable(row, item.name, 30);
				row = rb.quantityBox(row, item.quantity, 10);
				row = rb.currencyBox(row, item.price_with_tax, 15);
				row = rb.currencyBox(row, item.amount_with_tax, 15);
				rb.addRtrimmedText(row);

				if (!TextUtils.isEmpty(item.note)) {
					rb.addRtrimmedText(item.note);
				}

			}
		}

		rb.addDoubleLine();

		// Only this layout appends the totals, using a 15-column value box to match the amount
		// column above.
		addSumRows(rb, 80, 15);
	}

}
