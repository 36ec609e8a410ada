/*
 * Loads the lines and totals of one invoice from the move tables and prints them as a receipt
 * through ReportBuilder in compact, wide or full layouts. loadInvoice must run before any print
 * method, because it fills items, the totals, inPdv and showPartner, and it may switch wideLayout
 * on. Each print method checks wideLayout and prints either a detailed layout (tax percent,
 * original price, discount percent, per-country columns) or a simple one-line-per-item layout.
 * Only printFull ends with writeTaxSummary, which prints the subtotal, discount, tax and grand
 * total computed by loadInvoice.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import android.database.Cursor;
import android.text.TextUtils;

import app.config.AppSettings;
import app.enums.Country;
import app.model.Invoice2;
import app.money.BillingFactory;
import app.money.Money;
import db.CursorValues;
import db.DbSession;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CorrectiveInvoiceRef extends ReportBase {

	private final Invoice2 config = null;
	/**
	 * Starts from the printer-details setting; loadInvoice can set it to true when showPartner
	 * holds but never sets it back to false, so the detailed layouts are used whenever partner
	 * lines will be printed.
	 */
	private boolean wideLayout = AppSettings.isPrinterMoreDetailsYn();

	/**
	 * Filled by loadInvoice with one entry per joined item row. The print methods loop over it
	 * without a null check, so it must be loaded first.
	 */
	public ArrayList<InvoiceItem> items;
	/**
	 * True only when the invoice is flagged is_in_pdv and has either a joined partner row or a
	 * subject row; it adds the original-price and calculation lines under each item.
	 */
	private boolean showPartner;
	/**
	 * Copied from is_in_pdv on every row read, so the last row decides; it gates the tax-percent
	 * header and column in every detailed layout.
	 */
	private boolean inPdv;
	/**
	 * Formats a tax factor times 100 with one required and one optional decimal, e.g. 0.2 gives
	 * "20.0", 0.0725 gives "7.25".
	 */
	private NumberFormat percentFormat = new DecimalFormat("#0.0#");

	/**
	 * One printed invoice line as read in loadInvoice; the factors are fractions (0.1 means 10%),
	 * and taxFactor is text holding one or more comma-separated fractions.
	 */
	public class InvoiceItem {
		public String productName;	
		public String code;
		public String unit;			
		public Money quantity;	
		public Money originalPriceWithTax;
		public Money priceWithTax;
		public Money amountWithTax;
		public Money discountFactor;
		public Money invoiceDiscountFactor;
		public String taxFactor;
		public Money originalPrice;
		public Money price;
		/**
		 * quantity * price computed in SQL, then passed through dividePrecision with the
		 * rounding-policy amount before being stored here.
		 */
		public Money amount;
		public String note;
		public String upcCode;
	}
	
	/**
	 * Read from the invoice header column total_amount_with_tax on each row, not summed, so all
	 * rows give the same value; it stays ZERO when no rows are found.
	 */
	public Money totalWithTax;
	/**
	 * Sum over rows of quantity * original_price_with_tax, each passed through dividePrecision;
	 * the undiscounted subtotal.
	 */
	private Money originalTotal;
	/**
	 * originalTotal minus the summed quantity * price_with_tax of all rows, set at the end of
	 * loadInvoice.
	 */
	private Money discount;
	/**
	 * Header total minus the summed discounted line amounts, rounded with roundToPrecision; zero
	 * when the header equals the line sum.
	 */
	public Money tax;

	/**
	 * The breakdown block (subtotal, then discount, then tax, then a double line) is printed only
	 * when there is a positive discount or a nonzero tax; the total line is always printed. Labels
	 * wrap in width - amountWidth columns and amounts fill the last amountWidth columns. Example:
	 * originalTotal 100, discounted line sum 90, header total 99 gives discount 10 and tax 9, so
	 * four amount lines appear: 100, 10, 9, then 99 below the double line.
	 */
	private void writeTaxSummary(ReportBuilder builder, int width, int amountWidth) {
		if (hasDiscount() || hasTax()) {
				
			String label = builder.getResourceString(R.string.subtotal_label)+" "+builder.getResourceString(R.string.label_colon);
			builder.addTrimmedLine(
					builder.formatAmountColumn(
							builder.appendWrapped("", label, width-amountWidth),
							originalTotal,
							amountWidth));

			if (hasDiscount()) {
				builder.addTrimmedLine(
						builder.formatAmountColumn(
								builder.appendWrapped("", builder.getResourceString(R.string.discount_label).toUpperCase(Locale.getDefault())+" "+builder.getResourceString(R.string.label_colon), width-amountWidth),
								discount,
								amountWidth));
			}
				
				if (hasTax()) {
					builder.addTrimmedLine(
							builder.formatAmountColumn(
									builder.appendWrapped("", builder.getResourceString(R.string.taxamount_label).toUpperCase(Locale.getDefault())+" "+builder.getResourceString(R.string.label_colon), width-amountWidth),
									tax,
									amountWidth
									));
				}
				
			builder.appendDoubleLine();
		}

		
		String label = builder.getResourceString(R.string.totalamount_label)+" "+builder.getResourceString(R.string.label_colon);
		builder.addTrimmedLine(
				builder.formatAmountColumn(
						builder.appendWrapped("", label, width-amountWidth),
						totalWithTax,
						amountWidth));
	}

	/**
	 * Runs a query and reads the named column of the first row with CursorValues.readBoolean; no
	 * row gives false. The finally block closes the cursor even when the read throws. The partner
	 * and subject queries select the literal 'Y' only when a matching row exists, so their result
	 * is true exactly when such a row is found.
	 */
	private boolean queryFlag(String sql, String[] args, String columnName) {
        DbSession session = DbSession.getSession();
        Cursor cursor = null;
        try { 
        	cursor = session.openDatabase().rawQuery(sql, args); 
        	if (cursor.moveToFirst()) { 
        		return CursorValues.readBoolean(cursor, columnName);
        	}
        } finally {
        	if (cursor != null)  
        		cursor.close();
        }
        return false;
	}
	
	/**
	 * Requires a strictly positive discount, so a discounted line sum above the original subtotal
	 * prints no discount line.
	 */
	private boolean hasDiscount() {
		return discount != null && discount.greaterThan(Money.ZERO);
	}
	
	/**
	 * Any nonzero tax counts, negative values included.
	 */
	private boolean hasTax() {
		return tax != null && !tax.equalTo(Money.ZERO);
	}
	
	/**
	 * Prints a narrow receipt, 32 columns wide: the detailed layout uses two rows per item, the
	 * simple layout one.
	 */
	@Override
	public void printCompact(ReportBuilder builder) {
		String s;
		// Header columns 17 + 7 + 8 and 11 + 9 + 12 both add up to 32, matching the item rows
		// below.
		if (wideLayout) {
			builder.appendDashLine();
	
			s = ReportBuilder.padRight(builder.getResourceString(R.string.product_caption),17);
			if (inPdv)
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.taxpercent_label)+"%",7);
			else
				s+=ReportBuilder.padLeft("",7);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.total_label),8);
			builder.addLine(s);
			
			s = ReportBuilder.padLeft(builder.getResourceString(R.string.quantity_caption),11);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.price_caption),9);
			s+=ReportBuilder.padLeft("("+builder.getResourceString(R.string.discount_label)+"%)",12);
			builder.addLine(s);
			builder.appendDashLine();		
					
			for (InvoiceItem item : items) {

				s = builder.formatWrapped("", item.productName, 17, builder.getLineWidth());
				// Splits the tax factor text on commas and turns each part into a percent: "0.2"
				// gives "20.0", "0.1,0.05" gives "10.0 5.0". A part that is not a number makes
				// Double.valueOf throw NumberFormatException and stops the print.
				if(!TextUtils.isEmpty(item.taxFactor) && inPdv) {
					String[] taxFactors = TextUtils.split(item.taxFactor,",");
					String taxPercent;
					if(taxFactors.length==1) {
						double tf = Double.valueOf(taxFactors[0])*100;
						taxPercent = percentFormat.format(tf);
					}
					else {
						for (int i = 0; i<taxFactors.length; i++) {
							double tf = Double.valueOf(taxFactors[i])*100;
							taxFactors[i] = percentFormat.format(tf);
						}
						taxPercent = TextUtils.join(" ", taxFactors);
					}
					
					s = builder.formatRightAligned(s, taxPercent,7);
				}
				else
					s += ReportBuilder.padLeft("",7);
				// First item row: name wrapped at 17, tax percent in 7, line amount with tax in
				// the last 8 columns.
				builder.addTrimmedLine(builder.formatAmountColumn(s, item.amountWithTax,8));
					
				// Second row: quantity in 7 columns, then the unit padded or cut to exactly 4
				// characters ("kg" becomes "kg  ", "pieces" becomes "piec"), so the price column
				// stays aligned.
				s = builder.appendAmount("", item.quantity, 7);
				if (item.unit != null)
					s+=(item.unit + "    ").substring(0, 4);
				else 
					s+="    ";
				s = builder.formatAmountColumn(s, item.originalPriceWithTax,9);
				
				//prikazi ua samo ako nije nula, inace nema smisla
				boolean showItemDiscount = !item.discountFactor.roundToPrecision().equalTo(Money.ZERO) 
						|| (!item.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) 
						&& AppSettings.isPrinterShowInvoiceDiscountItems());
				// The flag is also true when only the invoice-level factor is nonzero and the
				// setting allows it; the percentage printed is then the invoice-level factor. Both
				// factors are rounded before the zero test, so tiny residues do not trigger the column.
				if (showItemDiscount) {
					// Prints the item's own factor unless it rounds to zero, in which case the
					// invoice-level factor is used. The factor times 100 is shown as a whole
					// number when it has no fraction (0.1 gives 10%), otherwise it is rounded to
					// cents (0.125 gives 12.5 rounded to cents).
					Money discPerc = (item.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);
					Money bdFractPart = discPerc.remainder(Money.ONE).signum() == 0 ? discPerc.roundToInteger() : discPerc.roundToCents();
					s+=ReportBuilder.padLeft(bdFractPart.toPlainString()+"%",12);
				}
				builder.addTrimmedLine(s);
				
				// Montenegro: discount amount per item
				if (AppSettings.getCountry()==Country.MONTENEGRO && showItemDiscount) {
					
					s="";

					// Discount amount = original price with tax * quantity * item discount factor,
					// negated and rounded to cents: 12.00 * 3 * 0.1 gives -3.60, right-aligned
					// across the full 32 columns.
					Money articleRabatAmount = item.originalPriceWithTax.multiply(item.quantity).multiply(item.discountFactor).negate();
					s+=builder.formatAmountColumn("", articleRabatAmount.roundToCents(), 32);
					
					builder.addLine(s);
				}								
							
				// Partner lines are indented two spaces with a 17-column label and an 8-column
				// amount; Montenegro prints the discount amount line instead.
				if (showPartner && AppSettings.getCountry()!=Country.MONTENEGRO) {
					builder.addTrimmedLine(builder.formatAmountColumn(
							builder.appendWrapped("  ", builder.getResourceString(R.string.originalprice_caption)+" :",17),
							item.originalPrice,8));
					builder.addTrimmedLine(builder.formatAmountColumn(
							builder.appendWrapped("  ", builder.getResourceString(R.string.calculation_caption)+" :",17),
							item.amount,8));
				}
				if (!TextUtils.isEmpty(item.note)) {
					builder.addTrimmedLine(item.note);
				}
			}
		}
		else {
			// Simple layout: one row per item with name 10, quantity 6, price with tax 8 and
			// amount 8, again 32 columns.
			builder.appendDashLine();
			
			s = ReportBuilder.padRight(builder.getResourceString(R.string.product_caption),10);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.quantity_short_caption),6);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.price_caption),8);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.total_label),8);
			builder.addLine(s);
			
			builder.appendDashLine();		

			for (InvoiceItem item : items) {
				
				s = builder.formatWrapped("", item.productName, 10, builder.getLineWidth());
				s = builder.appendAmount(s, item.quantity, 6);				
				s = builder.formatAmountColumn(s, item.priceWithTax, 8);
				s = builder.formatAmountColumn(s, item.amountWithTax, 8);
				
				builder.addTrimmedLine(s);
				
				if (!TextUtils.isEmpty(item.note)) {
					builder.addTrimmedLine(item.note);
				}
			}
		}

		builder.appendDoubleLine();
	}
	
	/**
	 * Same structure as printCompact for a 42-column line, with price with tax added to the first
	 * item row.
	 */
	@Override
	public void printWide(ReportBuilder builder) {
		String s;
		if (wideLayout) {
			builder.appendDashLine();
			
			s = ReportBuilder.padRight(builder.getResourceString(R.string.product_caption),16);
			if (inPdv)
				s+=ReportBuilder.padLeft(""+builder.getResourceString(R.string.taxpercent_label)+"%",8);
			else
				s+=ReportBuilder.padLeft("",8);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.price_caption),9);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.total_label),9);
			builder.addLine(s);

			s = ReportBuilder.repeat("", 4);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.quantity_caption),12);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.price_caption),14);
			s+=ReportBuilder.padLeft("("+builder.getResourceString(R.string.discount_label)+"%)",16);
			builder.addLine(s);
			builder.appendDashLine();
			
			for (InvoiceItem item : items) {
				
				// First row widths 16 + 8 + 9 + 9 add up to 42; the Montenegro discount-amount
				// line below uses the same 42.
				s = builder.formatWrapped("", item.productName, 16, builder.getLineWidth());

				// Same comma-split tax percent formatting as printCompact, right-aligned in 8
				// columns.
				if(!TextUtils.isEmpty(item.taxFactor) && inPdv) {
					String[] taxFactors = TextUtils.split(item.taxFactor,",");
					String taxPercent;
					if(taxFactors.length==1) {
						double tf = Double.valueOf(taxFactors[0])*100;
						taxPercent = percentFormat.format(tf);
					}
					else {
						for (int i = 0; i<taxFactors.length; i++) {
							double tf = Double.valueOf(taxFactors[i])*100;
							taxFactors[i] = percentFormat.format(tf);
						}
						taxPercent = TextUtils.join(" ", taxFactors);
					}
					
					s = builder.formatRightAligned(s, taxPercent,8);
				}
				else
					s += ReportBuilder.padLeft("",8);
				
				s = builder.formatAmountColumn(s, item.priceWithTax, 9);
				s = builder.formatAmountColumn(s, item.amountWithTax, 9);
				
				builder.addTrimmedLine(s);
				
				s = ReportBuilder.repeat("", 4);		
				s = builder.appendAmount(s, item.quantity, 8);
				if (item.unit != null)
					s+=(item.unit + "    ").substring(0, 4);
				else 
					s+="    ";
				// Original price with tax is printed after quantity and the 4-character unit, and
				// before the 16-column discount percent.
				s = builder.formatAmountColumn(s, item.originalPriceWithTax,14);

				//prikazi ua samo ako nije nula, inace nema smisla
				boolean showItemDiscount = !item.discountFactor.roundToPrecision().equalTo(Money.ZERO) 
						|| (!item.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) 
						&& AppSettings.isPrinterShowInvoiceDiscountItems());
				if (showItemDiscount) {
					// Same factor choice and whole-or-cents percent formatting as printCompact,
					// padded with spaces to 16 columns.
					Money discPerc = (item.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);
					Money bdFractPart = discPerc.remainder(Money.ONE).signum() == 0 ? discPerc.roundToInteger() : discPerc.roundToCents();
					s+=ReportBuilder.padLeftWith(bdFractPart.toPlainString()+"%",16, ' ');
				}
				builder.addTrimmedLine(s);
								
				// Montenegro: discount amount per item
				if (AppSettings.getCountry()==Country.MONTENEGRO && showItemDiscount) {
					
					s="";

					Money articleRabatAmount = item.originalPriceWithTax.multiply(item.quantity).multiply(item.discountFactor).negate();
					s+=builder.formatAmountColumn("", articleRabatAmount.roundToCents(), 42);
					
					builder.addLine(s);
				}

				// Partner lines use a 19-column label and a 9-column amount; they are skipped for
				// Montenegro.
				if (showPartner && AppSettings.getCountry()!=Country.MONTENEGRO) {
					builder.addTrimmedLine(builder.formatAmountColumn(
							builder.appendWrapped("  ", builder.getResourceString(R.string.originalprice_caption)+" :",19),
							item.originalPrice,9));
					builder.addTrimmedLine(builder.formatAmountColumn(
							builder.appendWrapped("  ", builder.getResourceString(R.string.calculation_caption)+" :",19),
							item.amount,9));
				}
				
				if (!TextUtils.isEmpty(item.note)) {
					builder.addTrimmedLine(item.note);
				}
			}
		}
		else {
			builder.appendDashLine();
			
			s = ReportBuilder.padRight(builder.getResourceString(R.string.product_caption),12);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.quantity_caption),12);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.price_caption),9);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.total_label),9);
			builder.addLine(s);
			
			builder.appendDashLine();
			
			for (InvoiceItem item : items) {
				
				// Simple layout row: name 17, quantity 7, price with tax 9 and amount 9, giving 42
				// columns.
				s = builder.formatWrapped("", item.productName, 17, builder.getLineWidth());
				s = builder.formatAmountColumn(s, item.quantity, 7);
				s = builder.formatAmountColumn(s, item.priceWithTax, 9);
				s = builder.formatAmountColumn(s, item.amountWithTax, 9);

				builder.addTrimmedLine(s);
					
				String note = item.note;
				if (!TextUtils.isEmpty(note))
					builder.addTrimmedLine(note);
			}
		}

		builder.appendDoubleLine();
	}
	
	/**
	 * Prints an 80-column layout and is the only print method that adds the tax summary.
	 */
	@Override
	public void printFull(ReportBuilder builder) {
		String s;
		if (wideLayout) {
			builder.appendDashLine();

			// Every country header adds up to 80 columns: Kosovo 4+10+13+10+17+8+8+10, Montenegro
			// 20+10+10+17+13+10, others 25+10+10+10+10+15.
			if (AppSettings.getCountry()==Country.KOSOVO) {
				s = ReportBuilder.padRight(builder.getResourceString(R.string.ord_label),4);
				s+=ReportBuilder.padRight(builder.getResourceString(R.string.code_label),10);
				s+=ReportBuilder.padRight(builder.getResourceString(R.string.product_caption),13);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.quantity_caption),10);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.netprice_caption),17);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.discount_label)+"%",8);
				if (inPdv)
					s+=ReportBuilder.padLeft(builder.getResourceString(R.string.taxpercent_label)+"%",8);
				else
					s+=ReportBuilder.padLeft("",8);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.total_label),10);
				builder.addLine(s);
				
				builder.appendDashLine();
			}
			//Crna Gora
			else if (AppSettings.getCountry()==Country.MONTENEGRO) {
				s = ReportBuilder.padRight(builder.getResourceString(R.string.product_caption),20);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.quantity_caption),10);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.price_caption),10);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.discount_label)+"%",17);
				if (inPdv)
					s+=ReportBuilder.padLeft(builder.getResourceString(R.string.taxpercent_label)+"%",13);
				else
					s+=ReportBuilder.padLeft("",13);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.total_label),10);
				builder.addLine(s);								
				builder.appendDashLine();				
			} else {
				s = ReportBuilder.padRight(builder.getResourceString(R.string.product_caption),25);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.quantity_caption),10);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.price_caption),10);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.discount_label)+"%",10);
				if (inPdv)
					s+=ReportBuilder.padLeft(builder.getResourceString(R.string.taxpercent_label)+"%",10);
				else
					s+=ReportBuilder.padLeft("",10);
				s+=ReportBuilder.padLeft(builder.getResourceString(R.string.total_label),15);
				builder.addLine(s);								
				builder.appendDashLine();				
			}

			// Sequence number for the Kosovo "ord" column; it advances only in the Kosovo branch,
			// so the first item is numbered 1.
			int ord = 0;
			for (InvoiceItem item : items) {
				
				if (AppSettings.getCountry()==Country.KOSOVO) {
					
					ord++;
					// Kosovo row: number 4, UPC code 10 (blank when null), name 13, quantity 7
					// plus a 3-character unit, net original price (without tax) 17, discount 8,
					// tax 8 and total 10, which adds up to 80.
					s = builder.appendWrapped("", String.valueOf(ord), 4);
					
					if (item.upcCode != null)
						s = builder.appendWrapped(s, item.upcCode, 10);
					else
						s+=ReportBuilder.padLeft("",10);
					
					s = builder.appendWrapped(s, item.productName, 13);
					
					s = builder.appendAmount(s, item.quantity, 7);
					if (item.unit != null)
						s+=(item.unit + "   ").substring(0, 3);
					else 
						s+="   ";
					
					s = builder.formatAmountColumn(s, item.originalPrice, 17);
					
					boolean showItemDiscount = !item.discountFactor.roundToPrecision().equalTo(Money.ZERO) 
							|| (!item.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) 
							&& AppSettings.isPrinterShowInvoiceDiscountItems());
					if (showItemDiscount) {
						// The discount percent uses the item factor, or the invoice factor when
						// the item factor rounds to zero, and falls back to 8 blank columns when
						// no discount is shown.
						Money discPerc = (item.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);
						Money bdFractPart = discPerc.remainder(Money.ONE).signum() == 0 ? discPerc.roundToInteger() : discPerc.roundToCents();
						s+=ReportBuilder.padLeftWith(bdFractPart.toPlainString()+"%",8, ' ');
					}
					else
						s+=ReportBuilder.padLeft("",8);
					
					if(!TextUtils.isEmpty(item.taxFactor) && inPdv) {
						String[] taxFactors = TextUtils.split(item.taxFactor,",");
						String taxPercent;
						if(taxFactors.length==1) {
							double tf = Double.valueOf(taxFactors[0])*100;
							taxPercent = percentFormat.format(tf);
						}
						else {
							for (int i = 0; i<taxFactors.length; i++) {
								double tf = Double.valueOf(taxFactors[i])*100;
								taxFactors[i] = percentFormat.format(tf);
							}
							taxPercent = TextUtils.join(" ", taxFactors);
						}
						
						s = builder.formatRightAligned(s, taxPercent,8);
					}
					else
						s += ReportBuilder.padLeft("",8);
					
					builder.addTrimmedLine(builder.formatAmountColumn(s, item.amountWithTax, 10));
					
					if (showPartner && AppSettings.getCountry()!=Country.KOSOVO) {
						builder.addTrimmedLine(builder.formatAmountColumn(
								builder.appendWrapped("  ", builder.getResourceString(R.string.originalprice_caption)+" :",15),
								item.originalPrice,10));
						builder.addTrimmedLine(builder.formatAmountColumn(
								builder.appendWrapped("  ", builder.getResourceString(R.string.calculation_caption)+" :",15),
								item.amount,10));
					}
					
					if (!TextUtils.isEmpty(item.note)) {
						builder.addTrimmedLine(item.note);
					}
				}
				//Crna Gora
				else if (AppSettings.getCountry()==Country.MONTENEGRO) {
					
					// Montenegro row: name 20, quantity 7 plus unit 3, original price with tax 10,
					// discount 17, tax 13 and total 10.
					s = builder.appendWrapped("", item.productName, 20);
					s = builder.appendAmount(s, item.quantity, 7);
					if (item.unit != null)
						s+=(item.unit + "   ").substring(0, 3);
					else 
						s+="   ";
					
					s = builder.formatAmountColumn(s, item.originalPriceWithTax, 10);
					
					boolean showItemDiscount = !item.discountFactor.roundToPrecision().equalTo(Money.ZERO) 
							|| (!item.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) 
							&& AppSettings.isPrinterShowInvoiceDiscountItems());
					if (showItemDiscount) {
						Money discPerc = (item.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);
						Money bdFractPart = discPerc.remainder(Money.ONE).signum() == 0 ? discPerc.roundToInteger() : discPerc.roundToCents();
						// The 17-column discount cell holds the percent, two spaces and the
						// negated discount amount, e.g. "10%  -3.60" for 12.00 * 3 * 0.1.
						String discText = bdFractPart.toPlainString()+"%";
						if (AppSettings.getCountry()==Country.MONTENEGRO)
							discText += "  " + item.originalPriceWithTax.multiply(item.quantity).multiply(item.discountFactor).negate().roundToCents().toPlainString();
						s+=ReportBuilder.padLeftWith(discText,17, ' ');
					}
					else
						s+=ReportBuilder.padLeft("",17);
					
					if(!TextUtils.isEmpty(item.taxFactor) && inPdv) {
						String[] taxFactors = TextUtils.split(item.taxFactor,",");
						String taxPercent;
						if(taxFactors.length==1) {
							double tf = Double.valueOf(taxFactors[0])*100;
							taxPercent = percentFormat.format(tf);
						}
						else {
							for (int i = 0; i<taxFactors.length; i++) {
								double tf = Double.valueOf(taxFactors[i])*100;
								taxFactors[i] = percentFormat.format(tf);
							}
							taxPercent = TextUtils.join(" ", taxFactors);
						}
						
						s = builder.formatRightAligned(s, taxPercent,13);
					}
					else
						s += ReportBuilder.padLeft("",13);
					
					builder.addTrimmedLine(builder.formatAmountColumn(s, item.amountWithTax, 10));
					
					if (!TextUtils.isEmpty(item.note)) {
						builder.addTrimmedLine(item.note);
					}
				} 
				else {
					
					// Default row: name 25, quantity 7 plus unit 3, original price with tax 10,
					// discount 10, tax 10 and total 15.
					s = builder.appendWrapped("", item.productName, 25);
					s = builder.appendAmount(s, item.quantity, 7);
					if (item.unit != null)
						s+=(item.unit + "   ").substring(0, 3);
					else 
						s+="   ";
					
					s = builder.formatAmountColumn(s, item.originalPriceWithTax, 10);
					
					boolean showItemDiscount = !item.discountFactor.roundToPrecision().equalTo(Money.ZERO) 
							|| (!item.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) 
							&& AppSettings.isPrinterShowInvoiceDiscountItems());
					if (showItemDiscount) {
						Money discPerc = (item.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);
						Money bdFractPart = discPerc.remainder(Money.ONE).signum() == 0 ? discPerc.roundToInteger() : discPerc.roundToCents();
						String discText = bdFractPart.toPlainString()+"%";
						if (AppSettings.getCountry()!=Country.MONTENEGRO)
							s+=ReportBuilder.padLeftWith(discText,10, ' ');
						else
							s+=ReportBuilder.padRight("("+discText+") "+item.originalPriceWithTax.multiply(item.quantity).multiply(item.discountFactor).negate().roundToCents(),10);
					}
					else
						s+=ReportBuilder.padLeft("",10);
					
					if(!TextUtils.isEmpty(item.taxFactor) && inPdv) {
						String[] taxFactors = TextUtils.split(item.taxFactor,",");
						String taxPercent;
						if(taxFactors.length==1) {
							double tf = Double.valueOf(taxFactors[0])*100;
							taxPercent = percentFormat.format(tf);
						}
						else {
							for (int i = 0; i<taxFactors.length; i++) {
								double tf = Double.valueOf(taxFactors[i])*100;
								taxFactors[i] = percentFormat.format(tf);
							}
							taxPercent = TextUtils.join(" ", taxFactors);
						}
						
						s = builder.formatRightAligned(s, taxPercent,10);
					}
					else
						s += ReportBuilder.padLeft("",10);
					
					builder.addTrimmedLine(builder.formatAmountColumn(s, item.amountWithTax, 15));
					
					// Partner lines here use a 20-column label and a 15-column amount with no
					// country exclusion.
					if (showPartner) {
						builder.addTrimmedLine(builder.formatAmountColumn(
								builder.appendWrapped("  ", builder.getResourceString(R.string.originalprice_caption)+" :",20),
								item.originalPrice,15));
						builder.addTrimmedLine(builder.formatAmountColumn(
								builder.appendWrapped("  ", builder.getResourceString(R.string.calculation_caption)+" :",20),
								item.amount,15));
					}
					
					if (!TextUtils.isEmpty(item.note)) {
						builder.addTrimmedLine(item.note);
					}
				}
			}
			
		}
		else {
			builder.appendDashLine();

			// Simple layout: code 10, name 30, quantity 10, price 15 and total 15, again 80
			// columns.
			s = ReportBuilder.padRight(builder.getResourceString(R.string.productcode_label),10);
			s+=ReportBuilder.padRight(builder.getResourceString(R.string.product_caption),30);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.quantity_short_caption),10);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.price_caption),15);
			s+=ReportBuilder.padLeft(builder.getResourceString(R.string.total_label),15);
			builder.addLine(s);
			
			builder.appendDashLine();
			
			for (InvoiceItem item : items) {
				
				s = builder.appendWrapped("", item.code, 10);
				s = builder.appendWrapped(s, item.productName, 30);
				s = builder.appendAmount(s, item.quantity, 10);
				s = builder.formatAmountColumn(s, item.priceWithTax, 15);
				s = builder.formatAmountColumn(s, item.amountWithTax, 15);

				builder.addTrimmedLine(s);
				
				if (!TextUtils.isEmpty(item.note)) {
					builder.addTrimmedLine(item.note);
				}
			}

		}

		builder.appendDoubleLine();		
		// Width 80 and a 15-column amount keep the summary amounts under the 15-column total
		// column of the item rows.
		writeTaxSummary(builder, 80, 15);
	}

	/**
	 * Resets the list and totals, then reads every item of one invoice: the given move id, or the
	 * invoice with the highest invoice_id when moveId is null. The inner joins drop item rows
	 * whose product is missing from tRA_SetItem. After the loop, three small queries decide
	 * showPartner, and the discount and tax are derived from the summed amounts.
	 */
	public void loadInvoice(Long moveId) {
		
		items = new ArrayList<InvoiceItem>();
		totalWithTax = Money.ZERO;
		Money totalWithNoTaxRebate = Money.ZERO;
		originalTotal = Money.ZERO;
		tax = Money.ZERO;

		String sql;
		String[] args;
		if (moveId != null) {
			sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, "
				+ "       ii.total_price_with_tax amount_with_tax, "
				+ "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, "
				+ "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, "
				+ "       ii.discount_factor, "
				+ "       ii.measure_ref, "
				+"\t\t  i.discount_factor as invoice_discount_factor, "
				+"\t\t  ii.tax_factor,"
				+"\t\t  ii.original_price,"
				+"\t\t  ii.price,"
				+"\t\t  ii.acNote,"
				+"\t\t  ii.quantity * ii.price amount, "
				+"\t\t  i.total_amount_with_tax total_amount_with_tax, "
				+"      i.is_in_pdv,"

				+"\t\t  p.code,"
				+"\t\t  p.upc_code "
				+"    FROM tRA_Move i "
				+"  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id "
				+"  JOIN tRA_SetItem p ON p.product_id=ii.product_id ";

			// The id is bound as a string parameter to the single placeholder.
			sql+= "WHERE i.invoice_id=? ";
			args = new String[] { Long.toString(moveId)};
		} 
		else {
			sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, "
				+ "       ii.total_price_with_tax amount_with_tax, "
				+ "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, "
				+ "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, "
				+ "       ii.discount_factor, "
				+ "       ii.measure_ref, "
				+"\t\t  i.discount_factor as invoice_discount_factor, "
				+"\t\t  ii.tax_factor,"
				+"\t\t  ii.original_price,"
				+"\t\t  ii.price,"
				+"\t\t  ii.acNote,"
				+"\t\t  ii.quantity * ii.price amount, "
				+"\t\t  i.total_amount_with_tax total_amount_with_tax, "
				+"      i.is_in_pdv,"

				+"\t\t  p.code,"
				+"\t\t  p.upc_code "
				+"    FROM tRA_Move i "
				+"  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id "
				+"  JOIN tRA_SetItem p ON p.product_id=ii.product_id ";

			sql+= "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM "+"tRA_Move"+") ";
			
			args = null;
		}

		// Values computed in SQL (amount and the two summed amounts) are passed through
		// dividePrecision with this rounding-policy amount; columns read directly are stored as
		// read.
		Money startPrecision = BillingFactory.createRoundingPolicy().getAmount();
		
        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(sql, args); 
    	for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
		
			InvoiceItem item = new InvoiceItem();
			
			item.productName = cursor.getString(cursor.getColumnIndex("product_name"));
			item.unit = cursor.getString(cursor.getColumnIndex("measure_ref"));
			item.quantity = CursorValues.readEntity(cursor, "quantity");
			item.originalPriceWithTax = CursorValues.readEntity(cursor, "original_price_with_tax");
			item.priceWithTax = CursorValues.readEntity(cursor, "price_with_tax");
			item.amountWithTax = CursorValues.readEntity(cursor, "amount_with_tax");
			
			item.discountFactor = CursorValues.readEntity(cursor, "discount_factor");
			
			item.invoiceDiscountFactor = CursorValues.readEntity(cursor, "invoice_discount_factor");
			
			item.taxFactor = cursor.getString(cursor.getColumnIndex("tax_factor"));
			item.originalPrice = CursorValues.readEntity(cursor, "original_price");
			item.price = CursorValues.readEntity(cursor, "price");
			item.amount = CursorValues.readEntity(cursor, "amount").dividePrecision(startPrecision);

			item.note = cursor.getString(cursor.getColumnIndex("acNote"));
			
			inPdv = CursorValues.readBoolean(cursor, "is_in_pdv");
			item.code = cursor.getString(cursor.getColumnIndex("code"));
			item.upcCode = cursor.getString(cursor.getColumnIndex("upc_code"));
			
			items.add(item);

			// Overwritten on each row with the same header total, so only the value is kept, not a
			// sum.
			totalWithTax = CursorValues.readEntity(cursor, "total_amount_with_tax");
			
			// Discounted line sum (quantity * price with tax), used below to derive both the
			// discount and the tax.
			totalWithNoTaxRebate = totalWithNoTaxRebate.add(CursorValues.readEntity(cursor, "amount_with_tax_calculated").dividePrecision(startPrecision));
			originalTotal = originalTotal.add(CursorValues.readEntity(cursor, "original_amount_with_tax").dividePrecision(startPrecision));
		}
    	cursor.close();
        
        //** is_in_pdv
        final String idFilter = args != null ? "?" : "(SELECT MAX(invoice_id) FROM tRA_Move)";
        final String isInPdvSql = "SELECT is_in_pdv FROM tRA_Move WHERE invoice_id = " + idFilter + " ";
        // Read from the header directly, separately from inPdv, which is copied from the item
        // rows; with no item rows this still gives the header's flag.
        boolean isInPdv = queryFlag(isInPdvSql, args, "is_in_pdv");
        
		//** showPartner
        final String isPartnerSql = "SELECT 'Y' as is_partner FROM tRA_Move i "
				+ "JOIN tRA_SetSubj p ON i.partner_id = p.partner_id "
				+ "WHERE i.invoice_id = " + idFilter + " ";
        
        boolean isPartner = queryFlag(isPartnerSql, args, "is_partner");
        
		//** is_subject
        final String isSubjectSql = "SELECT 'Y' as is_subject FROM tRA_MoveSubject WHERE invoice_id = " + idFilter + " ";
        boolean isSubject = queryFlag(isSubjectSql, args, "is_subject");
        
        // Partner lines need both the PDV flag and either a partner join row or a subject row; any
        // one alone is not enough.
        showPartner = isInPdv && (isPartner || isSubject);
        
        // Example: original subtotal 100 and discounted line sum 90 give discount 10, rounded with
        // roundToStandardScale. With no rows both sums are zero, so discount and tax are zero and
        // the summary prints only the total.
        discount = originalTotal.subtract(totalWithNoTaxRebate).roundToStandardScale();
        tax = totalWithTax.subtract(totalWithNoTaxRebate).roundToPrecision();
        
        // Forces the detailed layout whenever partner lines are to be printed, since only the
        // detailed layouts print them.
        wideLayout = wideLayout || showPartner ? true : false;
	}

}
