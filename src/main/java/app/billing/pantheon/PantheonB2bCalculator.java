/*
 * Computes invoice and order prices for a business-to-business mode in which each item's tax rate
 * is the sum of the factors of the taxes in its tax group, and PDV-type taxes count only when the
 * handler is built with VAT on. The item callbacks validate a new price, discount or quantity,
 * then derive unit prices with and without tax, the discount factor and the line total, using
 * computeTotal to strip tax and computeDiscount to add it back. onDocumentChanged and onPrinted
 * sum every item into document totals. onDocumentChanged also builds per-tax base and tax sums in
 * TaxTotals and turns them into stored tax rows. Both save only entities whose values changed.
 * onDocumentDeleted re-reads the stored totals, tax rows and payments with SQL and compares them
 * within a configured tolerance.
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
import eu.ralsaren.pantheonra.util.Format;

import db.CursorValues;
import db.DbSession;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state besides the VAT switch, so one instance can serve any number of items and
 * documents.
 */
public class PantheonB2bCalculator implements InvoiceHandler {
    /**
     * Fixed at construction. It decides whether PDV taxes enter every rate sum, and it is written
     * to the document's PDV flag, so switching modes marks a document as modified on its next
     * recalculation.
     */
    private boolean includeVat;

    /**
     * @param withVat If true, VAT taxes are counted in b2b
     */
    public PantheonB2bCalculator(boolean withVat) {
        includeVat = withVat;
    }

    /**
     * Scans the values linearly and matches on taxId rather than on the sparse array key, because
     * entries are keyed by their own row id. Returns the first match, or null when no row carries
     * that tax.
     */
    private InvoiceTax findEntryByKey(Long key, SparseArray<InvoiceTax> rowList) {
        for (int i = 0; i < rowList.size(); i++) {
            InvoiceTax row = rowList.get(rowList.keyAt(i));
            if (row.taxId.equals(key)) return row;
        }
        return null;
    }

    /**
     * Loads the tax group fresh on each call, so every price conversion reflects the taxes stored
     * at that moment.
     */
    private Money sumTaxRateForId(Long taxGroupId) {
        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(taxGroupId);
        return sumTaxRates(taxes);
    }

    /**
     * An empty list or a list where every factor is null gives zero. Example: PDV 0.25 plus
     * another tax 0.03 gives 0.28 with VAT on and 0.03 with it off.
     */
    private Money sumTaxRates(ArrayList<TaxEntity> taxes) {
        Money taxRate = Money.ZERO;
        for (TaxEntity tax : taxes) {
            if (tax.factor == null) continue;
            if (!includeVat && tax.taxType == TaxType.PDV)
                continue; // PDV counts only when included
            taxRate = taxRate.add(tax.factor);
        }
        return taxRate;
    }

    /**
     * Only tax rows can be empty. A row whose base is null or zero is treated as removable, and
     * every other entity type returns false.
     */
    private boolean isEmptyItem(Entity entity) {
        if (entity instanceof InvoiceTax) {
            InvoiceTax t = (InvoiceTax) entity;
            return t.baseAmount == null || t.baseAmount.equalTo(Money.ZERO);
        }
        return false;
    }

    /**
     * The comparison is strict, so with a tolerance of 0.01 a difference of exactly 0.01 counts as
     * outside.
     */
    private static boolean isWithinTolerance(Money a1, Money a2, double tolerance) {
        return a1.subtract(a2).abs().lessThan(tolerance);
    }

