/*
 * Performs the price, discount and total arithmetic for invoice items, order items, invoices and
 * orders under one tax mode fixed at construction. The item handlers derive net, taxed and line
 * totals from one another through computeTotal, which goes from taxed to net, and computeDiscount,
 * which goes back. They reject negative values and prices below originalPriceCommission before
 * writing any field. onDocumentChanged and onPrinted sum item lines into document totals and save
 * only the entities whose stored values differ. onDocumentDeleted rereads stored totals with SQL
 * and checks them against item, tax and payment sums within a configured tolerance.
 */
package billing.standard;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.TaxType;
import app.model.Entity;
import app.model.InvoiceItem;
import app.model.InvoiceTax;
import app.model.Invoice2;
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

import eu.ralsaren.pantheonra.monitor.Log;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class StandardBillingMath implements InvoiceHandler {

    /**
     * When false, PDV-type taxes are left out of every tax factor and per-tax sum, and the flag is
     * copied into the document's inPdv or isInPdv on recalculation.
     */
    private boolean vatIncluded;

    public StandardBillingMath(boolean vatIncluded) {
        this.vatIncluded = vatIncluded;
    }

    /**
     * The array is scanned linearly and matched on taxId, because its keys are invoice tax row ids
     * (see the put after saving a new tax), not tax ids; null means the invoice has no row for
     * that tax.
     */
    private InvoiceTax findInvoiceTax(Long taxId, SparseArray<InvoiceTax> taxes) {
        for (int i = 0; i < taxes.size(); i++) {
            InvoiceTax t = taxes.get(taxes.keyAt(i));
            if (t.taxId.equals(taxId)) {
                return t;
            }
        }

        return null;
    }

    /**
     * Shared by computeTotal and computeDiscount so both use the same combined factor for a tax
     * group.
     */
    private Money sumTaxesById(Long taxId) {
        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(taxId);
        return sumTaxes(taxes);
    }

    /**
     * An empty list or a list whose factors are all null gives Money.ZERO, so the divisor 1 +
     * factor used by callers is never below one for non-negative factors.
     */
    private Money sumTaxes(ArrayList<TaxEntity> taxes) {
        Money taxFactor = Money.ZERO;
        for (TaxEntity tax : taxes) {
            if (tax.factor != null) {
                // Skipping PDV here gives the same result as the explicit PDV removal in
                // onDocumentChanged and onPrinted.
                if (tax.taxType == TaxType.PDV && !vatIncluded) {
                    continue;
                }
                taxFactor = taxFactor.add(tax.factor);
            }
        }
        return taxFactor;
    }

    // An invoice tax without a base amount is removed instead of saved
    private boolean isEmptyInvoiceTax(Entity entity) {

        if (!(entity instanceof InvoiceTax)) {
            return false;
        }

        InvoiceTax tax = (InvoiceTax) entity;

        return tax.baseAmount == null || tax.baseAmount.equalTo(Money.ZERO);
    }

    /**
     * The comparison is strict, so a difference exactly equal to the tolerance counts as a
     * mismatch.
     */
    private static boolean isWithinTolerance(Money a, Money b, double tolerance) {
        return a.subtract(b).abs().lessThan(tolerance);
    }

    /**
     * The reference price passes through untaxed and the discount is removed before untaxing:
     * result = (priceWithTax - referencePrice - discount) / (1 + taxFactor) + referencePrice.
     * Example: price 135, reference 10, discount 0, factor 0.25 gives 125 / 1.25 + 10 = 110.
     */
    @Override
    public Money computeTotal(long taxGroupId, Money priceWithTax, Money referencePrice, Money discount) {

        Money d = discount == null ? Money.ZERO : discount;
        Money taxFactor = sumTaxesById(taxGroupId);

        Money result = priceWithTax.subtract(referencePrice)
                .subtract(d)
                .divideScaled(Money.ONE
                        .add(taxFactor));

        return result.add(referencePrice).roundToStandardScale();
    }

    /**
     * Inverse of computeTotal for the same group, reference and discount: (total - referencePrice)
     * * (1 + taxFactor) + discount + referencePrice. Example: total 100, reference 0, discount 5,
     * factor 0.25 gives 125 + 5 = 130, and computeTotal on 130 returns 100.
     */
    @Override
    public Money computeDiscount(long taxGroupId, Money total, Money referencePrice, Money discount) {
        Money d = discount == null ? Money.ZERO : discount;
        Money taxFactor = sumTaxesById(taxGroupId);

        Money result = total.subtract(referencePrice)
                .multiply(new Money(1)
                        .add(taxFactor));

        return d.add(result).add(referencePrice).roundToStandardScale();
    }

    /**
     * newPriceWithTax is the new taxed unit price. The discount is derived as the fraction it lies
     * below basePriceWithTax. Example: base 200 and price 150 give discount 0.25. A zero base gives
     * a zero discount instead of a division by zero.
     */
    @Override
    public void onItemInserted(InvoiceItem item, Money newPriceWithTax) throws BillingException {
        if (newPriceWithTax.lessThan(0)) {
            throw new BillingException(R.string.err_negative_price);
        }

        if (item.originalPriceCommission != null && newPriceWithTax.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.err_price_smaller_than_fee);
        }

        item.priceWithTax = newPriceWithTax;
        // The fee is used as the untaxed reference and the commission as the amount taken off
        // before untaxing; a null commission counts as zero inside computeTotal.
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.discountFactor = item.originalPriceWithTax.equals(Money.ZERO) ? Money.ZERO : Money.ONE.subtract(item.priceWithTax.dividePrecision(item.originalPriceWithTax));
        // The line total is built from the undiscounted price and the derived factor, not from
        // priceWithTax directly. Example: original 200, factor 0.25, quantity 2 gives 200 * 2 *
        // 0.75 = 300.
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale();
    }

    /**
     * discount is a fraction from 0 to 1 inclusive, where 1 gives a zero price. The fee
     * check runs before any field is written, so a rejected discount leaves the item unchanged.
     */
    @Override
    public void onItemUpdated(InvoiceItem item, Money discount) throws BillingException {
        if (discount.lessThan(0)) {
            throw new BillingException(R.string.err_discount_negative);
        }

        if (discount.greaterThan(1)) {
            throw new BillingException(R.string.err_discount_gt_hundred);
        }

        // Example: original 200 with discount 0.1 gives 180; discount 1 gives 0, which still fails
        // the fee check if a positive commission is set.
        Money price = item.originalPriceWithTax.multiply(Money.ONE.subtract(discount));

        if (item.originalPriceCommission != null && price.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.err_price_smaller_than_fee);
        }

        item.discountFactor = discount;
        item.priceWithTax = price;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale();
    }

    /**
     * Sets the insurance amount to the invoice's net total times the factor, rounded to cents,
     * e.g. 100 * 0.2 = 20.00. A null or non-positive factor gives zero, and a null invoice or
     * record leaves everything unchanged.
     */
    @Override
    public void onDocumentSaved(Invoice2 invoice, MoveVetInsurance insRec) {
        if (invoice != null && insRec != null && insRec.insuranceFactor != null && insRec.insuranceFactor.greaterThan(Money.ZERO)) {
            insRec.insuranceAmount = invoice.totalAmount.multiply(insRec.insuranceFactor).roundToCents();
        } else if (invoice != null && insRec != null && insRec.insuranceFactor == null) {
            insRec.insuranceAmount = Money.ZERO;
        } else if (invoice != null && insRec != null && insRec.insuranceFactor != null && !insRec.insuranceFactor.greaterThan(Money.ZERO)) {
            insRec.insuranceAmount = Money.ZERO;
        }
    }

    /**
     * Zero is accepted; only negative quantities are rejected before onItemRemoved stores the
     * quantity and recomputes the line total.
     */
    @Override
    public void onItemValidated(InvoiceItem item, Money quantity) throws BillingException {
        if (quantity.lessThan(0)) {
            throw new BillingException(R.string.err_quantity_negative);
        }
        onItemRemoved(item, quantity);
    }

    /**
     * Running per-tax sums over all item lines of one document: baseSum is the items' net amount
     * and taxSum is that net times this tax's factor.
     */
    private static class TaxAccumulator {
        TaxEntity tax;
        Money baseSum;
        Money taxSum;

        TaxAccumulator(TaxEntity tax, Money base, Money tax_sum) {
            this.tax = tax;
            this.baseSum = base;
            this.taxSum = tax_sum;
        }

        public void accumulate(Money base, Money tax_sum) {
            baseSum = baseSum.add(base);
            taxSum = taxSum.add(tax_sum);
        }
    }

    /**
     * price is a net unit price. The taxed original and discounted prices are derived from it with
     * computeDiscount, and the commission check runs after computing but before any field is
     * written.
     */
    @Override
    public void onItemDeleted(InvoiceItem item, Money price) throws BillingException {
        Money funcValueNoDiscount = price.roundToStandardScale();

        if (funcValueNoDiscount.lessThan(0)) {
            throw new BillingException(R.string.err_negative_price);
        }

        // A null discount factor counts as zero here and is stored as zero below. Example: net 100
        // with factor 0.1 gives 90.
        Money funcValue = funcValueNoDiscount.multiply(Money.ONE.subtract(item.discountFactor != null ? item.discountFactor : Money.ZERO));
        // Example with tax factor 0.25, no fee and no commission: 100 becomes 125 undiscounted and
        // 90 becomes 112.5 discounted.
        Money totalNoDiscount = computeDiscount(item.taxGroupId, funcValueNoDiscount, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        Money total = computeDiscount(item.taxGroupId, funcValue, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        if (item.originalPriceCommission != null && totalNoDiscount.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.err_price_smaller_than_fee);
        }

        item.discountFactor = item.discountFactor != null ? item.discountFactor : Money.ZERO;
        item.originalPriceWithTax = totalNoDiscount;
        item.originalPrice = funcValueNoDiscount;
        item.priceWithTax = total;
        item.price = funcValue;
        funcValue = funcValue.multiply(item.quantity);
        // Fee and commission are scaled by quantity so computeDiscount treats the whole line like
        // one unit. Example: net 90 and quantity 2 give 180, which becomes 225 at factor 0.25.
        item.totalPriceWithTax = computeDiscount(item.taxGroupId, funcValue, item.getOriginalPriceFeeOrZero().multiply(item.quantity), Format.getSafe(item.originalPriceCommission).multiply(item.quantity));
    }


    /**
     * Canceled invoices and invoices with a jirCode are refused with a RuntimeException before any
     * total is touched.
     */
    @Override
    public void onDocumentChanged(Invoice2 invoice, boolean inTransaction) {
        if (invoice.canceled) {
            throw new RuntimeException("Cannot recalculate canceled invoice");
        }

        if (invoice.jirCode != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }

        Log.debug("BillingStandard", "Recalculate Invoice math type Standard");
        // The return values are discarded here; the item loop and the tax matching below call the
        // same getters again.
        invoice.getItems();
        invoice.getTaxes();
        invoice.getPayments();

        Money totWithTax = Money.ZERO;
        Money totWithoutTax = Money.ZERO;
        Money totFee = Money.ZERO;
        Set<Entity> modified = new HashSet<>();
        HashMap<Long, TaxAccumulator> taxes = new HashMap<>();

        for (final InvoiceItem item : invoice.getItems()) {
            // Null quantity, fee or commission counts as zero, so such a line adds nothing for
            // that part.
            Money quantity = item.quantity != null ? item.quantity : Money.ZERO;
            Money unitFee = item.originalPriceFee != null ? item.originalPriceFee : Money.ZERO;
            Money discount = item.originalPriceCommission != null ? item.originalPriceCommission : Money.ZERO;

            ArrayList<TaxEntity> itemTaxes = TaxEntity.findByTaxGroup(item.taxGroupId);

            if (!vatIncluded) {
                // Iterating backwards lets remove(i) run without shifting entries that have not
                // been visited yet. The filtered list is also what feeds the per-tax sums.
                for (int i = itemTaxes.size() - 1; i >= 0; i--) {
                    if (itemTaxes.get(i).taxType == TaxType.PDV) {
                        itemTaxes.remove(i);
                    }
                }
            }

            Money taxFactor = sumTaxes(itemTaxes);

            Money newTotWithTax = item.totalPriceWithTax;
            Money newTotFee = unitFee.multiply(quantity);


            // Net without fee = (line total - quantity * (fee + commission)) / (1 + factor).
            // Example: total 250, quantity 2, fee 10, commission 0, factor 0.25 gives 230 / 1.25 =
            // 184, and the fee of 20 is added back into the net total.
            Money newTotNoTax = newTotWithTax
                    .subtract(quantity.multiply(unitFee.add(discount)))
                    .divideScaled(BigDecimal.ONE.add(taxFactor));

            totWithoutTax = totWithoutTax.add(newTotNoTax.add(newTotFee));
            totWithTax = totWithTax.add(newTotWithTax);
            totFee = totFee.add(newTotFee);

            // Taxes with a null factor are skipped, matching sumTaxes, so they never get an
            // invoice tax row.
            for (TaxEntity t : itemTaxes) {
                if (t.factor == null) continue;
                TaxAccumulator acc = taxes.get(t.rowId);

                if (acc == null) {
                    taxes.put(t.rowId, new TaxAccumulator(t, newTotNoTax, newTotNoTax.multiply(t.factor)));
                } else {
                    acc.accumulate(newTotNoTax, newTotNoTax.multiply(t.factor));
                }
            }
        }

        // Total tax is the difference of the unrounded sums, not the sum of the per-tax amounts;
        // in the example above it is 250 - 204 = 46.
        Money tax = totWithTax.subtract(totWithoutTax);

        MoveVetInsurance insRec = invoice.getExtras();

        // The insurance amount is the unrounded net total times the factor, or zero when the
        // factor is null. The record is saved only when this differs from the stored value.
        if (insRec != null) {
            Money insuranceAmount = Money.ZERO;

            if (insRec.insuranceFactor != null) {
                insuranceAmount = totWithoutTax.multiply(insRec.insuranceFactor);
            }

            if (!insuranceAmount.equalTo(insRec.insuranceAmount)) {
                insRec.insuranceAmount = insuranceAmount;
                modified.add(insRec);
            }
        }


        // Any null total or a change in a single value rewrites all four totals and the inPdv flag
        // together, rounded to the standard scale.
        if (invoice.totalAmountWithTax == null
                || invoice.totalAmount == null
                || invoice.totalAmountFee == null
                || invoice.totalTax == null
                || !invoice.totalAmountWithTax.equalTo(totWithTax)
                || !invoice.totalAmount.equalTo(totWithoutTax)
                || !invoice.totalAmountFee.equalTo(totFee)
                || !invoice.totalTax.equalTo(tax)
                || invoice.inPdv != vatIncluded) {

            invoice.totalAmountWithTax = totWithTax.roundToStandardScale();
            invoice.totalAmount = totWithoutTax.roundToStandardScale();
            invoice.totalAmountFee = totFee.roundToStandardScale();
            invoice.totalTax = tax.roundToStandardScale();
            invoice.inPdv = vatIncluded;
            modified.add(invoice);
        }

        // Every known tax is reconciled against the invoice's tax rows. A row whose tax is no
        // longer used is zeroed, a used tax without a row gets a new one, and a row whose sums
        // differ is updated.
        for (TaxEntity t : TaxEntity.findAll()) {
            TaxAccumulator acc = taxes.get(t.rowId);
            InvoiceTax invoiceTax = findInvoiceTax(t.rowId, invoice.getTaxes());

            // A zeroed row is picked up by isEmptyInvoiceTax in the save loop and deleted rather
            // than saved.
            if (acc == null && invoiceTax != null) {
                invoiceTax.taxAmount = Money.ZERO;
                invoiceTax.baseAmount = Money.ZERO;
                modified.add(invoiceTax);
            } else if (acc != null && invoiceTax == null) {
                InvoiceTax newInoviceTax = new InvoiceTax();
                newInoviceTax.invoiceTaxUid = Format.getNewUid();
                newInoviceTax.taxId = acc.tax.rowId;
                newInoviceTax.taxAmount = acc.taxSum.roundToStandardScale();
                newInoviceTax.baseAmount = acc.baseSum.roundToStandardScale();
                newInoviceTax.invoiceId = invoice.rowId;
                modified.add(newInoviceTax);
            } else if (acc != null &&
                    (!acc.baseSum.equalTo(invoiceTax.baseAmount)
                            || !acc.taxSum.equalTo(invoiceTax.taxAmount)
                    )) {
                invoiceTax.baseAmount = acc.baseSum.roundToStandardScale();
                invoiceTax.taxAmount = acc.taxSum.roundToStandardScale();
                modified.add(invoiceTax);
            }
        }


        // End runs in finally, so it is reached even if a save or delete throws. Success is marked
        // only after every modified entity has been handled.
        DbSession.beginTransactionIf(inTransaction);

        try {

            for (Entity e : modified) {
                // The in-memory tax array is kept in step with the database by removing the entry
                // with the same row id. Delete runs only for rows that were already saved.
                if (isEmptyInvoiceTax(e)) {
                    for (int i = 0; i < invoice.getTaxes().size(); i++) {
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

            DbSession.markTransactionSuccessfulIf(inTransaction);
        } finally {
            DbSession.endTransactionIf(inTransaction);
        }
    }

    /**
     * Rejects negative quantities; zero is passed on to applyOrderItemQuantity.
     */
    @Override
    public void onSlipChanged(OrderItem orderItem, Money quantity) throws BillingException {
        if (quantity.lessThan(0)) {
            throw new BillingException(R.string.err_quantity_negative);
        }
        applyOrderItemQuantity(orderItem, quantity);
    }

    /**
     * Uses the same per-item net and fee arithmetic as onDocumentChanged, but only the order's
     * four totals and its PDV flag are written back.
     */
    @Override
    public void onPrinted(Order o, boolean inTransaction) {
        Log.debug("BillingStandard", "Recalculate Order math type Standard");

        Money totFee = Money.ZERO;
        Money totWithoutTax = Money.ZERO;
        Money totWithTax = Money.ZERO;

        Set<Entity> modified = new HashSet<>();
        HashMap<Long, TaxAccumulator> taxes = new HashMap<>();

        for (final OrderItem item : o.getItems()) {
            Money quantity = item.quantity != null ? item.quantity : Money.ZERO;
            Money unitFee = item.originalPriceFee != null ? item.originalPriceFee : Money.ZERO;
            Money discount = item.originalPriceCommission != null ? item.originalPriceCommission : Money.ZERO;

            ArrayList<TaxEntity> itemTaxes = TaxEntity.findByTaxGroup(item.taxGroupId);

            if (!vatIncluded) {
                for (int i = itemTaxes.size() - 1; i >= 0; i--) {
                    if (itemTaxes.get(i).taxType == TaxType.PDV) {
                        itemTaxes.remove(i);
                    }
                }
            }

            Money taxFactor = sumTaxes(itemTaxes);

            Money newTotWithTax = item.totalPriceWithTax;
            Money newTotFee = unitFee.multiply(quantity);


            Money newTotNoTax = newTotWithTax
                    .subtract(quantity.multiply(unitFee.add(discount)))
                    .divideScaled(BigDecimal.ONE.add(taxFactor));

            totWithoutTax = totWithoutTax.add(newTotNoTax.add(newTotFee));
            totWithTax = totWithTax.add(newTotWithTax);
            totFee = totFee.add(newTotFee);

            for (TaxEntity t : itemTaxes) {
                if (t.factor == null) continue;
                TaxAccumulator acc = taxes.get(t.rowId);

                if (acc == null) {
                    taxes.put(t.rowId, new TaxAccumulator(t, newTotNoTax, newTotNoTax.multiply(t.factor)));
                } else {
                    acc.accumulate(newTotNoTax, newTotNoTax.multiply(t.factor));
                }
            }
        }

        // Totals are rounded to cents before comparing, and tax is taken from the rounded values,
        // so stored tax always equals stored total with tax minus stored net.
        Money tot_with_tax = totWithTax.roundToCents();
        Money tot_no_tax = totWithoutTax.roundToCents();
        Money tot_fee = totFee.roundToCents();
        Money tax = tot_with_tax.subtract(tot_no_tax);

        // Any null or differing total rewrites all totals together and marks the order for saving.
        if (o.totalAmountWithTax == null
                || o.totalAmount == null
                || o.totalAmountFee == null
                || o.totalTax == null
                || !o.totalAmountWithTax.equalTo(tot_with_tax)
                || !o.totalAmount.equalTo(tot_no_tax)
                || !o.totalAmountFee.equalTo(tot_fee)
                || !o.totalTax.equalTo(tax)
                || o.isInPdv != vatIncluded) {

            o.totalAmountWithTax = tot_with_tax;
            o.totalAmount = tot_no_tax;
            o.totalAmountFee = tot_fee;
            o.totalTax = tax;
            o.isInPdv = vatIncluded;
            modified.add(o);
        }

        DbSession.beginTransactionIf(inTransaction);
        try {
            for (Entity e : modified) {
                e.save();
            }
            DbSession.markTransactionSuccessfulIf(inTransaction);
        } finally {
            DbSession.endTransactionIf(inTransaction);
        }
    }

    /**
     * Checks the stored invoice against its stored items, tax rows and payments. It throws a
     * BillingException on the first mismatch, except for the net total, which is only logged.
     */
    @Override
    public void onDocumentDeleted(Invoice2 invoiceEntity) throws BillingException {

        double tolerance = AppSettings.getRecalculationTolerance();
        // The rounding policy's amount divides the summed item net before it is compared with the
        // invoice net.
        Money divisor = BillingFactory.createRoundingPolicy().getAmount();

        Log.debug("BillingStandard", "checkCaclulations tolerance=" + tolerance);

        // An invoice without a row id has nothing stored to compare, so it is refused before any
        // query runs.
        if (invoiceEntity == null || invoiceEntity.rowId == null) {
            throw new BillingException(R.string.err_invoice_not_saved);
        }

        final SQLiteDatabase dbr = DbSession.getDatabase();

        // The filter on one invoice id gives at most one grouped row. Because of the inner join,
        // an invoice with no items gives no row at all.
        final String sql = "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount" +
                "      ,i.total_amount_with_tax invoice_amount_with_tax" +
                "      ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total" +
                "       ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax" +

                "       ,SUM(ii.total_price_with_tax) calc_total_with_tax2" +
                "   FROM tRA_Move i" +
                "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
                "  WHERE i.invoice_id=?" +
                "  GROUP BY i.total_amount, i.total_amount_with_tax";

        Cursor cs = dbr.rawQuery(sql, new String[]{invoiceEntity.rowId + ""});

        try {
            if (cs.moveToFirst()) {

                Money invoiceAmount = CursorValues.readEntity(cs, "invoice_amount");
                Money invoiceAmountWithTax = CursorValues.readEntity(cs, "invoice_amount_with_tax");

                // The net sum is divided by the rounding amount before comparison, while the taxed
                // value compared below is the plain sum of stored line totals.
                Money calculatedTotal = CursorValues.readEntity(cs, "calc_total").dividePrecision(divisor);
                CursorValues.readEntity(cs, "calc_total_with_tax").dividePrecision(divisor);
                Money calculatedTotalWithTax = CursorValues.readEntity(cs, "calc_total_with_tax2");


                Log.debug("BillingStandard", "invoice_amount=" + invoiceAmount + ", calc_total=" + calculatedTotal +
                        ", invoice_amount_with_tax=" + invoiceAmountWithTax + ", calc_total_with_tax=" + calculatedTotalWithTax);


                // A net mismatch is only logged as a warning and does not stop the checks.
                if (!isWithinTolerance(invoiceAmount, calculatedTotal, tolerance)) {
                    Log.warn("BillingStandard", "price w/o tax difference in items and total: " + invoiceAmount.subtract(calculatedTotal).toPlainString());
                }

                // The exception message carries the signed difference, invoice total minus summed
                // line totals.
                if (!isWithinTolerance(invoiceAmountWithTax, calculatedTotalWithTax, tolerance)) {
                    throw new BillingException(R.string.err_inv_number_doesnot_match_in_totals_with_taxes, invoiceAmountWithTax.subtract(calculatedTotalWithTax) + "");
                }

            } else {
                // No grouped row means the join found no items for this invoice.
                throw new BillingException(R.string.err_inv_no_items);
            }
        } finally {
            cs.close();
        }

        // Tax totals are only checked when VAT is part of the invoice
        if (invoiceEntity.inPdv) {


            // The stored total tax must match both the with-tax minus net difference and the sum
            // of the tax rows. An invoice with no tax rows gets no row from the inner join and
            // skips this check.
            final String sql2 = "SELECT i.total_tax" +
                    "    ,i.total_amount_with_tax - i.total_amount AS tax_calculated" +
                    "    ,sum(it.tax_amount) AS tax_from_taxes" +
                    " FROM tRA_Move i" +
                    " INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id" +
                    " WHERE i.invoice_id = ?" +
                    " GROUP BY i.invoice_id ";

            Cursor cs2 = dbr.rawQuery(sql2, new String[]{String.valueOf(invoiceEntity.rowId)});

            try {
                boolean hasData = cs2.moveToFirst();

                while (hasData) {

                    Money total_tax = CursorValues.readEntity(cs2, "total_tax");
                    Money calculateTax = CursorValues.readEntity(cs2, "tax_calculated");
                    Money taxFromTaxes = CursorValues.readEntity(cs2, "tax_from_taxes");

                    // The cursor is advanced before the checks; if a check throws, the finally
                    // block still closes it.
                    hasData = cs2.moveToNext();

                    if (!isWithinTolerance(total_tax, calculateTax, tolerance)) {
                        throw new BillingException(R.string.err_inv_number_doesnot_match_in_totals_with_taxes, total_tax.subtract(calculateTax) + "");
                    }

                    if (!isWithinTolerance(total_tax, taxFromTaxes, tolerance)) {
                        throw new BillingException(R.string.err_inv_number_doesnot_match_in_totals_with_taxes, total_tax.subtract(taxFromTaxes) + "");
                    }
                }
            } finally {
                cs2.close();
            }
        }

        // The invoice total with tax must equal payments minus returns, and payments must equal
        // the stored paid amount. An invoice with no payment rows skips both checks. Example:
        // total 100, payments 120, returns 20 passes.
        final String sql3 = "SELECT i.total_amount_with_tax as total_amount" +
                "    ,i.paid_amount AS paid_amount" +
                "    ,sum(ipt.amount) AS payment_amount" +
                "    ,sum(coalesce(ipt.return_amount, 0)) AS return_amount" +
                " FROM tRA_Move i" +
                " INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " WHERE i.invoice_id = ?" +
                " GROUP BY i.invoice_id ";


        Cursor cs3 = dbr.rawQuery(sql3, new String[]{String.valueOf(invoiceEntity.rowId)});

        try {
            boolean hasData = cs3.moveToFirst();

            while (hasData) {

                Money totalAmount = CursorValues.readEntity(cs3, "total_amount");
                Money paidAmount = CursorValues.readEntity(cs3, "paid_amount");
                Money paymentAmount = CursorValues.readEntity(cs3, "payment_amount");
                Money returnAmount = CursorValues.readEntity(cs3, "return_amount");

                // For a canceled invoice with a negative total, a positive stored paid amount is
                // flipped so it can be compared with the negative payment sum.
                if (invoiceEntity.canceled && paidAmount.greaterThan(Money.ZERO) && totalAmount.lessThan(Money.ZERO)) {
                    paidAmount = paidAmount.negate();
                }

                hasData = cs3.moveToNext();

                if (!isWithinTolerance(totalAmount, paymentAmount.subtract(returnAmount), tolerance)) {
                    throw new BillingException(R.string.err_invoice_not_paid_properly, totalAmount.subtract(paymentAmount.subtract(returnAmount)) + "");
                }

                if (!isWithinTolerance(paymentAmount, paidAmount, tolerance)) {
                    throw new BillingException(R.string.err_invoice_payment_is_not_actual, paymentAmount.subtract(paidAmount) + "");
                }
            }
        } finally {
            cs3.close();
        }
    }

    /**
     * Stores the quantity without validation and uses item.discountFactor as stored, with no null
     * substitution, unlike onItemChanged and onItemDeleted.
     */
    @Override
    public void onItemRemoved(InvoiceItem item, Money quantity) {
        item.quantity = quantity;
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale();
    }

    /**
     * newPrice is the undiscounted taxed unit price. It is rounded first, and the fee is checked
     * both before and after the discount is applied.
     */
    @Override
    public void onItemChanged(InvoiceItem item, Money newPrice) throws BillingException {
        Money base = newPrice.roundToStandardScale();
        Money total;

        if (item.originalPriceCommission != null && base.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.err_price_smaller_than_fee);
        }

        if (base.lessThan(0)) {
            throw new BillingException(R.string.err_negative_price);
        }

        // Example: base 100 with discount 0.2 gives 80; if the commission were 90, the check below
        // rejects it even though the base passed.
        total = base.multiply(Money.ONE.subtract(item.discountFactor != null ? item.discountFactor : Money.ZERO));

        if (item.originalPriceCommission != null && total.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.err_price_smaller_than_fee);
        }

        item.discountFactor = item.discountFactor != null ? item.discountFactor : Money.ZERO;
        item.originalPriceWithTax = base;
        // Both net prices come from computeTotal. Example with factor 0.25 and no fee or
        // commission: originalPrice is 80 from 100, and price is 64 from 80.
        item.originalPrice = computeTotal(item.taxGroupId, item.originalPriceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.priceWithTax = total;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale();
    }

    /**
     * Stores the quantity on the item. The line total is priceWithTax times quantity times one
     * minus discount, rounded to cents.
     */
    public void applyOrderItemQuantity(OrderItem orderItem, Money quantity) {

        // No range check happens here; onSlipChanged rejects negative quantities before calling
        // this method.
        orderItem.quantity = quantity;
        orderItem.totalPriceWithTax = orderItem.priceWithTax.multiply(orderItem.quantity).multiply(Money.ONE.subtract(orderItem.discountFactor)).roundToCents();
    }

}
