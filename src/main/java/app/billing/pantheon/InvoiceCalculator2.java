/*
 * Derives net, gross and line-total prices for invoice and order items, and keeps stored invoice
 * and order totals consistent with their items. The item setters first validate a new quantity,
 * price or discount. They then convert between net and gross prices with negateTotals and
 * negateAmounts, which add or remove a tax group's summed factor around the fee and commission.
 * setStornoFlag and setFlag sum the items into document totals (for invoices, also per-tax rows
 * and the insurance amount) and save only what changed. negateInvoice instead compares stored
 * invoice figures with SQL aggregates. The includeVat flag, fixed at construction, decides
 * throughout whether PDV taxes count.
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
import app.entity.Order;
import app.entity.OrderItemEntity;
import app.entity.Tax;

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

/**
 * Invoice and order calculations for the Pantheon RS math type.
 */
public class InvoiceCalculator2 implements StornoOperations {
	/**
	 * When false, PDV taxes are dropped from every tax sum and item tax list, and recalculated
	 * documents are stored with inPdv false.
	 */
	private boolean includeVat;

	public InvoiceCalculator2(boolean mIncludeVat) {
		this.includeVat = mIncludeVat;
	}
	
	/*************
	 * @param Long taxId
	 * @param SparseArray<InvoiceTax> mTaxes
	 * @return InvoiceTax
	 */
	private InvoiceTax findEntry(Long taxId, SparseArray<InvoiceTax> mTaxes) {
		
		// Scans the values instead of looking up by key because entries are keyed by their own
		// entity id (see the save loop), not by tax id. Returns the first entry whose taxId
		// matches, or null when none does.
		for (int i = 0; i < mTaxes.size(); i++) {
			InvoiceTax invoiceTaxI = mTaxes.get(mTaxes.keyAt(i));
			
			if (invoiceTaxI.taxId.equals(taxId)) {
				return invoiceTaxI;
			}
		}
		return null;
	}

	/**
	 * Combined factor of a tax group; for example, factors 0.20 and 0.05 give 0.25.
	 */
	private Money sumTaxRates(Long taxGroupId) {
		ArrayList<Tax> taxes = Tax.findByTaxGroup(taxGroupId);
		return sumTaxes(taxes);
	}

	/**
	 * An empty list yields zero, so an item without taxes has a net price equal to its gross minus
	 * fee and commission.
	 */
	private Money sumTaxes(ArrayList<Tax> taxes) {
		Money totalTaxFactor = Money.ZERO;

		for (Tax tax : taxes) {
			// A tax without a factor contributes nothing instead of failing the addition.
			if (tax.factor == null) {
				continue;
			}
			if (tax.taxType == TaxType.PDV && !includeVat) {
				continue;
			}
			totalTaxFactor = totalTaxFactor.add(tax.factor);
		}
		return totalTaxFactor;
	}

	/**
	 * Only invoice-tax rows with a null or zero base count as empty; the save loop deletes such
	 * rows instead of saving them.
	 */
	private boolean isEmptyEntry(Entity entity) {
		if (!(entity instanceof InvoiceTax)) {
			return false;
		} else {
			Money baseAmount = (((InvoiceTax) entity).baseAmount);
			return (baseAmount == null || baseAmount.isEqualTo(Money.ZERO));
		}
	}
	/**
	 * True when the absolute difference is below the tolerance, so the sign does not matter; for
	 * example, 10.00 against 10.03 with tolerance 0.05 differs by 0.03 and passes.
	 */
	private static boolean withinTolerance(Money value, Money compareWith, double tolerance) {
		return value.subtract(compareWith).abs().isLessThanDouble(tolerance);
	}
	
	/**
	 * Recalculates the insurance amount from the invoice total.
	 * param invoice
	 * param insurance
	 */
	@Override
	public void copyInvoiceData(Invoice2 invoice,MoveVetInsurance insurance) {
		// If either argument is null, nothing is changed.
		if (invoice == null || insurance == null) {
			return;
		}
		Money insuranceFactor = insurance.insuranceFactor;
		// A missing factor, or one outside 0..1, is reset to zero, so the insurance then covers
		// nothing; for example, 1.5 becomes 0 and the amount 0.00.
		if (insuranceFactor == null || insuranceFactor.isLessThan(Money.ZERO)
				|| insurance.insuranceFactor.isGreaterThan(Money.ONE)) {
			insurance.insuranceFactor = Money.ZERO;
		}
		// With a total of 120.00 and a factor of 0.25 this stores 30.00; the factor used is the
		// one possibly reset above.
		insurance.insuranceAmount = invoice.totalAmount.multiply(insurance.insuranceFactor).roundToCents();
	
	}

