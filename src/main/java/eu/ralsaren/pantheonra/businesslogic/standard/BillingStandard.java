/*
 * Computes prices, discounts, quantities and totals for invoices and orders under the "standard"
 * billing math, and checks an invoice's stored totals against SQL sums of its items, tax rows and
 * payment rows. Each item's tax factor is the sum of its tax group's factors, with PDV-type taxes
 * dropped when the company is not in the VAT system. recalculateInvoice and recalculateOrder
 * rebuild header totals from item totals, collect only the entities whose values changed, and save
 * them in one DbSession begin/success/end bracket. The per-item change methods only set fields on
 * the item and never save it. checkCaclulations only reads the database and throws BusinessError
 * on the first mismatch beyond the configured tolerance.
 */
package eu.ralsaren.pantheonra.businesslogic.standard;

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

public class BillingStandard implements IBillingCalculations {

	private static final String LOG = "BillingStandard";
	/**
	 * Fixed at construction. When false, PDV taxes are left out of every factor sum and tax
	 * accumulation, and the flag is copied into is_in_pdv whenever totals are rewritten.
	 */
	private boolean isCompanyVat;

	public BillingStandard(boolean isCompanyVat) {
		this.isCompanyVat = isCompanyVat;
	}

	@Override
	public void recalculateInvoice(Invoice invoice, boolean commit) {
		// Canceled invoices and invoices that already carry a jir_code are refused with an
		// unchecked exception before anything is read or changed.
		if (invoice.is_canceled) {
			throw new RuntimeException("Cannot recalculate canceled invoice");
		}
		if (invoice.jir_code != null) {
			throw new RuntimeException("Cannot recalculate fiscalized invoice");
		}
		Log.debug(LOG, "Recalculate Invoice math type Standard");
		invoice.getInvoiceItems();
		invoice.getInvoiceTaxes();
		invoice.getPaymentTypes();
		BDecimal total_amount_with_tax = BDecimal.ZERO;
		BDecimal total_amount = BDecimal.ZERO;
		BDecimal total_amount_fee = BDecimal.ZERO;
		BDecimal total_tax;

		Set<Entity> affected = new HashSet<Entity>();
		HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<>();

		for (InvoiceItem ii : invoice.getInvoiceItems()) {
			BDecimal quantity = ii.quantity == null ? BDecimal.ZERO : ii.quantity;
			BDecimal price_fee = ii.original_price_fee == null ? BDecimal.ZERO : ii.original_price_fee;
			BDecimal price_commission = ii.original_price_commission == null ? BDecimal.ZERO : ii.original_price_commission;
			ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);

			// Walks the list backwards so that removing an entry by index does not shift entries
			// that have not been visited yet.
			if (!isCompanyVat) {
				for (int i = taxes.size() - 1; i >= 0; i--) {
					TaxType tax_type = taxes.get(i).taxType;
					if (tax_type == TaxType.PDV) {
						taxes.remove(i);
					}
				}
			}

			// getTaxGroupFactor also skips PDV when isCompanyVat is false, so this sum and the
			// accumulation loop below use the same set of taxes.
			BDecimal totalFactor = getTaxGroupFactor(taxes);
			BDecimal item_total_with_tax = ii.total_price_with_tax;
			BDecimal item_total_fee = price_fee.multiply(quantity);
			// Fee and commission are taken out of the gross total before dividing, so only the
			// rest is taxed. Example: total 130, quantity 2, fee 5, commission 10, factor 0.25
			// gives (130 - 2*15) / 1.25 = 80 as the base, and 80 + 10 = 90 as the net item total.
			BDecimal item_base = item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission)))
					.divC(BigDecimal.ONE.add(totalFactor));
			// The net total adds the fee back but not the commission. total_tax, being gross minus
			// net, therefore also contains the commission part.
			BDecimal item_total = item_base.add(item_total_fee);
			total_amount = total_amount.add(item_total);
			total_amount_with_tax = total_amount_with_tax.add(item_total_with_tax);
			total_amount_fee = total_amount_fee.add(item_total_fee);

			// tax acumulacije
			for (TaxEntity t : taxes) {
				// Accumulates per tax rowId. Each tax in the group gets the full item base, and
				// its tax amount is base times its own factor, so taxes are not compounded on each
				// other.
				TaxAcumulation ta = taxAcumulations.get(t.rowId);
				if (ta == null) {
					taxAcumulations.put(t.rowId, new TaxAcumulation(t, item_base, item_base.multiply(t.factor)));
				} else {
					ta.add(item_base, item_base.multiply(t.factor));
				}
			}
		}
		// Derived from unrounded sums. Rounding happens only when the values are written to the
		// invoice.
		total_tax = total_amount_with_tax.subtract(total_amount);

		// osiguranje stoke - insurance
		InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
		// The insurance amount is recomputed from the unrounded net total, and the insurance is
		// queued for saving only when the new amount differs from the stored one.
		if (vetInsurance != null) {
			BDecimal insurance_amount = BDecimal.ZERO;
			if (vetInsurance.insurance_factor != null) {
				insurance_amount = total_amount.multiply(vetInsurance.insurance_factor);
			}
			if (!insurance_amount.same(vetInsurance.insurance_amount)) {
				vetInsurance.insurance_amount = insurance_amount;
				affected.add(vetInsurance);
			}
		}

		// promjena ukupne cijene
		if (invoice.total_amount_with_tax == null || invoice.total_amount == null
				|| invoice.total_amount_fee == null || invoice.total_tax == null
				|| !invoice.total_amount_with_tax.same(total_amount_with_tax)
				|| !invoice.total_amount.same(total_amount)
				|| !invoice.total_amount_fee.same(total_amount_fee)
				|| !invoice.total_tax.same(total_tax)
				|| invoice.is_in_pdv != isCompanyVat) {
			// Header totals are rewritten, rounded with roundI, only when a stored value is null,
			// differs from the new value, or the VAT flag changed. Otherwise the invoice is not
			// saved.
			invoice.total_amount_with_tax = total_amount_with_tax.roundI();
			invoice.total_amount = total_amount.roundI();
			invoice.total_amount_fee = total_amount_fee.roundI();
			invoice.total_tax = total_tax.roundI();
			invoice.is_in_pdv = isCompanyVat;
			affected.add(invoice);
		}

		// Loops over every known tax rather than only the accumulated ones, so that a stored tax
		// row whose tax no longer appears on any item is zeroed. Taxes that have neither a new sum
		// nor a stored row are skipped.
		ArrayList<TaxEntity> taxes = TaxEntity.findAll();
		for (TaxEntity t : taxes) {
			TaxAcumulation newTax = taxAcumulations.get(t.rowId);
			InvoiceTax oldTax = findTaxFromInvoiceTax(t.rowId, invoice.getInvoiceTaxes());
			if (newTax == null && oldTax != null) {
				// A row zeroed here is recognised later by isEmptyTaxItem and is deleted instead
				// of saved.
				oldTax.base_amount = BDecimal.ZERO;
				oldTax.tax_amount = BDecimal.ZERO;
				affected.add(oldTax);
			} else if (newTax != null && oldTax == null) {
				// The new tax row has no id yet. It gets one when saved in the loop below and is
				// then added to the invoice's tax collection.
				InvoiceTax it = new InvoiceTax();
				it.invoice_tax_uid = Format.getNewUid();
				it.tax_id = newTax.tax.rowId;
				it.tax_amount = newTax.taxAmount.roundI();
				it.base_amount = newTax.baseAmount.roundI();
				it.invoice_id = invoice.id;
				affected.add(it);
			} else if (newTax != null && (!newTax.baseAmount.same(oldTax.base_amount)
					|| !newTax.taxAmount.same(oldTax.tax_amount))) {
				oldTax.base_amount = newTax.baseAmount.roundI();
				oldTax.tax_amount = newTax.taxAmount.roundI();
				affected.add(oldTax);
			}
		}

		// The commit flag is passed to begin, success and end alike. success is reached only when
		// every save and delete has returned without throwing, and end always runs.
		DbSession.begin(commit);
		try {
			for (Entity entity : affected) {
				// A tax row is empty when its base is null or zero. This also covers new rows
				// whose accumulated base came out as zero; such rows are never saved, and because
				// they have no id nothing is deleted.
				if (isEmptyTaxItem(entity)) {
					// ukloni prazni tax item iz poreza racuna
					for (int i = 0; i < invoice.getInvoiceTaxes().size(); i++) {
						// Removes the empty row from the in-memory collection, matching by id, so
						// the invoice's taxes stay in step with the database.
						if (invoice.getInvoiceTaxes().valueAt(i) != null &&
								invoice.getInvoiceTaxes().valueAt(i).id.equals(entity.id)) {
							invoice.getInvoiceTaxes().removeAt(i);
							break;
						}
					}
					if (entity.id != null) {
						entity.delete();
					}
				} else {
					if (entity instanceof InvoiceTax) {
						if (entity.id == null) {
							entity.save();
							// Relies on save() having set entity.id. The new row is keyed in the
							// SparseArray by that id narrowed to int.
							invoice.getInvoiceTaxes().put(entity.id.intValue(), (InvoiceTax) entity);
						} else {
							entity.save();
						}
					} else {
						entity.save();
					}
				}
			}
			DbSession.success(commit);
		} finally {
			DbSession.end(commit);
		}
	}

	@Override
	public void recalculateOrder(Order order, boolean commit) {
		// Uses the same per-item math as recalculateInvoice, with three differences: no check for
		// canceled or fiscalized status, no tax rows written, and sums rounded with round2 before
		// total_tax is derived.
		Log.debug(LOG, "Recalculate Order math type Standard");
		BDecimal total_amount_with_tax = BDecimal.ZERO;
		BDecimal total_amount = BDecimal.ZERO;
		BDecimal total_amount_fee = BDecimal.ZERO;

		Set<Entity> affected = new HashSet<Entity>();
		HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<>();

		for (OrderItem ii : order.getOrderItems()) {
			BDecimal quantity = ii.quantity == null ? BDecimal.ZERO : ii.quantity;
			BDecimal price_fee = ii.original_price_fee == null ? BDecimal.ZERO : ii.original_price_fee;
			BDecimal price_commission = ii.original_price_commission == null ? BDecimal.ZERO
					: ii.original_price_commission;
			ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);
			if (!isCompanyVat) {
				for (int i = taxes.size() - 1; i >= 0; i--) {
					TaxType tax_type = taxes.get(i).taxType;
					if (tax_type == TaxType.PDV) {
						taxes.remove(i);
					}
				}
			}
			BDecimal totalFactor = getTaxGroupFactor(taxes);
			BDecimal item_total_with_tax = ii.total_price_with_tax;
			BDecimal item_total_fee = price_fee.multiply(quantity);
			BDecimal item_base = item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission)))
					.divC(BigDecimal.ONE.add(totalFactor));
			BDecimal item_total = item_base.add(item_total_fee);
			total_amount = total_amount.add(item_total);
			total_amount_with_tax = total_amount_with_tax.add(item_total_with_tax);
			total_amount_fee = total_amount_fee.add(item_total_fee);

			for (TaxEntity t : taxes) {
				TaxAcumulation ta = taxAcumulations.get(t.rowId);
				if (ta == null) {
					taxAcumulations.put(t.rowId, new TaxAcumulation(t, item_base, item_base.multiply(t.factor)));
				} else {
					ta.add(item_base, item_base.multiply(t.factor));
				}
			}
		}
		total_amount_with_tax = total_amount_with_tax.round2();
		total_amount = total_amount.round2();
		total_amount_fee = total_amount_fee.round2();

		// Because both operands are already rounded to two places, total_tax is exactly their
		// difference and needs no further rounding.
		BDecimal total_tax = total_amount_with_tax.subtract(total_amount);

		if (order.total_amount_with_tax == null || order.total_amount == null || order.total_amount_fee == null
				|| order.total_tax == null
				|| !order.total_amount_with_tax.same(total_amount_with_tax)
				|| !order.total_amount.same(total_amount)
				|| !order.total_amount_fee.same(total_amount_fee)
				|| !order.total_tax.same(total_tax)
				|| order.is_in_pdv != isCompanyVat) {
			order.total_amount_with_tax = total_amount_with_tax;
			order.total_amount = total_amount;
			order.total_amount_fee = total_amount_fee;
			order.total_tax = total_tax;
			order.is_in_pdv = isCompanyVat;
			order.save();
			affected.add(order);
		}

		DbSession.begin(commit);
		try {
			for (Entity entity : affected) {
				entity.save();
			}
			DbSession.success(commit);
		} finally {
			DbSession.end(commit);
		}
	}

	/**
	 * Linear search over the SparseArray for the first row whose tax_id equals taxId. It returns
	 * null when none matches and expects tax_id to be non-null on every row.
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
	 * @param tax_group_id
	 * @param price
	 *            - cijena artikla
	 * @param exempt_amount
	 *            - originalna naplata u korist treće strane (npr. trošarine,
	 *            pristojbine za okoliš, rampa) uključena u cijenu
	 * @param price_commission
	 *            - originalna naplata manipulativnog dijela na usl. stanicama,
	 *            provizije
	 */
	@Override
	public BDecimal calculatePriceWithTax(long tax_group_id, BDecimal price, BDecimal exempt_amount,
										  BDecimal price_commission) {
		// Only the part of the price above the exempt amount is taxed. Example: price 100, exempt
		// 20, commission 5, factor 0.25 gives (100 - 20) * 1.25 + 5 + 20 = 125.
		price_commission = price_commission == null ? BDecimal.ZERO : price_commission;
		BDecimal total_factor = getTaxGroupFactor(tax_group_id);
		BDecimal base = price.subtract(exempt_amount);
		// Despite its name, this variable holds the taxed base, not a commission.
		BDecimal commission = base.multiply(new BDecimal(1).add(total_factor));
		return price_commission.add(commission).add(exempt_amount).roundI();
	}

	/**
	 * @param tax_group_id
	 * @param price_with_tax
	 *            - cijena artikla
	 * @param exempt_amount
	 *            - originalna naplata u korist treće strane (npr. trošarine,
	 *            pristojbine za okoliš, rampa) uključena u cijenu
	 * @param price_commission
	 *            - originalna naplata manipulativnog dijela na usl. stanicama,
	 *            provizije
	 */
	@Override
	public BDecimal calculatePrice(long tax_group_id, BDecimal price_with_tax, BDecimal exempt_amount,
								   BDecimal price_commission) {
		// Inverse of calculatePriceWithTax, except that the commission is not added back. Example:
		// 125 with exempt 20, commission 5, factor 0.25 gives (125 - 20 - 5) / 1.25 + 20 = 100.
		price_commission = price_commission == null ? BDecimal.ZERO : price_commission;
		BDecimal total_factor = getTaxGroupFactor(tax_group_id);
		BDecimal commission = price_with_tax.subtract(exempt_amount).subtract(price_commission);
		BDecimal base = commission.divC(BDecimal.ONE.add(total_factor));
		return base.add(exempt_amount).roundI();
	}

	/**
	 * Loads the group's taxes and sums their factors with the overload below.
	 */
	private BDecimal getTaxGroupFactor(Long taxGroupId) {
		return getTaxGroupFactor(TaxEntity.findByTaxGroup(taxGroupId));
	}

	/**
	 * Taxes with a null factor are ignored. An empty group or an all-PDV group without VAT gives
	 * zero, so prices with and without tax are then equal.
	 */
	private BDecimal getTaxGroupFactor(ArrayList<TaxEntity> taxes) {
		BDecimal total_factor = BDecimal.ZERO;
		for (TaxEntity tax : taxes) {
			if (tax.factor != null && (tax.taxType != TaxType.PDV || isCompanyVat)) {
				total_factor = total_factor.add(tax.factor);
			}
		}
		return total_factor;
	}

	/**
	 * Only InvoiceTax rows can be empty. Every other entity type is always saved.
	 */
	private boolean isEmptyTaxItem(Entity entity) {
		if (!(entity instanceof InvoiceTax)) {
			return false;
		}
		InvoiceTax it = (InvoiceTax) entity;
		return it.base_amount == null || it.base_amount.same(BDecimal.ZERO);
	}

	/**
	 * Running base and tax totals for one tax across every item of a document.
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

		public void add(BDecimal baseAmount, BDecimal taxAmount) {
			this.baseAmount = this.baseAmount.add(baseAmount);
			this.taxAmount = this.taxAmount.add(taxAmount);
		}
	}

	@Override
	public void checkCaclulations(Invoice invoice) throws BusinessError {
		// The tolerance comes from app settings. The divisor is applied only to the two SQL sums
		// built from per-unit prices times quantity; the stored header totals and
		// SUM(total_price_with_tax) are used as read.
		double tolerance = AppSettings.getRecalculationTolerance();
		BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();

		Log.debug(LOG, "checkCaclulations tolerance=" + tolerance);
		if (invoice == null || invoice.id == null) {
			throw new BusinessError(R.string.error_invoice_not_found);
		}

		SQLiteDatabase db = DbSession.getDb();

		// invoice.total_amount_with_tax, invoice.total_amount_fee ... iz tRA_Move
		// te SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0)) ...
		// iz tRA_MoveItem
		String sql = "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount" +
				"      ,i.total_amount_with_tax invoice_amount_with_tax" +
				"      ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total" + //
				"       ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax" + //
				"       ,SUM(ii.total_price_with_tax) calc_total_with_tax2" +
				"   FROM tRA_Move i" +
				"   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
				"  WHERE i.invoice_id=?" +
				"  GROUP BY i.total_amount, i.total_amount_with_tax";
		Cursor c = db.rawQuery(sql, new String[]{"" + invoice.id});
		try {
			// The inner join yields no row for an invoice without items, and that case is reported
			// as an error.
			if (!c.moveToFirst()) {
				throw new BusinessError(R.string.error_invoice_calc_no_rows);
			}

			BDecimal invoice_amount = DbUtil.getBDecimal0(c, "invoice_amount");
			BDecimal invoice_amount_with_tax = DbUtil.getBDecimal0(c, "invoice_amount_with_tax");
			BDecimal calc_total = DbUtil.getBDecimal0(c, "calc_total").divP(divisor);
			BDecimal calc_total_with_tax = DbUtil.getBDecimal0(c, "calc_total_with_tax").divP(divisor);
			BDecimal calc_total_with_tax2 = DbUtil.getBDecimal0(c, "calc_total_with_tax2");

			Log.debug(LOG,
					"invoice_amount=" + invoice_amount + ", calc_total=" + calc_total +
							", invoice_amount_with_tax=" + invoice_amount_with_tax +
							", calc_total_with_tax=" + calc_total_with_tax2);

			// A net-amount mismatch is only logged as a warning. A gross-amount mismatch against
			// the summed item totals throws below.
			if (!same(invoice_amount, calc_total, tolerance)) {
				Log.warn(LOG, "price w/o tax difference in items and total: " +
						invoice_amount.subtract(calc_total).toPlainString());
			}
			if (!same(invoice_amount_with_tax, calc_total_with_tax2, tolerance)) {
				throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg,
						"" + invoice_amount_with_tax.subtract(calc_total_with_tax2));
			}
		} finally {
			c.close();
		}

		// provjera added tax
		if (invoice.is_in_pdv) {
			sql = "SELECT i.total_tax "
					+ "   ,i.total_amount_with_tax - i.total_amount AS tax_calculated "
					+ "   ,sum(it.tax_amount) AS tax_from_taxes"
					+ " FROM tRA_Move i"
					+ " INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id"
					+ " WHERE i.invoice_id = ?"
					+ " GROUP BY i.invoice_id ";

			c = db.rawQuery(sql, new String[]{String.valueOf(invoice.id)});
			try {
				for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
					BDecimal total_tax = DbUtil.getBDecimal0(c, "total_tax"); // sort of
					// control
					// amount
					BDecimal tax_calculated = DbUtil.getBDecimal0(c, "tax_calculated");
					BDecimal tax_from_taxes = DbUtil.getBDecimal0(c, "tax_from_taxes");

					// The stored total_tax must match both the header difference (gross minus net)
					// and the sum of the tax rows' amounts.
					if (!same(total_tax, tax_calculated, tolerance)) {
						throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg,
								"" + total_tax.subtract(tax_calculated));
					}
					if (!same(total_tax, tax_from_taxes, tolerance)) {
						throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg,
								"" + total_tax.subtract(tax_from_taxes));
					}
				}
			} finally {
				c.close();
			}
		}

		// Provjera moveCash
		sql = "SELECT i.total_amount_with_tax as total_amount "
				+ "   ,i.paid_amount AS paid_amount"
				+ "    ,sum(ipt.amount) AS payment_amount"
				+ "    ,sum(coalesce(ipt.return_amount, 0)) AS return_amount"
				+ " FROM tRA_Move i"
				+ " INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id"
				+ " WHERE i.invoice_id = ?"
				+ " GROUP BY i.invoice_id ";
		c = db.rawQuery(sql, new String[]{String.valueOf(invoice.id)});
		try {
			// Grouping by invoice_id gives at most one row. No row means there are no payment
			// rows, and then no payment check is made.
			for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
				BDecimal total_amount_invoice = DbUtil.getBDecimal0(c, "total_amount");
				BDecimal paid_amount = DbUtil.getBDecimal0(c, "paid_amount");
				BDecimal total_amount_payments = DbUtil.getBDecimal0(c, "payment_amount");
				BDecimal total_amount_return_payments = DbUtil.getBDecimal0(c, "return_amount");

				// zbog storna
				if (invoice.is_canceled && paid_amount.above(BDecimal.ZERO) && total_amount_invoice.below(BDecimal.ZERO)) {
					paid_amount = paid_amount.negate();
				}

				// Payments minus returns must equal the invoice gross total. Example: total 100,
				// payments 120, returns 20 gives 100 - (120 - 20) = 0, which passes.
				if (!same(total_amount_invoice,
						total_amount_payments.subtract(total_amount_return_payments), tolerance)) {
					throw new BusinessError(R.string.error_invoice_calc_bad_invoice_types,
							""
									+ total_amount_invoice.subtract(total_amount_payments.subtract(total_amount_return_payments)));
				}

				// The summed payment amounts, without subtracting returns, must also match
				// paid_amount.
				if (!same(total_amount_payments, paid_amount, tolerance)) {
					throw new BusinessError(R.string.error_invoice_calc_bad_returns,
							"" + total_amount_payments.subtract(paid_amount));
				}
			}
		} finally {
			c.close();
		}

		// sve je kako mora biti
	}

	/**
	 * The comparison is strict: a difference exactly equal to the tolerance counts as a mismatch.
	 */
	private static boolean same(BDecimal d1, BDecimal d2, double tolerance) {
		return d1.subtract(d2).abs().below(tolerance);
	}

	@Override
	public void changeQuantityWithZeroCheck(InvoiceItem invoiceItem, BDecimal quantity) throws BusinessError {
		// Zero is accepted; only negative quantities are rejected before delegating.
		if (quantity.below(0)) {
			throw new BusinessError(R.string.error_quantity_below_zero);
		}
		changeQuantity(invoiceItem, quantity);
	}

	@Override
	public void changeQuantityWithZeroCheck(OrderItem orderItem, BDecimal quantity) throws BusinessError {
		if (quantity.below(0)) {
			throw new BusinessError(R.string.error_quantity_below_zero);
		}
		changeQuantity(orderItem, quantity);
	}

	@Override
	public void changeQuantity(InvoiceItem invoiceItem, BDecimal quantity) {
		invoiceItem.quantity = quantity;
		// Recomputes the line total from the undiscounted gross price, quantity and discount,
		// rounded with roundI. The OrderItem overload below rounds with round2. This expects
		// discount_factor to be set.
		invoiceItem.total_price_with_tax = invoiceItem.original_price_with_tax.multiply(invoiceItem.quantity)
				.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).roundI();
	}

	@Override
	public void changeQuantity(OrderItem orderItem, BDecimal quantity) {
		orderItem.quantity = quantity;
		orderItem.total_price_with_tax = orderItem.original_price_with_tax.multiply(orderItem.quantity)
				.multiply(BDecimal.ONE.subtract(orderItem.discount_factor)).round2();
	}

	@Override
	public void changePriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
		// The price is rounded first, and all checks and stored values use the rounded figure.
		BDecimal decimal = price.roundI();
		if (invoiceItem.original_price_commission != null && decimal.below(invoiceItem.original_price_commission)) {
			throw new BusinessError(R.string.error_price_below_commision_price);
		}

		if (decimal.below(0)) {
			throw new BusinessError(R.string.error_price_below_zero);
		}
		// A null discount is treated as zero. Example: price 50 with discount 0.1 gives a
		// discounted price of 45, which fails the next check if the commission is 46.
		BDecimal price_with_tax = decimal.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor != null ? invoiceItem.discount_factor : BDecimal.ZERO));
		if (invoiceItem.original_price_commission != null
				&& price_with_tax.below(invoiceItem.original_price_commission)) {
			throw new BusinessError(R.string.error_price_below_commision_price);
		}

		if (invoiceItem.discount_factor == null) {
			invoiceItem.discount_factor = BDecimal.ZERO;
		}
		invoiceItem.original_price_with_tax = decimal;
		// Both net prices are derived from their gross counterparts through calculatePrice, using
		// the item's exempt amount and commission.
		invoiceItem.original_price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.original_price_with_tax,
				invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
		invoiceItem.price_with_tax = price_with_tax;
		invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax,
				invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
		invoiceItem.total_price_with_tax = invoiceItem.original_price_with_tax.multiply(invoiceItem.quantity)
				.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).roundI();
	}

	@Override
	public void changeDiscountedPriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
		// The price given here is the final discounted gross unit price, and the discount factor
		// is derived from it rather than applied to it.
		if (price.below(0)) {
			throw new BusinessError(R.string.error_price_below_zero);
		}
		if (invoiceItem.original_price_commission != null && price.below(invoiceItem.original_price_commission)) {
			throw new BusinessError(R.string.error_price_below_commision_price);
		}
		invoiceItem.price_with_tax = price;
		invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax,
				invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

		// A zero original price would make the division undefined, so the discount is set to zero
		// instead.
		if (invoiceItem.original_price_with_tax.equals(BDecimal.ZERO)) {
			invoiceItem.discount_factor = BDecimal.ZERO;
		} else {
			// Example: original 50 and new price 40 give 1 - 40/50 = 0.2.
			invoiceItem.discount_factor = BDecimal.ONE
					.subtract(invoiceItem.price_with_tax.divP(invoiceItem.original_price_with_tax));
		}

		invoiceItem.total_price_with_tax = invoiceItem.original_price_with_tax.multiply(invoiceItem.quantity)
				.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).roundI();
	}

	@Override
	public void changeDiscount(InvoiceItem invoiceItem, BDecimal discount) throws BusinessError {
		// The discount is a fraction from 0 to 1 inclusive. Example: 0.15 on an original gross of
		// 200 gives 170.
		if (discount.below(0)) {
			throw new BusinessError(R.string.error_discount_below_zero);
		}
		if (discount.above(1)) {
			throw new BusinessError(R.string.error_discount_above_100);
		}

		BDecimal price_with_tax = invoiceItem.original_price_with_tax.multiply(BDecimal.ONE.subtract(discount));

		// The discounted gross price may not fall below the item's original commission.
		if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission)) {
			throw new BusinessError(R.string.error_price_below_commision_price);
		}

		invoiceItem.discount_factor = discount;
		invoiceItem.price_with_tax = price_with_tax;
		invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax,
				invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
		invoiceItem.total_price_with_tax = invoiceItem.original_price_with_tax.multiply(invoiceItem.quantity)
				.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).roundI();
	}

	@Override
	public void recalculateVetInsurance(Invoice invoice, InvoiceVetInsurance vetInsurance) {
		// A positive factor gives total_amount times factor, rounded with round2. A null, zero or
		// negative factor gives zero. A null invoice or insurance leaves everything unchanged.
		if (invoice != null && vetInsurance != null && vetInsurance.insurance_factor != null
				&& vetInsurance.insurance_factor.above(BDecimal.ZERO)) {
			vetInsurance.insurance_amount = invoice.total_amount.multiply(vetInsurance.insurance_factor).round2();
		} else if (invoice != null && vetInsurance != null && vetInsurance.insurance_factor == null) {
			vetInsurance.insurance_amount = BDecimal.ZERO;
		} else if (invoice != null && vetInsurance != null && vetInsurance.insurance_factor != null
				&& !vetInsurance.insurance_factor.above(BDecimal.ZERO)) {
			vetInsurance.insurance_amount = BDecimal.ZERO;
		}
	}

	@Override
	public void changePrice(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
		// Here the input is the undiscounted net price, and the gross figures are derived from it
		// with calculatePriceWithTax.
		BDecimal price1 = price.roundI();
		if (price1.below(0)) {
			throw new BusinessError(R.string.error_price_below_zero);
		}
		BDecimal discounted_price = price1.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor != null ? invoiceItem.discount_factor : BDecimal.ZERO));
		BDecimal price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, price1, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
		// Example with factor 0.25, no exempt amount or commission, and discount 0.1: net 80
		// becomes discounted 72, so the gross price is 100 and the discounted gross is 90.
		BDecimal discounted_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, discounted_price, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

		if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission)) {
			throw new BusinessError(R.string.error_price_below_commision_price);
		}

		if (invoiceItem.discount_factor == null) {
			invoiceItem.discount_factor = BDecimal.ZERO;
		}

		invoiceItem.original_price_with_tax = price_with_tax;
		invoiceItem.original_price = price1;
		invoiceItem.price_with_tax = discounted_price_with_tax;
		invoiceItem.price = discounted_price;

		BDecimal total_price = discounted_price.multiply(invoiceItem.quantity);
		// The line total is taxed as a whole, with the net price, exempt amount and commission
		// each multiplied by the quantity before calculatePriceWithTax. It is not a rounded unit
		// gross price times the quantity.
		invoiceItem.total_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, total_price, invoiceItem.getOriginalExemptAmount().multiply(invoiceItem.quantity),
				Format.getSafe(invoiceItem.original_price_commission).multiply(invoiceItem.quantity));
	}
}
