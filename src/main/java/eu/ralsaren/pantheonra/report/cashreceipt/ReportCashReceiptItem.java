/*
 * Turns one invoice into the item table of a cash receipt. reportQuery reads the invoice lines and
 * the stored total from the local database into items and the total fields, and derives a discount
 * and a rounding difference from them. prepareFor32, prepareFor42 and prepareFor80 then write a
 * table of name, quantity and amount into a ReportBuilder for that many character columns. items
 * is null until reportQuery or one of the test methods fills it, so one of them has to run before
 * any prepareFor method.
 */
package eu.ralsaren.pantheonra.report.cashreceipt;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.report.BaseReport;
import eu.ralsaren.pantheonra.report.ReportBuilder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the item rows and totals of the last loaded invoice, shared between the query and the
 * layout methods.
 */
public class ReportCashReceiptItem extends BaseReport {

	private boolean is_in_pdv;
	/**
	 * After reportQuery this is the total stored on the invoice header, not a sum of the lines,
	 * and it is printed as the amount to pay.
	 */
	public BDecimal totalAmountWithTax;
	private BDecimal originalTotalAmountWithTax;
	private BDecimal totalDiscountWithTax;
	/**
	 * Difference between the stored total and the sum of quantity times price_with_tax; it is zero
	 * when they agree.
	 */
	public BDecimal roundingDifference;
	public ArrayList<StavkaRacuna> items;
	
	/**
	 * One receipt line as read from the invoice item table; code is never filled by reportQuery.
	 */
	public class StavkaRacuna {
		public String code;
		public String name;
		public BDecimal quantity;
		public String measure_ref;
		public BDecimal original_price_with_tax;
		public BDecimal price_with_tax;
		public BDecimal invoice_discount_factor;
		public BDecimal amount_with_tax;
		public BDecimal discount_factor;
		public BDecimal original_price;
		public BDecimal price;
		public BDecimal amount;
		public String note;
		public String tax_factor;
	}
	
	private NumberFormat nf = new DecimalFormat("#0.0#");
	
	public ReportCashReceiptItem() {
		
	}

	/**
	 * A null invoice_id selects the invoice with the highest id, which is the most recently stored
	 * one if ids only grow.
	 */
	public void reportQuery(Long invoice_id) {

		// All totals are reset first, so a query that finds no lines leaves every total at zero
		// and an empty list.
		items = new ArrayList<StavkaRacuna>();
		totalAmountWithTax = BDecimal.ZERO;
		originalTotalAmountWithTax = BDecimal.ZERO;
		roundingDifference = BDecimal.ZERO;
		BDecimal totalAmountWithTaxCalculated = BDecimal.ZERO;

		String[] args = new String[1];
		// The join repeats the header columns on every line, which is why the header total can be
		// read from any row.
		String sql = "" +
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
				"\t\t  i.total_amount_with_tax total_amount_with_tax " +
				"  FROM tRA_Move i " +
				"  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id ";

		if(invoice_id != null) {
			sql += "WHERE i.invoice_id=? ";
			args[0] = Long.toString(invoice_id);
		} else {
			sql += "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) "; 
			// args must be null here because this query has no placeholder, and rawQuery would
			// fail on a surplus argument.
			args = null;
		}
		
		// The computed products quantity times price have the product of both scales, so they are
		// divided once by the configured divisor to bring them back to amount scale.
		BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();
		
		DbSession dbSession=DbSession.getSession();
		Cursor c = dbSession.soloDb().rawQuery(sql, args);
		for(boolean b=c.moveToFirst(); b; b=c.moveToNext()) {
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
			values.amount = DbUtil.getBDecimal0(c, "amount").divP(divisor);
			values.note = c.getString(c.getColumnIndex("acNote"));

			items.add(values);
			
			// Overwritten on each row with the same header value, so after the loop it holds the
			// invoice total.
			totalAmountWithTax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
			// Running sums of line amounts at the charged price and at the original price; the gap
			// between them is the discount.
			totalAmountWithTaxCalculated = totalAmountWithTaxCalculated.add(DbUtil.getBDecimal0(c, "amount_with_tax_calculated").divP(divisor));
			originalTotalAmountWithTax = originalTotalAmountWithTax.add(DbUtil.getBDecimal0(c, "original_amount_with_tax").divP(divisor));
		}
		c.close();

		sql = "" +
			"SELECT is_in_pdv " +
			" FROM tRA_Move i " +
			" JOIN tRA_SetSubj p ON i.partner_id = p.partner_id " +
			" WHERE i.invoice_id = " + (invoice_id != null ? "? " : "(SELECT MAX(invoice_id) FROM tRA_Move) ");
		
		c = dbSession.soloDb().rawQuery(sql, args);
		// With no matching partner row, is_in_pdv stays false.
		is_in_pdv = false;
		if(c.moveToFirst()) {
			is_in_pdv = DbUtil.getBoolean(c, "is_in_pdv"); 
		}
		c.close();
		
		// Example: two lines summing to 20.00 at original prices and 18.00 at charged prices give
		// a discount of 2.00; a header total of 18.05 then gives a rounding difference of 0.05.
		totalDiscountWithTax = originalTotalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundI();
		roundingDifference = totalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundP();

	}
	