    /**
     * @param newValue new price with tax
     */
    @Override
    public void onItemInserted(InvoiceItem item, Money newValue) throws BillingException {

        // Both checks run before any field is written, so a rejected price leaves the item
        // unchanged. The price may equal the commission but may not fall below it.
        if (newValue.lessThan(0)) throw new BillingException(R.string.err_negative_amount);
        if (item.originalPriceCommission != null && newValue.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.err_price_commission);

        item.priceWithTax = newValue;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        // A zero original price would make the division below impossible, so the discount is
        // forced to zero. Otherwise, an original of 125 and a new price of 100 give 1 - 0.8 = 0.2.
        if (item.originalPriceWithTax.equals(Money.ZERO)) {
            item.discountFactor = Money.ZERO;
        } else {
            item.discountFactor = Money.ONE.subtract(newValue.dividePrecision(item.originalPriceWithTax));
        }
        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
        Money taxRate = sumTaxRates(taxes);

        // Line total is net original price × quantity × (1 − discount) × (1 + rate). Example: 100
        // × 2 × 0.8 × 1.25 = 200.
        item.totalPriceWithTax = item.originalPrice.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).multiply(BigDecimal.ONE.add(taxRate));
    }

    /**
     * finds price w/o tax
     *
     * @param priceWithTax price w/ tax
     * @param fee          price fee w/o tax
     * @param commission   price commission (without fee)
     * @return price w/o tax
     */
    @Override
    public Money computeTotal(long taxGroupId, Money priceWithTax, Money fee, Money commission) {
        // Fee and commission are removed before dividing by (1 + rate), and only the fee is added
        // back. Example: gross 125, fee 10, commission 5, rate 0.25 gives (125 − 15) / 1.25 + 10 =
        // 98. With no fee or commission, 125 gives 100.
        if (commission == null) commission = Money.ZERO;
        // finds price w/o taxes
        Money taxRate = sumTaxRateForId(taxGroupId);
        return priceWithTax.subtract(fee).subtract(commission).divideScaled(Money.ONE.add(taxRate)).add(fee).roundToStandardScale();
    }

    /**
     * @param factor discount factor
     */
    @Override
    public void onItemUpdated(InvoiceItem item, Money factor) throws BillingException {

        // check factor range
        if (factor.lessThan(0)) throw new BillingException(R.string.err_negative_discount);
        if (factor.greaterThan(1)) throw new BillingException(R.string.err_discount_too_big);

        // Both bounds of the factor are inclusive, so 0 keeps the original price and 1 makes it
        // zero. Example: original 125 with factor 0.2 gives 100.
        Money newPrice = item.originalPriceWithTax.multiply(Money.ONE.subtract(factor));
        if (item.originalPriceCommission != null && newPrice.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.err_price_commission);

        item.discountFactor = factor;
        item.priceWithTax = newPrice;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
        Money taxRate = sumTaxRates(taxes);

        item.totalPriceWithTax = item.originalPrice.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).multiply(BigDecimal.ONE.add(taxRate));
    }

    /**
     * Clamps an invalid insurance factor to zero, then sets the amount from the invoice's net
     * total. Example: total 200 with factor 0.3 gives 60.00. Nothing is saved here.
     */
    @Override
    public void onDocumentSaved(Invoice2 invoice, MoveVetInsurance insurance) {
        if (invoice == null) return;
        if (insurance == null) return;

        // ensure insurance factor and amount
        if (insurance.insuranceFactor == null
                || insurance.insuranceFactor.lessThan(Money.ZERO)
                || insurance.insuranceFactor.greaterThan(Money.ONE)) {
            insurance.insuranceFactor = Money.ZERO;
        }

        insurance.insuranceAmount = invoice.totalAmount.multiply(insurance.insuranceFactor).roundToCents();

    }

    /**
     * Applies the same per-item summation as onDocumentChanged to an order, but updates only the
     * order's four totals and PDV flag, not any tax rows.
     */
    @Override
    public void onPrinted(Order order, boolean saveNow) {
        Log.debug("BillingPantheon", "Recalculate Order math type Pantheon B2B");

        Money totalAmountWithTax = Money.ZERO;
        Money totalAmount = totalAmountWithTax;
        Money totalAmountFee = totalAmountWithTax;
        Money totalTax = totalAmountWithTax;

        Set<Entity> saveThese = new HashSet<Entity>();
        Map<Long, TaxTotals> taxTotals = new HashMap<Long, TaxTotals>();
        Money base, taxAmount, amount, amountFee, amountWithTax;
        Money quantity, price, totalPriceWithTax, originalPriceFee, originalPriceCommission;
        for (OrderItem item : order.getItems()) {
            // Null quantity, fee and commission are read as zero, so an incomplete item adds
            // nothing rather than failing.
            quantity = item.quantity == null ? Money.ZERO : item.quantity; // fail safe
            originalPriceFee = item.originalPriceFee == null ? Money.ZERO : item.originalPriceFee;
            originalPriceCommission = item.originalPriceCommission == null ? Money.ZERO : item.originalPriceCommission;

            // The list is pruned of PDV entries here because it is iterated below for per-tax
            // sums, not only passed to sumTaxRates.
            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
            if (!includeVat) { // we ignore PDV if we don't have PDV
                for (int i = taxes.size() - 1; i >= 0; i--) {
                    if (taxes.get(i).taxType == TaxType.PDV) {
                        taxes.remove(i);
                    }
                }
            }
            Money taxRate = sumTaxRates(taxes);
            price = item.originalPrice.multiply(quantity);
            Money discountAmount = price.multiply(item.discountFactor);
            taxAmount = price.subtract(discountAmount).multiply(taxRate);// item taxes

            totalPriceWithTax = item.totalPriceWithTax;
            // amountFee = originalPriceFee * quantity
            amountFee = originalPriceFee.multiply(quantity);

            // amount with tax without (originalPriceFee + originalPriceCommission) * quantity
            Money subtrahend = quantity.multiply(originalPriceFee.add(originalPriceCommission));
            // Gross line total minus per-unit fee and commission times quantity. This is the part
            // from which the tax base is derived.
            amountWithTax = totalPriceWithTax.subtract(subtrahend);

            amount = price.subtract(discountAmount);

            // totals
            totalAmount = totalAmount.add(amount);
            totalAmountWithTax = totalAmountWithTax.add(totalPriceWithTax);
            totalAmountFee = totalAmountFee.add(amountFee);
            totalTax = totalTax.add(taxAmount);

            // accumulate order taxes
            base = amountWithTax.divideScaled(BigDecimal.ONE.add(taxRate)); // sub total in current item

            for (TaxEntity putTax : taxes) {
                if (putTax.factor == null) continue;

                TaxTotals taxTotal = taxTotals.get(putTax.rowId);
                if (taxTotal == null) {
                    taxTotal = new TaxTotals(putTax, base, base.multiply(putTax.factor));
                    taxTotals.put(putTax.rowId, taxTotal);
                } else {
                    taxTotal.accumulate(base, base.multiply(putTax.factor));
                }
            }
        }

        totalAmountWithTax = totalAmountWithTax.roundToCents();
        totalAmount = totalAmount.roundToCents();
        totalAmountFee = totalAmountFee.roundToCents();
        totalTax = totalTax.roundToCents();

        // The null checks come first so that the equalTo calls on the next line only run when all
        // four stored totals exist.
        boolean isModified = (order.totalAmountWithTax == null || order.totalAmount == null || order.totalAmountFee == null || order.totalTax == null);
        isModified = isModified || (!order.totalAmountWithTax.equalTo(totalAmountWithTax) || !order.totalAmount.equalTo(totalAmount) || !order.totalAmountFee.equalTo(totalAmountFee) || !order.totalTax.equalTo(totalTax));
        isModified = isModified || (order.isInPdv != includeVat);

        if (isModified) {
            order.totalAmountWithTax = totalAmountWithTax;
            order.totalAmount = totalAmount;
            order.totalAmountFee = totalAmountFee;
            order.totalTax = totalTax;
            order.isInPdv = includeVat;
            saveThese.add(order);
        }


        // The end call sits in finally so that it runs even when a save throws. Success is marked
        // only after every save has returned.
        DbSession.beginTransactionIf(saveNow);
        try {

            for (Entity entity : saveThese) {
                entity.save();
            }
            DbSession.markTransactionSuccessfulIf(saveNow);

        } finally {
            DbSession.endTransactionIf(saveNow);
        }

    }

    /**
     * The inverse of computeTotal. Example: net 100, fee 10, commission 5, rate 0.25 gives 5 + 90
     * × 1.25 + 10 = 127.5, and computeTotal of 127.5 returns 100.
     */
    @Override
    public Money computeDiscount(long taxGroupId, Money total, Money fee, Money commission) {
        if (commission == null) commission = Money.ZERO;
        Money taxRate = sumTaxRateForId(taxGroupId);

        return commission.add(total.subtract(fee).multiply(new Money(1).add(taxRate))).add(fee).roundToStandardScale();
    }

    /**
     * Sets the quantity without any validation and recomputes only the line total. Unit prices and
     * the discount stay as they are.
     */
    @Override
    public void onItemRemoved(InvoiceItem item, Money quantity) {
        item.quantity = quantity;

        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
        Money taxRate = sumTaxRates(taxes);

        item.totalPriceWithTax = item.originalPrice.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).multiply(BigDecimal.ONE.add(taxRate));
    }

    /**
     * Zero is accepted and only a negative quantity is rejected. Otherwise the work is delegated
     * to onItemRemoved.
     */
    @Override
    public void onItemValidated(InvoiceItem item, Money quantity) throws BillingException {

        if (quantity.lessThan(0))
            throw new BillingException(R.string.err_zero_quantity);

        onItemRemoved(item, quantity);
    }

    /**
     * @param originalPriceWithTax - original price w/ tax
     */
    @Override
    public void onItemChanged(InvoiceItem item, Money originalPriceWithTax) throws BillingException {

        // Rounding comes first so that the checks and all derived prices use the same scaled
        // value. A null discount counts as zero for the checks and is stored as zero only after
        // they pass.
        originalPriceWithTax = originalPriceWithTax.roundToStandardScale();

        if (item.originalPriceCommission != null && originalPriceWithTax.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.err_price_commission);

        if (originalPriceWithTax.lessThan(0)) throw new BillingException(R.string.err_negative_amount);

        Money newPrice = originalPriceWithTax.multiply(Money.ONE.subtract(item.discountFactor != null ? item.discountFactor : Money.ZERO));
        if (item.originalPriceCommission != null && newPrice.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.err_price_commission);

        if (item.discountFactor == null) item.discountFactor = Money.ZERO; // fail safe

        item.originalPriceWithTax = originalPriceWithTax;
        // Both the original and the discounted price go through computeTotal, so each net price
        // reflects the current tax group.
        item.originalPrice = computeTotal(item.taxGroupId, item.originalPriceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.priceWithTax = newPrice;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
        Money taxRate = sumTaxRates(taxes);

        item.totalPriceWithTax = item.originalPrice.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).multiply(BigDecimal.ONE.add(taxRate));
    }

    /**
     * Calculates totals and taxes of invoice
     */
    @Override
    public void onDocumentChanged(Invoice2 invoice, boolean tradeTransaction) {

        // Recalculation is refused outright for canceled invoices and for invoices carrying a
        // fiscal code.
        if (invoice.canceled) throw new RuntimeException("Cannot recalculate canceled invoice");
        if (invoice.jirCode != null)
            throw new RuntimeException("Cannot recalculate fiscalized invoice");

        Log.debug("BillingPantheon", "Recalculate Invoice math type Pantheon B2B");

        // make sure all data is in memory
        invoice.getItems();
        invoice.getTaxes();
        invoice.getPayments();

        Money totalAmountWithTax = Money.ZERO;
        Money totalAmount = totalAmountWithTax;
        Money totalAmountFee = totalAmountWithTax;
        Money totalTax = totalAmountWithTax;

        Set<Entity> saveThese = new HashSet<Entity>();
        Map<Long, TaxTotals> taxTotals = new HashMap<Long, TaxTotals>();
        Money base, taxAmount, amount, amountFee, amountWithTax;
        Money quantity, price, totalPriceWithTax, originalPriceFee, originalPriceCommission;
        for (InvoiceItem item : invoice.getItems()) {
            quantity = item.quantity == null ? Money.ZERO : item.quantity; // fail safe
            originalPriceFee = item.originalPriceFee == null ? Money.ZERO : item.originalPriceFee;
            originalPriceCommission = item.originalPriceCommission == null ? Money.ZERO : item.originalPriceCommission;

            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
            if (!includeVat) { // we ignore PDV if we don't have PDV
                for (int i = taxes.size() - 1; i >= 0; i--) {
                    if (taxes.get(i).taxType == TaxType.PDV) {
                        taxes.remove(i);
                    }
                }
            }
            Money taxRate = sumTaxRates(taxes);
            price = item.originalPrice.multiply(quantity);
            Money discountAmount = price.multiply(item.discountFactor);
            // Tax is charged on the discounted net. Example: net 100 × 2 with discount 0.2 and
            // rate 0.25 gives 160 × 0.25 = 40.
            taxAmount = price.subtract(discountAmount).multiply(taxRate);// invoice item taxes

            totalPriceWithTax = item.totalPriceWithTax;
            // amountFee = originalPriceFee * quantity
            amountFee = originalPriceFee.multiply(quantity);

            // amount with tax without (originalPriceFee + originalPriceCommission) * quantity
            Money subtrahend = quantity.multiply(originalPriceFee.add(originalPriceCommission));
            amountWithTax = totalPriceWithTax.subtract(subtrahend);

            amount = price.subtract(discountAmount);

            // totals
            totalAmount = totalAmount.add(amount);
            totalAmountWithTax = totalAmountWithTax.add(totalPriceWithTax);
            totalAmountFee = totalAmountFee.add(amountFee);
            totalTax = totalTax.add(taxAmount);

            // accumulate invoice taxes
            base = amountWithTax.divideScaled(BigDecimal.ONE.add(taxRate)); // sub total in curent item

            for (TaxEntity putTax : taxes) {
                if (putTax.factor == null) continue;

                // Sums are keyed by tax row id, so items in different groups that share a tax add
                // into one total.
                TaxTotals taxTotal = taxTotals.get(putTax.rowId);
                if (taxTotal == null) {
                    taxTotal = new TaxTotals(putTax, base, base.multiply(putTax.factor));
                    taxTotals.put(putTax.rowId, taxTotal);
                } else {
                    taxTotal.accumulate(base, base.multiply(putTax.factor));
                }
            }
        }

        totalAmountWithTax = totalAmountWithTax.roundToCents();
        totalAmount = totalAmount.roundToCents();
        totalAmountFee = totalAmountFee.roundToCents();
        totalTax = totalTax.roundToCents();

        MoveVetInsurance ins = invoice.getExtras();
        if (ins != null) {
            // The expected amount uses the unrounded net total. It is saved only when it differs
            // from the stored amount.
            Money expectedInsuranceAmount = Money.ZERO; /* no insurance factor -> zero */
            if (ins.insuranceFactor != null) {
                expectedInsuranceAmount = totalAmount.multiply(ins.insuranceFactor);
            }
            if (!expectedInsuranceAmount.equalTo(ins.insuranceAmount)) {
                ins.insuranceAmount = expectedInsuranceAmount;
                saveThese.add(ins);
            }
        }

        boolean isModified = (invoice.totalAmountWithTax == null || invoice.totalAmount == null || invoice.totalAmountFee == null || invoice.totalTax == null);
        isModified = isModified || (!invoice.totalAmountWithTax.equalTo(totalAmountWithTax) || !invoice.totalAmount.equalTo(totalAmount) || !invoice.totalAmountFee.equalTo(totalAmountFee) || !invoice.totalTax.equalTo(totalTax));
        isModified = isModified || (invoice.inPdv != includeVat);

        if (isModified) {
            invoice.totalAmountWithTax = totalAmountWithTax;
            invoice.totalAmount = totalAmount;
            invoice.totalAmountFee = totalAmountFee;
            invoice.totalTax = totalTax;
            invoice.inPdv = includeVat;
            saveThese.add(invoice);
        }


        // Walks every known tax, not only those used, so that a tax no longer present on any item
        // has its stored row emptied.
        for (TaxEntity tax : TaxEntity.findAll()) {

            TaxTotals taxTotal = taxTotals.get(tax.rowId);
            InvoiceTax entryTax = findEntryByKey(tax.rowId, invoice.getTaxes());
            // if we have entry in DB and no taxes -> delete entry
            if (taxTotal == null && entryTax != null) {
                // Zeroing marks the row as empty, and the save loop below deletes it instead of
                // saving it.
                entryTax.taxAmount = entryTax.baseAmount = Money.ZERO;
                saveThese.add(entryTax);
                //If we don't have entry in DB and should have one -> insert
            } else if (taxTotal != null && entryTax == null) {
                entryTax = new InvoiceTax();
                entryTax.invoiceTaxUid = Format.getNewUid();
                entryTax.taxId = taxTotal.tax.rowId;
                // New rows store values rounded to cents. Their key into the invoice's tax array
                // is set only after the first save assigns a row id.
                entryTax.taxAmount = taxTotal.taxAmount.roundToCents();
                entryTax.baseAmount = taxTotal.base.roundToCents();
                entryTax.invoiceId = invoice.rowId;
                saveThese.add(entryTax);
            } else if (taxTotal != null && (!taxTotal.base.equalTo(entryTax.baseAmount) || !taxTotal.taxAmount.equalTo(entryTax.taxAmount))) {
                entryTax.baseAmount = taxTotal.base.roundToCents();
                entryTax.taxAmount = taxTotal.taxAmount.roundToCents();
                saveThese.add(entryTax);
            }

        }
        DbSession.beginTransactionIf(tradeTransaction);
        try {

            for (Entity entity : saveThese) {
                // Empty tax rows are removed from the in-memory array and deleted only if they
                // were ever stored. A new row whose rounded base is zero is therefore dropped
                // without being saved.
                if (isEmptyItem(entity)) {
                    // remove invoice tax from list on model invoice
                    for (int i = 0; i < invoice.getTaxes().size(); i++) {
                        if (invoice.getTaxes().valueAt(i) != null) {
                            if (invoice.getTaxes().valueAt(i).rowId.equals(entity.rowId)) {
                                invoice.getTaxes().removeAt(i);
                                break;
                            }
                        }
                    }
                    if (entity.rowId != null)
                        entity.delete();
                } else {
                    if (entity instanceof InvoiceTax) {
                        InvoiceTax tax = (InvoiceTax) entity;
                        if (tax.rowId == null) {
                            entity.save();
                            // Saving assigns the row id, which is needed to key the new row in the
                            // invoice's sparse array, so the put must follow the save.
                            invoice.getTaxes().put(entity.rowId.intValue(), tax);
                        } else {
                            entity.save();
                        }
                    } else {
                        entity.save();
                    }
                }
            }
            DbSession.markTransactionSuccessfulIf(tradeTransaction);

        } finally {
            DbSession.endTransactionIf(tradeTransaction);
        }


    }

    /**
     * Zero quantity passes and only a negative quantity is rejected, before the item is updated.
     */
    @Override
    public void onSlipChanged(OrderItem orderItem, Money quantity) throws BillingException {
        // check quantity
        if (quantity.lessThan(0)) throw new BillingException(R.string.err_zero_quantity);
        setOrderItemFactor(orderItem, quantity);
    }

    /**
     * Checks totals, taxes and payments stored in DB for specified document against its items, taxes and payments.
     */
    @Override
    public void onDocumentDeleted(Invoice2 invoice) throws BillingException {
        // Performs checks only and changes no data. It throws on the first mismatch found.
        double epsilonCompare = AppSettings.getRecalculationTolerance();
        Money roundingStrategy = BillingFactory.createRoundingPolicy().getAmount();

        Log.debug("BillingPantheon", "checkCaclulations tolerance=" + epsilonCompare);

        if (invoice == null || invoice.rowId == null) {
            throw new BillingException(R.string.err_billing_invalid_input);
        }

        SQLiteDatabase db = DbSession.getDatabase();
        Money invoiceAmount;
        Money invoiceAmountWithTax;
        Money calcTotal;
        Money calcTotalWithTax, calcTotalWithTax2;

        // total price w/o tax & sum of price of items (or sum of totals)
        Cursor c = db.rawQuery(""
                + "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount "
                + "     ,i.total_amount_with_tax invoice_amount_with_tax "
                // w/o tax
                + "     ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total "
                // with tax
                + "      ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax "
                // with tax, from item totals
                + "      ,SUM(ii.total_price_with_tax) calc_total_with_tax2 "
                + "  FROM tRA_Move i "
                + "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id "
                + " WHERE i.invoice_id=? "
                + " GROUP BY i.total_amount, i.total_amount_with_tax"
                , new String[]{"" + invoice.rowId}
        );
        try {
            if (!c.moveToFirst()) {
                throw new BillingException(R.string.err_billing_nodata); // could be only on invalid invoice number
            }
            invoiceAmount = CursorValues.readEntity(c, "invoice_amount");
            invoiceAmountWithTax = CursorValues.readEntity(c, "invoice_amount_with_tax");
            // Two sums are divided by the rounding policy amount before comparison. The with-tax
            // check uses the sum of stored line totals.
            calcTotal = CursorValues.readEntity(c, "calc_total").dividePrecision(roundingStrategy);
            calcTotalWithTax = CursorValues.readEntity(c, "calc_total_with_tax").dividePrecision(roundingStrategy);
            calcTotalWithTax2 = CursorValues.readEntity(c, "calc_total_with_tax2");
            Log.debug("BillingPantheon", "invoice_amount=" + invoiceAmount + ", calc_total=" + calcTotal + ", invoice_amount_with_tax=" + invoiceAmountWithTax + ", calc_total_with_tax=" + calcTotalWithTax2);

            // A difference in net amount is only logged. A difference in the with-tax total
            // throws, reporting the difference as text.
            if (!isWithinTolerance(invoiceAmount, calcTotal, epsilonCompare)) {
                Log.warn("BillingPantheon", "price w/o tax difference in items and total: " + invoiceAmount.subtract(calcTotal).toPlainString());
            }
            if (!isWithinTolerance(invoiceAmountWithTax, calcTotalWithTax2, epsilonCompare)) {
                throw new BillingException(R.string.err_billing_price_difference_in_document, invoiceAmountWithTax.subtract(calcTotalWithTax2) + "");
            }

        } finally {
            c.close();
        }


        // Checks three tax figures against each other: the stored tax, gross minus net, and the
        // sum of tax rows. An invoice with no tax rows returns no row and skips the check.
        if (invoice.inPdv) {
            // check Taxes:  tax amount from head, amount derived from price w/ and w/o tax and sum of taxes
            c = db.rawQuery(""
                    + "SELECT i.total_tax "
                    + "   ,i.total_amount_with_tax - i.total_amount AS tax_calculated"
                    + "    ,sum(it.tax_amount) AS tax_from_taxes"
                    + " FROM tRA_Move i"
                    + " INNER JOIN tRA_MoveTax it"
                    + " ON i.invoice_id = it.invoice_id"
                    + " WHERE i.invoice_id = ?"
                    + " GROUP BY i.invoice_id "
                    , new String[]{String.valueOf(invoice.rowId)}
            );
            try {
                Money totalTax, totalAmount, totalTaxFromTaxes;

                boolean moveToFirst = c.moveToFirst();
                // Grouping by invoice id gives at most one row. The next-row call happens before
                // the checks, so a throw leaves nothing further to read.
                while (moveToFirst) {
                    totalTax = CursorValues.readEntity(c, "total_tax");
                    totalAmount = CursorValues.readEntity(c, "tax_calculated");
                    totalTaxFromTaxes = CursorValues.readEntity(c, "tax_from_taxes");

                    moveToFirst = c.moveToNext();

                    if (!isWithinTolerance(totalTax, totalAmount, epsilonCompare)) {
                        throw new BillingException(R.string.err_billing_price_difference_in_document, totalTax.subtract(totalAmount) + "");
                    }
                    if (!isWithinTolerance(totalTax, totalTaxFromTaxes, epsilonCompare)) {
                        throw new BillingException(R.string.err_billing_price_difference_in_document, totalTax.subtract(totalTaxFromTaxes) + "");
                    }
                }
            } finally {
                c.close();
            }
        }


        // payments
        c = db.rawQuery(""
                + "SELECT i.total_amount_with_tax as total_amount"
                + "    ,i.paid_amount AS paid_amount"
                + "    ,sum(ipt.amount) AS payment_amount"
                + "    ,sum(coalesce(ipt.return_amount, 0)) AS return_amount"
                + " FROM tRA_Move i"
                + " INNER JOIN tRA_MoveCash ipt"
                + " ON i.invoice_id = ipt.invoice_id"
                + " WHERE i.invoice_id = ?"
                + " GROUP BY i.invoice_id "
                , new String[]{String.valueOf(invoice.rowId)}
        );
        try {
            Money totalAmount, paid_amount, payment_amount, return_amount;

            boolean moveToFirst = c.moveToFirst();
            while (moveToFirst) {
                totalAmount = CursorValues.readEntity(c, "total_amount");
                paid_amount = CursorValues.readEntity(c, "paid_amount");
                payment_amount = CursorValues.readEntity(c, "payment_amount");
                return_amount = CursorValues.readEntity(c, "return_amount");

                // For a canceled invoice with a negative total and a positive paid amount, the
                // paid sign is flipped to match before the comparison.
                if (invoice.canceled) {
                    if (paid_amount.greaterThan(Money.ZERO) && totalAmount.lessThan(Money.ZERO)) { // for canceled invoices total amount is in '-' and paid in '+'
                        paid_amount = paid_amount.negate();
                    }
                }

                moveToFirst = c.moveToNext();
                // The total must equal payments minus returns. Recorded payments must then equal
                // the stored paid amount. An invoice with no payment rows is not checked.
                if (!isWithinTolerance(totalAmount, payment_amount.subtract(return_amount), epsilonCompare)) {
                    throw new BillingException(R.string.err_billing_payment_difference_in_document, totalAmount.subtract(payment_amount.subtract(return_amount)) + "");
                }
                if (!isWithinTolerance(payment_amount, paid_amount, epsilonCompare)) {
                    throw new BillingException(R.string.err_billing_paidamount_difference_in_document, payment_amount.subtract(paid_amount) + "");
                }
            }

        } finally {
            c.close();
        }
    }

    /**
     * @param factor new original price w/o tax
     */
    @Override
    public void onItemDeleted(InvoiceItem item, Money factor) throws BillingException {
        // The argument is the new net original price. Rounding and the negative check come before
        // anything is derived from it.
        factor = factor.roundToStandardScale();

        if (factor.lessThan(0)) {
            throw new BillingException(R.string.err_negative_amount);
        }
        // Example: net 100, discount 0.2, rate 0.25, no fee or commission gives a discounted net
        // of 80, an original gross of 125 and a discounted gross of 100.
        Money newPrice = factor.multiply(Money.ONE.subtract(item.discountFactor != null ? item.discountFactor : Money.ZERO));
        Money newDisplayedUnitPrice = computeDiscount(item.taxGroupId, factor, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        Money displayedUnitPrice = computeDiscount(item.taxGroupId, newPrice, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        // Only the undiscounted gross is checked against the commission here, and the check
        // happens before any field is written.
        if (item.originalPriceCommission != null && newDisplayedUnitPrice.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.err_price_commission);

        if (item.discountFactor == null) item.discountFactor = Money.ZERO; // fail safe

        item.originalPriceWithTax = newDisplayedUnitPrice;
        item.originalPrice = factor;
        item.priceWithTax = displayedUnitPrice;
        item.price = newPrice;
        // Despite the variable name, this is the discounted net times quantity. It is turned into
        // the gross line total with fee and commission scaled by quantity. Example: 80 × 2 = 160
        // gives 200.
        Money roundedPriceWithTax = newPrice.multiply(item.quantity);

        Money feeAndCommission = item.getOriginalPriceFeeOrZero().multiply(item.quantity);
        Money commissionAndCommission = Format.getSafe(item.originalPriceCommission).multiply(item.quantity);
        item.totalPriceWithTax = computeDiscount(item.taxGroupId, roundedPriceWithTax, feeAndCommission, commissionAndCommission);
    }

    /**
     * @param item - item to process
     * @param quantity  new quantity
     */
    public void setOrderItemFactor(OrderItem item, Money quantity) {
        // Works from the gross original price directly, not from the net price and tax rate, and
        // rounds to cents. Example: 125 × 2 × 0.8 = 200.00.
        item.quantity = quantity;
        // totalPriceWithTax = original price with tax * quantity * (1 - discount factor)
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).roundToCents();
    }

    /**
     * Running per-tax totals for one recalculation. The tax is kept so that a new tax row can take
     * its id.
     */
    private static class TaxTotals {
        TaxEntity tax;
        Money base;
        Money taxAmount;

        TaxTotals(TaxEntity tax, Money base, Money taxAmount) {
            this.tax = tax;
            this.base = base;
            this.taxAmount = taxAmount;
        }

        /**
         * Adds one item's base and tax amount. Values stay unrounded until they are written to a
         * tax row.
         */
        public void accumulate(Money _base, Money _taxAmount) {
            this.base = this.base.add(_base);
            this.taxAmount = this.taxAmount.add(_taxAmount);
        }
    }
}
