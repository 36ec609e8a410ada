/*
 * Recalculates and checks billing amounts under one pricing scheme. It turns gross item prices
 * into net prices using the factors of each item's tax group. It rebuilds invoice and order
 * totals, and the per-tax invoice entries, from their items. It also compares stored invoice
 * totals with sums over item, tax and payment rows, within a configured tolerance. The includeVat
 * flag is fixed at construction and decides whether PDV-type taxes count toward a tax factor. Item
 * editing methods set unit prices, discounts and quantities and derive net prices with
 * negateAmounts, while setTaxFlag derives gross prices with negateTotals. Both recalculation
 * methods collect changed entities in a set and save them inside an optional transaction.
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
import app.entity.InvoiceTax;
import app.entity.Invoice2;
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

/**
 * The only instance state is includeVat, set in the constructor; everything else comes from
 * arguments, static tax lookups and the database session.
 */
public class PantheonCalculation implements StornoOperations {
    /*** accumulates base and tax sums for one tax rate */
    private static class AmountAccumulator {
        /**
         * The Tax these sums belong to; when no invoice entry exists for it yet, its entityId
         * becomes the taxId of the new InvoiceTax.
         */
        Tax taxRate;
        /**
         * Both sums stay unrounded while items are added; they are rounded to cents only when
         * copied into an InvoiceTax.
         */
        Money baseSum, taxSum;

        AmountAccumulator(Tax taxRate, Money baseSum, Money taxSum) {
            this.taxRate = taxRate;
            this.baseSum = baseSum;
            this.taxSum = taxSum;
        }

        /**
         * Called once per item for each tax of that item, after the first item for the tax has
         * created the accumulator.
         */
        public void accumulate(Money baseAmount, Money taxSum) {
            this.baseSum = this.baseSum.add(baseAmount);
            this.taxSum = this.taxSum.add(taxSum);
        }
    }

    /**
     * returns the invoice tax entry for the tax with specified taxUid, or null
     */
    private InvoiceTax findEntryById(Long taxUid, SparseArray<InvoiceTax> taxes) {
        // The array's keys are the entries' own ids (new entries are put under entityId), not tax
        // ids, so the lookup scans the values and matches on taxId. It returns the first match, or
        // null when no entry has this tax.
        for(int i=0; i<taxes.size(); ++i) {
            InvoiceTax taxEntry = taxes.get(taxes.keyAt(i));
            if(taxEntry.taxId.equals(taxUid)) {
                return taxEntry;
            }
        }
        return null;
    }

    /** 
     * Sums the tax factors of the specified tax group
     */
    private Money sumTaxRates(Long taxGroupId) {
        // Because the sum goes through sumTaxFactors, the PDV filter applies here too: a group
        // with a PDV factor of 0.25 and another factor of 0.03 sums to 0.28 with includeVat set
        // and to 0.03 without it.
        return sumTaxFactors(Tax.findByTaxGroup(taxGroupId));
    }

    /**
     * Sums the factors of the given taxes; PDV counts only when VAT is included
     */
    private Money sumTaxFactors(ArrayList<Tax> taxes) {
        // Taxes with a null factor add nothing, so an empty list or a list of such taxes yields
        // zero, which makes the divisor 1 + rate equal to 1.
        Money total = Money.ZERO;
        for (Tax tax : taxes) {
                //process only relevant taxes; others are disregarded
                if (tax.factor != null && (tax.taxType != TaxType.PDV || includeVat)) {
                        total=total.add(tax.factor);
                }
        }
        return total;
    }

    /**
     * returns true, if this entry is an invoice tax without base amount<br/>
     * such entries are deleted instead of saved
     */
    private boolean isEmptyEntry(Entity entry) {
        // Only InvoiceTax entries can be empty; a null base amount counts the same as zero. Any
        // other entity type always returns false and is saved.
        return entry instanceof InvoiceTax && (((InvoiceTax) entry).baseAmount == null || ((InvoiceTax) entry).baseAmount.isEqualTo(Money.ZERO));
    }

    /**
     * @return true, if difference of left and right is within the tolerance specified by system configuration; false otherwise
     */
    private static boolean isWithinTolerance(Money left, Money right, double recalculationTolerance) {
        // The absolute difference must be strictly below the tolerance. With a tolerance of 0.01,
        // a difference of 0.009 passes, but a difference of exactly 0.01 fails.
        return (left.subtract(right)).abs().isLessThan(
                recalculationTolerance);
    }

