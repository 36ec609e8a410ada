/*
 * Computes order and invoice totals and per-tax breakdowns, converts item prices between
 * tax-inclusive and net for a tax group, edits invoice item prices, discounts and quantities, and
 * cross-checks stored invoice figures against SQL sums. The isCompanyVat flag given to the
 * constructor decides whether PDV taxes take part in any factor or breakdown. Both recalculations
 * walk the items, derive each item's taxable base by taking fee and commission out of its
 * tax-inclusive total and dividing by one plus the summed tax rates, and keep per-tax running sums
 * in TaxAcumulation objects keyed by tax row id. Only entities whose values changed are saved,
 * inside a DbSession begin/success/end bracket.
 */
package eu.ralsaren.pantheonra.businesslogic.pantheon;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementacija izračuna košarice i računa za Pantheon
 */
public class BillingPantheon implements IBillingCalculations {
	private static final String LOG = "BillingPantheon";
	/**
	 * When false, PDV entries are removed from item tax lists and skipped by getTaxGroupFactor;
	 * the flag is also copied into is_in_pdv whenever order or invoice totals are rewritten, so a
	 * flag change alone forces a rewrite.
	 */
	private boolean isCompanyVat;

	public BillingPantheon(boolean isCompanyVat) {
		this.isCompanyVat = isCompanyVat;
	}

