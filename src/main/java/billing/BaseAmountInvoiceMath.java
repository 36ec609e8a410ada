/*
 * Recalculates and checks the money on an invoice, with tax built up from each line's net amount.
 * setStornoFlag recomputes invoice totals from the items through a TaxAccumulator, brings the
 * per-tax InvoiceTax records and the insurance amount into line, and saves or deletes only the
 * entities that changed. negateInvoice compares the stored totals with SQL aggregates over the
 * item rows and throws BillingException when they differ by more than the configured tolerance.
 * The per-item methods check one input and rewrite an item's price fields, converting between net
 * and gross through negateAmounts and negateTotals, which each build a fresh TaxAccumulator with
 * this instance's includePdv flag.
 */
package billing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import app.db.CursorReader;
import db.DbSession;
import app.entity.Entity;
import app.entity.Invoice2;
import app.entity.InvoiceTax;
import app.entity.MoveItemEntity;
import app.entity.MoveVetInsurance;
import app.entity.Order;
import app.entity.OrderItemEntity;
import app.entity.Tax;
import app.money.BillingException;
import app.money.Money;
import app.money.StornoOperations;
import app.settings.AppSettings;
import app.util.FormatUtil;

import billing.TaxAccumulator.AccumulationBase;
import billing.TaxAccumulator.TaxData;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Its only state is the includePdv flag, fixed at construction, so one instance serves a single
 * tax-inclusion mode.
 */
public class BaseAmountInvoiceMath implements StornoOperations {

    /**
     * Every TaxAccumulator created here is built with BASE_AMOUNT, and that accumulator throws if
     * the accumulate method for the other mode is called.
     */
    private static final AccumulationBase accumulationBase = AccumulationBase.BASE_AMOUNT;
    /**
     * Whether PDV-type taxes count. It is passed to every TaxAccumulator and written to
     * invoice.inPdv by setStornoFlag, where a mismatch with the stored flag alone forces the
     * invoice to be saved again.
     */
    private boolean includePdv;

    public BaseAmountInvoiceMath(boolean inPdv) {
        this.includePdv = inPdv;
    }

	// An invoice tax without a base amount is deleted instead of saved
	private boolean isUnpriced(Entity entity) {
		// Entities other than tax records, such as the invoice or its insurance record, are always
		// saved, never deleted.
		if (!(entity instanceof InvoiceTax)) {
			return false;
		}
		InvoiceTax tax = (InvoiceTax) entity;
		// Both sides are rounded to the default scale first, so a base that only rounds to zero
		// also counts as unpriced.
		return tax.baseAmount == null || equalAmounts(tax.baseAmount, Money.ZERO);
	}

    /**
     * The bound is inclusive. With tolerance 0.01, 100.00 against 100.005 passes and 100.00
     * against 100.02 fails.
     */
    private static boolean withinTolerance(double d1, double d2, double tolerance) {
        return Math.abs(d1 - d2) <= tolerance;
    }

    /**
     * Compares the two amounts after rounding both to the default scale, so differences below that
     * scale are ignored. A method is called on m1, so it must not be null; callers check for null
     * first.
     */
    private boolean equalAmounts(Money m1, Money m2) {
        return m1.roundToDefaultScale().isEqualTo(m2.roundToDefaultScale());
    }

	/**
	 * Sets the insurance amount to the invoice's gross total times the factor, rounded to cents: a
	 * total of 200.00 with factor 0.30 gives 60.00. A null or non-positive factor gives zero, and
	 * a null invoice or null record leaves everything unchanged.
	 */
	@Override
	public void copyInvoiceData(Invoice2 invoice, MoveVetInsurance mvi) {
		if (invoice != null && mvi != null && mvi.insuranceFactor != null && mvi.insuranceFactor.isGreaterThan(Money.ZERO)) {
			mvi.insuranceAmount = invoice.totalAmount.multiply(mvi.insuranceFactor).roundToCents();
		}
		// These two branches cover the remaining factor cases, so the positive-factor result set
		// above is never overwritten.
		if (invoice != null && mvi != null && mvi.insuranceFactor == null) {
			mvi.insuranceAmount = Money.ZERO;
		}
		else if (invoice != null && mvi != null && mvi.insuranceFactor != null && !mvi.insuranceFactor.isGreaterThan(Money.ZERO)) {
			mvi.insuranceAmount = Money.ZERO;
		}
	}

