/*
 * Prices invoice and order items under a tax model where each item's tax group supplies tax
 * factors that are summed, leaving out PDV-type taxes when the constructor flag is false.
 * Item-level handlers take a tax-inclusive (or, in onItemDeleted, net) unit price or a discount
 * and derive the net price, the discount factor and a rounded line total. Document-level handlers
 * (onPrinted for orders, onDocumentChanged for invoices) re-sum the stored line totals into net,
 * gross, fee and tax totals. onDocumentChanged also reconciles per-tax InvoiceTax records through
 * TaxAccumulator, and both handlers save whatever changed inside an optional transaction.
 * onDocumentDeleted runs SQL consistency checks comparing stored totals with item, tax and payment
 * sums within a configured tolerance, throwing BillingException on a mismatch.
 */
package app.billing.pantheon;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.TaxType;
import app.model.Entity;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoiceTax;
import app.model.MoveVetInsurance;
import app.model.Order;
import app.model.OrderItem;
import app.model.TaxEntity;
import app.money.BillingException;
import app.money.BillingFactory;
import app.money.InvoiceHandler;
import app.money.Money;

import db.CursorValues;
import db.DbSession;

import eu.ralsaren.pantheonra.util.Format;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PantheonMath implements InvoiceHandler {
    /**
     * Decides whether PDV-type taxes count in every tax-factor sum here, and is copied into the
     * order's or invoice's in-PDV flag whenever totals are recalculated.
     */
    private boolean includePdv;

    public PantheonMath(boolean includePdv) {
        this.includePdv = includePdv;
    }

    /**
     * Scans the sparse array by position and matches on taxId rather than on the array key, which
     * holds the record's rowId (see the put after saving a new record); returns the first match or
     * null.
     */
    private InvoiceTax findByInvoiceId(Long id, SparseArray<InvoiceTax> invoiceTaxes) {
        for (int i = 0; i < invoiceTaxes.size(); ++i) {
            InvoiceTax taxRecord = invoiceTaxes.get(invoiceTaxes.keyAt(i));
            if (taxRecord.taxId.equals(id)) {
                return taxRecord;
            }
        }

        return null;
    }

    /**
     * Goes through sumTaxes, so the PDV exclusion also applies to computeTotal and
     * computeDiscount.
     */
    private Money taxRateSum(Long calcTaxGroupId) {
        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(calcTaxGroupId);
        return sumTaxes(taxes);
    }

    /**
     * Entries with a null factor are skipped, and PDV entries are skipped when includePdv is
     * false; an empty list yields ZERO. Example: factors 0.25 (PDV) and 0.05 with includePdv false
     * give 0.05, and with it true give 0.30.
     */
    private Money sumTaxes(ArrayList<TaxEntity> taxes) {
        Money sum = Money.ZERO;
        Iterator iterator = taxes.iterator();

        while (true) {
            TaxEntity t;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return sum;
                    }

                    t = (TaxEntity) iterator.next();
                } while (t.factor == null);
            } while (t.taxType == TaxType.PDV && !this.includePdv);

            sum = sum.add(t.factor);
        }
    }

    /**
     * Only InvoiceTax records whose base is null or zero count as empty; the save loop in
     * onDocumentChanged deletes these instead of saving them.
     */
    private boolean isEmptyEntry(Entity changedEntry) {
        if (!(changedEntry instanceof InvoiceTax)) {
            return false;
        } else {
            Money baseAmount = ((InvoiceTax) changedEntry).baseAmount;
            return baseAmount == null || baseAmount.equalTo(Money.ZERO);
        }
    }

    /**
     * The comparison is strict, so a difference exactly equal to the tolerance counts as not
     * equal.
     */
    private static boolean almostEqual(Money a, Money b, double tolerance) {
        return a.subtract(b).abs().lessThan(tolerance);
    }


    /**
     * Sets a discounted unit price directly, rejecting negatives and prices below the commission.
     * The discount factor is back-derived as 1 minus new/original; for example, original 100 and
     * new 80 give 0.2. A zero original price gives a zero factor, which avoids dividing by zero.
     */
    @Override
    public void onItemInserted(InvoiceItem item, Money priceWithTax) throws BillingException {
        if (priceWithTax.lessThan(0)) {
            throw new BillingException(R.string.err_negative_invoice_unit_price);
        } else if (item.originalPriceCommission != null && priceWithTax.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.err_negative_invoice_item_commission);
        } else {
            item.priceWithTax = priceWithTax;
            item.price = this.computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
            if (item.originalPriceWithTax.equals(Money.ZERO)) {
                item.discountFactor = Money.ZERO;
            } else {
                item.discountFactor = Money.ONE.subtract(item.priceWithTax.dividePrecision(item.originalPriceWithTax));
            }

            // The line total is rebuilt from originalPriceWithTax and the factor, not from
            // priceWithTax, so it matches onItemUpdated and onItemRemoved for the same discount.
            // Example: 100 with factor 0.2 and quantity 3 gives 80 × 3 = 240.00.
            item.totalPriceWithTax = item.originalPriceWithTax.multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale().multiply(item.quantity).roundToCents();
        }
    }

    /**
     * Net price: fee and commission are taken out, the rest is divided by 1 plus the tax sum, and
     * the fee is added back untaxed. Example: gross 130, fee 5, no commission, tax sum 0.25 gives
     * 125 / 1.25 = 100, plus 5 = 105. A null commission counts as zero, but feeAmount must not be
     * null.
     */
    @Override
    public Money computeTotal(long taxGroupId, Money priceWithTax, Money feeAmount, Money commissionAmount) {
        Money commission = commissionAmount == null ? Money.ZERO : commissionAmount;
        Money taxRateSum = this.taxRateSum(taxGroupId);
        return priceWithTax.subtract(feeAmount).subtract(commission).divideScaled(Money.ONE.add(taxRateSum)).add(feeAmount).roundToStandardScale();
    }

    /**
     * Accepts a discount fraction from 0 to 1 inclusive, applies it to the original gross price
     * and rejects a result below the commission. Only then does it store the factor, price, net
     * price and line total.
     */
    @Override
    public void onItemUpdated(InvoiceItem item, Money discount) throws BillingException {
        if (discount.lessThan(0)) {
            throw new BillingException(R.string.err_invalid_invoice_item_discount_value);
        } else if (discount.greaterThan(1)) {
            throw new BillingException(R.string.err_invalid_invoice_item_discount_max);
        } else {
            Money originalPriceWithTax = item.originalPriceWithTax;
            Money newPriceWithTax = originalPriceWithTax.multiply(Money.ONE.subtract(discount));
            if (item.originalPriceCommission != null && newPriceWithTax.lessThan(item.originalPriceCommission)) {
                throw new BillingException(R.string.err_negative_invoice_item_commission);
            } else {
                item.discountFactor = discount;
                item.priceWithTax = newPriceWithTax;
                item.price = this.computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
                item.totalPriceWithTax = item.originalPriceWithTax.multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale().multiply(item.quantity).roundToCents();
            }
        }
    }

    /**
     * Clamps the insurance factor to the range 0..1, replacing null or out-of-range values with
     * zero, then sets the insurance amount to the invoice's net total times the factor, rounded to
     * cents. Example: net 200 with factor 0.3 gives 60.00. Nothing is saved here, and a null
     * invoice or extras is a no-op.
     */
    @Override
    public void onDocumentSaved(Invoice2 invoice, MoveVetInsurance extras) {
        if (invoice == null || extras == null) return;

        if (extras.insuranceFactor == null || extras.insuranceFactor.lessThan(Money.ZERO) || extras.insuranceFactor.greaterThan(Money.ONE)) {
            extras.insuranceFactor = Money.ZERO;
        }
        extras.insuranceAmount = invoice.totalAmount.multiply(extras.insuranceFactor).roundToCents();
    }

    /**
     * Running per-tax totals keyed by tax rowId. Each item's tax amount is rounded to cents before
     * it is added. The base sums the unrounded subtotals (rounded when stored).
     */
    private static class TaxAccumulator {
        TaxEntity tax;
        Money taxAmount;
        Money base;

        /**
         * Seeded with the first item's base and rounded tax, so accumulate only has to handle
         * later items.
         */
        TaxAccumulator(TaxEntity tax, Money base, Money taxAmount) {
            this.tax = tax;
            this.base = base;
            this.taxAmount = taxAmount;
        }

        public void accumulate(Money subtotal, Money tax) {
            this.base = this.base.add(subtotal);
            this.taxAmount = this.taxAmount.add(tax);
        }
    }


    /**
     * Recomputes the order header totals from its items; only the order itself can end up in the
     * changed set, so only the order is saved.
     */
    @Override
    public void onPrinted(Order order, boolean inTransaction) {
        Log.debug("BillingPantheonME", "Recalculate Order math type Pantheon");
        Money totalWithTax = Money.ZERO;
        Money totalWithoutTax = Money.ZERO;
        Money totalFee = Money.ZERO;
        Set<Entity> changedEntities = new HashSet<>();

        Map<Long, TaxAccumulator> taxAccumulatorMap = new HashMap<>();
        for (OrderItem item : order.getItems()) {
            // Missing quantity, fee or commission count as zero, so the item still contributes its
            // line total.
            Money quantity = item.quantity == null ? Money.ZERO : item.quantity;
            Money feePrice = item.originalPriceFee == null ? Money.ZERO : item.originalPriceFee;
            Money commissionPrice = item.originalPriceCommission == null ? Money.ZERO : item.originalPriceCommission;

            ArrayList<TaxEntity> itemTaxes = TaxEntity.findByTaxGroup(item.taxGroupId);
            // Iterates backwards so that removing a PDV entry doesn't shift indices that have not
            // been visited yet.
            if (!this.includePdv) {
                for (int i = itemTaxes.size() - 1; i >= 0; --i) {
                    if (itemTaxes.get(i).taxType == TaxType.PDV) {
                        itemTaxes.remove(i);
                    }
                }
            }

            Money taxFactorSum = this.sumTaxes(itemTaxes);
            Money priceWithTax = item.totalPriceWithTax;
            Money feeAmount = feePrice.multiply(quantity);
            // Net line value is the line total minus quantity × (fee + commission), divided by 1
            // plus the tax sum. Example: total 260, quantity 2, fee 5, no commission, sum 0.25
            // gives 250 / 1.25 = 200; the fee of 10 is then added to the net total, giving 210.
            Money subtotalWithoutTax = priceWithTax
                    .subtract(quantity.multiply(feePrice.add(commissionPrice)))
                    .divideScaled(BigDecimal.ONE.add(taxFactorSum));

            totalWithoutTax = totalWithoutTax.add(subtotalWithoutTax.add(feeAmount));
            totalWithTax = totalWithTax.add(priceWithTax);
            totalFee = totalFee.add(feeAmount);

            for (TaxEntity taxEntity : itemTaxes) {
                if (taxEntity.factor == null) continue;
                TaxAccumulator ta = taxAccumulatorMap.get(taxEntity.rowId);
                if (ta == null) {
                    taxAccumulatorMap.put(taxEntity.rowId, new TaxAccumulator(
                            taxEntity, subtotalWithoutTax,
                            subtotalWithoutTax.multiply(taxEntity.factor).roundToCents()));
                } else {
                    ta.accumulate(subtotalWithoutTax, subtotalWithoutTax.multiply(taxEntity.factor).roundToCents());
                }
            }
        }

        // Net values are summed unrounded and rounded only here, unlike onDocumentChanged, which
        // rounds each item's net before adding it.
        totalWithTax = totalWithTax.roundToCents();
        totalWithoutTax = totalWithoutTax.roundToCents();
        totalFee = totalFee.roundToCents();
        // Tax is derived as gross minus net rather than from the per-tax sums. In the example
        // above, 260 − 210 = 50.
        Money orderTaxes = totalWithTax.subtract(totalWithoutTax);

        // The order is marked for saving only if a stored total is null or differs, or the PDV
        // flag changed; otherwise nothing is written.
        if (order.totalAmountWithTax == null || order.totalAmount == null || order.totalAmountFee == null || order.totalTax == null || !order.totalAmountWithTax.equalTo(totalWithTax) || !order.totalAmount.equalTo(totalWithoutTax) || !order.totalAmountFee.equalTo(totalFee) || !order.totalTax.equalTo(orderTaxes) || order.isInPdv != this.includePdv) {
            order.totalAmountWithTax = totalWithTax;
            order.totalAmount = totalWithoutTax;
            order.totalAmountFee = totalFee;
            order.totalTax = orderTaxes;
            order.isInPdv = this.includePdv;
            changedEntities.add(order);
        }

        // The same flag goes to begin, mark-successful and end, so the three act as a set; the end
        // call in finally runs even if a save throws.
        DbSession.beginTransactionIf(inTransaction);

        try {
            for (Entity e : changedEntities) {
                e.save();
            }

            DbSession.markTransactionSuccessfulIf(inTransaction);
        } finally {
            DbSession.endTransactionIf(inTransaction);
        }
    }

    /**
     * Runs the opposite way to computeTotal: (price − fee) × (1 + tax sum) + fee + commission.
     * Example: net 105, fee 5, no commission, sum 0.25 gives 100 × 1.25 + 5 = 130, and
     * computeTotal(130) returns 105.
     */
    @Override
    public Money computeDiscount(long taxGroupId, Money priceWithTax, Money feeAmount, Money commissionAmount) {
        Money commission = commissionAmount == null ? Money.ZERO : commissionAmount;
        Money taxRateSum = this.taxRateSum(taxGroupId);
        return commission.add(priceWithTax.subtract(feeAmount).multiply(new Money(1).add(taxRateSum))).add(feeAmount).roundToStandardScale();
    }


    /**
     * Sets the quantity without checks and recomputes the line total with the same formula as the
     * other item handlers; discountFactor must not be null. onItemValidated adds the
     * negative-quantity check.
     */
    @Override
    public void onItemRemoved(InvoiceItem item, Money requestedQuantity) {
        item.quantity = requestedQuantity;
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale().multiply(item.quantity).roundToCents();
    }

    @Override
    public void onItemValidated(InvoiceItem item, Money requestedQuantity) throws BillingException {
        if (requestedQuantity.lessThan(0)) {
            throw new BillingException(R.string.err_negative_quantity);
        } else {
            this.onItemRemoved(item, requestedQuantity);
        }
    }


    /**
     * Replaces the original gross unit price while keeping the current discount. The commission is
     * checked against both the undiscounted and the discounted price, and a null discount is
     * treated as zero and then stored as zero.
     */
    @Override
    public void onItemChanged(InvoiceItem item, Money priceWithTax) throws BillingException {
        Money newOriginalPriceWithTax = priceWithTax.roundToStandardScale();
        if (item.originalPriceCommission != null && newOriginalPriceWithTax.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.err_negative_invoice_item_commission);
        } else if (newOriginalPriceWithTax.lessThan(0)) {
            throw new BillingException(R.string.err_negative_invoice_unit_price);
        } else {
            Money value = newOriginalPriceWithTax.multiply(Money.ONE.subtract(item.discountFactor == null ? Money.ZERO : item.discountFactor));
            if (item.originalPriceCommission != null && value.lessThan(item.originalPriceCommission)) {
                throw new BillingException(R.string.err_negative_invoice_item_commission);
            } else {
                if (item.discountFactor == null) {
                    item.discountFactor = Money.ZERO;
                }

                item.originalPriceWithTax = newOriginalPriceWithTax;
                item.originalPrice = this.computeTotal(item.taxGroupId, item.originalPriceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
                item.priceWithTax = value;
                item.price = this.computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
                item.totalPriceWithTax = item.originalPriceWithTax.multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale().multiply(item.quantity).roundToCents();
            }
        }
    }

    /**
     * Refuses canceled invoices and invoices that already have a jirCode, throwing an unchecked
     * exception. Otherwise it recalculates totals, insurance and per-tax records, and saves
     * whatever changed.
     */
    @Override
    public void onDocumentChanged(Invoice2 invoice, boolean updateOnline) {
        if (invoice.canceled) {
            throw new RuntimeException("Cannot recalculate canceled invoice");
        } else if (invoice.jirCode != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        } else {
            Log.debug("BillingPantheonME", "Recalculate Invoice math type Pantheon");

            // The getters are called for their loading effect; their results are discarded here.
            invoice.getItems();
            invoice.getTaxes();
            invoice.getPayments();

            Money totalWithTax = Money.ZERO;
            Money totalWithoutTax = Money.ZERO;
            Money totalFee = Money.ZERO;
            Set<Entity> changedEntities = new HashSet<>();

            Map<Long, TaxAccumulator> taxAccumulatorMap = new HashMap<>();
            for (InvoiceItem item : invoice.getItems()) {
                Money quantity = item.quantity == null ? Money.ZERO : item.quantity;
                Money feePrice = item.originalPriceFee == null ? Money.ZERO : item.originalPriceFee;
                Money commissionPrice = item.originalPriceCommission == null ? Money.ZERO : item.originalPriceCommission;

                ArrayList<TaxEntity> itemTaxes = TaxEntity.findByTaxGroup(item.taxGroupId);
                if (!this.includePdv) {
                    for (int i = itemTaxes.size() - 1; i >= 0; --i) {
                        TaxEntity t = itemTaxes.get(i);
                        if (t.taxType == TaxType.PDV) {
                            itemTaxes.remove(i);
                        }
                    }
                }

                Money taxFactorSum = this.sumTaxes(itemTaxes);
                Money priceWithTax = item.totalPriceWithTax;
                Money subtotalWithoutTax = priceWithTax
                        .subtract(quantity.multiply(feePrice.add(commissionPrice)))
                        .divideScaled(BigDecimal.ONE.add(taxFactorSum));
                Money feeAmount = feePrice.multiply(quantity);

                // Each item's net plus fee is rounded to cents before it is added. For example,
                // two items of 10.004 give 20.00 here, where rounding the sum would give 20.01.
                totalWithoutTax = totalWithoutTax.add(subtotalWithoutTax.add(feeAmount).roundToCents());
                totalWithTax = totalWithTax.add(priceWithTax);
                totalFee = totalFee.add(feeAmount);

                for (TaxEntity taxEntity : itemTaxes) {
                    if (taxEntity.factor == null) continue;
                    TaxAccumulator ta = taxAccumulatorMap.get(taxEntity.rowId);
                    if (ta == null) {
                        taxAccumulatorMap.put(taxEntity.rowId, new TaxAccumulator(
                                taxEntity, subtotalWithoutTax,
                                subtotalWithoutTax.multiply(taxEntity.factor).roundToCents()));
                    } else {
                        ta.accumulate(subtotalWithoutTax, subtotalWithoutTax.multiply(taxEntity.factor).roundToCents());
                    }
                }
            }

            totalWithTax = totalWithTax.roundToCents();
            totalWithoutTax = totalWithoutTax.roundToCents();
            totalFee = totalFee.roundToCents();
            Money orderTaxes = totalWithTax.subtract(totalWithoutTax);

            MoveVetInsurance extras = invoice.getExtras();

            // Insurance is recomputed as net total × factor, a null factor gives zero, and extras
            // are saved only when the amount changed.
            if (extras != null) {
                Money insuranceAmmount = Money.ZERO;
                if (extras.insuranceFactor != null) {
                    insuranceAmmount = totalWithoutTax.multiply(extras.insuranceFactor);
                }

                if (!insuranceAmmount.equalTo(extras.insuranceAmount)) {
                    extras.insuranceAmount = insuranceAmmount;
                    changedEntities.add(extras);
                }

            }

            if (invoice.totalAmountWithTax == null || invoice.totalAmount == null || invoice.totalAmountFee == null || invoice.totalTax == null || !invoice.totalAmountWithTax.equalTo(totalWithTax) || !invoice.totalAmount.equalTo(totalWithoutTax) || !invoice.totalAmountFee.equalTo(totalFee) || !invoice.totalTax.equalTo(orderTaxes) || invoice.inPdv != this.includePdv) {
                invoice.totalAmountWithTax = totalWithTax;
                invoice.totalAmount = totalWithoutTax;
                invoice.totalAmountFee = totalFee;
                invoice.totalTax = orderTaxes;
                invoice.inPdv = this.includePdv;
                changedEntities.add(invoice);
            }

            // Walks every known tax, not only the invoice's own, so that a record for a tax no
            // item uses any more is found and zeroed.
            Iterator<TaxEntity> taxIterator = TaxEntity.findAll().iterator();

            // The outer loop body runs once: the inner loop drains the tax iterator and the save
            // block below returns.
            while (true) {
                while (taxIterator.hasNext()) {
                    TaxEntity taxEntity = taxIterator.next();
                    TaxAccumulator ta = taxAccumulatorMap.get(taxEntity.rowId);
                    InvoiceTax taxRecord = this.findByInvoiceId(taxEntity.rowId, invoice.getTaxes());
                    // Stale record: its amounts are zeroed, which makes isEmptyEntry true, so the
                    // save loop removes and deletes it.
                    if (ta == null && taxRecord != null) {
                        taxRecord.baseAmount = Money.ZERO;
                        taxRecord.taxAmount = taxRecord.baseAmount;
                        changedEntities.add(taxRecord);
                    } else if (ta != null && taxRecord == null) {
                        InvoiceTax newTaxRecord = new InvoiceTax();
                        newTaxRecord.invoiceTaxUid = Format.getNewUid();
                        newTaxRecord.taxId = ta.tax.rowId;
                        newTaxRecord.taxAmount = ta.taxAmount.roundToCents();
                        newTaxRecord.baseAmount = ta.base.roundToCents();
                        newTaxRecord.invoiceId = invoice.rowId;
                        changedEntities.add(newTaxRecord);
                    } else if (ta != null && (!ta.base.equalTo(taxRecord.baseAmount) || !ta.taxAmount.equalTo(taxRecord.taxAmount))) {
                        taxRecord.baseAmount = ta.base.roundToCents();
                        taxRecord.taxAmount = ta.taxAmount.roundToCents();
                        changedEntities.add(taxRecord);
                    }
                }

                DbSession.beginTransactionIf(updateOnline);

                try {
                    Iterator<Entity> entityIterator = changedEntities.iterator();

                    while (true) {
                        while (entityIterator.hasNext()) {
                            Entity e = entityIterator.next();
                            // Empty tax records are removed from the invoice's sparse array by
                            // rowId and deleted if they were ever stored. A new record whose base
                            // rounds to zero is neither saved nor added.
                            if (this.isEmptyEntry(e)) {
                                for (int i = 0; i < invoice.getTaxes().size(); ++i) {
                                    if (invoice.getTaxes().valueAt(i) != null && invoice.getTaxes().valueAt(i).rowId.equals(e.rowId)) {
                                        invoice.getTaxes().removeAt(i);
                                        break;
                                    }
                                }

                                if (e.rowId != null) {
                                    e.delete();
                                }
                            } else if (e instanceof InvoiceTax && e.rowId == null) {
                                e.save();
                                invoice.getTaxes().put(e.rowId.intValue(), (InvoiceTax) e);
                            } else {
                                e.save();
                            }
                        }

                        // Success is marked only after every save has passed; the finally block
                        // then ends the transaction.
                        DbSession.markTransactionSuccessfulIf(updateOnline);
                        return;
                    }
                } finally {
                    DbSession.endTransactionIf(updateOnline);
                }
            }
        }
    }


    /**
     * Rejects a negative quantity, then delegates to setItemQuantity.
     */
    @Override
    public void onSlipChanged(OrderItem item, Money requestedQuantity) throws BillingException {
        if (requestedQuantity.lessThan(0)) {
            throw new BillingException(R.string.err_negative_quantity);
        } else {
            this.setItemQuantity(item, requestedQuantity);
        }
    }

    /**
     * Multiplies the unrounded original price by quantity and discount and rounds once to cents,
     * unlike invoice items, which round the discounted unit price first; discountFactor must not
     * be null.
     */
    public void setItemQuantity(OrderItem item, Money newQuantity) {
        item.quantity = newQuantity;
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(newQuantity).multiply(Money.ONE.subtract(item.discountFactor)).roundToCents();
    }


    /**
     * Only verifies consistency before a delete, throwing BillingException on a mismatch; nothing
     * is deleted here. The tolerance comes from settings and the rounding amount from the billing
     * rounding policy.
     */
    @Override
    public void onDocumentDeleted(Invoice2 invoice) throws BillingException {
        double tolerance = AppSettings.getRecalculationTolerance();

        Money roundingFactor = BillingFactory.createRoundingPolicy().getAmount();

        Log.debug("BillingPantheonME", "checkCaclulations tolerance=" + tolerance);

        if (invoice == null || invoice.rowId == null) {
            throw new BillingException(R.string.err_save_document_no_invoice);
        }

        SQLiteDatabase db = DbSession.getDatabase();

        // The inner join on items means an invoice without items yields no row, which leads to the
        // could-not-calculate error.
        String query = ("SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount "
                + "     ,i.total_amount_with_tax invoice_amount_with_tax "
                + "     ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total "
                + "      ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax "
                + "      ,SUM(ii.total_price_with_tax) calc_total_with_tax2 "
                + "  FROM tRA_Move i "
                + "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id "
                + " WHERE i.invoice_id=? "
                + " GROUP BY i.total_amount, i.total_amount_with_tax");

        Cursor cursor = db.rawQuery(query, new String[]{invoice.rowId + ""});
        Money invoiceAmount, invoiceAmountWithTax, calcTotal, calcTotalWithTax, calcTotalWithTax2;

        try {
            if (cursor.moveToFirst()) {
                invoiceAmount = CursorValues.readEntity(cursor, "invoice_amount");
                invoiceAmountWithTax = CursorValues.readEntity(cursor, "invoice_amount_with_tax");
                // The item sums read from SQL are divided by the rounding policy amount before
                // they are compared.
                calcTotal = CursorValues.readEntity(cursor, "calc_total").dividePrecision(roundingFactor);
                calcTotalWithTax = CursorValues.readEntity(cursor, "calc_total_with_tax").dividePrecision(roundingFactor);
                calcTotalWithTax2 = CursorValues.readEntity(cursor, "calc_total_with_tax2");

                Log.debug("BillingPantheonME", "invoice_amount=" + invoiceAmount +
                        ", calc_total=" + calcTotal +
                        ", invoice_amount_with_tax=" + invoiceAmountWithTax +
                        ", calc_total_with_tax=" + calcTotalWithTax2);


                // A net mismatch is only logged, but a mismatch between the gross total and the
                // summed line totals throws, with the difference as the message argument.
                if (!almostEqual(invoiceAmount, calcTotal, tolerance)) {
                    Log.warn("BillingPantheonME", "price w/o tax difference in items and total: " + invoiceAmount.subtract(calcTotal).toPlainString());
                }
                if (!almostEqual(invoiceAmountWithTax, calcTotalWithTax2, tolerance)) {
                    throw new BillingException(R.string.err_deleting_invoice_different_items_and_total_invoice_item_tax, invoiceAmountWithTax.subtract(calcTotalWithTax2) + "");
                }

            } else {
                throw new BillingException(R.string.err_deleting_invoice_could_not_calculate);
            }

        } finally {
            cursor.close();
        }

        // Runs only for in-PDV invoices: stored total_tax must match gross minus net and also the
        // sum of the tax records. With no tax records the join returns no row and the check
        // passes. Example: gross 125, net 100, tax 25, records summing to 25 passes.
        if (invoice.inPdv) {
            query = ("SELECT i.total_tax"
                    + "    ,i.total_amount_with_tax - i.total_amount AS tax_calculated"
                    + "    ,sum(it.tax_amount) AS tax_from_taxes "
                    + "FROM tRA_Move i "
                    + "INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id "
                    + "WHERE i.invoice_id = ? "
                    + "GROUP BY i.invoice_id "
            );
            cursor = db.rawQuery(query, new String[]{String.valueOf(invoice.rowId)});

            try {
                boolean result = cursor.moveToFirst();
                while (result) {
                    Money invoice_tax = CursorValues.readEntity(cursor, "total_tax");
                    Money invoice_tax_calculated = CursorValues.readEntity(cursor, "tax_calculated");
                    Money invoice_tax_from_taxes = CursorValues.readEntity(cursor, "tax_from_taxes");
                    // Grouping by invoice_id gives at most one row; the cursor is advanced before
                    // the checks, which may throw.
                    result = cursor.moveToNext();

                    if (!almostEqual(invoice_tax, invoice_tax_calculated, tolerance)) {
                        throw new BillingException(R.string.err_deleting_invoice_different_items_and_total_invoice_item_tax,
                                invoice_tax.subtract(invoice_tax_calculated) + "");
                    } else if (!almostEqual(invoice_tax, invoice_tax_from_taxes, tolerance)) {
                        throw new BillingException(R.string.err_deleting_invoice_different_items_and_total_invoice_item_tax,
                                invoice_tax.subtract(invoice_tax_from_taxes) + "");
                    }
                }

            } finally {
                cursor.close();
            }
        }

        // Gross must equal payments minus returns, and payments must equal the stored paid amount.
        // An invoice without payment rows skips both checks.
        query = ("SELECT i.total_amount_with_tax as total_amount"
                + "    ,i.paid_amount AS paid_amount"
                + "    ,sum(ipt.amount) AS payment_amount"
                + "    ,sum(coalesce(ipt.return_amount, 0)) AS return_amount "
                + "FROM tRA_Move i "
                + "INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id "
                + "WHERE i.invoice_id = ? "
                + "GROUP BY i.invoice_id "
        );
        cursor = db.rawQuery(query, new String[]{String.valueOf(invoice.rowId)});

        try {
            boolean result = cursor.moveToFirst();
            while (result) {
                Money totalAmount = CursorValues.readEntity(cursor, "total_amount");
                Money paidAmount = CursorValues.readEntity(cursor, "paid_amount");
                Money paymentAmount = CursorValues.readEntity(cursor, "payment_amount");
                Money returnAmount = CursorValues.readEntity(cursor, "return_amount");

                // For a canceled invoice with a negative total, a positive paid amount is negated
                // before the comparison. Example: total −50 with paid 50 compares −50 against
                // payments of −50.
                if (invoice.canceled && paidAmount.greaterThan(Money.ZERO) && totalAmount.lessThan(Money.ZERO)) {
                    paidAmount = paidAmount.negate();
                }

                result = cursor.moveToNext();
                if (!almostEqual(totalAmount, paymentAmount.subtract(returnAmount), tolerance)) {
                    throw new BillingException(R.string.err_deleting_invoice_payments_not_equal_to_total,
                            totalAmount.subtract(paymentAmount.subtract(returnAmount)) + "");
                } else if (!almostEqual(paymentAmount, paidAmount, tolerance)) {
                    throw new BillingException(R.string.err_deleting_invoice_payments_not_equal_to_paid,
                            paymentAmount.subtract(paidAmount) + "");
                }
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * Treats the argument as a net unit price and derives gross values with computeDiscount,
     * storing net in originalPrice and price and gross in originalPriceWithTax and priceWithTax.
     * The line total scales fee and commission by quantity. Example: net 100, no fee or
     * commission, sum 0.25, no discount, quantity 2 gives 200 × 1.25 = 250.
     */
    @Override
    public void onItemDeleted(InvoiceItem item, Money priceWithTax) throws BillingException {
        Money newOriginalPriceWithTax = priceWithTax.roundToStandardScale();
        if (newOriginalPriceWithTax.lessThan(0)) {
            throw new BillingException(R.string.err_negative_invoice_unit_price);
        } else {
            Money value = newOriginalPriceWithTax.multiply(Money.ONE.subtract(item.discountFactor == null ? Money.ZERO : item.discountFactor));
            Money originalPrice = this.computeDiscount(item.taxGroupId, newOriginalPriceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
            Money price = this.computeDiscount(item.taxGroupId, value, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
            // The commission is checked against the derived gross original price, not against the
            // net argument.
            if (item.originalPriceCommission != null && originalPrice.lessThan(item.originalPriceCommission)) {
                throw new BillingException(R.string.err_negative_invoice_item_commission);
            } else {
                if (item.discountFactor == null) {
                    item.discountFactor = Money.ZERO;
                }

                item.originalPriceWithTax = originalPrice;
                item.originalPrice = newOriginalPriceWithTax;
                item.priceWithTax = price;
                item.price = value;
                Money totalPrice = value.multiply(item.quantity);
                item.totalPriceWithTax = this.computeDiscount(item.taxGroupId, totalPrice, item.getOriginalPriceFeeOrZero().multiply(item.quantity), Format.getSafe(item.originalPriceCommission).multiply(item.quantity));
            }
        }
    }
}