	// za testiranje
	public void testPrepareFor32(ReportBuilder rb) {
		// Fills one fixed sample line so that the 32-column layout can be checked without a
		// database; only the fields that layout reads are set.
		items = new ArrayList<StavkaRacuna>();
		StavkaRacuna sr = new StavkaRacuna();
		sr.name = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
		sr.quantity = new BDecimal(12.34d);
		sr.price_with_tax = new BDecimal(1234.56d);
		sr.amount_with_tax = new BDecimal(1234.56d);
		items.add(sr);
		totalAmountWithTax = new BDecimal(1234.56d);
		prepareFor32(rb);
	}
	// za testiranje
	public void testPrepareFor42(ReportBuilder rb) {
		// Same as the 32-column test, with larger numbers to try the wider columns.
		items = new ArrayList<StavkaRacuna>();
		StavkaRacuna sr = new StavkaRacuna();
		sr.name = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
		sr.quantity = new BDecimal(12345.67d);
		sr.price_with_tax = new BDecimal(123456.78d);
		sr.amount_with_tax = new BDecimal(123456.78d);
		items.add(sr);
		totalAmountWithTax = new BDecimal(1234567890.12d);
		prepareFor42(rb);
	}
	
	@Override
	public void prepareFor32(ReportBuilder rb) {
		rb.addLine();
		String s = "";
		// Column widths 16 + 8 + 8 add up to the 32 characters of the narrow layout.
		s += ReportBuilder.padRight(rb.getString(R.string.report_item), 16);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 8);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 8);
		rb.addText(s);
		rb.addLine();
		for(StavkaRacuna item : items ) {

			s = "";
			// The name may run past its 16 columns up to the full width, so a long name can push
			// quantity and amount further along the text.
			s = rb.textBoxExpandableContinuous(s, item.name, 16, rb.getWidth());
			s = rb.quantityBox(s, item.quantity, 8);
						
			s = rb.currencyBox(s, item.amount_with_tax, 8);
			
			// Trailing spaces are cut before the line is added.
			rb.addRtrimmedText(s);

		}
		rb.addDoubleLine();
	}
	
	// vraca true ako postoji razlika zaokruzivanja
	private boolean isRoundingDifference() {
		// ako roundingDifference jednak nuli, nema zaokruzivanja
		return roundingDifference!=null && !roundingDifference.same(BDecimal.ZERO);
	}
	
	/**
	 * Only a positive discount counts, so lines priced above their original price print no
	 * discount row; a null value before any query also counts as none.
	 */
	private boolean isInvoiceDiscounted() {
		return totalDiscountWithTax!=null && totalDiscountWithTax.above(BDecimal.ZERO);
	}
	
	// 42 karaktera 
	@Override
	public void prepareFor42(ReportBuilder rb) {
		rb.addLine();
		String s = "";
		// Column widths 24 + 9 + 9 add up to 42.
		s += ReportBuilder.padRight(rb.getString(R.string.report_item), 24);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 9);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 9);
		rb.addText(s);
		rb.addLine();
		for(StavkaRacuna item : items ) {

			s = "";
			s = rb.textBoxExpandableContinuous(s, item.name, 24, rb.getWidth());
			s = rb.quantityBox(s, item.quantity, 9);
						
			s = rb.currencyBox(s, item.amount_with_tax, 9);
			
			rb.addRtrimmedText(s);

		}
		rb.addDoubleLine();
	}
	
	/**
	 * The label takes rowSize minus amountColumnSize characters, e.g. 42 - 9 = 33, and the amount
	 * fills the rest of the row.
	 */
	private void addSumRows(ReportBuilder rb, int rowSize, int amountColumnSize) {
		String s = "";

		// Subtotal, discount and rounding rows appear only if at least one of them differs from
		// the amount to pay; otherwise only the final row is written.
		if(isInvoiceDiscounted() || isRoundingDifference()) {
			s = rb.textBoxExpandable(s, rb.getString(R.string.report_total) + " " + rb.getString(R.string.report_currency), rowSize - amountColumnSize);
			// The subtotal is the sum at original prices, so subtotal minus discount plus rounding
			// difference gives the amount to pay.
			s = rb.currencyBox(s, originalTotalAmountWithTax, amountColumnSize);
			rb.addRtrimmedText(s);
			
			if(isInvoiceDiscounted()) {
				s = "";
				s = rb.textBoxExpandable(s, rb.getString(R.string.report_discount).toUpperCase(Locale.getDefault()) + " " + rb.getString(R.string.report_currency), rowSize - amountColumnSize);
				s = rb.currencyBox(s, totalDiscountWithTax, amountColumnSize);
				rb.addRtrimmedText(s);
			}
			
			if(isRoundingDifference()) {
				s = "";
				s = rb.textBoxExpandable(s, rb.getString(R.string.label_rounding_difference).toUpperCase(Locale.getDefault()) + " " + rb.getString(R.string.report_currency), rowSize - amountColumnSize);
				s = rb.currencyBox(s, roundingDifference, amountColumnSize);
				rb.addRtrimmedText(s);
			}
			
			rb.addDoubleLine();
		}

		s = "";
		// The amount to pay is always printed and uses the stored header total.
		s = rb.textBoxExpandable(s, rb.getString(R.string.report_to_pay) + " " + rb.getString(R.string.report_currency), rowSize - amountColumnSize);
		s = rb.currencyBox(s, totalAmountWithTax, amountColumnSize);
		rb.addRtrimmedText(s);
		
	}

	@Override
	public void prepareFor80(ReportBuilder rb) {

		rb.addLine();
		String s = "";
		// Column widths 56 + 12 + 12 add up to 80.
		s += ReportBuilder.padRight(rb.getString(R.string.report_item), 56);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 12);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 12);
		rb.addText(s);
		rb.addLine();
		for(StavkaRacuna item : items ) {

			s = "";
			s = rb.textBoxExpandableContinuous(s, item.name, 56, rb.getWidth());
			s = rb.quantityBox(s, item.quantity, 12);
						
			s = rb.currencyBox(s, item.amount_with_tax, 12);
			
			rb.addRtrimmedText(s);

		}
		rb.addDoubleLine();

	}

}