    @Override
    @SneakyThrows
    public void negateInvoice(Invoice2 invoice) {
		double tolerance = AppSettings.getRecalculationTolerance();
		Log.debug("BillingAcme", "checkCaclulations" + " tolerance=" + tolerance);

        // The invoice must already be persisted, because every query binds its entityId.
        if (invoice == null || invoice.entityId == null) {
            throw new BillingException(R.string.error_invoice_not_found);
        }

        SQLiteDatabase db = DbSession.getDatabase();
		// The net side subtracts the fees on both sides and rounds each item line to 2 decimals
		// before summing, the same per-line rounding setStornoFlag uses. Example: qty 2, price
		// 10.00, fee 1.50 gives calc_total 17.00, and an invoice total of 20.00 with fee total
		// 3.00 gives invoice_amount 17.00.
		final String sqlCalc =
			"SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount" +
			"      ,i.total_amount_with_tax invoice_amount_with_tax" +
			"      ,SUM(ROUND(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0)), 2)) calc_total " +
			"      ,SUM(ROUND(ii.quantity * ii.price_with_tax, 2)) calc_total_with_tax " +
			"  FROM tRA_Move i " +
			"  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
			" WHERE i.invoice_id=? " +
			" GROUP BY i.total_amount, i.total_amount_with_tax";
		Cursor curCalc = db.rawQuery(sqlCalc, new String[]{"" + invoice.entityId});
		try {
			// The inner join on items means an invoice that has no items, or does not exist,
			// returns no row.
			if (!curCalc.moveToFirst()) {
				throw new BillingException(R.string.error_invoice_calc_no_rows);
			}

			double invoiceAmount = CursorReader.getDouble(curCalc, "invoice_amount");
			double invoiceAmountWithTax = CursorReader.getDouble(curCalc, "invoice_amount_with_tax");
			double sumAmount = CursorReader.getDouble(curCalc, "calc_total");
			double sumAmountWithTax = CursorReader.getDouble(curCalc, "calc_total_with_tax");

			Log.debug("BillingAcme",
				"invoice_amount=" + invoiceAmount + ", calc_total=" + sumAmount
				+ ", invoice_amount_with_tax=" + invoiceAmountWithTax + ", calc_total_with_tax=" + sumAmountWithTax);

			// The absolute difference is passed as the message argument.
			if (!withinTolerance(invoiceAmount, sumAmount, tolerance)) {
				throw new BillingException(R.string.error_invoice_calc_bad_total_arg,
					"" + Math.abs(invoiceAmount - sumAmount));
			}

			if (!withinTolerance(invoiceAmountWithTax, sumAmountWithTax, tolerance)) {
				throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg,
					"" + Math.abs(invoiceAmountWithTax - sumAmountWithTax));
			}


		} finally {
			curCalc.close();
		}