	/**
	 * Rebuilds the order's net, gross, fee and tax totals from its items and writes them only when
	 * a stored total is null or different, or is_in_pdv differs from isCompanyVat; otherwise
	 * nothing is saved.
	 */
	@Override
	public void recalculateOrder(Order order, boolean commit) {
		Log.debug(LOG, "Recalculate Order math type Pantheon"); //$NON-NLS-1$
		
		BDecimal zero = BDecimal.ZERO;
		// Holds the entities that need saving; in this method only the order itself can be added.
		Set<Entity> affected = new HashSet<>();
		HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<>();
		
        BDecimal sum_no_tax = zero;
        BDecimal sum_with_tax = zero;
        BDecimal sum_fee = zero;
		
		for (OrderItem ii : order.getOrderItems()) {
			// Missing quantity, fee or commission count as zero, but total_price_with_tax is used
			// as is and must be set on every item.
			BDecimal quantity = ii.quantity == null ? zero : ii.quantity;
    		BDecimal price_fee = ii.original_price_fee == null ? zero : ii.original_price_fee;   
    		BDecimal price_commission = ii.original_price_commission == null ? zero : ii.original_price_commission;
			
			ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);
			//Maknuti PDV iz taksi
			if (!isCompanyVat) {
				// Walks backwards so that removing an element does not shift indices still to be
				// visited.
				for (int i = taxes.size() - 1; i >= 0; i--) {
					if (taxes.get(i).taxType == TaxType.PDV) {
						taxes.remove(i);
					}
				}
			}
			
			// getTaxGroupFactor skips PDV on its own when the company is outside VAT, so the
			// removal above is what keeps PDV out of the per-tax sums.
			BDecimal totalFactor = getTaxGroupFactor(taxes);

			//Porez
			BDecimal item_total_with_tax = ii.total_price_with_tax;
			//Naknada
			BDecimal item_total_fee = price_fee.multiply(quantity);
			//Iznos na koji se obracunava porez
			BDecimal item_base = item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission))).divC(BigDecimal.ONE.add(totalFactor));
			BDecimal item_total = item_base.add(item_total_fee);
			
            sum_no_tax = sum_no_tax.add(item_total);
            sum_with_tax = sum_with_tax.add(item_total_with_tax);
            sum_fee = sum_fee.add(item_total_fee);			

			// Each tax in the item's group gets the whole item base and base times its own rate,
			// accumulated unrounded across items.
			for (TaxEntity t : taxes) {
				TaxAcumulation ta = taxAcumulations.get(t.rowId);
				if (ta == null) {
					taxAcumulations.put(t.rowId,  new TaxAcumulation(t, item_base, item_base.multiply(t.factor)));
				} else {
					ta.add(item_base, item_base.multiply(t.factor));
				}
			}
		}			
		
		// Sums are rounded only once, after all items, and tax is taken as the difference of the
		// rounded totals, so net plus tax always equals the gross exactly; in the example above
		// this gives 130 - 106 = 24.
		BDecimal sum_with_tax1 = sum_with_tax.round2(); 
		BDecimal sum_no_tax1 = sum_no_tax.round2();
        sum_fee = sum_fee.round2();
        BDecimal sum_tax = sum_with_tax1.subtract(sum_no_tax1);

		//ukupni iznos narudzbe
		if (order.total_amount_with_tax == null || order.total_amount == null || order.total_amount_fee==null || order.total_tax==null || 
				!order.total_amount_with_tax.same(sum_with_tax1) ||
				!order.total_amount.same(sum_no_tax1) ||
				!order.total_amount_fee.same(sum_fee) ||
				!order.total_tax.same(sum_tax) ||
				order.is_in_pdv != isCompanyVat) {
			order.total_amount_with_tax = sum_with_tax1;
			order.total_amount = sum_no_tax1;
			order.total_amount_fee = sum_fee;
			order.total_tax = sum_tax;
			order.is_in_pdv = isCompanyVat;
			
			order.save();
			affected.add(order);
		}

		//Save item changes
		DbSession.begin(commit);
		try {
			for (Entity entity: affected) {
				entity.save();
			}
			DbSession.success(commit);
		}
		finally {
			DbSession.end(commit);
		}
	}
	
	/**
	 * Recalculates an invoice like recalculateOrder, then also updates vet insurance and
	 * reconciles the invoice's tax rows against every known tax; canceled invoices and those
	 * already carrying a jir_code are refused with a RuntimeException before anything changes.
	 */
	@Override
	public void recalculateInvoice(Invoice invoice, boolean commit) {
		if (invoice.is_canceled)
			throw new RuntimeException("Cannot recalculate canceled invoice");
		
		if (invoice.jir_code!=null)
			throw new RuntimeException("Cannot recalculate fiscalized invoice");
		
		Log.debug(LOG, "Recalculate Invoice math type Pantheon"); //$NON-NLS-1$
		
		//force load all related details
		invoice.getInvoiceItems();
		// The tax collection loaded here is searched and then modified in the save loop below, so
		// it must be in memory first.
		invoice.getInvoiceTaxes();
		invoice.getPaymentTypes();

		BDecimal zero = BDecimal.ZERO;
		Set<Entity> affected = new HashSet<>();
		HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<>();
		
        BDecimal sum_no_tax = zero;
        BDecimal sum_with_tax = zero;
        BDecimal sum_fee = zero;
		
		for (InvoiceItem ii : invoice.getInvoiceItems()) {
			BDecimal quantity = ii.quantity == null ? zero : ii.quantity;
    		BDecimal price_fee = ii.original_price_fee == null ? zero : ii.original_price_fee;   
    		BDecimal price_commission = ii.original_price_commission == null ? zero : ii.original_price_commission;
			
			ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);
			if (!isCompanyVat) {
				//Maknuti PDV iz taksi
				for (int i = taxes.size() - 1; i >= 0; i--) {
					if (taxes.get(i).taxType == TaxType.PDV) {
						taxes.remove(i);
					}
				}
			}
			
			BDecimal totalFactor = getTaxGroupFactor(taxes);

			BDecimal item_total_with_tax = ii.total_price_with_tax;
			BDecimal item_total_fee = price_fee.multiply(quantity);
			BDecimal item_base = item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission))).divC(BigDecimal.ONE.add(totalFactor));
			BDecimal item_total = item_base.add(item_total_fee);
			
            sum_no_tax = sum_no_tax.add(item_total);
            sum_with_tax = sum_with_tax.add(item_total_with_tax);
            sum_fee = sum_fee.add(item_total_fee);

			for (TaxEntity t : taxes) {
				TaxAcumulation ta = taxAcumulations.get(t.rowId);
				if (ta == null) {
					taxAcumulations.put(t.rowId, new TaxAcumulation(t, item_base, item_base.multiply(t.factor)));
				} else {
					ta.add(item_base, item_base.multiply(t.factor));
				}
			}
		}			
		
		BDecimal sum_with_tax1 = sum_with_tax.round2(); 
		BDecimal sum_no_tax1 = sum_no_tax.round2();
        sum_fee = sum_fee.round2();
        BDecimal sum_tax = sum_with_tax1.subtract(sum_no_tax1);

		// insurance
		InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
		// Insurance is the rounded net total times the factor, e.g. 106 * 0.10 = 10.60; a null
		// factor gives zero, and the row is saved only when the amount changed.
		if (vetInsurance != null) {
			BDecimal insurance_amount = BDecimal.ZERO;
			if (vetInsurance.insurance_factor != null)
				insurance_amount = sum_no_tax1.multiply(vetInsurance.insurance_factor).round2();

			if (!insurance_amount.same(vetInsurance.insurance_amount)) {
				vetInsurance.insurance_amount = insurance_amount;

				affected.add(vetInsurance);
			}
		}

		// invoice
		if (invoice.total_amount_with_tax == null || invoice.total_amount == null || invoice.total_amount_fee==null || invoice.total_tax==null ||
				!invoice.total_amount_with_tax.same(sum_with_tax1) ||
				!invoice.total_amount.same(sum_no_tax1) ||
				!invoice.total_amount_fee.same(sum_fee) ||
				!invoice.total_tax.same(sum_tax) ||
				invoice.is_in_pdv != isCompanyVat) {
			// Unlike the order path, the invoice is not saved here; it is saved with the other
			// affected entities inside the session below.
			invoice.total_amount_with_tax = sum_with_tax1;
			invoice.total_amount = sum_no_tax1;
			invoice.total_amount_fee = sum_fee;
			invoice.total_tax = sum_tax;
			invoice.is_in_pdv = isCompanyVat;

			affected.add(invoice);
		}

		// Iterating every tax rather than only the accumulated ones lets a tax that no item uses
		// anymore be zeroed, which later deletes its stored row.
		ArrayList<TaxEntity> taxes = TaxEntity.findAll();
		for (TaxEntity t : taxes) {
			TaxAcumulation newTax = taxAcumulations.get(t.rowId);
			InvoiceTax oldTax = findTaxFromInvoiceTax(t.rowId, invoice.getInvoiceTaxes());

			if (newTax == null && oldTax != null) {
				oldTax.base_amount = BDecimal.ZERO;
				oldTax.tax_amount = BDecimal.ZERO;
				affected.add(oldTax);
			} else if (newTax != null && oldTax == null) {
				// The new row has no id yet, which the save loop uses to save it and then register
				// it in the invoice's tax collection.
				InvoiceTax it = new InvoiceTax();
				it.invoice_tax_uid = Format.getNewUid();
				it.tax_id = newTax.tax.rowId;
				it.tax_amount = newTax.taxAmount.round2();
				it.base_amount = newTax.baseAmount.round2();
				it.invoice_id = invoice.id;
				affected.add(it);
			} else if (newTax != null
					   && (!newTax.baseAmount.same(oldTax.base_amount)
					   || !newTax.taxAmount.same(oldTax.tax_amount))) {
				// Accumulated sums are kept unrounded and stored here rounded to two decimals.
				oldTax.base_amount = newTax.baseAmount.round2();
				oldTax.tax_amount = newTax.taxAmount.round2();
				affected.add(oldTax);
			}
		}

		//Save changes
		DbSession.begin(commit);
		try {
			// Empty tax rows (null or zero base) are dropped from the invoice's collection and
			// deleted if already persisted; a new row whose base rounds to zero is therefore never
			// saved. New tax rows are saved first so that their generated id can serve as the
			// collection key.
			for (Entity entity: affected) {
				if (isEmptyTaxItem(entity)) {
					for (int i = 0; i < invoice.getInvoiceTaxes().size(); i++) {
						if (invoice.getInvoiceTaxes().valueAt(i) != null &&
								invoice.getInvoiceTaxes().valueAt(i).id.equals(entity.id)) {
							invoice.getInvoiceTaxes().removeAt(i);
							// Stops at the first match, which also keeps the index loop valid
							// after removeAt.
							break;
						}
					}
					if (entity.id != null) {
						entity.delete();
					}
				} else {
					if (entity instanceof InvoiceTax && entity.id == null) {
						entity.save();
						invoice.getInvoiceTaxes().put(entity.id.intValue(), (InvoiceTax) entity);
					} else {
						entity.save();
					}
				}
			}
			DbSession.success(commit);
		}
		finally {
			DbSession.end(commit);
		}
	}

	/**
	 * Linear scan over the collection's values returning the first row whose tax_id matches, or
	 * null; every stored row must have a non-null tax_id.
	 */
	private InvoiceTax findTaxFromInvoiceTax(Long taxId, SparseArray<InvoiceTax> invoiceTaxes) {
		for (int i = 0; i < invoiceTaxes.size(); i++) {
			InvoiceTax it = invoiceTaxes.get(invoiceTaxes.keyAt(i));
			if (it.tax_id.equals(taxId)) {
				return it;
			}
		}
		return null;
	}

	/**
	 * Gross price = commission + (price - exempt) * (1 + factor) + exempt, rounded with roundI.
	 * Example: price 100, exempt 0, commission 5, factor 0.25 gives 5 + 125 = 130. Only commission
	 * may be null; price and exempt_amount must be set.
	 */
	@Override
	public BDecimal calculatePriceWithTax(long tax_group_id, BDecimal price, BDecimal exempt_amount, BDecimal price_commission) {
		if (price_commission==null) price_commission=BDecimal.ZERO;
		BDecimal total_factor = getTaxGroupFactor(tax_group_id);
		BDecimal ev = price.subtract(exempt_amount);
		BDecimal ev2 = ev.multiply(new BDecimal(1).add(total_factor));
		BDecimal res = price_commission.add(ev2).add(exempt_amount); 
		return res.roundI();
	}
	
	/**
	 * Inverse of calculatePriceWithTax: net = (gross - exempt - commission) / (1 + factor) +
	 * exempt. Example: (130 - 0 - 5) / 1.25 + 0 = 100, matching the forward example.
	 */
	@Override
	public BDecimal calculatePrice(long tax_group_id, BDecimal price_with_tax, BDecimal exempt_amount, BDecimal price_commission){
		if (price_commission==null) price_commission=BDecimal.ZERO;
		BDecimal total_factor = getTaxGroupFactor(tax_group_id);
		BDecimal ev = price_with_tax.subtract(exempt_amount).subtract(price_commission);
		BDecimal ev2 = ev.divC(BDecimal.ONE.add(total_factor));
		BDecimal res = ev2.add(exempt_amount); 
		return res.roundI();
	}

	/**
	 * Loads the group's taxes and sums their rates.
	 */
	private BDecimal getTaxGroupFactor(Long taxGroupId) {
		return getTaxGroupFactor(TaxEntity.findByTaxGroup(taxGroupId));
	}

	/**
	 * Zbraja stope svih poreza u grupi; PDV samo ako je tvrtka u sustavu PDV-a.
	 */
	private BDecimal getTaxGroupFactor(ArrayList<TaxEntity> taxes) {
		// Taxes with a null rate are ignored, and an empty list yields zero, so prices pass
		// through unchanged apart from commission and rounding.
		BDecimal total_factor = BDecimal.ZERO;
		for (TaxEntity tax : taxes) {
			if (tax.factor!=null && (tax.taxType!=TaxType.PDV || isCompanyVat))
				total_factor = total_factor.add(tax.factor);
		}
		return total_factor;
	}

	/**
	 * Provjerava da li je prazan tax item - ako je potrebno resetirati u 0.00
	 */
	private boolean isEmptyTaxItem(Entity entity) {
		// Any entity other than InvoiceTax is never treated as empty; the save loop uses this to
		// choose deletion over saving.
		if (!(entity instanceof InvoiceTax))
			return false;
		
		InvoiceTax it = (InvoiceTax)entity;
		
		return it.base_amount==null || it.base_amount.same(BDecimal.ZERO);
	}

	@Override
	public void checkCaclulations(Invoice invoice) throws BusinessError {
		double tolerance = AppSettings.getRecalculationTolerance();
		BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();

		Log.debug(LOG, "checkCaclulations tolerance="+tolerance);
		
		// The checks query by id, so the invoice must already be persisted.
		if (invoice==null || invoice.id==null)
			throw new BusinessError(R.string.error_invoice_not_found);

		SQLiteDatabase db = DbSession.getDb();
		String sql;
		Cursor c;
		
		//provjera tekucih caclulations stanja
		sql = 
			"SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount " +
		    "     ,i.total_amount_with_tax invoice_amount_with_tax " +
		    "     ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total " +
		    "      ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax " +
			"      ,SUM(ii.total_price_with_tax) calc_total_with_tax2 "+
		    "  FROM tRA_Move i " +
		    "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
			" WHERE i.invoice_id=? " +
		    " GROUP BY i.total_amount, i.total_amount_with_tax";
		
		// GROUP BY over the join returns one row when the invoice has at least one item; with no
		// items there is no row and the check fails.
		c = db.rawQuery(sql, new String[] { "" + invoice.id });
		try {
			if (!c.moveToFirst())
				throw new BusinessError(R.string.error_invoice_calc_no_rows);
			
			BDecimal invoice_amount = DbUtil.getBDecimal0(c, "invoice_amount");
			BDecimal invoice_amount_with_tax = DbUtil.getBDecimal0(c, "invoice_amount_with_tax");

			// The quantity times price sum is scaled by the configured divisor, while
			// calc_total_with_tax2 sums stored item totals without scaling.
			BDecimal calc_total = DbUtil.getBDecimal0(c, "calc_total").divP(divisor);
			//calc_total_with_tax se izracunava, ali se ne koristi
			DbUtil.getBDecimal0(c, "calc_total_with_tax").divP(divisor);
			
			BDecimal calc_total_with_tax2 = DbUtil.getBDecimal0(c, "calc_total_with_tax2");
			
			Log.debug(LOG, "invoice_amount="+invoice_amount+", calc_total="+calc_total+
					", invoice_amount_with_tax="+invoice_amount_with_tax+", calc_total_with_tax="+calc_total_with_tax2);

			if (!same(invoice_amount, calc_total, tolerance)) {
				Log.warn(LOG, "price w/o tax difference in items and total: " + invoice_amount.subtract(calc_total).toPlainString());
			}
			
			if (!same(invoice_amount_with_tax, calc_total_with_tax2, tolerance))
				throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg, ""+invoice_amount_with_tax.subtract(calc_total_with_tax2));
		} finally {
			c.close();
		}

		//Kontrola poreza
		if(invoice.is_in_pdv) {
			sql = "SELECT i.total_tax  "
					+ "  ,i.total_amount_with_tax - i.total_amount AS tax_calculated  "
					+ "  ,sum(it.tax_amount) AS tax_from_taxes "
					+ "FROM tRA_Move i "
					+ "INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id "
					+ "WHERE i.invoice_id = ? "
					+ "GROUP BY i.invoice_id ";

			c = db.rawQuery(sql, new String[]{String.valueOf(invoice.id)});
			try {
				boolean hasRow = c.moveToFirst();

				while (hasRow) {
					BDecimal total_tax = DbUtil.getBDecimal0(c, "total_tax");
					BDecimal tax_calculated = DbUtil.getBDecimal0(c, "tax_calculated");
					BDecimal tax_from_taxes = DbUtil.getBDecimal0(c, "tax_from_taxes");

					// The cursor is advanced before the checks, and finally closes it whether or
					// not a check throws.
					hasRow = c.moveToNext();

					if (!same(total_tax, tax_calculated, tolerance))
						throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg, ""+total_tax.subtract(tax_calculated));

					if (!same(total_tax, tax_from_taxes, tolerance))
						throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg, ""+total_tax.subtract(tax_from_taxes));
				}
			} finally {
				c.close();
			}
		}

		//kontrola placanja
		sql = 
			"SELECT i.total_amount_with_tax as total_amount " +
			"   ,i.paid_amount AS paid_amount " +
			"   ,sum(ipt.amount) AS payment_amount " +
			"   ,sum(coalesce(ipt.return_amount, 0)) AS return_amount " +
			"FROM tRA_Move i " +
			"INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
			"WHERE i.invoice_id = ? " +
			"GROUP BY i.invoice_id ";

		c = db.rawQuery(sql, new String[] { String.valueOf(invoice.id) });
		try {
			boolean hasRow = c.moveToFirst(); 
			
			while (hasRow) {
				BDecimal total_amount_invoice = DbUtil.getBDecimal0(c, "total_amount");
				BDecimal paid_amount = DbUtil.getBDecimal0(c, "paid_amount");
				BDecimal total_amount_payments = DbUtil.getBDecimal0(c, "payment_amount");
				BDecimal total_amount_return_payments = DbUtil.getBDecimal0(c, "return_amount");

				//Kod storniranog racuna s negativnim iznosom i paid_amount se uzima kao negativan
				if (invoice.is_canceled && paid_amount.above(BDecimal.ZERO) && total_amount_invoice.below(BDecimal.ZERO)) {
					paid_amount = paid_amount.negate();
				}

				hasRow = c.moveToNext();

				if (!same(total_amount_invoice, total_amount_payments.subtract(total_amount_return_payments), tolerance))
					throw new BusinessError(R.string.error_invoice_calc_bad_invoice_types, ""+total_amount_invoice.subtract(total_amount_payments.subtract(total_amount_return_payments)));
				
				if (!same(total_amount_payments, paid_amount, tolerance))
					throw new BusinessError(R.string.error_invoice_calc_bad_returns, ""+total_amount_payments.subtract(paid_amount));
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Strictly below: with tolerance 0.01 a difference of exactly 0.01 counts as a mismatch.
	 */
	private static boolean same(BDecimal d1, BDecimal d2, double tolerance) {
		return d1.subtract(d2).abs().below(tolerance);
	}

	@Override
	public void changeQuantityWithZeroCheck(InvoiceItem invoiceItem, BDecimal quantity) throws BusinessError {
		if (quantity.below(0))
			throw new BusinessError(R.string.error_quantity_below_zero);

		changeQuantity(invoiceItem, quantity);
	}

	@Override
	public void changeQuantityWithZeroCheck(OrderItem orderItem, BDecimal quantity) throws BusinessError {
		if (quantity.below(0))
			throw new BusinessError(R.string.error_quantity_below_zero);

		changeQuantity(orderItem, quantity);
	}

	@Override
	public void changeQuantity(InvoiceItem invoiceItem, BDecimal quantity) {
		invoiceItem.quantity = quantity; 
		invoiceItem.total_price_with_tax = invoiceItem.original_price_with_tax.multiply(invoiceItem.quantity).multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).round2();
	}

	@Override
	public void changeQuantity(OrderItem orderItem, BDecimal quantity) {
		orderItem.quantity = quantity;
		orderItem.total_price_with_tax = orderItem.original_price_with_tax.multiply(orderItem.quantity).multiply(BDecimal.ONE.subtract(orderItem.discount_factor)).round2();
	}

	@Override
	public void changePriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
		
		BDecimal decimal = price.roundI();
		
		if (invoiceItem.original_price_commission != null && decimal.below(invoiceItem.original_price_commission))
			throw new BusinessError(R.string.error_price_below_commision_price);
		
		if (decimal.below(0))
			throw new BusinessError(R.string.error_price_below_zero);
		
		BDecimal price_with_tax = decimal.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor != null ? invoiceItem.discount_factor : BDecimal.ZERO));

		if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission))
			throw new BusinessError(R.string.error_price_below_commision_price);

		if (invoiceItem.discount_factor == null)
			invoiceItem.discount_factor = BDecimal.ZERO;
		
		invoiceItem.original_price_with_tax = decimal;
		invoiceItem.original_price = calculatePrice(
									 invoiceItem.tax_group_id,
									 invoiceItem.original_price_with_tax, 
									 invoiceItem.getOriginalExemptAmount(),
									 invoiceItem.original_price_commission);
		
		invoiceItem.price_with_tax = price_with_tax;
		invoiceItem.price = calculatePrice(
							invoiceItem.tax_group_id,
							invoiceItem.price_with_tax,
							invoiceItem.getOriginalExemptAmount(),
							invoiceItem.original_price_commission);
		
		
		invoiceItem.total_price_with_tax = invoiceItem.original_price_with_tax.multiply(invoiceItem
				.quantity).multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).round2();
	}

	@Override
	public void changeDiscountedPriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
		if (price.below(0))
			throw new BusinessError(R.string.error_price_below_zero);

		if (invoiceItem.original_price_commission != null && price.below(invoiceItem.original_price_commission))
			throw new BusinessError(R.string.error_price_below_commision_price);

		invoiceItem.price_with_tax = price;

		invoiceItem.price = calculatePrice(invoiceItem.tax_group_id,
				invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(),
				invoiceItem.original_price_commission);

		if (invoiceItem.original_price_with_tax.equals(BDecimal.ZERO)) {
			invoiceItem.discount_factor = BDecimal.ZERO;
		} else {
			invoiceItem.discount_factor = BDecimal.ONE.subtract(invoiceItem.price_with_tax
					.divP(invoiceItem.original_price_with_tax));
		}
		invoiceItem.total_price_with_tax = invoiceItem.original_price_with_tax.multiply(invoiceItem
				.quantity).multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).round2();
	}

	@Override
	public void changeDiscount(InvoiceItem invoiceItem, BDecimal discount) throws BusinessError {
		if (discount.below(0))
			throw new BusinessError(R.string.error_discount_below_zero);
		
		if (discount.above(1))
			throw new BusinessError(R.string.error_discount_above_100);

		BDecimal price_with_tax = invoiceItem.original_price_with_tax
				.multiply(BDecimal.ONE.subtract(discount));
		
		if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission))
			throw new BusinessError(R.string.error_price_below_commision_price);

		invoiceItem.discount_factor = discount;
		invoiceItem.price_with_tax = price_with_tax;
		
		invoiceItem.price = calculatePrice(invoiceItem.tax_group_id,
				invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(),
				invoiceItem.original_price_commission);

		invoiceItem.total_price_with_tax = invoiceItem.original_price_with_tax.multiply(invoiceItem
				.quantity).multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).round2();
	}

	@Override
	public void recalculateVetInsurance(Invoice invoice, InvoiceVetInsurance vetInsurance) {
		if (invoice == null || vetInsurance == null)
			return;
		
		if (vetInsurance.insurance_factor == null || vetInsurance.insurance_factor.below(BDecimal.ZERO) || vetInsurance.insurance_factor.above(BDecimal.ONE))
			vetInsurance.insurance_factor = BDecimal.ZERO;
		
		vetInsurance.insurance_amount = invoice.total_amount.multiply(vetInsurance.insurance_factor).round2();
	}

	@Override
	public void changePrice(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
		BDecimal price1 = price.roundI();
		
		if (price1.below(0))
			throw new BusinessError(R.string.error_price_below_zero);
		
		BDecimal discounted_price = price1.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor != null ? invoiceItem.discount_factor : BDecimal.ZERO));
		BDecimal price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, 
								  price1,
								  invoiceItem.getOriginalExemptAmount(), 
								  invoiceItem.original_price_commission);
		
		BDecimal discounted_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id,
											 discounted_price,
											 invoiceItem.getOriginalExemptAmount(), 
											 invoiceItem.original_price_commission);
		
		if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission))
			throw new BusinessError(R.string.error_price_below_commision_price);

		if (invoiceItem.discount_factor == null)
			invoiceItem.discount_factor = BDecimal.ZERO;
		

		invoiceItem.original_price_with_tax = price_with_tax;
		invoiceItem.original_price = price1;
		invoiceItem.price_with_tax = discounted_price_with_tax;
		invoiceItem.price = discounted_price;
		
		BDecimal total_price = discounted_price.multiply(invoiceItem.quantity);
		invoiceItem.total_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, 
										   total_price, 
										   invoiceItem.getOriginalExemptAmount().multiply(invoiceItem.quantity), 
										   Format.getSafe(invoiceItem.original_price_commission).multiply(invoiceItem.quantity));
										   
	}
	
	/**
	 * Running per-tax sums for one recalculation, kept unrounded; rounding happens only when the
	 * values are written to InvoiceTax rows.
	 */
	private static class TaxAcumulation {
		TaxEntity tax;
		BDecimal baseAmount;
		BDecimal taxAmount;
		
		TaxAcumulation(TaxEntity tax, BDecimal baseAmount, BDecimal taxAmount) {
			this.tax = tax;
			this.baseAmount = baseAmount;
			this.taxAmount = taxAmount;
		}
		
		/**
		 * Adds one item's base and tax to the running sums.
		 */
		public void add(BDecimal baseAmount, BDecimal taxAmount) {
			this.baseAmount = this.baseAmount.add(baseAmount);
			this.taxAmount = this.taxAmount.add(taxAmount);
		}
	}
}
