/*
 * Recalculates and checks money figures for invoices, orders and their items. Item edits
 * (quantity, discount, price with or without tax) convert between net and gross prices through the
 * tax factor of the item's tax group. setStornoFlag and setFlag then add up the items into header
 * totals and per-tax bases, and save only the entities whose values changed. negateInvoice
 * re-reads the stored invoice and checks that the totals, the tax lines and the payments agree
 * within the configured tolerance. The isPDV flag set at construction decides whether PDV-type
 * taxes count, and it is copied into the inPdv flag of each recalculated invoice or order.
 */
package app.billing.pantheon;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.db.CursorReader;
import db.DbSession;

import app.entity.Entity;
import app.entity.Invoice2;
import app.entity.InvoiceTax;
import app.entity.MoveItemEntity;
import app.entity.MoveVetInsurance;
import entity.Order;
import app.entity.OrderItemEntity;
import entity.Tax;

import eu.ralsaren.pantheonra.enums.TaxType;

import app.money.BillingException;
import app.money.Money;
import app.money.PolicyFactory;
import app.money.StornoOperations;

import app.settings.AppSettings;

import app.util.FormatUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PantheonB2bMath implements StornoOperations {

	/**
	 * When false, PDV-type taxes are left out of every tax factor and tax bucket, and recalculated
	 * headers get inPdv=false.
	 */
	private boolean isPDV;

    public PantheonB2bMath(boolean isPDV) {
        this.isPDV = isPDV;
    }

	/**
	 * Collects the net base and the tax amount of one Tax over all items of one recalculation,
	 * keyed by the tax's entityId in taxMap.
	 */
	private static class TaxBucket {
		Tax tax;
		Money base;
		Money taxAmount;

		TaxBucket(Tax t, Money base, Money taxAmount) {
			this.tax = t;
			this.base = base;
			this.taxAmount = taxAmount;
		}

		/**
		 * Adds one item's share to the running sums; the sums stay unrounded until they are
		 * written to an InvoiceTax line.
		 */
		public void add(Money extraBase, Money extraAmount) {
			base = base.add(extraBase);
			taxAmount = taxAmount.add(extraAmount);
		}
	}

    /**
     * Scans the values linearly and matches on taxId, because the SparseArray keys are the tax
     * lines' own entity ids (see the put after save), not tax ids; returns null when no line has
     * that tax.
     */
    private InvoiceTax findTaxLineById(Long taxId, SparseArray<InvoiceTax> lines) {
        for (int i = 0; i < lines.size(); i++) {
            InvoiceTax taxLine = lines.get(lines.keyAt(i));

            if (taxLine.taxId.equals(taxId)) {
                return taxLine;
            }
        }

        return null;
    }

	/**
	 * Loads the taxes of the group and sums their factors, as in the overload below.
	 */
	private Money getAllFactors(Long taxGroupId) {
		final ArrayList<Tax> taxes = Tax.findByTaxGroup(taxGroupId);
		return getAllFactors(taxes);
	}

	/**
	 * Sums the factors, skipping taxes with no factor and, when isPDV is false, PDV taxes; e.g.
	 * PDV 0.25 plus another tax 0.05 gives 0.30 with isPDV, 0.05 without; an empty list gives
	 * ZERO.
	 */
	private Money getAllFactors(ArrayList<Tax> taxes) {
		Money result = Money.ZERO;

		for (Tax tax: taxes) {
			if (tax.factor == null) {
				continue;
			}
			if (tax.taxType == TaxType.PDV && !isPDV) {
				continue;
			}

			result = result.add(tax.factor);
		}

		return result;

	}

	/**
	 * A tax line with no base or a zero base counts as empty; the save loop in setStornoFlag
	 * deletes such lines instead of saving them.
	 */
	private boolean isZeroTaxLine(Entity entity) {
		return entity instanceof InvoiceTax && (((InvoiceTax)entity).baseAmount == null || ((InvoiceTax)entity).baseAmount.isEqualTo(Money.ZERO));
	}

	/**
	 * Passes when the absolute difference is within tolerance, so the sign of the difference does
	 * not matter.
	 */
	private static boolean withinTolerance(Money first, Money second, double tolerance) {
		return first.subtract(second).abs().isWithin(tolerance);
	}


    @Override
    public void copyInvoiceData(Invoice2 invoice, MoveVetInsurance invoiceInsurance) {
        // Null invoice or insurance leaves everything unchanged.
        if (invoice == null || invoiceInsurance == null) {
            return;
        }
        // A factor that is null or outside 0..1 is reset to ZERO on the insurance object itself,
        // so the amount becomes zero.
        if (invoiceInsurance.insuranceFactor == null || invoiceInsurance.insuranceFactor.isLessThan(Money.ZERO) || invoiceInsurance.insuranceFactor.isGreaterThan(Money.ONE)) {
            invoiceInsurance.insuranceFactor = Money.ZERO;
        }
        // E.g. total 200.00 with factor 0.8 gives 160.00 after roundToCents.
        invoiceInsurance.insuranceAmount = invoice.totalAmount.multiply(invoiceInsurance.insuranceFactor).roundToCents();
    }

    @Override
    public void negateInvoice(Invoice2 invoice) {
      // BillingException is checked, but this method declares none, so it is rethrown unchecked
      try {
        // All three checks below compare with this same tolerance; any failure ends the method
        // with a BillingException.
        final double tolerance = AppSettings.getRecalculationTolerance();
		// Item sums without tax are divided by the policy divisor before they are compared with
		// the header amount; the sum of total_price_with_tax is compared as stored.
		final Money divisor = PolicyFactory.createPolicy().getDivisor();
        Money priceA, priceB;

        Log.debug("BillingPantheon", "checkCaclulations tolerance=" + tolerance);
        if (invoice == null || invoice.entityId == null) {
            throw new BillingException(R.string.error_invoice_not_found);
        }

        SQLiteDatabase db = DbSession.getDatabase();

        // provjeri razne zbrojeve računa
        {
            // Fee amounts are taken off both the header total and each item price, so only the
            // price part of each figure is compared.
            Cursor stmt = db.rawQuery("SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount" +
                            "      ,i.total_amount_with_tax invoice_amount_with_tax" +
                            "      ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total" +
                            "       ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax" +
                            "       ,SUM(ii.total_price_with_tax) calc_total_with_tax2" +
                            "   FROM tRA_Move i" +
                            "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
                            "  WHERE i.invoice_id=?" +
                            "  GROUP BY i.total_amount, i.total_amount_with_tax",
                    new String[]{"" + invoice.entityId});
            try {
                // No row means the invoice has no items joined to it, which is treated as an
                // error.
                if (!stmt.moveToFirst()) {
					throw new BillingException(R.string.error_invoice_calc_no_rows);
                }

				priceA = CursorReader.getAmount(stmt, "invoice_amount");
                priceB = CursorReader.getAmount(stmt, "invoice_amount_with_tax");
                final Money calcTotal = CursorReader.getAmount(stmt, "calc_total").divideBy(divisor);
                final Money calcTotalWithTax = CursorReader.getAmount(stmt, "calc_total_with_tax").divideBy(divisor);
                final Money calcTotalWithTax2 = CursorReader.getAmount(stmt, "calc_total_with_tax2");

                Log.debug("BillingPantheon", "invoice_amount=" + priceA + ", calc_total=" + calcTotal +
						", invoice_amount_with_tax=" + priceB + ", calc_total_with_tax=" + calcTotalWithTax2);

                // A difference in the net total is only logged, while a difference in the gross
                // total below is fatal.
                if (!withinTolerance(priceA, calcTotal, tolerance)) {
                    Log.warn("BillingPantheon", "price w/o tax difference in items and total: " + priceA.subtract(calcTotal).toPlainString());
                }
				// E.g. with tolerance 0.01, a header of 100.00 against items summing to 100.004
				// passes, and against 100.05 it throws.
				if (!withinTolerance(priceB, calcTotalWithTax2, tolerance)) {
					throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, priceB.subtract(calcTotalWithTax2).toString());
				}
            } finally {
                stmt.close();
            }
        }

        // ako je u PDV-u, provjeri da je tax po stavkama = tax na rač.
		if (invoice.inPdv) {
			Cursor stmt = db.rawQuery(
					"SELECT i.total_tax " +
					"   ,i.total_amount_with_tax - i.total_amount AS tax_calculated " +
					"   ,sum(it.tax_amount) AS tax_from_taxes " +
					"FROM tRA_Move i " +
					"INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id " +
					"WHERE i.invoice_id = ? " +
					"GROUP BY i.invoice_id ",
					new String[]{String.valueOf(invoice.entityId)});
			try {
				for (boolean done = !stmt.moveToFirst(); !done; done = !stmt.moveToNext()) {
					final Money paramA = CursorReader.getAmount(stmt, "total_tax");
					final Money paramB = CursorReader.getAmount(stmt, "tax_calculated");
					final Money paramC = CursorReader.getAmount(stmt, "tax_from_taxes");

					if (!withinTolerance(paramA, paramB, tolerance)) {
						throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg,
								paramA.subtract(paramB).toString());
					}

					if (!withinTolerance(paramA, paramC, tolerance)) {
						throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg,
								paramA.subtract(paramC).toString());
					}
				}
			} finally {
				stmt.close();
			}
		}

		// provjeri da su atributa plaćanja ispravna
		{
			// Payments are joined by inner join, so an invoice without payment rows yields no row
			// and is not checked.
			Cursor stmt = db.rawQuery(
					"SELECT i.total_amount_with_tax as total_amount " +
					"   ,i.paid_amount AS paid_amount " +
					"   ,sum(ipt.amount) AS payment_amount " +
					"   ,sum(coalesce(ipt.return_amount, 0)) AS return_amount " +
					"FROM tRA_Move i " +
					"INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
					"WHERE i.invoice_id = ? " +
					"GROUP BY i.invoice_id " +
					"",
					new String[]{String.valueOf(invoice.entityId)});
			try {
				for (boolean done = !stmt.moveToFirst(); !done; done = !stmt.moveToNext()) {

					final Money totalAmount = CursorReader.getAmount(stmt, "total_amount");
					Money paidAmount = CursorReader.getAmount(stmt, "paid_amount");

					final Money paymentAmount = CursorReader.getAmount(stmt, "payment_amount");
					final Money returnAmount = CursorReader.getAmount(stmt, "return_amount");

					// For a canceled invoice, a positive paid amount against a negative total is
					// flipped, e.g. total -50.00 with paid 50.00 is checked as paid -50.00.
					if (invoice.canceled) {
						if (paidAmount.isGreaterThan(Money.ZERO) && totalAmount.isLessThan(Money.ZERO)) {
							// canceled invoice: a positive paid amount against a negative total is negated
							paidAmount = paidAmount.negate();
						}
					}

					/* stvarna sredstva i povrat su već u plaćanjima */
					if (!withinTolerance(totalAmount, paymentAmount.subtract(returnAmount), tolerance)) {
						throw new BillingException(R.string.error_invoice_calc_bad_invoice_types,
								totalAmount.subtract(paymentAmount.subtract(returnAmount)).toString());
					}
					// The stored paid amount must also match the raw payment sum before returns.
					if (!withinTolerance(paymentAmount, paidAmount, tolerance)) {
						throw new BillingException(R.string.error_invoice_calc_bad_returns,
								paymentAmount.subtract(paidAmount).toString());
					}
				}
			} finally {
				stmt.close();
			}
		}
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    }

    @Override
    public void setStornoFlag(Invoice2 invoice, boolean extDbSession) {
		// Canceled invoices and invoices with a jirCode are refused before any value is touched.
		if (invoice.canceled) {
			throw new RuntimeException("Cannot recalculate canceled invoice");
		}

    	if (invoice.jirCode != null) {
    		throw new RuntimeException("Cannot recalculate fiscalized invoice");
    	}

		Log.debug("BillingPantheon", "Recalculate Invoice math type Pantheon B2B");
    	invoice.getItems();
    	invoice.getTaxes();
		invoice.getPayments();

		Money totalAmountAT      = Money.ZERO;
		Money totalAmount        = Money.ZERO;
		Money totalAmountFee     = Money.ZERO;
		Money totalTax           = Money.ZERO;

		// Collects only the entities whose values change; it is a HashSet, so the save loop below
		// runs in no fixed order.
		final Set<Entity> recalLst = new HashSet<>();
    	final HashMap<Long, TaxBucket> taxMap = new HashMap<>();

		for (MoveItemEntity item : invoice.getItems()) {
    		// Null quantity, fee and commission count as zero, so such items add nothing to the
    		// totals.
    		final Money qty = item.quantity == null ? Money.ZERO : item.quantity;
    		final Money orgFee = item.originalPriceFee == null
    				? Money.ZERO : item.originalPriceFee;
			final Money orgPriceCommission = item.originalPriceCommission == null
					? Money.ZERO : item.originalPriceCommission;
		final ArrayList<Tax> taxes = Tax.findByTaxGroup(item.taxGroupId);
			// PDV taxes are removed from the list and not only from the factor, so that they also
			// get no tax bucket below.
			if (!isPDV) {
			for (int i = taxes.size() - 1; i >= 0; i -= 1) {
				if (taxes.get(i).taxType == TaxType.PDV) {
					taxes.remove(i);
				}
			}
			}
			final Money taxFactor     = getAllFactors(taxes);

    		// iznosi stavke
    		Money calcTotalPrice            = item.originalPrice.multiply(qty);
    		Money discountAmount            = calcTotalPrice.multiply(item.discountFactor);
    		Money taxAmount                 = calcTotalPrice.subtract(discountAmount).multiply(taxFactor);
    		Money calcTotalPriceWithTax     = item.totalPriceWithTax;
    		Money calcFee                   = orgFee.multiply(qty);
			// The item's stored gross total, less fee and commission times quantity, divided by 1
			// plus the factor gives the net base for the tax lines; e.g. 33.75 with no fee gives
			// 33.75/1.25 = 27.
			Money invoiceAmountComplete     = calcTotalPriceWithTax.subtract(qty.multiply(orgFee.add(orgPriceCommission)));
			Money invoiceAmountForTaxFix    = invoiceAmountComplete.divideScaled(BigDecimal.ONE.add(taxFactor));

			// gornji totali, iz tRA_MoveItem
			totalAmountAT    = totalAmountAT   .add(calcTotalPriceWithTax);
			totalAmount      = totalAmount     .add(calcTotalPrice.subtract(discountAmount));
			totalAmountFee   = totalAmountFee  .add(calcFee);
			totalTax         = totalTax        .add(taxAmount);

			// temeljnice taxa
			for (Tax tax : taxes) {
				if (tax.factor == null) continue;
    			TaxBucket li = taxMap.get(tax.entityId);
    			if (li == null) {
					// Each tax in the group gets the same base and its own share, e.g. base 27
					// times factor 0.25 gives 6.75.
					taxMap.put(tax.entityId, new TaxBucket(tax, invoiceAmountForTaxFix, invoiceAmountForTaxFix.multiply(tax.factor)));
				} else {
					li.add(invoiceAmountForTaxFix, invoiceAmountForTaxFix.multiply(tax.factor));
    		}
    	}
    	}

		// Totals are summed unrounded and rounded once, so item rounding errors do not add up.
		totalAmountAT    = totalAmountAT  .roundToCents();
		totalAmount      = totalAmount    .roundToCents();
		totalAmountFee   = totalAmountFee .roundToCents();
		totalTax         = totalTax       .roundToCents();

    	// provjeri vet osig.
    	final MoveVetInsurance ii = invoice.getInsurance();
    	if (ii != null) {
    		Money insuranceAmountNew = Money.ZERO;

    		if (ii.insuranceFactor != null) {
            	insuranceAmountNew = totalAmount.multiply(ii.insuranceFactor);
            }
    		if (!insuranceAmountNew.isEqualTo(ii.insuranceAmount)) {
    			ii.insuranceAmount = insuranceAmountNew;

    			recalLst.add(ii);
    		}
    	}

    	// pogledaj račun
    	if (   invoice.totalAmountWithTax == null
			|| invoice.totalAmount == null
			|| invoice.totalAmountFee == null
			|| invoice.totalTax == null
			|| !invoice.totalAmountWithTax.isEqualTo(totalAmountAT)
			|| !invoice.totalAmount.isEqualTo(totalAmount)
			|| !invoice.totalAmountFee.isEqualTo(totalAmountFee)
			|| !invoice.totalTax.isEqualTo(totalTax)
			|| invoice.inPdv != isPDV   ) {

			invoice.totalAmountWithTax	= totalAmountAT;
			invoice.totalAmount			= totalAmount;
			invoice.totalAmountFee		= totalAmountFee;
			invoice.totalTax			= totalTax;
			invoice.inPdv               = isPDV;

			recalLst.add(invoice);
    	}

		// pogledaj temeljnice
		for (Tax tax : Tax.findAll()) {
			TaxBucket li = taxMap.get(tax.entityId);
			InvoiceTax it = findTaxLineById(tax.entityId, invoice.getTaxes());

    		if (li == null && it != null) {
				it.taxAmount = it.baseAmount = Money.ZERO;
				recalLst.add(it);

			} else if (li != null && it == null) {
				it = new InvoiceTax();
				it.invoiceTaxUid = FormatUtil.newUid();
				it.taxId = li.tax.entityId;
				it.taxAmount = li.taxAmount.roundToCents();
				it.baseAmount = li.base.roundToCents();
				it.invoiceId = invoice.entityId;

				recalLst.add(it);

			} else if (li != null && (!li.base.isEqualTo(it.baseAmount) || !li.taxAmount.isEqualTo(it.taxAmount))) {
				it.baseAmount = li.base.roundToCents();
				it.taxAmount = li.taxAmount.roundToCents();

				recalLst.add(it);
			}
        }

		// Saves and deletes run between these transaction calls driven by extDbSession;
		// markTransactionSuccessfulIf is reached only when every entity was handled without an
		// exception.
		DbSession.beginTransactionIf(extDbSession);
		try {
			// ažuriraj promjene u bazi
			for (Entity e : recalLst) {
				// Empty tax lines are taken off the invoice's list, at most one entry per line,
				// and deleted from the database only if they were ever saved.
				if (isZeroTaxLine(e)) {
					for (int j = 0; j < invoice.getTaxes().size(); j++) {
						if (invoice.getTaxes().valueAt(j) != null && ((InvoiceTax)invoice.getTaxes().valueAt(j)).entityId.equals(e.entityId)) {
							invoice.getTaxes().removeAt(j);
							break;

						}
					}

					if (e.entityId != null) {
						e.delete();
					}
				} else {
					// new tax lines get their id on save and are then added to the invoice
					if (e instanceof InvoiceTax && e.entityId == null) {
						e.save();

						invoice.getTaxes().put(e.entityId.intValue(), (InvoiceTax) e);

					} else {
						e.save();
					}
				}
			}

			DbSession.markTransactionSuccessfulIf(extDbSession);
		} finally {
			DbSession.endTransactionIf(extDbSession);
		}
    }

	@Override
	public void updateOrderItemQuantity(OrderItemEntity record, Money quantity) throws BillingException {
		// Negative quantities are refused; zero is accepted.
		if (quantity.isLessThanInt(0)) {
			throw new BillingException(R.string.error_quantity_below_zero);
		}
		setOrderItemPrice(record, quantity);
	}

	@Override
	public void applyDiscount(MoveItemEntity record, Money discountFactor) throws BillingException {
		if (discountFactor.isLessThanInt(0)) {
			throw new BillingException(R.string.error_discount_below_zero);
		}
		// The discount factor must lie in 0..1, e.g. 0.2 for 20 percent.
		if (discountFactor.isGreaterThanInt(1)) {
			throw new BillingException(R.string.error_discount_above_100);
		}
		// E.g. original gross 125.00 with discount 0.2 gives 100.00, which must not fall below the
		// commission price.
		final Money discountedPrice = record.originalPriceWithTax.multiply(Money.ONE.subtract(discountFactor));
		if (record.originalPriceCommission != null && discountedPrice.isLessThan(record.originalPriceCommission)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}
		record.discountFactor = discountFactor;
		record.priceWithTax = discountedPrice;
		// The net price is derived from the discounted gross, taking fee and commission into
		// account.
		record.price = negateAmounts(record.taxGroupId, record.priceWithTax, record.getOriginalPriceFee(), record.originalPriceCommission);
		final Money taxFactor = getAllFactors(record.taxGroupId);
		// The line total is recomputed from the net original price, not from the new gross price.
		record.totalPriceWithTax = record.originalPrice
				.multiply(record.quantity)
				.multiply(Money.ONE.subtract(record.discountFactor))
				.multiply(BigDecimal.ONE.add(taxFactor));
	}

	@Override
	public void negateLineRecord(MoveItemEntity record, Money price) throws BillingException {
		// The value is checked and then used as the new quantity by markNegated.
		if (price.isLessThanInt(0)) {
			throw new BillingException(R.string.error_quantity_below_zero);
		}
		markNegated(record, price);
	}

	@Override
	public void negateDiscountRecord(MoveItemEntity record, Money price) throws BillingException {
		if (price.isLessThanInt(0)) {
			throw new BillingException(R.string.error_price_below_zero);
		}
		if (record.originalPriceCommission != null && price.isLessThan(record.originalPriceCommission)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}
		// The given price is the new gross price; the discount is derived from it, e.g. 80 against
		// an original 100 gives 0.2.
		record.priceWithTax = price;
		record.price = negateAmounts(record.taxGroupId, record.priceWithTax, record.getOriginalPriceFee(), record.originalPriceCommission);
		// A zero original gross price gives a zero discount, which avoids a division by zero.
		if (record.originalPriceWithTax.equals(Money.ZERO)) {
			record.discountFactor = Money.ZERO;
		} else {
			record.discountFactor = Money.ONE.subtract(record.priceWithTax.divideBy(record.originalPriceWithTax));
		}
		final Money taxFactor = getAllFactors(record.taxGroupId);
		record.totalPriceWithTax = record.originalPrice
				.multiply(record.quantity)
				.multiply(Money.ONE.subtract(record.discountFactor))
				.multiply(BigDecimal.ONE.add(taxFactor));
	}

	@Override
	public void markNegated(MoveItemEntity record, Money quantity) {
		// Sets the quantity and recomputes the line total as original price × quantity × (1 −
		// discount) × (1 + factor), without rounding; e.g. 10 × 2 × 0.9 × 1.25 = 22.5.
		record.quantity = quantity;
		final Money taxFactor = getAllFactors(record.taxGroupId);
		record.totalPriceWithTax = record.originalPrice.multiply(record.quantity).multiply(Money.ONE.subtract(record.discountFactor)).multiply(BigDecimal.ONE.add(taxFactor));
	}


	/**
	 * Order items take their total from the gross original price, with no tax factor, rounded with
	 * roundToCents.
	 */
	public void setOrderItemPrice(OrderItemEntity record, Money quantity){
		record.quantity = quantity;
		record.totalPriceWithTax = record.originalPriceWithTax.multiply(quantity).multiply(Money.ONE.subtract(record.discountFactor)).roundToCents();
	}

	@Override
	public void setFlag(Order order, boolean extDbSession){
		Log.debug("BillingPantheon", "Recalculate Order math type Pantheon B2B");

		final Money zero = Money.ZERO;
		Money totalAmountAT     = zero;
		Money totalAmount       = zero;
		Money totalAmountFee    = zero;
		Money totalTax          = zero;

		final Set<Entity> recalLst = new HashSet<>();
    	final HashMap<Long, TaxBucket> taxMap = new HashMap<>();

		for (OrderItemEntity item : order.getItems()) {
			final Money qty = item.quantity == null ? zero : item.quantity;
			final Money orgFee = item.originalPriceFee == null
					? zero : item.originalPriceFee;
			final Money orgPriceCommission = item.originalPriceCommission == null
					? zero : item.originalPriceCommission;
			final ArrayList<Tax> taxes = Tax.findByTaxGroup(item.taxGroupId);
			if (!isPDV) {
				for (int i = taxes.size() - 1; i >= 0; i -= 1) {
					if (taxes.get(i).taxType == TaxType.PDV) {
						taxes.remove(i);
					}
				}
			}
			final Money taxFactor     = getAllFactors(taxes);

			// iznosi stavke
			Money calcTotalPrice = item.originalPrice.multiply(qty);
    	Money discountAmount            = calcTotalPrice.multiply(item.discountFactor);
    	Money taxAmount                 = calcTotalPrice.subtract(discountAmount).multiply(taxFactor);
    	Money calcTotalPriceWithTax     = item.totalPriceWithTax;
    	Money calcFee                   = orgFee.multiply(qty);
			Money invoiceAmountComplete     = calcTotalPriceWithTax.subtract(qty.multiply(orgFee.add(orgPriceCommission)));
			Money invoiceAmountForTaxFix    = invoiceAmountComplete.divideScaled(BigDecimal.ONE.add(taxFactor));

    	// gornji totali, iz tRA_MoveItem
    	totalAmountAT    = totalAmountAT   .add(calcTotalPriceWithTax);
    	totalAmount      = totalAmount     .add(calcTotalPrice.subtract(discountAmount));
    	totalAmountFee   = totalAmountFee  .add(calcFee);
    	totalTax         = totalTax        .add(taxAmount);

    	// temeljnice taxa
			for (Tax tax : taxes) {
				if (tax.factor == null) continue;
    		TaxBucket li = taxMap.get(tax.entityId);
    		if (li == null) {
    			taxMap.put(tax.entityId, new TaxBucket(tax, invoiceAmountForTaxFix, invoiceAmountForTaxFix.multiply(tax.factor)));
				} else {
					li.add(invoiceAmountForTaxFix, invoiceAmountForTaxFix.multiply(tax.factor));
    		}
    	}
    	}

		totalAmountAT    = totalAmountAT  .roundToCents();
		totalAmount      = totalAmount    .roundToCents();
		totalAmountFee   = totalAmountFee .roundToCents();
		totalTax         = totalTax       .roundToCents();

	// pogledaj robnu narudžbu
	if (   order.totalAmountWithTax == null
		|| order.totalAmount == null
		|| order.totalAmountFee == null
		|| order.totalTax == null
		|| !order.totalAmountWithTax.isEqualTo(totalAmountAT)
		|| !order.totalAmount.isEqualTo(totalAmount)
		|| !order.totalAmountFee.isEqualTo(totalAmountFee)
		|| !order.totalTax.isEqualTo(totalTax)
		|| order.inPdv != isPDV   ) {

		order.totalAmountWithTax = totalAmountAT;
		order.totalAmount        = totalAmount;
		order.totalAmountFee     = totalAmountFee;
		order.totalTax           = totalTax;
        order.inPdv              = isPDV;
		recalLst.add(order);
	}

		DbSession.beginTransactionIf(extDbSession);
		try {
    	// ažuriraj promjene u bazi
			for (Entity e : recalLst) {
				e.save();
    		}

			DbSession.markTransactionSuccessfulIf(extDbSession);

		} finally {
			DbSession.endTransactionIf(extDbSession);
		}
	}


	@Override
	public Money negateTotals(long taxGroupId, Money selectedValue, Money feeValue, Money orgPriceCommission) {
		if (orgPriceCommission == null) orgPriceCommission = Money.ZERO;

	    final Money taxFactor = getAllFactors(taxGroupId);
	    return orgPriceCommission.add(selectedValue.subtract(feeValue).multiply(new Money(1).add(taxFactor))).add(feeValue).roundToPolicyScale();
    }

	@Override
	public Money negateAmounts(long taxGroupId, Money selectedValue, Money feeValue, Money orgPriceCommission) {
		if (orgPriceCommission == null) orgPriceCommission = Money.ZERO;

		final Money taxFactor = getAllFactors(taxGroupId);
		return selectedValue.subtract(feeValue).subtract(orgPriceCommission).divideScaled(Money.ONE.add(taxFactor)).add(feeValue).roundToPolicyScale();
    }

	@Override
	public void negateTaxRecord(MoveItemEntity record, Money price) throws BillingException {
		// The given price is the net original price; it is rounded to the policy scale before any
		// check.
		price = price.roundToPolicyScale();
		if (price.isLessThanInt(0)) {
			throw new BillingException(R.string.error_price_below_zero);
		}
		// E.g. net 100, discount 0.1, factor 0.25, no fee: discounted net 90, original gross 125,
		// discounted gross 112.5.
		final Money negatedCalcWithoutDiscount = price.multiply(Money.ONE.subtract(FormatUtil.zeroIfNull(record.discountFactor)));
		final Money negatedCalcWithDiscount = negateTotals(record.taxGroupId, price, record.getOriginalPriceFee(), record.originalPriceCommission);
		final Money negatedCalcWithDiscount2 = negateTotals(record.taxGroupId, negatedCalcWithoutDiscount, record.getOriginalPriceFee(), record.originalPriceCommission);
		// Only the undiscounted gross is checked against the commission price.
		if (record.originalPriceCommission != null && negatedCalcWithDiscount.isLessThan(record.originalPriceCommission)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}
		if (record.discountFactor == null) {
			record.discountFactor = Money.ZERO;
		}
		record.originalPriceWithTax = negatedCalcWithDiscount;
		record.originalPrice = price;
		record.priceWithTax = negatedCalcWithDiscount2;
		record.price = negatedCalcWithoutDiscount;
		// Fee and commission are scaled by quantity as well, so the whole line is converted at
		// once; quantity 2 in the example above gives 180 net and 225 gross.
		record.totalPriceWithTax = negateTotals(record.taxGroupId, negatedCalcWithoutDiscount.multiply(record.quantity), record.getOriginalPriceFee().multiply(record.quantity), FormatUtil.zeroIfNull(record.originalPriceCommission).multiply(record.quantity));
	}

	@Override
	public void negateSummary(MoveItemEntity record, Money price) throws BillingException {
		// The given price is the gross original price; the commission check runs both before and
		// after the discount is applied.
		price = price.roundToPolicyScale();
		if (record.originalPriceCommission != null && price.isLessThan(record.originalPriceCommission)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}
		if (price.isLessThanInt(0)) {
			throw new BillingException(R.string.error_price_below_zero);
		}
		final Money selectedValue = price.multiply(Money.ONE.subtract(FormatUtil.zeroIfNull(record.discountFactor)));
		if (record.originalPriceCommission != null && selectedValue.isLessThan(record.originalPriceCommission)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}
		if (record.discountFactor == null) {
			record.discountFactor = Money.ZERO;
		}
		record.originalPriceWithTax = price;
		// Both net prices come from negateAmounts, e.g. gross 125 with discount 0.2 and factor
		// 0.25: original net 100, discounted gross 100, discounted net 80.
		record.originalPrice = negateAmounts(record.taxGroupId, record.originalPriceWithTax, record.getOriginalPriceFee(), record.originalPriceCommission);
		record.priceWithTax = selectedValue;
		record.price = negateAmounts(record.taxGroupId, record.priceWithTax, record.getOriginalPriceFee(), record.originalPriceCommission);
		final Money taxFactor = getAllFactors(record.taxGroupId);
		record.totalPriceWithTax = record.originalPrice.multiply(record.quantity).multiply(Money.ONE.subtract(record.discountFactor)).multiply(BigDecimal.ONE.add(taxFactor));
	}

	/**
	 * The cast to T is erased and T is inferred as an unchecked type at the call site, so any
	 * Throwable, checked or not, leaves the method unchanged; the RuntimeException return type
	 * only lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