		// Po porezima
		String sqlTax =
			"SELECT t.tax_id" +
			"      ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity, 2)) base_amount " +
			"      ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity * t.factor, 2)) tax_amount " +
			"  FROM tRA_Move i " +
			"  JOIN tRA_MoveItem ii on ii.invoice_id=i.invoice_id " +
			"  JOIN tRA_BillTaxGroup tg on tg.tax_group_id=ii.tax_group_id " +
			"  JOIN tRA_BillTaxGroupTax tgt on tgt.tax_group_id=tg.tax_group_id " +
			"  JOIN tRA_SetTax t on t.tax_id=tgt.tax_id " +
			" WHERE i.invoice_id=? " +
			(invoice.inPdv ? "" : " AND t.tax_type!='V' ") +
			" GROUP BY t.tax_id";
		// Calculated amounts are keyed by tax_id. Each base is the sum of the item net lines whose
		// tax group contains that tax; when invoice.inPdv is false, the query adds a tax_type
		// filter.
		final HashMap<Long, Double> calcTaxBaseAmounts = new HashMap<Long, Double>();
		final HashMap<Long, Double> calcTaxAmounts = new HashMap<Long, Double>();
		Cursor curTax = db.rawQuery(sqlTax, new String[]{"" + invoice.entityId});
		try {
			for (boolean moveNext = curTax.moveToFirst(); moveNext; moveNext = curTax.moveToNext()) {
				Long taxId = CursorReader.getLongOrNull(curTax, "tax_id");
				Double baseAmount = CursorReader.getDoubleOrNull(curTax, "base_amount");
				Double taxAmount = CursorReader.getDoubleOrNull(curTax, "tax_amount");
				calcTaxBaseAmounts.put(taxId, baseAmount);
				calcTaxAmounts.put(taxId, taxAmount);
			}
		} finally {
			curTax.close();
		}

		// Stored per-tax amounts are read from tRA_MoveTax. A repeated tax_id overwrites the
		// earlier value in the map.
		final HashMap<Long, Double> dbTaxBaseAmounts = new HashMap<Long, Double>();
		final HashMap<Long, Double> dbTaxAmounts = new HashMap<Long, Double>();
		Cursor curDbTaxes = db.rawQuery("SELECT * FROM tRA_MoveTax WHERE invoice_id=?",
			new String[]{"" + invoice.entityId});
		try {
			for (boolean moveNext = curDbTaxes.moveToFirst(); moveNext; moveNext = curDbTaxes.moveToNext()) {
				Long taxId = CursorReader.getLongOrNull(curDbTaxes, "tax_id");
				Double baseAmount = CursorReader.getDoubleOrNull(curDbTaxes, "base_amount");
				Double taxAmount = CursorReader.getDoubleOrNull(curDbTaxes, "tax_amount");
				dbTaxBaseAmounts.put(taxId, baseAmount);
				dbTaxAmounts.put(taxId, taxAmount);
			}
		} finally {
			curDbTaxes.close();
		}