	/**
	 * Checks that the stored invoice totals, taxes and payments agree
	 * with its items within the recalculation tolerance.
	 */
	@Override
	public void negateInvoice(Invoice2 original) {		
		// Every failure, including the checked BillingException, goes through the catch at the
		// end, which rethrows it unchanged without a throws clause.
		try {

			double tolerance = AppSettings.getRecalculationTolerance();
			Money divisor = PolicyFactory.createPolicy().getTotalDivisor();
			
			Log.debug("BillingPantheonRS", "checkCaclulations tolerance=" + tolerance);
			// A missing or never-saved invoice fails with not-found before any query runs.
			if (original == null || original.entityId == null) {
				throw new BillingException(R.string.error_invoice_not_found);
			}
			
			SQLiteDatabase db = DbSession.getDatabase();
			
			// The inner join means an invoice without items returns no row and fails with the
			// no-rows error below. Fees are subtracted on both the invoice side and the item side,
			// so they take no part in the net check.
			Cursor cursor = db.rawQuery("SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount "
					+ "     ,i.total_amount_with_tax invoice_amount_with_tax "
					+ "     ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total "
					+ "      ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax " + "      ,SUM(ii.total_price_with_tax) calc_total_with_tax2 "
					+ "  FROM tRA_Move i " + "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " + " WHERE i.invoice_id=? " + " GROUP BY i.total_amount, i.total_amount_with_tax",
					new String[] { "" + original.entityId });

			try {
				if (cursor.moveToFirst()) {
					
					Money amount = CursorReader.getAmount(cursor, "invoice_amount");
					Money amountWithTax = CursorReader.getAmount(cursor, "invoice_amount_with_tax");
					// Both quantity-times-price sums are divided by the policy's total divisor,
					// while the sum of stored line totals read next is used undivided.
					Money fundsWithoutTax = CursorReader.getAmount(cursor, "calc_total").divideScaledDefault(divisor);
					Money fundsWithTax = CursorReader.getAmount(cursor, "calc_total_with_tax").divideScaledDefault(divisor);
					Money dispersedFundsWithTax = CursorReader.getAmount(cursor, "calc_total_with_tax2");

					Log.debug("BillingPantheonRS",
							"invoice_amount=" + amount + ", calc_total=" + fundsWithoutTax
							+ ", invoice_amount_with_tax=" + amountWithTax + ", calc_total_with_tax="
							+ dispersedFundsWithTax);

					// A net mismatch is only logged; only the gross mismatch below stops the
					// check.
					if (!withinTolerance(amount, fundsWithoutTax, tolerance)) {
						Log.warn("BillingPantheonRS", "price w/o tax difference in items and total: "
								+ amount.subtract(fundsWithoutTax).toPlainString());
					}

					if (!withinTolerance(amountWithTax, dispersedFundsWithTax, tolerance)) {
						throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, amountWithTax.subtract(dispersedFundsWithTax) + "");
					}
				} else {
					throw new BillingException(R.string.error_invoice_calc_no_rows);
				}

			} finally {
				cursor.close();
			}

			// Tax figures are checked only for invoices marked as including PDV. The grouped query
			// yields at most one row, and none when the invoice has no tax rows, which passes.
			if (original.inPdv) {
				// проверка на данок(ПДВ)
				cursor = db.rawQuery("SELECT i.total_tax "
						+ "   ,i.total_amount_with_tax - i.total_amount AS tax_calculated "
						+ "   ,sum(it.tax_amount) AS tax_from_taxes " + "FROM tRA_Move i "
						+ "INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id " + "WHERE i.invoice_id = ? "
						+ "GROUP BY i.invoice_id ", new String[] { String.valueOf(original.entityId) });
				try {
					if (cursor.moveToFirst()) {
						do {
							Money totalTax = CursorReader.getAmount(cursor, "total_tax");
							Money calculatedTotalTax = CursorReader.getAmount(cursor, "tax_calculated");
							Money expectedTax = CursorReader.getAmount(cursor, "tax_from_taxes");

							// The stored total tax must match both gross minus net and the sum of
							// the per-tax rows.
							if (!withinTolerance(totalTax, calculatedTotalTax, tolerance)) {
								throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg,
										totalTax.subtract(calculatedTotalTax) + "");
							}
							if (!withinTolerance(totalTax, expectedTax, tolerance)) {
								throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg,
										totalTax.subtract(expectedTax) + "");
							}
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}

			// проверка на плаќања
			cursor = db.rawQuery(
					"SELECT i.total_amount_with_tax as total_amount "
							+ "   ,i.paid_amount AS paid_amount "
							+ "   ,sum(ipt.amount) AS payment_amount "
							+ "   ,sum(coalesce(ipt.return_amount, 0)) AS return_amount "
							+ "FROM tRA_Move i "
							+ "INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id "
							+ "WHERE i.invoice_id = ? " + "GROUP BY i.invoice_id ",
					new String[] { String.valueOf(original.entityId) });

			try {
				// With no cash rows there is nothing to compare, so the check ends successfully
				// here.
				if (!cursor.moveToFirst()) {
					return;
				}
				do {
					Money totalAmount = CursorReader.getAmount(cursor, "total_amount");
					Money paidAmount = CursorReader.getAmount(cursor, "paid_amount");
					Money paymentAmount = CursorReader.getAmount(cursor, "payment_amount");
					Money returnAmount = CursorReader.getAmount(cursor, "return_amount");

					// For a canceled invoice with a negative total, a positive paid amount is
					// flipped so that it can match the negative payment sum; for example, paid
					// 50.00 against a total of -50.00.
					if (original.canceled && paidAmount.isGreaterThan(Money.ZERO) && totalAmount.isLessThan(Money.ZERO)) {
						paidAmount = paidAmount.negate();
					}
					
					// Payments minus returned change must equal the gross total; for example,
					// 100.00 paid with 20.00 returned matches 80.00. The payment sum must also
					// equal the stored paid amount.
					if (!withinTolerance(totalAmount, paymentAmount.subtract(returnAmount), tolerance)) {
						throw new BillingException(R.string.error_invoice_calc_bad_invoice_types,
								totalAmount.subtract((paymentAmount).subtract(returnAmount)) + "");
					}
					if (!withinTolerance(paymentAmount, paidAmount, tolerance)) {
						throw new BillingException(R.string.error_invoice_calc_bad_returns,
								(paymentAmount.subtract(paidAmount)) + "");
					}
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		} catch (Throwable realCause) {
			throw rethrow(realCause);
		}
	}

	/**
	 * Recomputes an invoice's totals, tax rows and insurance amount from its items and saves only
	 * the differences. Canceled and fiscalized (non-null jirCode) invoices are refused with an
	 * unchecked exception before anything is computed.
	 */
	@Override
	public void setStornoFlag(Invoice2 original, boolean manageTransaction) {
		if (original.canceled) {
			throw new RuntimeException("Cannot recalculate canceled invoice");
		}

		if (original.jirCode != null) {
			throw new RuntimeException("Cannot recalculate fiscalized invoice");
		}

		Log.debug("BillingPantheonRS", "Recalculate Invoice math type Pantheon");
		 // load items, taxes and payments
		original.getItems();
		original.getTaxes();
		original.getPayments();

		Money zero = Money.ZERO;
		// A set, so each changed entity is saved once; the iteration order is not fixed.
		Set<Entity> entitiesToSave = new HashSet<>();
		// Per tax id, the unrounded base and tax amount over all items, reconciled later with the
		// stored invoice-tax rows.
		HashMap<Long, TaxTotals> amountsByTax = new HashMap<>();

		Money totalAmount = zero;
		Money totalAmountWithTax = zero;
		Money totalAmountFee = zero;
	
		for (MoveItemEntity item : original.getItems()) {

			Money quantity = (item.quantity == null) ? zero : item.quantity;
			Money originalPriceFee = (item.originalPriceFee == null) ? zero : item.originalPriceFee;
			Money originalPriceCommission = (item.originalPriceCommission == null) ? zero : item.originalPriceCommission;

			/*
			 * Get list of applicable taxes from item tax group and sum them up
			 */
			ArrayList<Tax> taxes = Tax.findByTaxGroup(item.taxGroupId);
			// PDV taxes are removed from the list itself, not only from the sum, so no PDV base or
			// row is built either.
			if (!includeVat) {
				for (int i = taxes.size() - 1; i >= 0; --i)
					if (taxes.get(i).taxType == TaxType.PDV)
						taxes.remove(i);
			}
			Money taxPercent = sumTaxes(taxes);

			Money itemTotalAmountWithTax = item.totalPriceWithTax;
			Money itemTotalAmountFee = originalPriceFee.multiply(quantity);
			// The net line amount is the gross minus quantity times fee plus commission, divided
			// by 1 plus the summed factor. For example, gross 122.00, quantity 2, fee 1.00,
			// commission 0 and factor 0.20 give (122.00 - 2.00) / 1.20 = 100.00.
			Money itemTotalAmount = itemTotalAmountWithTax.subtract(quantity.multiply(originalPriceFee.add(originalPriceCommission)))
					.divideScaled(BigDecimal.ONE.add(taxPercent));
			// The fee is added back to the net total (102.00 in the example), while commission is
			// not.
			totalAmount = totalAmount.add(itemTotalAmount.add(itemTotalAmountFee));
			totalAmountWithTax = totalAmountWithTax.add(itemTotalAmountWithTax);
			totalAmountFee = totalAmountFee.add(itemTotalAmountFee);

			for (Tax tax : taxes) {
				if (tax.factor == null) {
					continue;
				}

				TaxTotals taxTotals = amountsByTax.get(tax.entityId);
				if (taxTotals == null) {
					// Every tax of the item gets the full line net as its base, so in the example
					// a 0.20 tax gets base 100.00 and amount 20.00.
					taxTotals = new TaxTotals(tax, itemTotalAmount, itemTotalAmount.multiply(tax.factor));
					amountsByTax.put(tax.entityId, taxTotals);
				} else {
					taxTotals.accumulate(itemTotalAmount, itemTotalAmount.multiply(tax.factor));
				}
			}
		}

		/*
		 * Round the totals and update the invoice and insurance if they changed
		 */
		Money originalInvoiceTotalAmountWithTax = totalAmountWithTax.roundToCents();
		// Rounding happens once on the sums, not per item, so cent fractions from several lines
		// add up before rounding.
		Money originalInvoiceTotalAmount = totalAmount.roundToCents();
		Money originalInvoiceTotalAmountFee = totalAmountFee.roundToCents();
		// Total tax is the difference of the rounded gross and net totals, not the sum of the
		// per-tax amounts.
		Money originalInvoiceTotalTax = originalInvoiceTotalAmountWithTax.subtract(originalInvoiceTotalAmount);
		MoveVetInsurance vetInsurance = original.getVetInsurance();
		if (vetInsurance!=null) {
			Money expectedInsuranceAmount = zero;
			
			Money insuranceFactor = vetInsurance.insuranceFactor;
			if (insuranceFactor!=null) {
				// Expected insurance is the rounded net total times the factor, left unrounded
				// here; a null factor means zero.
				expectedInsuranceAmount = originalInvoiceTotalAmount.multiply(insuranceFactor);	
			}
			
			if (!expectedInsuranceAmount.isEqualTo(vetInsurance.insuranceAmount)) {
				vetInsurance.insuranceAmount = expectedInsuranceAmount;
				entitiesToSave.add(vetInsurance);
			}
		}
		// Any null stored total or any difference, including a changed PDV mode, rewrites all five
		// fields together.
		if (original.totalAmountWithTax == null
				|| original.totalAmount == null
				|| original.totalAmountFee == null
				|| original.totalTax == null
				|| !original.totalAmountWithTax.isEqualTo(originalInvoiceTotalAmountWithTax)
				|| !original.totalAmount.isEqualTo(originalInvoiceTotalAmount)
				|| !original.totalAmountFee.isEqualTo(originalInvoiceTotalAmountFee)
				|| !original.totalTax.isEqualTo(originalInvoiceTotalTax)
				|| original.inPdv!=includeVat) {
			original.totalAmountWithTax = originalInvoiceTotalAmountWithTax;
			original.totalAmount = originalInvoiceTotalAmount;
			original.totalAmountFee = originalInvoiceTotalAmountFee;
			original.totalTax = originalInvoiceTotalTax;
			original.inPdv = includeVat;
			// The invoice is saved inside the transaction, from the set.
			entitiesToSave.add(original);

		}

		/*
		 * Repeat the whole thing with invoice taxes
		 */
		for (Tax tax : Tax.findAll()) {
			// Walks every known tax, not only those on the invoice, so rows for taxes that no item
			// uses any more are found too.
			TaxTotals totals = amountsByTax.get(tax.entityId);
			InvoiceTax original_entry = findEntry(tax.entityId, original.getTaxes());
			
   		    /*
   			 * The condition says 'no related items found, but entry exists'
   			 */
 			if (totals == null && original_entry != null) {
 				// Zeroed rows count as empty, so the save loop deletes them and removes them from
 				// the invoice's tax map.
 				original_entry.taxAmount = original_entry.baseAmount = Money.ZERO;
 				entitiesToSave.add(original_entry);
 			} else if (totals != null && original_entry == null) {
 				/*
				 * The condition says 'related items found, entry does not'
				 */	
 				InvoiceTax invoiceTaxN = new InvoiceTax();
 				// A new row with a fresh uid and no entity id yet; the save loop assigns the id
 				// and adds the row to the tax map.
 				invoiceTaxN.invoiceTaxUid = FormatUtil.newUid();
				invoiceTaxN.taxId = totals.tax.entityId;
				invoiceTaxN.taxAmount = totals.amount.roundToCents();
				invoiceTaxN.baseAmount = totals.base.roundToCents();
				invoiceTaxN.invoiceId = original.entityId;
				entitiesToSave.add(invoiceTaxN);
			} else if (totals != null && 
 					(!totals.base.isEqualTo(original_entry.baseAmount) || !totals.amount.isEqualTo(original_entry.taxAmount))) {	
 				// The stored values are compared with the unrounded totals but written back
 				// rounded to cents.
 				original_entry.baseAmount = totals.base.roundToCents();
 				original_entry.taxAmount = totals.amount.roundToCents();
				entitiesToSave.add(original_entry);
			}
		}
		/*
		 * Save everything
		 */
		DbSession.beginTransactionIf(manageTransaction);
		try {
			for (Entity entityI : entitiesToSave) {
				// An empty row is removed from the in-memory map by matching entity id, and
				// deleted only if it was ever stored. A new row whose base rounded to zero is
				// therefore dropped without being saved.
				if (isEmptyEntry(entityI)) {
					for(int i=0; i< original.getTaxes().size();++i){
						if (original.getTaxes().valueAt(i)!=null && ((InvoiceTax) original.getTaxes().valueAt(i)).entityId.equals(entityI.entityId)){
							original.getTaxes().removeAt(i);
							break;
						}
					}
					if(entityI.entityId!=null){
						entityI.delete();
					}
				} else if (entityI instanceof InvoiceTax && entityI.entityId == null) {
					entityI.save();
					// Only after saving does the new row have an id to key it in the map.
					original.getTaxes().put(entityI.entityId.intValue(),(InvoiceTax) entityI);
				} else {
					entityI.save();
				}
			}
			// Reached only when every save succeeded; an exception skips it, and the finally block
			// still ends the transaction.
			DbSession.markTransactionSuccessfulIf(manageTransaction);
		} finally {
			DbSession.endTransactionIf(manageTransaction);
		}
	}

	/**
	 * Sets an order item's quantity and line total; negative quantities are rejected, zero is
	 * allowed.
	 */
	@Override
	public void negatePaymentRecord(OrderItemEntity originalItem, Money mult) throws BillingException {
		if ((mult).isLessThanInt(0)) {
			throw new BillingException(R.string.error_quantity_below_zero);
		}
		applyOrderQuantity(originalItem, mult);
	}
	/**
	 * Applies a discount factor to the undiscounted gross price (50.00 with 0.10 gives 45.00),
	 * then derives the net price and line total from it. Factors below 0 are rejected, and
	 * isPositiveInt(1) raises the above-100 error.
	 */
	@Override
	public void negateItemRecord(MoveItemEntity item, Money discountFactor) throws BillingException {
		if (discountFactor.isLessThanInt(0)) {
			throw new BillingException(R.string.error_discount_below_zero);
		}
		if (discountFactor.isPositiveInt(1)) {
			throw new BillingException(R.string.error_discount_above_100);
		}
		Money commonTargetPriceWithTax = item.originalPriceWithTax.multiply(Money.ONE.subtract(discountFactor)).roundToPolicyScale();

		Money priceFee = (item.originalPriceCommission == null) ? Money.ZERO : item.originalPriceCommission;
		// The discounted gross may not fall under the commission, which is part of the gross
		// price; without a commission the check is skipped.
		if(item.originalPriceCommission!=null && commonTargetPriceWithTax.isLessThan(priceFee)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}

		item.discountFactor = discountFactor;
		item.priceWithTax = commonTargetPriceWithTax;
		item.price = negateAmounts(item.taxGroupId, item.priceWithTax,item.getOriginalPriceFee(), item.originalPriceCommission);
		// The line total is not rounded here, unlike in the other setters.
		item.totalPriceWithTax = commonTargetPriceWithTax.multiply(item.quantity);
	}
	/**
	 * Same sign check as for order items, then markNegated sets quantity and line total.
	 */
	@Override
	public void negateLineRecord(MoveItemEntity item, Money mult) throws BillingException {
		if ((mult).isLessThanInt(0)) {
			throw new BillingException(R.string.error_quantity_below_zero);
		}
		markNegated(item, mult);
	}
	/**
	 * Sets the discounted gross price directly and derives the discount factor backwards; for
	 * example, original 50.00 and price 40.00 give 1 - 0.8 = 0.20.
	 */
	@Override
	public void negateDiscountRecord(MoveItemEntity item, Money price) throws BillingException {
		if ((price).isLessThanInt(0)) {
			throw new BillingException(R.string.error_price_below_zero);
		}
		Money priceFee = (item.originalPriceCommission == null) ? Money.ZERO : item.originalPriceCommission;
		if(item.originalPriceCommission!=null && price.isLessThan(priceFee)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}
		item.priceWithTax = price;
		item.price = negateAmounts(item.taxGroupId, item.priceWithTax,item.getOriginalPriceFee(), item.originalPriceCommission);

		// A zero original price would make the ratio undefined, so the factor becomes zero
		// instead.
		if (item.originalPriceWithTax.equals(Money.ZERO))
			item.discountFactor = Money.ZERO;
		else {
			item.discountFactor = Money.ONE.subtract(item.priceWithTax.divideScaledDefault(item.originalPriceWithTax));
		}
		item.totalPriceWithTax = price.roundToPolicyScale().multiply(item.quantity).roundToPolicyScale();
	}

	@Override
	public void markNegated(MoveItemEntity item, Money quantity) {
		item.quantity = quantity;
		item.totalPriceWithTax = item.priceWithTax.roundToPolicyScale().multiply(quantity).roundToPolicyScale();
	}
	
	/**
	 * Order counterpart of setStornoFlag with the same per-item net derivation; only the order's
	 * totals and inPdv are rewritten, with no tax rows or insurance.
	 */
	@Override
	public void setFlag(Order original, boolean manageTransaction) {
		Log.debug("BillingPantheonRS", "Recalculate Order math type PantheonRS");
		Money zero = Money.ZERO;
		Set<Entity> entitiesToSave = new HashSet<>();
		HashMap<Long, TaxTotals> amountsByTax = new HashMap<>();

		Money totalAmount = zero;
		Money totalAmountWithTax = zero;
		Money totalAmountFee = zero;

        for (OrderItemEntity orderItem : original.getItems()) {
			Money quantity = (orderItem.quantity == null) ? zero : orderItem.quantity;
			Money originalPriceFee = (orderItem.originalPriceFee == null) ? zero : orderItem.originalPriceFee;
			Money originalPriceCommission = (orderItem.originalPriceCommission == null) ? zero : orderItem.originalPriceCommission;

			/*
			 * Get list of applicable taxes from item tax group and sum them up
			 */
			ArrayList<Tax> taxes = Tax.findByTaxGroup(orderItem.taxGroupId);
			if (!includeVat) {
				for (int i = taxes.size() - 1; i >= 0; --i)
					if (taxes.get(i).taxType == TaxType.PDV)
						taxes.remove(i);
			}
			Money taxPercent = sumTaxes(taxes);

			Money itemTotalAmountWithTax = orderItem.totalPriceWithTax;
			Money itemTotalAmountFee = originalPriceFee.multiply(quantity);
			Money itemTotalAmount = itemTotalAmountWithTax.subtract(quantity.multiply(originalPriceFee.add(originalPriceCommission)))
					.divideScaled(BigDecimal.ONE.add(taxPercent));
			totalAmount = totalAmount.add(itemTotalAmount.add(itemTotalAmountFee));
			totalAmountWithTax = totalAmountWithTax.add(itemTotalAmountWithTax);
			totalAmountFee = totalAmountFee.add(itemTotalAmountFee);

			for (Tax tax : taxes) {
				if (tax.factor == null) {
					continue;
				}
				TaxTotals taxTotals = amountsByTax.get(tax.entityId);
				if (taxTotals == null) {
					taxTotals = new TaxTotals(tax, itemTotalAmount, itemTotalAmount.multiply(tax.factor));
					amountsByTax.put(tax.entityId, taxTotals);
				} else {
					taxTotals.accumulate(itemTotalAmount, itemTotalAmount.multiply(tax.factor));
				}
			}
		}

		/*
		 * Round the totals and update the order if they changed
		 */
		Money originalOrderTotalAmountWithTax = totalAmountWithTax.roundToCents();
		Money originalOrderTotalAmount = totalAmount.roundToCents();
		Money originalOrderTotalAmountFee = totalAmountFee.roundToCents();
		Money originalOrderTotalTax = originalOrderTotalAmountWithTax.subtract(originalOrderTotalAmount);
		// The order is saved only if a total was null or changed, or if its PDV mode differs from
		// includeVat.
		if (original.totalAmountWithTax == null
				|| original.totalAmount == null
				|| original.totalAmountFee == null
				|| original.totalTax == null
				|| !original.totalAmountWithTax.isEqualTo(originalOrderTotalAmountWithTax)
				|| !original.totalAmount.isEqualTo(originalOrderTotalAmount)
				|| !original.totalAmountFee.isEqualTo(originalOrderTotalAmountFee)
				|| !original.totalTax.isEqualTo(originalOrderTotalTax)
				|| original.inPdv!=includeVat) {
			original.totalAmountWithTax = originalOrderTotalAmountWithTax;
			original.totalAmount = originalOrderTotalAmount;
			original.totalAmountFee = originalOrderTotalAmountFee;
			original.totalTax = originalOrderTotalTax;
			original.inPdv = includeVat;
			entitiesToSave.add(original);

		}

		/*
		 * Save everything
		 */
		DbSession.beginTransactionIf(manageTransaction);
		try {
			for (Entity entity : entitiesToSave) {
				entity.save();
			}
			DbSession.markTransactionSuccessfulIf(manageTransaction);
		} finally {
			DbSession.endTransactionIf(manageTransaction);
		}
	}
	/**
	 * Sets the item from a new undiscounted net price. The gross follows through negateTotals, and
	 * the existing discount factor (zero if none) yields the discounted net and gross.
	 */
	@Override
	public void negateTaxRecord(MoveItemEntity item, Money targetPrice) throws BillingException {
		// Rounded to policy scale before the sign check, so all derived prices start from the
		// rounded value.
		targetPrice = targetPrice.roundToPolicyScale();
		if (targetPrice.isLessThanInt(0)) {
			throw new BillingException(R.string.error_price_below_zero);
		}
		Money targetPriceNoDiscount = targetPrice;
		Money targetPriceNoDiscountWithTax = negateTotals(item.taxGroupId, targetPriceNoDiscount,item.getOriginalPriceFee(),item.originalPriceCommission);
		Money targetPriceWithDiscount = targetPriceNoDiscount.multiply(Money.ONE.subtract(item.discountFactor == null ? Money.ZERO : item.discountFactor)).roundToPolicyScale();
		Money targetPriceWithDiscountWithTax = negateTotals(item.taxGroupId, targetPriceWithDiscount,item.getOriginalPriceFee(),item.originalPriceCommission);
		// Only the undiscounted gross is checked against the commission.
		if(item.originalPriceCommission!=null && targetPriceNoDiscountWithTax.isLessThan(item.originalPriceCommission)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}

		if (item.discountFactor == null) {
			item.discountFactor = Money.ZERO;
		}
		item.originalPriceWithTax = targetPriceNoDiscountWithTax;
		item.originalPrice = targetPriceNoDiscount;
		item.priceWithTax = targetPriceWithDiscountWithTax;
		item.price = targetPriceWithDiscount;
		item.totalPriceWithTax = targetPriceWithDiscountWithTax.multiply(item.quantity).roundToPolicyScale();
	}

	/**
	 * Net to gross: commission + (price - fee) × (1 + factors) + fee. For example, price 10.00,
	 * fee 1.00, commission 0.50 and factors 0.20 give 0.50 + 10.80 + 1.00 = 12.30. Fee and
	 * commission are not taxed; only commission is defaulted when null.
	 */
	@Override
	public Money negateTotals(long taxGroupId, Money price, Money originalFee, Money commission) {
		Money commissionSafe = (commission == null) ? Money.ZERO : commission;
		Money sumTaxes = sumTaxRates(taxGroupId);
		return commissionSafe.add(price.subtract(originalFee).multiply(new Money(1).add(sumTaxes))).add(originalFee).roundToPolicyScale();
	}

	/**
	 * Inverse of negateTotals: (gross - fee - commission) / (1 + factors) + fee, so 12.30 returns
	 * to (12.30 - 1.00 - 0.50) / 1.20 + 1.00 = 10.00. Rounding to policy scale can make a round
	 * trip differ slightly.
	 */
	@Override
	public Money negateAmounts(long taxGroupId, Money price, Money originalFee, Money commission) {
		Money commissionSafe = (commission == null) ? Money.ZERO : commission;
		Money sumTaxes = sumTaxRates(taxGroupId);
		return price.subtract(originalFee).subtract(commissionSafe).divideScaled(Money.ONE.add(sumTaxes)).add(originalFee).roundToPolicyScale();
	}

	/**
	 * Sets the item from a new undiscounted gross price; the net prices come from negateAmounts,
	 * and the existing discount gives the discounted gross.
	 */
	@Override
	public void negateSummary(MoveItemEntity item, Money targetPrice) throws BillingException {
		targetPrice = targetPrice.roundToPolicyScale();
		// The commission check runs before the sign check and again on the discounted price, since
		// a discount can push a valid gross below the commission.
		if(item.originalPriceCommission!=null && targetPrice.isLessThan(item.originalPriceCommission)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}
		if (targetPrice.isLessThanInt(0)) {
			throw new BillingException(R.string.error_price_below_zero);
		}
		Money targetPriceWithDiscount = targetPrice.multiply(Money.ONE.subtract(item.discountFactor == null ? Money.ZERO : item.discountFactor)).roundToPolicyScale();
		if(item.originalPriceCommission!=null && targetPriceWithDiscount.isLessThan(item.originalPriceCommission)) {
			throw new BillingException(R.string.error_price_below_commision_price);
		}

		if (item.discountFactor == null) {
			item.discountFactor = Money.ZERO;
		}
		item.originalPriceWithTax = targetPrice;
		item.originalPrice = negateAmounts(item.taxGroupId, item.originalPriceWithTax,item.getOriginalPriceFee(),item.originalPriceCommission);
		item.priceWithTax = targetPriceWithDiscount;
		item.price = negateAmounts(item.taxGroupId, item.priceWithTax,item.getOriginalPriceFee(),item.originalPriceCommission);
		item.totalPriceWithTax = targetPriceWithDiscount.multiply(item.quantity).roundToPolicyScale();
	}

	/**
	 * Does no validation itself; negatePaymentRecord checks the sign first.
	 */
	public void applyOrderQuantity(OrderItemEntity orderItem, Money mult) {
		orderItem.quantity = mult;
		orderItem.totalPriceWithTax = orderItem.priceWithTax.roundToPolicyScale().multiply(mult).roundToPolicyScale();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Java infers T as RuntimeException at the call site, so a checked throwable needs no
		// declaration; the cast is erased and the original object is thrown as it is. The return
		// type only lets callers write throw before the call.
		throw (T) thrown;
	}

	/**
	 * Running per-tax sums across items, kept unrounded until the invoice-tax rows are written.
	 */
	private static class TaxTotals {
		Tax tax;
		Money base;
		Money amount;

		TaxTotals(Tax tax, Money baseAmount, Money amount) {
			this.tax = tax;
			this.base = baseAmount;
			this.amount = amount;
		}

		public void accumulate(Money baseAmount, Money taxAmount) {
			this.base = this.base.add(baseAmount);
			this.amount = this.amount.add(taxAmount);
		}
	}
}