    /**
     * When false, PDV-type taxes are left out of every tax factor, and recalculated invoices and
     * orders get inPdv set to false.
     */
    private boolean includeVat;


       /**
        * The flag cannot change after construction, so a separate instance is needed to calculate
        * both with and without PDV.
        */
       public PantheonCalculation(boolean priceWithTax) {
        includeVat = priceWithTax;
    }

    /**
     * Returns silently when either argument is null. A factor that is null, below 0 or above 1 is
     * replaced by 0 and written back into the insurance. Example: a totalAmount of 200.00 with a
     * factor of 0.8 gives an insuranceAmount of 160.00, rounded to cents.
     */
    @Override
    public void copyInvoiceData(Invoice2 asInvoice, MoveVetInsurance insurance) {
        if (asInvoice == null || insurance == null) {
            return;
        }
        if (insurance.insuranceFactor == null || insurance.insuranceFactor.isLessThan(Money.ZERO) ||
                insurance.insuranceFactor.isGreaterThan(Money.ONE)) {
            insurance.insuranceFactor = Money.ZERO;
        }
        insurance.insuranceAmount = asInvoice.totalAmount.multiply(insurance.insuranceFactor).roundToCents();

    }

    /**
     * Performs sanity checks on Invoice data and invoice items.
     *
     * @throws app.money.BillingException When invoice data in database is not consistent.
     */
    @Override
    public void negateInvoice(Invoice2 invoice) {
        // The whole body sits inside a catch-all, so any throwable, including the checked
        // BillingException, is rethrown unchanged through sneakyThrow.
        try {
        double recalculationTolerance = AppSettings.getRecalculationTolerance();

        // Only the summed quantity × price product is divided by this unit before comparison; the
        // stored totals and the summed total_price_with_tax are compared as read.
        Money scaledUnit = PolicyFactory.createPolicy().getUnit();

        Log.debug("BillingPantheon", "checkCaclulations tolerance=" + recalculationTolerance);

        // This check runs only after the tolerance and unit have been read, so those lookups also
        // happen for a null invoice.
        if (invoice == null || invoice.entityId == null) {
            throw new BillingException(R.string.error_invoice_not_found);
        }
        SQLiteDatabase db = DbSession.getDatabase();

        // 1. Check that sum(items * quantity) = total : base
        String sql =
                "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount" +
                        "      ,i.total_amount_with_tax invoice_amount_with_tax" +
                        "      ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total" +
                        "       ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax" +
                        "       ,SUM(ii.total_price_with_tax) calc_total_with_tax2" +
                        "   FROM tRA_Move i" +
                        "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
                        "  WHERE i.invoice_id=?" +
                        "  GROUP BY i.total_amount, i.total_amount_with_tax";
        // The inner join and grouping give one row when the invoice has at least one item. An
        // invoice without items returns no row and fails with the no-rows error below.
        Cursor cr = db.rawQuery(sql, new String[]{"" + invoice.entityId});
        try {
            if (cr.moveToFirst()) {
                Money invoice_amount = CursorReader.getAmount(cr, "invoice_amount");
                Money invoice_amount_with_tax = CursorReader.getAmount(cr, "invoice_amount_with_tax");
                Money calc_total = CursorReader.getAmount(cr, "calc_total").divideScaledDefault(scaledUnit);
                CursorReader.getAmount(cr, "calc_total_with_tax").divideScaledDefault(scaledUnit);
                Money calc_total_with_tax2 = CursorReader.getAmount(cr, "calc_total_with_tax2");

                Log.debug("BillingPantheon", "invoice_amount=" + invoice_amount + ", " +
                        "calc_total=" + calc_total + ", " +
                        "invoice_amount_with_tax=" + invoice_amount_with_tax + ", " +
                        "calc_total_with_tax=" + calc_total_with_tax2);
                // A mismatch in the net amount is only logged, while a mismatch in the gross
                // amount throws. Example: with a tolerance of 0.01, a stored 100.00 against an
                // item sum of 99.98 differs by 0.02 and throws, passing "0.02" as the message
                // argument.
                if (!isWithinTolerance(invoice_amount, calc_total, recalculationTolerance)) {
                    Log.warn("BillingPantheon", "price w/o tax difference in items and total: "+invoice_amount.subtract(calc_total).toPlainString());
                }
                if (!isWithinTolerance(invoice_amount_with_tax, calc_total_with_tax2, recalculationTolerance)) {
                    throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg,
                            "" + invoice_amount_with_tax.subtract(calc_total_with_tax2));
                }
            } else {
                throw new BillingException(R.string.error_invoice_calc_no_rows);
            }
        }finally {
            // The cursor is closed even when a check throws; the same pattern repeats for each
            // later query.
            cr.close();
        }

            // The tax checks run only for invoices flagged inPdv. Because of the inner join, an
            // invoice without tax rows produces no row, and this step then passes instead of
            // failing as step 1 does.
            if (invoice.inPdv) {
            // 2. Check that sum(taxes) = invoice total tax
            sql = "SELECT i.total_tax " +
                    "   ,i.total_amount_with_tax - i.total_amount AS tax_calculated " +
                    "   ,sum(it.tax_amount) AS tax_from_taxes" +
                    " FROM tRA_Move i" +
                    " INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id" +
                    " WHERE i.invoice_id = ?" +
                    " GROUP BY i.invoice_id ";
            cr = db.rawQuery(sql, new String[]{String.valueOf(invoice.entityId)});
            try {
                // The query groups by invoice_id with a single id, so the loop body runs at most
                // once.
                for (boolean record =
                             cr.moveToFirst();
                     record;
                     record =
                             cr.moveToNext())
            {
                Money total_tax = CursorReader.getAmount(cr, "total_tax");
                Money tax_calculated = CursorReader.getAmount(cr, "tax_calculated");
                Money tax_from_taxes = CursorReader.getAmount(cr, "tax_from_taxes");

                // total_tax must agree both with gross minus net on the invoice row and with the
                // sum of its tax rows; each comparison uses the same tolerance.
                if (!isWithinTolerance(total_tax, tax_calculated, recalculationTolerance)) {
                    throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + total_tax.subtract(tax_calculated));
                }
                if (!isWithinTolerance(total_tax, tax_from_taxes, recalculationTolerance)) {
                    throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + total_tax.subtract(tax_from_taxes));
                }
            }
        }finally {
            cr.close();
            }
        }

        // 3. Check that sum(payments)=total_amount
        sql = "SELECT i.total_amount_with_tax as total_amount" +
                "    ,i.paid_amount AS paid_amount" +
                "    ,sum(ipt.amount) AS payment_amount" +
                "    ,sum(coalesce(ipt.return_amount, 0)) AS return_amount" +
                " FROM tRA_Move i" +
                " INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " WHERE i.invoice_id = ?" +
                " GROUP BY i.invoice_id ";
        cr = db.rawQuery(sql, new String[]{String.valueOf(invoice.entityId)});
        try {
            for (boolean record = cr.moveToFirst(); record; record = cr.moveToNext()) {
                Money total_amount = CursorReader.getAmount(cr, "total_amount");
                Money paid_amount = CursorReader.getAmount(cr, "paid_amount");
                Money payment_amount = CursorReader.getAmount(cr, "payment_amount");
                Money return_amount = CursorReader.getAmount(cr, "return_amount");

                // For a canceled invoice with a negative total, a positive paid amount is negated
                // before being compared with the payment sum. Example: a total of -50.00 with paid
                // 50.00 is compared as -50.00.
                if (invoice.canceled) {
                    if (paid_amount.isGreaterThan(Money.ZERO) && total_amount.isLessThan(Money.ZERO))
                        paid_amount =
                                paid_amount.negate();
                }

                // Net payments must match the gross total. Example: payments of 120.00 minus
                // returns of 20.00 match a total of 100.00.
                if (!isWithinTolerance(total_amount, (payment_amount.subtract(return_amount)), recalculationTolerance)) {
                    throw new BillingException(R.string.error_invoice_calc_bad_invoice_types, "" + total_amount.subtract(payment_amount.subtract(return_amount)));

                }
                // Unlike the check above, paid_amount is compared with the payments before returns
                // are subtracted.
                if (!isWithinTolerance(payment_amount, paid_amount, recalculationTolerance)) {
                    throw new BillingException(R.string.error_invoice_calc_bad_returns, "" + payment_amount.subtract(paid_amount));
                }
            }
        }finally {
            cr.close();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Canceled invoices and invoices that already carry a jirCode are rejected with an unchecked
     * exception before anything is read or changed.
     */
    @Override
    public void setStornoFlag(Invoice2 invoice, boolean checkTransaction) {

        if (invoice.canceled) {
            throw new RuntimeException("Cannot recalculate canceled invoice");
        }

        if (invoice.jirCode != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }

        Log.debug("BillingPantheon", "Recalculate Invoice math type Pantheon");

        // load items, taxes and payments of the invoice
        invoice.getItems();
        invoice.getTaxes();
        invoice.getPayments();

        // Zero is both the starting value of each running total and the default for a null
        // quantity, fee or commission.
        Money unit = Money.ZERO;

        // Holds every entity whose stored values differ from the recomputed ones; only these are
        // saved or deleted in the transaction at the end.
        Set<Entity> updated = new HashSet<Entity>();
        // Keyed by tax entityId, one accumulator per tax used by at least one item.
        HashMap<Long,AmountAccumulator> computed = new HashMap<Long,AmountAccumulator>();

        Money newTotalWithTax = unit;
        Money newTotalNoTax = unit;
        Money newTotalFee = unit;

        for(MoveItemEntity item : invoice.getItems()){
                    Money quantity = item.quantity;
                    if (quantity == null)
                        quantity = unit;
                    Money fee = item.originalPriceFee;
                    if (fee == null)
                        fee = unit;
                    Money commision = item.originalPriceCommission;
                    if (commision == null)
                        commision = unit;

                    // Without includeVat, PDV-type taxes are removed from the list itself, so they
                    // are left out of both the combined rate and the per-tax accumulation below.
                    // The list is walked backwards so that removals do not shift unvisited
                    // indices.
                    ArrayList<Tax> taxRates=Tax.findByTaxGroup(item.taxGroupId);
                                if (!includeVat) {
                                    // remove all PDV taxes from tax list
                                    for(int i = taxRates.size()-1;i>=0;--i) {
                                        if (taxRates.get(i).taxType == TaxType.PDV) {
                                            taxRates.remove(i);
                                        }
                                    }
                                }

                    Money taxRate= sumTaxFactors(taxRates);

                    Money priceWithTax = item.totalPriceWithTax;
                    Money totalNoTaxFee=fee.multiply(quantity);
                    // Commission and fee are taken out per unit before dividing by 1 + rate, and
                    // only the fee is added back into the net total. Example: total 12.80,
                    // quantity 2, fee 1.00, commission 0.50, rate 0.25 gives (12.80 − 3.00) / 1.25
                    // = 7.84, and the net total grows by 7.84 + 2.00 = 9.84.
                    Money basePrice = priceWithTax.subtract(quantity.multiply(fee.add(commision))).divideScaled(BigDecimal.ONE.add(taxRate));
                    newTotalNoTax = newTotalNoTax.add(basePrice.add(totalNoTaxFee));
                    newTotalWithTax = newTotalWithTax.add(priceWithTax);
                    newTotalFee = newTotalFee.add(totalNoTaxFee);

                    // aggregate base and tax amounts per tax
                    for(Tax tax : taxRates) {
                        if (tax.factor == null) continue;
                        AmountAccumulator accumulator=computed.get(tax.entityId);
                        if(accumulator==null) {
                            // The tax of an item is its base price times the tax's own factor;
                            // with the numbers above, a 0.25 tax adds 7.84 to its base sum and
                            // 1.96 to its tax sum.
                            computed.put(tax.entityId,new AmountAccumulator(tax, basePrice, basePrice.multiply(tax.factor)));
                        } else {
                            accumulator.accumulate(basePrice,basePrice.multiply(tax.factor));
                        }
                    }
        }

        // Items are summed unrounded and rounded only here. Total tax is the difference of the
        // rounded gross and net totals, so it can differ by a cent from the sum of the rounded
        // per-tax amounts.
        newTotalWithTax = newTotalWithTax.roundToCents();
        newTotalNoTax = newTotalNoTax.roundToCents();
        newTotalFee = newTotalFee.roundToCents();
        Money newTotalTax=newTotalWithTax.subtract(newTotalNoTax);

        // The insurance amount here is the new net total times the factor and is not rounded,
        // unlike copyInvoiceData. A null factor gives zero, and the insurance is marked for saving
        // only when the amount changes.
        MoveVetInsurance insurance = invoice.findInsurance();
        if (insurance != null) {
                Money insuranceAmount = Money.ZERO;
                if (insurance.insuranceFactor != null) {
                        insuranceAmount = newTotalNoTax.multiply(insurance.insuranceFactor);
                }
                if (!insuranceAmount.isEqualTo(insurance.insuranceAmount)) {
                        insurance.insuranceAmount = insuranceAmount;
                        updated.add(insurance);
                }
        }

        //after all mods applied this is the *exact* total. does it coincide with all operation done?
        if (invoice.totalAmountWithTax == null || invoice.totalAmount == null || invoice.totalAmountFee == null || invoice.totalTax == null
                || !invoice.totalAmountWithTax.isEqualTo(newTotalWithTax)
                || !invoice.totalAmount.isEqualTo(newTotalNoTax) ||  !invoice.totalAmountFee.isEqualTo(newTotalFee) || !invoice.totalTax.isEqualTo(newTotalTax)
                || invoice.inPdv != includeVat) {
            // All four totals and inPdv are rewritten together when any of them is null, differs
            // from the recomputed value, or when inPdv differs from includeVat.
            invoice.totalAmountWithTax = newTotalWithTax;
            invoice.totalAmount = newTotalNoTax;
            invoice.totalAmountFee = newTotalFee;
            invoice.totalTax = newTotalTax;
            invoice.inPdv = includeVat;
            updated.add(invoice);
        }

        //for all taxes used, see their sum and update it or add invoiceTax
        for (Tax tax : Tax.findAll()) {
                AmountAccumulator accumulator = computed.get(tax.entityId);
                InvoiceTax taxEntry = findEntryById(tax.entityId, invoice.getTaxes());
                // The entry's amounts are set to zero, which makes isEmptyEntry true, so the write
                // loop below deletes the entry instead of saving it.
                if (accumulator == null && taxEntry != null) {
                        // tax was already added, but is not in the list, so set amounts to empty values
                        taxEntry.taxAmount = taxEntry.baseAmount = Money.ZERO;
                        updated.add(taxEntry);
                        continue;
                }
                // The new entry has a fresh uid but no entityId until it is saved; it is added to
                // the invoice's tax array only after that save.
                if (accumulator != null && taxEntry == null) {
                        // tax was not added, but should be in the list
                        taxEntry = new InvoiceTax();
                        taxEntry.invoiceTaxUid = FormatUtil.newUid();
                        taxEntry.taxId =accumulator.taxRate.entityId;
                        taxEntry.taxAmount = accumulator.taxSum.roundToCents();
                        taxEntry.baseAmount = accumulator.baseSum.roundToCents();
                        taxEntry.invoiceId=invoice.entityId;
                        updated.add(taxEntry);
                        continue;
                }
                // An existing entry is rewritten with the rounded sums when its stored base or tax
                // amount differs from the accumulated sum.
                if (accumulator != null && (!accumulator.baseSum.isEqualTo(taxEntry.baseAmount) || !accumulator.taxSum.isEqualTo(taxEntry.taxAmount))) {
                        // base & tax sum changed
                        taxEntry.baseAmount = accumulator.baseSum.roundToCents();
                        taxEntry.taxAmount = accumulator.taxSum.roundToCents();
                        updated.add(taxEntry);
                }
        }

        // With checkTransaction false, the writes run without a transaction of their own. With it
        // true, the transaction is marked successful only when every entry was written, and it is
        // always ended in the finally block.
        DbSession.beginTransactionIf(checkTransaction);
        try {
                for (Entity entry : updated) {
                        // An empty tax entry is first removed from the invoice's in-memory array
                        // by matching entityId, then deleted from the database only if it was ever
                        // saved. A new entry whose base rounds to zero is therefore never stored.
                        if (isEmptyEntry(entry)) {
                                // empty entry's will delete taxes if they exist
                                        for (int i = 0; i < invoice.getTaxes().size(); ++i) {
                                                if (invoice.getTaxes().valueAt(i) != null &&
                                                        invoice.getTaxes().valueAt(i).entityId.equals(entry.entityId)) {
                                                        invoice.getTaxes().removeAt(i);
                                                        break;
                                                }
                                        }
                                        if (entry.entityId != null) {
                                                entry.delete11();
                                        }
                        } else {
                                // A new tax entry must be saved first so that it has an entityId,
                                // which then serves as its key in the invoice's tax array.
                                if (entry instanceof InvoiceTax && entry.entityId == null) {
                                        entry.save7();
                                        invoice.getTaxes().put(entry.entityId.intValue(), (InvoiceTax) entry);
                                } else {
                                        entry.save7();
                                }
                        }
                }

                DbSession.markTransactionSuccessfulIf(checkTransaction);
        } finally {
                DbSession.endTransactionIf(checkTransaction);
        }

    }

    /**
     * Only negative quantities are rejected; zero is allowed and gives a line total of zero.
     */
    @Override
    public void setPaymentRecord(OrderItemEntity entry, Money quantity) throws BillingException {
        if (quantity.isLessThanInt(0)) {
            throw new BillingException(R.string.error_quantity_below_zero);
        }
        applyOrderItemQuantity(entry, quantity);
    }

    /**
     * The percent is used as a fraction: the new price is the original gross price × (1 −
     * percent), so 0.10 on 50.00 gives 45.00. The discounted price must not fall below the
     * commission. The line total is computed from the original price, so for a quantity of 3 it is
     * 50.00 × 3 × 0.9 = 135.00.
     */
    @Override
    public void setDiscountFlag(MoveItemEntity entry, Money percent) throws BillingException {
        if (percent.isLessThanInt(0)) {
            throw new BillingException(R.string.error_discount_below_zero);
        }
        if (percent.isPositiveInt(1)) {
            throw new BillingException(R.string.error_discount_above_100);
        }
        Money newPrice = entry.originalPriceWithTax.multiply(Money.ONE.subtract(percent));
        if (entry.originalPriceCommission != null &&
                newPrice.isLessThan(entry.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }
        entry.discountFactor = percent;
        entry.priceWithTax = newPrice;
        entry.price = negateAmounts(entry.taxGroupId, entry.priceWithTax, entry.getOriginalPriceFee(), entry.originalPriceCommission);
        entry.totalPriceWithTax = entry.originalPriceWithTax.multiply(entry.quantity)
                .multiply(Money.ONE.subtract(entry.discountFactor)).roundToCents();
    }

    /**
     * The discount is derived from the price: 1 − price / original gross price, so 40.00 against
     * 50.00 gives 0.2, and a quantity of 2 gives a line total of 80.00. An original price of zero
     * sets the discount to zero and avoids the division.
     */
    @Override
    public void setItemPriceFlag(MoveItemEntity entry, Money price) throws BillingException {
        if (price.isLessThanInt(0)) {
            throw new BillingException(R.string.error_price_below_zero);
        }
        if (entry.originalPriceCommission != null &&
                price.isLessThan(entry.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }
        entry.priceWithTax = price;
        entry.price = negateAmounts(entry.taxGroupId, entry.priceWithTax, entry.getOriginalPriceFee(), entry.originalPriceCommission);
        if (entry.originalPriceWithTax.equals(Money.ZERO)) {
            entry.discountFactor = Money.ZERO;
        } else {
            entry.discountFactor =
                    Money.ONE.subtract(entry.priceWithTax
                            .divideScaledDefault(entry.originalPriceWithTax));
        }
        entry.totalPriceWithTax = entry.originalPriceWithTax.multiply(entry.quantity)
                .multiply(Money.ONE.subtract(entry.discountFactor)).roundToCents();
    }


    /**
     * Validates the quantity before delegating; markNegated itself accepts any value.
     */
    @Override
    public void setFlag(MoveItemEntity item, Money quantity) throws BillingException {
        if (quantity.isLessThanInt(0)) {
            throw new BillingException(R.string.error_quantity_below_zero);
        }
        markNegated(item, quantity);
    }

    /**
     * Sets the quantity and recomputes the line total from the original gross price and the
     * current discount, e.g. 10.00 × 4 × (1 − 0.25) = 30.00. No validation is done here.
     */
    @Override
    public void markNegated(MoveItemEntity item, Money quantity) {
        item.quantity = quantity;
        item.totalPriceWithTax =
                item.originalPriceWithTax.multiply(quantity)
                        .multiply(Money.ONE.subtract(item.discountFactor)).roundToCents();
    }

    /**
     * Uses the same item arithmetic as the invoice recalculation, but there are no canceled or
     * jirCode guards, no insurance step and no per-tax entries; at most the order itself is saved.
     */
    @Override
    public void setFlag(Order order, boolean checkTransaction) {
        Log.debug("BillingPantheon", "Recalculate Order math type Pantheon");

        Money unit = Money.ZERO;

        Set<Entity> updated = new HashSet<Entity>();
        HashMap<Long,AmountAccumulator> computed = new HashMap<Long,AmountAccumulator>();

        Money newTotalWithTax = unit;
        Money newTotalNoTax = unit;
        Money newTotalFee = unit;

        for (OrderItemEntity item : order.getItems()) {
                Money quantity = item.quantity;
                if (quantity == null)
                        quantity = unit;
                Money fee = item.originalPriceFee;
                if (fee == null)
                        fee = unit;
                Money commision = item.originalPriceCommission;
                if (commision == null)
                        commision = unit;

                ArrayList<Tax> taxRates=Tax.findByTaxGroup(item.taxGroupId);
                                if (!includeVat) {
                                    // remove all PDV taxes from tax list
                                    for(int i = taxRates.size()-1;i>=0;--i) {
                                        if (taxRates.get(i).taxType == TaxType.PDV) {
                                            taxRates.remove(i);
                                        }
                                    }
                                }

                    Money taxRate= sumTaxFactors(taxRates);

                    Money priceWithTax = item.totalPriceWithTax;
                    Money totalNoTaxFee=fee.multiply(quantity);
                    Money basePrice = priceWithTax.subtract(quantity.multiply(fee.add(commision))).divideScaled(BigDecimal.ONE.add(taxRate));
                    newTotalNoTax = newTotalNoTax.add(basePrice.add(totalNoTaxFee));
                    newTotalWithTax = newTotalWithTax.add(priceWithTax);
                    newTotalFee = newTotalFee.add(totalNoTaxFee);

                    // aggregate base and tax amounts per tax
                    for(Tax tax : taxRates) {
                        if (tax.factor == null) continue;
                        AmountAccumulator accumulator=computed.get(tax.entityId);
                        if(accumulator==null) {
                            computed.put(tax.entityId,new AmountAccumulator(tax, basePrice, basePrice.multiply(tax.factor)));
                        } else {
                            accumulator.accumulate(basePrice,basePrice.multiply(tax.factor));
                        }
                    }
        }

        // As for invoices, rounding happens only after all items are summed, and the tax total is
        // the difference of the rounded totals.
        newTotalWithTax = newTotalWithTax.roundToCents();
        newTotalNoTax = newTotalNoTax.roundToCents();
        newTotalFee = newTotalFee.roundToCents();
        Money newTotalTax=newTotalWithTax.subtract(newTotalNoTax);

        //after all mods applied this is the *exact* total. does it coincide with all operation done?
        if (order.totalAmountWithTax == null || order.totalAmount == null || order.totalAmountFee == null || order.totalTax == null
                || !order.totalAmountWithTax.isEqualTo(newTotalWithTax)
                || !order.totalAmount.isEqualTo(newTotalNoTax) ||  !order.totalAmountFee.isEqualTo(newTotalFee) || !order.totalTax.isEqualTo(newTotalTax)
                || order.inPdv != includeVat) {
            order.totalAmountWithTax = newTotalWithTax;
            order.totalAmount = newTotalNoTax;
            order.totalAmountFee = newTotalFee;
            order.totalTax = newTotalTax;
            order.inPdv = includeVat;
            // Orders keep no per-tax entries, so the per-tax sums are not written.
            updated.add(order);
        }

        // Transaction handling matches the invoice recalculation: the set holds either nothing or
        // just the order.
        DbSession.beginTransactionIf(checkTransaction);
        try {
            for (Entity entry : updated) {
                entry.save7();
            }
            DbSession.markTransactionSuccessfulIf(checkTransaction);
        } finally {
            DbSession.endTransactionIf(checkTransaction);
        }
    }


    /**
     * The inverse of negateAmounts: commission + (second argument − fee) × (1 + rate) + fee.
     * Example: 7.00 with fee 1.00, commission 0.50 and rate 0.25 gives 0.50 + 6.00 × 1.25 + 1.00 =
     * 9.00. A null commission counts as zero.
     */
    @Override
    public Money negateTotals(long taxGroupId, Money totalWithTax, Money fee, Money commission) {
        if (commission == null)
            commission = Money.ZERO;

        Money taxRate = sumTaxRates(taxGroupId);
        return commission.add(
                (totalWithTax.subtract(fee)).multiply(new Money(1).add(taxRate)))
                .add(fee).roundToPolicyScale();
    }

    /**
     * Takes the fee and commission out of the gross amount, divides the rest by 1 + rate and adds
     * only the fee back. Example: 9.00 with fee 1.00, commission 0.50 and rate 0.25 gives 7.50 /
     * 1.25 + 1.00 = 7.00, which reverses the negateTotals example.
     */
    @Override
    public Money negateAmounts(long taxGroupId, Money amountWithTax, Money fee, Money commission) {
        if (commission == null)
            commission = Money.ZERO;

        Money taxRate = sumTaxRates(taxGroupId);

        return amountWithTax.subtract(fee).subtract(commission)
                .divideScaled(Money.ONE.add(taxRate)).add(fee).roundToPolicyScale();
    }

    /**
     * Sets the undiscounted gross unit price after rounding it to policy scale. The commission
     * floor is checked both before and after the discount: 20.00 with a 0.25 discount gives 15.00
     * and is rejected when the commission is 16.00. A null discount is treated as zero and stored
     * as zero.
     */
    @Override
    public void setSummaryPriceFlag(MoveItemEntity entry, Money total) throws BillingException {
        total = total.roundToPolicyScale();
        if (entry.originalPriceCommission != null &&
                total.isLessThan(entry.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }
        if (total.isLessThanInt(0)) {
            throw new BillingException(R.string.error_price_below_zero);
        }
        Money discountedTotal = total.multiply(Money.ONE.subtract(entry.discountFactor == null ? Money.ZERO : entry.discountFactor));
        if (entry.originalPriceCommission != null &&
                discountedTotal.isLessThan(entry.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }
        if (entry.discountFactor == null) {
            entry.discountFactor = Money.ZERO;
        }
        entry.originalPriceWithTax = total;
        entry.originalPrice =
                negateAmounts(entry.taxGroupId, entry.originalPriceWithTax,
                        entry.getOriginalPriceFee(), entry.originalPriceCommission);
        entry.priceWithTax = discountedTotal;
        entry.price =
                negateAmounts(entry.taxGroupId, entry.priceWithTax, entry.getOriginalPriceFee(),
                        entry.originalPriceCommission);
        entry.totalPriceWithTax = entry.originalPriceWithTax.multiply(entry.quantity)
                .multiply(Money.ONE.subtract(entry.discountFactor)).roundToCents();
    }

    /**
     * The given value is stored as the net unit price, and the gross prices come from
     * negateTotals. The line total scales net, fee and commission by quantity. Example: 7.00, fee
     * 1.00, commission 0.50, rate 0.25, quantity 2 gives 0.50 × 2 + (14.00 − 2.00) × 1.25 + 2.00 =
     * 18.00. Only the undiscounted gross price is checked against the commission.
     */
    @Override
    public void setTaxFlag(MoveItemEntity entry, Money taxAmount) throws BillingException {
        taxAmount = taxAmount.roundToPolicyScale();
        if (taxAmount.isLessThanInt(0)) {
            throw new BillingException(R.string.error_price_below_zero);
        }
        Money disctedTaxAmount = taxAmount.multiply(Money.ONE.subtract(entry.discountFactor == null ? Money.ZERO : entry.discountFactor));
        Money originalPriceWithTax = negateTotals(entry.taxGroupId, taxAmount, entry.getOriginalPriceFee(), entry.originalPriceCommission);
        Money discountPriceWithTax = negateTotals(entry.taxGroupId, disctedTaxAmount,
                entry.getOriginalPriceFee(), entry.originalPriceCommission);
        if (entry.originalPriceCommission != null &&
                originalPriceWithTax.isLessThan(entry.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }
        if (entry.discountFactor == null) {
            entry.discountFactor = Money.ZERO;
        }
        entry.originalPriceWithTax = originalPriceWithTax;
        entry.originalPrice = taxAmount;
        entry.priceWithTax = discountPriceWithTax;
        entry.price = disctedTaxAmount;
        disctedTaxAmount = disctedTaxAmount.multiply(entry.quantity);
        entry.totalPriceWithTax = negateTotals(entry.taxGroupId, disctedTaxAmount,
                entry.getOriginalPriceFee().multiply(entry.quantity),
                FormatUtil.orZero(entry.originalPriceCommission).multiply(entry.quantity));
    }

    /**
     * Applies the same formula as markNegated to an order item, without any validation;
     * setPaymentRecord checks the quantity first.
     */
    public void applyOrderItemQuantity(OrderItemEntity entry, Money quantity) {
        entry.quantity = quantity;
        entry.totalPriceWithTax =
                entry.originalPriceWithTax.multiply(quantity)
                        .multiply(Money.ONE.subtract(entry.discountFactor)).roundToCents();
    }

    /** rethrows a checked exception without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime and checks nothing, so the original throwable
        // propagates as it is. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)" without declaring checked exceptions.
        throw (T) thrown;
    }
}