		// Only taxes that appear in the calculation are visited. A missing value on either side
		// counts as 0.0, so a calculated base of 50.00 with no stored row fails unless the
		// tolerance is at least 50.
		for (Long taxId : calcTaxBaseAmounts.keySet()) {

			double calcTaxBaseAmount = 0.0;
			if (calcTaxBaseAmounts.get(taxId) != null)
				calcTaxBaseAmount = calcTaxBaseAmounts.get(taxId);

			double dbBaseAmount = 0.0;
			if (dbTaxBaseAmounts.get(taxId) != null)
				dbBaseAmount = dbTaxBaseAmounts.get(taxId);

			double calcTaxAmount = 0.0;
			if (calcTaxAmounts.get(taxId) != null)
				calcTaxAmount = calcTaxAmounts.get(taxId);

			double dbTaxAmount = 0.0;
			if (dbTaxAmounts.get(taxId) != null)
				dbTaxAmount = dbTaxAmounts.get(taxId);

			Log.debug("BillingAcme",
				"tax_base_calc=" + calcTaxBaseAmount + ", tax_base_db=" + dbBaseAmount
				+ ", tax_amount_calc=" + calcTaxAmount + ", tax_amount_db=" + dbTaxAmount);

			// Only the base amount is held to the tolerance; the tax amounts feed the log line.
			if (!withinTolerance(calcTaxBaseAmount, dbBaseAmount, tolerance)) {
				throw new BillingException(R.string.error_invoice_calc_bad_tax_base_arg,
					"" + Math.abs(calcTaxBaseAmount - dbBaseAmount));
			}
		}
	}

    /**
     * Recomputes totals and per-tax records from the current items, then writes only the entities
     * collected in changed. flag is passed to each DbSession transaction call.
     */
    @Override
    public void setStornoFlag(Invoice2 invoice, boolean flag) {
        // Canceled invoices and invoices with jirCode set are rejected before any state is
        // touched.
        if (invoice.canceled) {
            throw new RuntimeException("Cannot recalculate canceled invoice");
        } else if (invoice.jirCode != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }

        Log.debug("BillingAcme", "Recalculate Invoice math type Acme");
        Set<Entity> changed = new HashSet<>();

        // These are called for their effect before the loops; the results are discarded.
        invoice.getItems();
        invoice.getTaxes();
        invoice.getPayments();

        TaxAccumulator taxAccumulator = new TaxAccumulator(accumulationBase, includePdv);
        Money zero = Money.ZERO;
		Money invoiceAmount = zero;
		Money invoiceAmountWithTax = zero;
		Money invoiceFeeAmount = zero;
        // Null item fields count as zero. The gross and net line totals are rounded to cents
        // before summing, but the fee line total is not. Example: qty 3, price 8.20, priceWithTax
        // 10.00 gives net 24.60 and gross 30.00.
        for (MoveItemEntity item : invoice.getItems()) {
            final Money quantity = (item.quantity != null ? item.quantity : zero);
            final Money price = (item.price != null ? item.price : zero);
            final Money fee = (item.originalPriceFee != null ? item.originalPriceFee : zero);
            final Money priceWithTax = (item.priceWithTax != null ? item.priceWithTax : zero);

            final Money total = priceWithTax.multiply(quantity).roundToCents();
            final Money totalFee = fee.multiply(quantity);
			final Money itemPriceTotal = price.multiply(quantity).roundToCents();

			invoiceAmount = invoiceAmount.add(itemPriceTotal);
			invoiceAmountWithTax = invoiceAmountWithTax.add(total);
			invoiceFeeAmount = invoiceFeeAmount.add(totalFee);

            Long taxGroupId = item.taxGroupId;
            // Items without a tax group still count toward the invoice totals but feed no tax
            // record.
            if (taxGroupId != null) {
                if (accumulationBase == AccumulationBase.BASE_AMOUNT) {
					taxAccumulator.accumulateBase(taxGroupId.intValue(), itemPriceTotal, totalFee, total);
                } else {
                    taxAccumulator.accumulateTaxAmount(taxGroupId.intValue(), total, totalFee);
                }
            }
        }

		// Total tax is gross minus net, not the sum of the per-tax records; in the example above,
		// 30.00 - 24.60 = 5.40.
		Money invoiceTaxAmount = invoiceAmountWithTax.subtract(invoiceAmount);

        SparseArray<TaxData> taxData = taxAccumulator.getTaxData();

        // Loops over every known tax, not only the accumulated ones, so a stored record whose tax
        // no longer appears on any item is still found.
        for (Tax tax : TaxAccumulator.getTaxes()) {
            int taxId = tax.entityId.intValue();
            TaxData calculatedTaxData = taxData.get(taxId);
            InvoiceTax invoiceTax = (InvoiceTax) invoice.getTaxes().get(taxId);
			// A new record is created only when the calculated base is non-zero after rounding; it
			// gets a fresh uid and the invoice's id from getOrCreateId.
			if (invoiceTax == null && calculatedTaxData != null) {
				if (!equalAmounts(calculatedTaxData.base, zero)) {
					invoiceTax = new InvoiceTax();
					invoiceTax.invoiceTaxUid = FormatUtil.newUid();
					invoiceTax.invoiceId = invoice.getOrCreateId();
					invoiceTax.taxId = (long) taxId;
					invoiceTax.baseAmount = calculatedTaxData.base.roundToPolicyScale();
					invoiceTax.taxAmount = calculatedTaxData.tax.roundToPolicyScale();
					invoice.getTaxes().put(taxId, invoiceTax);
					changed.add(invoiceTax);
				}
            } else if (invoiceTax != null && calculatedTaxData == null) {
                // The record is zeroed and removed from the map. Because it is now unpriced, the
                // save loop deletes it if it was persisted instead of saving it.
                invoiceTax.baseAmount = zero;
				invoiceTax.taxAmount = zero;
				invoice.getTaxes().remove(taxId);
                changed.add(invoiceTax);
            } else if (invoiceTax != null) {
				// A record that was never saved (null entityId), or whose amounts differ after
				// rounding, is rewritten with values rounded to cents.
				if (invoiceTax.entityId == null
					|| !equalAmounts(invoiceTax.baseAmount, calculatedTaxData.base)
					|| !equalAmounts(invoiceTax.taxAmount, calculatedTaxData.tax)) {
					invoiceTax.baseAmount = calculatedTaxData.base.roundToCents();
					invoiceTax.taxAmount = calculatedTaxData.tax.roundToCents();
					invoiceTax.taxAmount = calculatedTaxData.tax.roundToCents();
                    changed.add(invoiceTax);
                }
            }
        }

		// The amount is recomputed from the net invoice amount times the factor, without rounding,
		// and marked changed only when it is not exactly equal to the stored value. A null factor
		// gives zero.
		MoveVetInsurance mvi = invoice.getVetInsurance();
		if (mvi != null) {
			Money insuranceAmount = Money.ZERO;
			if (mvi.insuranceFactor != null) {
				insuranceAmount = invoiceAmount.multiply(mvi.insuranceFactor);
			}
			if (!insuranceAmount.isEqualTo(mvi.insuranceAmount)) {
				mvi.insuranceAmount = insuranceAmount;
				changed.add(mvi);
			}
		}

		// The invoice is saved again if any total is missing or differs after rounding, or if its
		// inPdv differs from includePdv. The new values are stored at policy scale.
		if (invoice.totalAmountWithTax == null || invoice.totalAmount == null || invoice.totalAmountFee == null || invoice.totalTax == null
			|| !equalAmounts(invoice.totalAmountWithTax, invoiceAmountWithTax)
			|| !equalAmounts(invoice.totalAmount, invoiceAmount)
			|| !equalAmounts(invoice.totalAmountFee, invoiceFeeAmount)
			|| !equalAmounts(invoice.totalTax, invoiceTaxAmount)
			|| invoice.inPdv != includePdv) {

			invoice.totalAmountWithTax = invoiceAmountWithTax.roundToPolicyScale();
			invoice.totalAmount = invoiceAmount.roundToPolicyScale();
			invoice.totalAmountFee = invoiceFeeAmount.roundToPolicyScale();
			invoice.totalTax = invoiceTaxAmount.roundToPolicyScale();
			invoice.inPdv = includePdv;
			changed.add(invoice);

		}


		DbSession.beginTransactionIf(flag);
        try {
            // The invoice is saved before the tax and insurance records it owns.
            if (changed.contains(invoice)) {
                invoice.save();
            }
            for (Entity entity : changed) {
				// An unpriced tax record is first removed from the invoice map by matching
				// entityId, then deleted only if it was ever persisted.
				if (isUnpriced(entity)) {
					// Drop the tax from the invoice before deleting it
					for (int i = 0; i < invoice.getTaxes().size(); i++) {
						if (invoice.getTaxes().valueAt(i) != null
							&& ((InvoiceTax) invoice.getTaxes().valueAt(i)).entityId != null
							&& ((InvoiceTax) invoice.getTaxes().valueAt(i)).entityId.equals(entity.entityId)) {
							invoice.getTaxes().removeAt(i);
							break;
						}
					}
					if (entity.entityId != null) {
						entity.delete();
					}
				} else {
					entity.save();
				}
			}
            // This is reached only when every save and delete succeeded; on an exception, the
            // finally block still ends the transaction.
            DbSession.markTransactionSuccessfulIf(flag);
        } finally {
            DbSession.endTransactionIf(flag);
        }
    }

    /**
     * Rejects a negative amount, then passes it to setUnitPrice, which stores it as the item's
     * quantity.
     */
    @Override
    public void negatePaymentRecord(OrderItemEntity item, Money amount) throws BillingException {
        if (amount.isLessThanInt(0)) {
            throw new BillingException("Quantity can not be below zero.");
        }

        setUnitPrice(item, amount);
    }

    /**
     * discount is a fraction of the original gross price: 50.00 with 0.20 gives 40.00. The net
     * price is then derived from that gross price through negateAmounts.
     */
    @Override
    public void negateItemRecord(MoveItemEntity item, Money discount) throws BillingException {
        if (discount.isLessThanInt(0)) {
            throw new BillingException("Discount can not below zero");
        }
        if (discount.isPositiveInt(1)) {
            throw new BillingException("Discount can not be above one hundred percent");
        }

        Money discountedPrice = item.originalPriceWithTax.multiply(Money.ONE.subtract(discount));

        // All checks run before any field is written, so a rejected discount leaves the item
        // unchanged.
        if (item.originalPriceCommission != null && discountedPrice.isLessThan(item.originalPriceCommission)) {
            throw new BillingException("Price can not below commission price");
        }

		item.discountFactor = discount;
		item.priceWithTax = discountedPrice;

		item.price = negateAmounts(item.taxGroupId, discountedPrice, item.getOriginalPriceFee(), item.originalPriceCommission);
		// The unrounded discounted gross price times quantity is rounded once, at policy scale.
		item.totalPriceWithTax = discountedPrice.multiply(item.quantity).roundToPolicyScale();
    }

    /**
     * Checks only for a negative quantity; markNegated then sets the quantity and refreshes the
     * line total.
     */
    @Override
    public void negateLineRecord(MoveItemEntity item, Money quantity) throws BillingException {
        if (quantity.isLessThanInt(0)) {
            throw new BillingException("Quantity can not be below zero.");
        }

        markNegated(item, quantity);
    }

    /**
     * Sets a new gross unit price directly, then derives the net price and the implied discount:
     * an original of 50.00 and a new price of 40.00 give discountFactor 1 - 0.8 = 0.2.
     */
    @Override
    public void negateDiscountRecord(MoveItemEntity item, Money price) throws BillingException {
        if (price.isLessThanInt(0)) {
            throw new BillingException("Price can not be below zero");
        }

        if (item.originalPriceCommission != null && price.isLessThan(item.originalPriceCommission)) {
            throw new BillingException("Price can not below commission price");
        }

        item.priceWithTax = price;

		item.price = negateAmounts(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFee(), item.originalPriceCommission);

        // A zero original gross price gives discount zero, which avoids a division by zero.
        if (item.originalPriceWithTax.equals(Money.ZERO)) {
            item.discountFactor = Money.ZERO;
        } else {
            item.discountFactor = Money.ONE.subtract(item.priceWithTax.divideScaledDefault(item.originalPriceWithTax));
        }

        item.totalPriceWithTax = item.priceWithTax.multiply(item.quantity).roundToPolicyScale();
    }

    /**
     * Sets quantity without any check and recomputes the gross line total from the current
     * priceWithTax, which must not be null.
     */
    @Override
    public void markNegated(MoveItemEntity entity, Money quantity) {
        entity.quantity = quantity;
        entity.totalPriceWithTax = entity.priceWithTax.multiply(quantity).roundToPolicyScale();
    }

    /**
     * Not supported for orders in this math type; it always throws after logging.
     */
    @Override
    public void setFlag(Order order, boolean flag) {
        Log.debug("BillingAcme", "NOT IMPLEMENTED");
        throw new RuntimeException("Not implemented for this type of mathematics");
    }

	/**
	 * Treats the input as a net unit price: the net fields take it directly, and both gross fields
	 * come from negateTotals. With a tax group at 0.25 and no fee or commission, net 80.00 gives
	 * gross 100.00, and with discount 0.1 the discounted net is 72.00 and its gross 90.00.
	 */
	@Override
	public void negateTaxRecord(MoveItemEntity item, Money price) throws BillingException {
        // The price is rounded before the checks, so the stored originalPrice and the discounted
        // price derive from the rounded value.
        price = price.roundToPolicyScale();

        if (price.isLessThanInt(0)) {
            throw new BillingException(R.string.error_price_below_zero);
        }

		Money discountedPrice = price.multiply(Money.ONE.subtract(item.discountFactor == null ? Money.ZERO : item.discountFactor));

		Money calculatedPrice = negateTotals(item.taxGroupId, price, item.getOriginalPriceFee(),
            item.originalPriceCommission);

		Money calculatedDiscountedPrice = negateTotals(item.taxGroupId, discountedPrice,
			item.getOriginalPriceFee(), item.originalPriceCommission);

        // Only the undiscounted gross price is compared with the commission price, and every check
        // runs before any field changes.
        if (item.originalPriceCommission != null && calculatedPrice.isLessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }

        if (item.discountFactor == null) {
            item.discountFactor = Money.ZERO;
        }

        item.originalPriceWithTax = calculatedPrice;

		item.originalPrice = price;

		item.priceWithTax = calculatedDiscountedPrice;
		item.price = discountedPrice;

		item.totalPriceWithTax = calculatedDiscountedPrice.multiply(item.quantity).roundToPolicyScale();
	}

	/**
	 * Converts net to gross through a fresh TaxAccumulator, so no accumulated state is shared
	 * between calls.
	 */
	@Override
	public Money negateTotals(long taxGroupId, Money price, Money fee, Money commission) {
        return new TaxAccumulator(accumulationBase, includePdv).calculateGrossPrice(taxGroupId, price, fee,
            commission);
    }

	/**
	 * Converts gross to net; up to rounding, it is the inverse of negateTotals for the same tax
	 * group, fee and commission.
	 */
	@Override
	public Money negateAmounts(long taxGroupId, Money price, Money fee, Money commission) {
        return new TaxAccumulator(accumulationBase, includePdv).calculateNetPrice(taxGroupId, price, fee,
            commission);
    }

    /**
     * Treats the input as an undiscounted gross unit price. The discounted gross is total × (1 -
     * discountFactor), and both net prices come from negateAmounts. The commission price is
     * checked against both the undiscounted and the discounted gross price.
     */
    @Override
    public void negateSummary(MoveItemEntity item, Money total) throws BillingException {
        total = total.roundToPolicyScale();

        if (item.originalPriceCommission != null && total.isLessThan(item.originalPriceCommission)) {
            throw new BillingException("Price can not be below commission price");
        }

        if (total.isLessThanInt(0)) {
            throw new BillingException("Price can not be below zero");
        }

		Money discountedTotal = total.multiply(Money.ONE.subtract(item.discountFactor == null ? Money.ZERO : item.discountFactor));

		Money totalCommission = item.originalPriceCommission;

        if (totalCommission != null && discountedTotal.isLessThan(totalCommission)) {
            throw new BillingException("Price can not be below commission price");
        }

        if (item.discountFactor == null) {
            item.discountFactor = Money.ZERO;
        }

        item.originalPriceWithTax = total;

		item.originalPrice = negateAmounts(item.taxGroupId, total, item.getOriginalPriceFee(), item.originalPriceCommission);

		item.priceWithTax = discountedTotal;

		item.price = negateAmounts(item.taxGroupId, discountedTotal, item.getOriginalPriceFee(), item.originalPriceCommission);

        item.totalPriceWithTax = item.priceWithTax.multiply(item.quantity).roundToPolicyScale();
    }

    /**
     * Writes price into item.quantity and sets the line total to originalPriceWithTax × quantity ×
     * (1 - discountFactor), rounded to cents; 10.00 × 3 × 0.9 = 27.00. discountFactor must not be
     * null here, because nothing defaults it.
     */
    public void setUnitPrice(OrderItemEntity item, Money price) {
        item.quantity = price;
		item.totalPriceWithTax = item.originalPriceWithTax.multiply(price).multiply(Money.ONE.subtract(item.discountFactor))
            .roundToCents();
    }
}
