/*
 * Recalculates, checks and edits money amounts on invoices, orders and their item lines. Net
 * prices come from gross prices by removing fee and commission and dividing by one plus the summed
 * tax factors. negateTotals and negateAmounts apply that relation in each direction. setStornoFlag
 * and setFlag total the items, rewrite header fields that differ and save the changed entities,
 * optionally in one transaction. negateInvoice cross-checks stored totals against item, tax and
 * payment rows in SQL within a configured tolerance. The includeVat flag, fixed at construction,
 * is the only shared state: it decides whether PDV-typed taxes count.
 */
package app.billing.standard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.db.CursorReader;
import db.DbSession;

import app.entity.Entity;
import app.model.Invoice2;
import app.entity.InvoiceTax;
import app.entity.MoveItemEntity;
import app.entity.MoveVetInsurance;
import app.model.Order;
import app.entity.OrderItemEntity;
import app.model.TaxEntity;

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
 * Holds no state besides includeVat, so each call depends only on its arguments, the tax tables
 * and the database.
 */
public class BillingStandard implements StornoOperations {

    /**
     * Running total for one tax while items are summed, kept in a map keyed by the tax's entityId:
     * base is the sum of item net prices carrying the tax, taxAmount the sum of net price times
     * the tax factor.
     */
    private static class TaxTotal {
        TaxEntity tax;
        Money base;
        Money taxAmount;

        TaxTotal(TaxEntity tax, Money base, Money taxAmount) {
            this.tax = tax;
            this.base = base;
            this.taxAmount = taxAmount;
        }

        /**
         * Results of add are assigned back to the fields, so each call extends the running sums;
         * for example base 96 plus 40 gives 136.
         */
        public void accumulate(Money base, Money taxAmount) {
            this.base = this.base.add(base);
            this.taxAmount = this.taxAmount.add(taxAmount);
        }
    }

    /**
     * Set once by the constructor; read by sumTaxes and by both recalculations, which also rewrite
     * a header whose inPdv differs from it.
     */
    private boolean includeVat;

    public BillingStandard(boolean includeVat) {
        this.includeVat = includeVat;
    }

    /**
     * Scans values rather than looking up by key, because the array is keyed by the InvoiceTax row
     * id (see the put after save) and not by tax id; returns the first entry whose taxId matches,
     * or null.
     */
    private InvoiceTax findEntry(Long taxId, SparseArray<InvoiceTax> taxes) {
        for (int i = 0; i < taxes.size(); i++) {
            InvoiceTax tax = taxes.get(taxes.keyAt(i));
            if (tax.taxId.equals(taxId)) {
                return tax;
            }
        }

        return null;
    }

    /**
     * Combined rate for a tax group; for example factors 0.25 and 0.05 give 0.30, or only 0.05
     * when the 0.25 tax is PDV and includeVat is false.
     */
    private Money taxAmountFor(Long taxGroupId) {
        return sumTaxes(TaxEntity.findByTaxGroup(taxGroupId));
    }

    /**
     * Taxes with a null factor add nothing; PDV-typed taxes count only when includeVat is true,
     * and all other types always count; an empty list gives zero.
     */
    private Money sumTaxes(ArrayList<TaxEntity> taxes) {
        Money tax = Money.ZERO;

        for (TaxEntity taxItem : taxes) {
            if (taxItem.factor != null) {
                if (taxItem.taxType == TaxType.PDV) {
                    if (includeVat) {
                        tax = tax.add(taxItem.factor);
                    }
                } else {
                    tax = tax.add(taxItem.factor);
                }
            }
        }
        return tax;
    }

    // An invoice tax entry without a base amount is removed instead of saved
    private boolean isZeroEntry(Entity entry) {
        // Only InvoiceTax rows can count as empty; the invoice and the insurance record are always
        // saved.
        if (entry instanceof InvoiceTax) {
            Money base = ((InvoiceTax)entry).baseAmount;
            return base == null || base.equalTo(Money.ZERO);
        }
        return false;
    }

    /**
     * The comparison is strict: with tolerance 0.01, amounts 100.00 and 100.01 differ by exactly
     * 0.01, which is not less, so the check fails.
     */
    private static boolean isWithinTolerance(Money a, Money b, double tolerance) {
        return a.subtract(b).abs().lessThan(tolerance);
    }

    @Override
    public void copyInvoiceData(Invoice2 invoiceEntity, MoveVetInsurance invoiceVetExt) {
        // With a non-negative factor the insurance amount is the invoice total times the factor
        // rounded to cents, for example 200 times 0.8 gives 160.00; a null or negative factor
        // gives zero, and a null argument leaves everything unchanged.
        if (invoiceEntity != null && invoiceVetExt != null && invoiceVetExt.insuranceFactor != null && invoiceVetExt.insuranceFactor.greaterThanOrEqual(Money.ZERO)) {
            invoiceVetExt.insuranceAmount = invoiceEntity.totalAmount.multiply(invoiceVetExt.insuranceFactor).roundToCents();
        } else if (invoiceEntity != null && invoiceVetExt != null && invoiceVetExt.insuranceFactor == null) {
            invoiceVetExt.insuranceAmount = Money.ZERO;
        } else if (invoiceEntity != null && invoiceVetExt != null && invoiceVetExt.insuranceFactor != null && !invoiceVetExt.insuranceFactor.greaterThanOrEqual(Money.ZERO)) {
            invoiceVetExt.insuranceAmount = Money.ZERO;
        }
    }

    @Override
    public void negateInvoice(Invoice2 invoice) {
        try {
            // Tolerance and unit are read before the null check, so the settings and policy are
            // consulted even for an invoice that is then rejected.
            double recalculationTolerance = AppSettings.getRecalculationTolerance();
            Money unit = PolicyFactory.createPolicy().getUnit();

            Log.debug("BillingStandard", "checkCaclulations tolerance=" + recalculationTolerance);

            // An invoice not yet saved has no rowId to query by, so it is rejected like a missing
            // one.
            if (invoice == null || invoice.rowId == null) {
                throw new BillingException(R.string.error_invoice_not_found);
            }

            SQLiteDatabase db = DbSession.getDatabase();

            // One grouped row per invoice compares the header net (minus fee) with the summed item
            // nets, and the header gross with the summed item gross totals; the inner join means
            // an invoice without items yields no row.
            Cursor cursor = db
                .rawQuery(
                    "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount"
                        + "      ,i.total_amount_with_tax invoice_amount_with_tax"
                        + "      ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total"
                        + "       ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax"
                        + "       ,SUM(ii.total_price_with_tax) calc_total_with_tax2"
                        + "   FROM tRA_Move i"
                        + "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id"
                        + "  WHERE i.invoice_id=?"
                        + "  GROUP BY i.total_amount, i.total_amount_with_tax",
                    new String[] {"" + invoice.rowId});
            try {
                // No row, meaning no items or no such invoice, is treated as an error rather than
                // as a zero total.
                if (!cursor.moveToFirst()) {
                    throw new BillingException(R.string.error_invoice_calc_no_rows);
                }

                Money invoiceAmount = CursorReader.getAmount(cursor, "invoice_amount");
                Money invoiceAmountWithTax = CursorReader.getAmount(cursor, "invoice_amount_with_tax");
                // The item net sum is divided by the policy unit before the comparison, while the
                // header amount is used as read.
                Money calcTotal = CursorReader.getAmount(cursor, "calc_total").divide(unit);
                CursorReader.getAmount(cursor, "calc_total_with_tax").divide(unit);
                Money calcTotalWithTax = CursorReader.getAmount(cursor, "calc_total_with_tax2");

                Log.debug("BillingStandard",
                        "invoice_amount=" + invoiceAmount + ", calc_total=" + calcTotal +
                        ", invoice_amount_with_tax=" + invoiceAmountWithTax +
                        ", calc_total_with_tax=" + calcTotalWithTax);

                // A net mismatch is only logged as a warning; the gross mismatch below is what
                // aborts the check.
                if (!isWithinTolerance(invoiceAmount, calcTotal, recalculationTolerance)) {
                    Log.warn("BillingStandard", "price w/o tax difference in items and total: " + invoiceAmount.subtract(calcTotal).toPlainString());
                }
                if (!isWithinTolerance(invoiceAmountWithTax, calcTotalWithTax, recalculationTolerance)) {
                    throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + invoiceAmountWithTax.subtract(calcTotalWithTax));
                }

            } finally {
                cursor.close();
            }

            // Tax totals are checked only for invoices flagged inPdv: the stored total tax must
            // match both gross minus net and the sum of the per-tax rows; with no tax rows the
            // join returns nothing and the loop does no checks.
            if (invoice.inPdv) {
                cursor = db
                    .rawQuery(
                        "SELECT i.total_tax"
                            + "    ,i.total_amount_with_tax - i.total_amount AS tax_calculated"
                            + "    ,sum(it.tax_amount) AS tax_from_taxes"
                            + " FROM tRA_Move i"
                            + " INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id"
                            + " WHERE i.invoice_id = ?"
                            + " GROUP BY i.invoice_id ",
                        new String[]{String.valueOf(invoice.rowId)});
                try {
                    for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
                        Money totalTax = CursorReader.getAmount(cursor, "total_tax");
                        Money tax_calculated = CursorReader.getAmount(cursor, "tax_calculated");
                        Money tax_from_taxes = CursorReader.getAmount(cursor, "tax_from_taxes");

                        if (!isWithinTolerance(totalTax, tax_calculated, recalculationTolerance)) {
                            throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + totalTax.subtract(tax_calculated));
                        }
                        if (!isWithinTolerance(totalTax, tax_from_taxes, recalculationTolerance)) {
                            throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + totalTax.subtract(tax_from_taxes));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            // Check payments and returns against the invoice total
            cursor = db
                .rawQuery(
                    "SELECT i.total_amount_with_tax as total_amount"
                        + "    ,i.paid_amount AS paid_amount"
                        + "    ,sum(ipt.amount) AS payment_amount"
                        + "    ,sum(coalesce(ipt.return_amount, 0)) AS return_amount"
                        + " FROM tRA_Move i"
                        + " INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id"
                        + " WHERE i.invoice_id = ?"
                        + " GROUP BY i.invoice_id ",
                    new String[]{String.valueOf(invoice.rowId)});
            try {
                // The inner join with cash rows means an invoice without payments returns no row
                // and skips both payment checks.
                for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
                    Money total_amount = CursorReader.getAmount(cursor, "total_amount");
                    Money paid_amount = CursorReader.getAmount(cursor, "paid_amount");
                    Money payment_amount = CursorReader.getAmount(cursor, "payment_amount");
                    Money return_amount = CursorReader.getAmount(cursor, "return_amount");
                    // A canceled invoice with a negative total gets a non-negative paid amount
                    // flipped so both carry the same sign; for example total -50 and paid 50
                    // compare as -50.
                    if (invoice.canceled) {
                        if (paid_amount.greaterThanOrEqual(Money.ZERO) && total_amount.lessThan(Money.ZERO)) {
                            paid_amount = paid_amount.negate();
                        }
                    }

                    // The total must equal payments minus returns; for example total 100, payments
                    // 120 and returns 20 gives 100, which passes.
                    if (!isWithinTolerance(total_amount,payment_amount.subtract(return_amount), recalculationTolerance)) {
                        throw new BillingException(R.string.error_invoice_calc_bad_invoice_types, "" + total_amount.subtract(payment_amount.subtract(return_amount)));
                    }
                    // The payments summed from the cash rows must also match the paid amount
                    // stored on the header.
                    if (!isWithinTolerance(payment_amount,paid_amount, recalculationTolerance)) {
                        throw new BillingException(R.string.error_invoice_calc_bad_returns, "" + payment_amount.subtract(paid_amount));
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Throwable thrown) {
            // Every failure, including the checked BillingException thrown above, leaves unchanged
            // through sneakyThrow rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void setStornoFlag(Invoice2 invoice, boolean transaction) {
        // Canceled invoices and invoices with a jirCode are refused before anything is computed or
        // saved.
        if (invoice.canceled) {
            throw new RuntimeException("Cannot recalculate canceled invoice");
        }

        if (invoice.jirCode != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }

        Log.debug("BillingStandard", "Recalculate Invoice math type Standard");

        invoice.getItems();
        invoice.getTaxes();
        invoice.getPayments();

        // Changed entities are only collected here and written together at the end, so an
        // exception during computation saves nothing.
        Set<Entity> entities = new HashSet<>();
        HashMap<Long, TaxTotal> taxTotals = new HashMap<>();

        Money totalPriceWithTax = Money.ZERO;
        Money totalAmount = Money.ZERO;
        Money totalAmountFee = Money.ZERO;

        for (MoveItemEntity invoiceItem : invoice.getItems()) {
            Money quantity = invoiceItem.quantity;
            // Null quantity, fee or commission is taken as zero, so such an item adds no
            // quantity-based amounts.
            if (quantity == null) {
                quantity = Money.ZERO;
            }

            Money priceFee = invoiceItem.originalPriceFee;
            if (priceFee == null) {
                priceFee = Money.ZERO;
            }

            Money priceCommission = invoiceItem.originalPriceCommission;
            if (priceCommission == null) {
                priceCommission = Money.ZERO;
            }


            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(invoiceItem.taxGroupId);
            // PDV taxes are dropped from this item's list when includeVat is false, so they affect
            // neither the rate nor the per-tax totals; the loop runs backwards so a removal does
            // not shift entries not yet visited.
            if (!includeVat) {
                for (int pcount = taxes.size() - 1; pcount >= 0; pcount--) {
                    if (taxes.get(pcount).taxType == TaxType.PDV) {
                        taxes.remove(pcount);
                    }
                }
            }

            Money taxRate = sumTaxes(taxes);

            Money priceBase = invoiceItem.totalPriceWithTax;
            Money feeTotal = priceFee.multiply(quantity);
            // Item net is (gross total minus quantity times fee plus commission) divided by one
            // plus the rate; for example total 130, quantity 2, fee 5, commission 0 and rate 0.25
            // give 120 / 1.25 = 96, and the net total grows by 96 + 10 = 106.
            Money price = invoiceItem.totalPriceWithTax.subtract(quantity.multiply(priceFee.add(priceCommission)))
                    .divideScaled(BigDecimal.ONE.add(taxRate));

            totalAmount = totalAmount.add(price.add(feeTotal));
            totalPriceWithTax = totalPriceWithTax.add(priceBase);
            totalAmountFee = totalAmountFee.add(feeTotal);

            // Each tax's base is the item net without the fee; with the numbers above a 0.25 tax
            // gains base 96 and amount 24.
            for (TaxEntity tax : taxes) {
                if (tax.factor == null) {
                    continue;
                }
                TaxTotal entry = taxTotals.get(tax.entityId);

                if (entry == null) {
                    taxTotals.put(tax.entityId, new TaxTotal(tax, price, price.multiply(tax.factor)));
                } else {
                    entry.accumulate(price, price.multiply(tax.factor));
                }
            }
        }

        // Total tax is gross minus net, taken from the unrounded sums; in the example 130 - 106 =
        // 24.
        Money totalTax = totalPriceWithTax.subtract(totalAmount);

        MoveVetInsurance invoiceExt = invoice.getVetInsurance();
        // The insurance amount is recomputed from the unrounded net total times the factor (zero
        // when the factor is null) and queued only when it differs from the stored value.
        if (invoiceExt != null) {
            Money extAmount = Money.ZERO;
            Money extFactor = invoiceExt.insuranceFactor;
            if (extFactor != null) {
                extAmount = totalAmount.multiply(extFactor);
            }
            if (!extAmount.equalTo(invoiceExt.insuranceAmount)) {
                invoiceExt.insuranceAmount = extAmount;
                entities.add(invoiceExt);
            }
        }

        Money invoiceAmountWithTax = invoice.totalAmountWithTax;
        // The header is rewritten when any stored field is null, differs from the unrounded sums,
        // or has an inPdv different from includeVat; the values written are rounded to the
        // standard scale.
        if (invoiceAmountWithTax == null || invoice.totalAmount == null || invoice.totalAmountFee == null || invoice.totalTax == null
                || !invoiceAmountWithTax.equalTo(totalPriceWithTax)
                || !invoice.totalAmount.equalTo(totalAmount)
                || !invoice.totalAmountFee.equalTo(totalAmountFee)
                || !invoice.totalTax.equalTo(totalTax)
                || invoice.inPdv != includeVat) {

            invoice.totalAmountWithTax = totalPriceWithTax.roundToStandardScale();
            invoice.totalAmount = totalAmount.roundToStandardScale();
            invoice.totalAmountFee = totalAmountFee.roundToStandardScale();

            invoice.totalTax = totalTax.roundToStandardScale();
            invoice.inPdv = includeVat;

            entities.add(invoice);
        }

        // Walks every tax, not only those used: an existing row with no new total is zeroed so the
        // save loop deletes it, a new total without a row gets a fresh InvoiceTax with a new uid,
        // and an existing pair is updated only when base or amount differ.
        for (TaxEntity tax : TaxEntity.findAll()) {
            TaxTotal entry = taxTotals.get(tax.entityId);
            InvoiceTax invoiceTax = findEntry(tax.entityId, invoice.getTaxes());

            if (entry == null && invoiceTax != null) {
                invoiceTax.taxAmount = Money.ZERO;
                invoiceTax.baseAmount = Money.ZERO;
                entities.add(invoiceTax);
            } else if (entry != null && invoiceTax == null) {
                invoiceTax = new InvoiceTax();
                invoiceTax.invoiceTaxUid = FormatUtil.newUid();
                invoiceTax.taxId =  entry.tax.entityId;
                invoiceTax.taxAmount = entry.taxAmount.roundToStandardScale();
                invoiceTax.baseAmount = entry.base.roundToStandardScale();
                invoiceTax.invoiceId = invoice.rowId;
                entities.add(invoiceTax);
            } else {
                if (entry != null) {
                    if (!entry.base.equalTo(invoiceTax.baseAmount) || !entry.taxAmount.equalTo(invoiceTax.taxAmount)) {
                        invoiceTax.baseAmount = entry.base.roundToStandardScale();
                        invoiceTax.taxAmount = entry.taxAmount.roundToStandardScale();
                        entities.add(invoiceTax);
                    }
                }
            }
        }

        // The flag goes to begin, mark-successful and end alike; success is marked only after
        // every save and delete returned, and end runs in finally even when one throws.
        DbSession.beginTransactionIf(transaction);
        try {
            for (Entity entity : entities) {
                // A zeroed tax row is also removed from the invoice's in-memory map (first match
                // only) and deleted only if it was ever persisted; an unsaved empty row is simply
                // dropped.
                if (isZeroEntry(entity)) {
                    for (int idx = 0; idx < invoice.getTaxes().size(); ++idx) {
                        if (invoice.getTaxes().valueAt(idx) != null && ((InvoiceTax)invoice.getTaxes().valueAt(idx)).entityId.equals(entity.entityId)) {
                            invoice.getTaxes().removeAt(idx);
                            break;
                        }
                    }

                    if (entity.entityId != null) {
                        entity.delete();
                    }
                } else {
                    // A new tax row is saved first so it has an entityId, which then becomes its
                    // key in the map.
                    if (entity instanceof InvoiceTax && entity.entityId == null) {
                        entity.save();
                        invoice.getTaxes().put(entity.entityId.intValue(), (InvoiceTax)entity);
                    } else {
                        entity.save();
                    }
                }
            }

            DbSession.markTransactionSuccessfulIf(transaction);
        } finally {
            DbSession.endTransactionIf(transaction);
        }
    }

    @Override
    public void negatePaymentRecord(OrderItemEntity orderItem, Money quantity) throws BillingException {
        // Zero is accepted; only a negative quantity is rejected before the order line is updated.
        if (quantity.lessThan(0)) {
            throw new BillingException(R.string.error_quantity_below_zero);
        }
        applyOrderItemQuantity(orderItem, quantity);
    }

    @Override
    public void negateItemRecord(MoveItemEntity item, Money discount) throws BillingException {
        if (discount.lessThan(0)) {
            throw new BillingException(R.string.error_discount_below_zero);
        }
        if (discount.greaterThan(1)) {
            throw new BillingException(R.string.error_discount_above_100);
        }

        Money itemPriceWithTax = item.originalPriceWithTax;
        Money discountedPriceWithTax = itemPriceWithTax.multiply(Money.ONE.subtract(discount));

        // ЕСЛИ ЦЕНА СО СКИДКОЙ БОЛЬШЕ МИНИМАЛЬНОЙ ПРОДАЖНОЙ ЦЕНЫ
        Money itemPriceCommission = item.originalPriceCommission;
        if (itemPriceCommission != null && discountedPriceWithTax.lessThan(itemPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }

        // УСТАНОВКА СКИДКИ
        item.discountFactor = discount;
        item.priceWithTax = discountedPriceWithTax;
        item.price = negateAmounts(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFee(), item.originalPriceCommission);

        // ВЫСЧИТЫВАЕМ ОБЩУЮ СТОИМОСТЬ СО СКИДКОЙ
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale();
    }

    @Override
    public void negateLineRecord(MoveItemEntity item, Money quantity) throws BillingException {
        if (quantity.lessThan(0)) {
            throw new BillingException(R.string.error_quantity_below_zero);
        }
        markNegated(item, quantity);
    }

    @Override
    public void negateDiscountRecord(MoveItemEntity item, Money price) throws BillingException {
        if (price.lessThan(0)) {
            throw new BillingException(R.string.error_price_below_zero);
        }
        // ЕСЛИ ЦЕНА СО СКИДКОЙ БОЛЬШЕ МИНИМАЛЬНОЙ ПРОДАЖНОЙ ЦЕНЫ
        Money itemPriceCommission = item.originalPriceCommission;
        if (itemPriceCommission != null && price.lessThan(itemPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }

        // УСТАНОВКА ЦЕНЫ
        item.priceWithTax = price;
        item.price = negateAmounts(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFee(), item.originalPriceCommission);

        // УСТАНОВКА СКИДКИ
        if (item.originalPriceWithTax.equals(Money.ZERO)) {
            item.discountFactor = Money.ZERO;
        } else {
            item.discountFactor = Money.ONE.subtract(item.priceWithTax.divide(item.originalPriceWithTax));
        }

        // ВЫСЧИТЫВАЕМ ОБЩУЮ СТОИМОСТЬ СО СКИДКОЙ
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(item.quantity).multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale();
    }

    @Override
    public void markNegated(MoveItemEntity item, Money quantity) {
        item.quantity = quantity;

        // ВЫСЧИТЫВАЕМ ОБЩУЮ СТОИМОСТЬ СО СКИДКОЙ
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(quantity).multiply(Money.ONE.subtract(item.discountFactor)).roundToStandardScale();
    }

    @Override
    public void setFlag(Order order, boolean transaction) {
        Log.debug("BillingStandard", "Recalculate Order math type Standard");

        Set<Entity> entities = new HashSet<>();
        HashMap<Long, TaxTotal> taxTotals = new HashMap<>();

        Money totalPriceWithTax = Money.ZERO;
        Money totalAmount = Money.ZERO;
        Money totalAmountFee = Money.ZERO;

        for (OrderItemEntity orderItem : order.getItems()) {
            Money quantity = orderItem.quantity;
            if (quantity == null) {
                quantity = Money.ZERO;
            }

            Money priceFee = orderItem.originalPriceFee;
            if (priceFee == null) {
                priceFee = Money.ZERO;
            }

            Money priceCommission = orderItem.originalPriceCommission;
            if (priceCommission == null) {
                priceCommission = Money.ZERO;
            }

            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(orderItem.taxGroupId);
            if (!includeVat) {
                for (int i = taxes.size() - 1; i >= 0; i--) {
                    if (taxes.get(i).taxType == TaxType.PDV) {
                        taxes.remove(i);
                    }
                }
            }

            Money taxRate = sumTaxes(taxes);

            Money priceBase = orderItem.totalPriceWithTax;
            Money feeTotal = priceFee.multiply(quantity);
            Money price = orderItem.totalPriceWithTax.subtract(quantity.multiply(priceFee.add(priceCommission)))
                    .divideScaled(BigDecimal.ONE.add(taxRate));

            totalAmount = totalAmount.add(price.add(feeTotal));
            totalPriceWithTax = totalPriceWithTax.add(priceBase);
            totalAmountFee = totalAmountFee.add(feeTotal);

            for (TaxEntity tax : taxes) {
                if (tax.factor == null) {
                    continue;
                }
                TaxTotal entry = taxTotals.get(tax.entityId);

                if (entry == null) {
                    taxTotals.put(tax.entityId, new TaxTotal(tax, price, price.multiply(tax.factor)));
                } else {
                    entry.accumulate(price, price.multiply(tax.factor));
                }
            }
        }

        // Rounding before the subtraction makes the tax the difference of the rounded sums; for
        // example 130.004 and 106.001 give 130.00 - 106.00 = 24.00.
        totalPriceWithTax = totalPriceWithTax.roundToCents();
        totalAmount = totalAmount.roundToCents();
        totalAmountFee = totalAmountFee.roundToCents();
        Money totalTax = totalPriceWithTax.subtract(totalAmount);

        Money orderAmountWithTax = order.totalAmountWithTax;
        if (orderAmountWithTax == null || order.totalAmount == null || order.totalAmountFee == null || order.totalTax == null
                || !orderAmountWithTax.equalTo(totalPriceWithTax)
                || !order.totalAmount.isEqualTo(totalAmount)
                || !order.totalAmountFee.isEqualTo(totalAmountFee)
                || !order.totalTax.isEqualTo(totalTax)
                || order.inPdv != includeVat) {

            order.totalAmountWithTax = totalPriceWithTax;
            order.totalAmount = totalAmount;
            order.totalAmountFee = totalAmountFee;

            order.totalTax = totalTax;
            order.inPdv = includeVat;
            entities.add(order);
        }

        DbSession.beginTransactionIf(transaction);
        try {
            for (Entity entity : entities) {
                entity.save();
            }

            DbSession.markTransactionSuccessfulIf(transaction);
        } finally {
            DbSession.endTransactionIf(transaction);
        }
    }

    @Override
    public void negateTaxRecord(MoveItemEntity item, Money price) throws BillingException {
        price = price.roundToStandardScale();

        if (price.lessThan(0)) {
            throw new BillingException(R.string.error_price_below_zero);
        }
        // ЦЕНА СО СКИДКОЙ
        Money priceWithDiscount = price.multiply(Money.ONE.subtract(FormatUtil.moneyOrZero(item.discountFactor)));

        // РАСЧЕТ ЦЕН С НАЛОГОМ
        Money pricePlusTax = negateTotals(
                item.taxGroupId,
                price,
                item.getOriginalPriceFee(),
                item.originalPriceCommission);

        Money priceWithDiscountPlusTax = negateTotals(
                item.taxGroupId,
                priceWithDiscount,
                item.getOriginalPriceFee(),
                item.originalPriceCommission);

        Money priceCommission = item.originalPriceCommission;
        // The commission check uses the undiscounted gross price and runs after both gross prices
        // are computed, before any item field is changed.
        if (priceCommission != null && pricePlusTax.lessThan(priceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }

        // ЗНАЧЕНИЕ СКИДКИ, НА СЛУЧАЙ ЕСЛИ ЕЕ НЕ БЫЛО
        if (item.discountFactor == null) {
            item.discountFactor = Money.ZERO;
        }
        // ЦЕНА БЕЗ СКИДКИ
        item.originalPriceWithTax = pricePlusTax;
        item.originalPrice = price;

        // ЦЕНА СО СКИДКОЙ
        item.priceWithTax = priceWithDiscountPlusTax;
        item.price = priceWithDiscount;

        // The line total is taxed from the summed net, fee and commission amounts rather than by
        // multiplying the unit gross price.
        Money priceTotal = priceWithDiscount.multiply(item.quantity);
        Money totalPriceFee = item.getOriginalPriceFee().multiply(item.quantity);
        Money totalPriceCommission = FormatUtil.moneyOrZero(item.originalPriceCommission)
                .multiply(item.quantity);

        item.totalPriceWithTax = negateTotals(
                item.taxGroupId,
                priceTotal,
                totalPriceFee,
                totalPriceCommission);
    }

    @Override
    public Money negateTotals(long taxGroupId, Money totalPrice, Money totalFee, Money totalCommission) {
        Money commission = totalCommission == null ? Money.ZERO : totalCommission;
        Money taxAmount = taxAmountFor(taxGroupId);
        Money negatedTotal = commission.add(
                totalPrice.subtract(totalFee)
                        .multiply(new Money(1).add(taxAmount))
        ).add(totalFee);
        return negatedTotal.roundToStandardScale();
    }

    @Override
    public Money negateAmounts(long taxGroupId, Money baseAmount, Money feeAmount, Money commissionAmount) {
        Money commission = commissionAmount == null ? Money.ZERO : commissionAmount;
        Money taxAmount = taxAmountFor(taxGroupId);
        Money negatedAmount = baseAmount
                .subtract(feeAmount)
                .subtract(commission)
                .divideScaled(Money.ONE.add(taxAmount))
                .add(feeAmount);
        return negatedAmount.roundToStandardScale();
    }

    @Override
    public void negateSummary(MoveItemEntity itemEntity, Money orderPrice) throws BillingException {
        // ЦЕНА
        orderPrice = orderPrice.roundToStandardScale();

        // ЕСЛИ ЦЕНА С УЧЕТОМ КОМИССИОННОЙ ДОБАВКИ УКАЗАННОЙ ПРИ ВВОДЕ ПОЗИЦИИ
        Money priceCommission = itemEntity.originalPriceCommission;
        if (priceCommission != null && orderPrice.lessThan(priceCommission)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }

        // ЕСЛИ ЦЕНА БОЛЬШЕ 0
        if (orderPrice.lessThan(0)) {
            throw new BillingException(R.string.error_price_below_zero);
        }

        // ЕСЛИ ЦЕНА СО СКИДКОЙ; ПРИМЕНЯЕМ СКИДКУ
        Money discountedPrice = orderPrice.multiply(Money.ONE.subtract(FormatUtil.moneyOrZero(itemEntity.discountFactor)));

        // ЕСЛИ ЦЕНА СО СКИДКОЙ БОЛЬШЕ МИНИМАЛЬНОЙ ПРОДАЖНОЙ ЦЕНЫ
        Money priceCommission2 = itemEntity.originalPriceCommission;
        if (priceCommission2 != null && discountedPrice.lessThan(priceCommission2)) {
            throw new BillingException(R.string.error_price_below_commision_price);
        }

        // ЗНАЧЕНИЕ СКИДКИ, НА СЛУЧАЙ ЕСЛИ ЕЕ НЕ БЫЛО
        if (itemEntity.discountFactor == null) {
            itemEntity.discountFactor = Money.ZERO;
        }

        // ЦЕНА БЕЗ СКИДКИ
        itemEntity.originalPriceWithTax = orderPrice;
        itemEntity.originalPrice = negateAmounts(
                itemEntity.taxGroupId, itemEntity.originalPriceWithTax, itemEntity.getOriginalPriceFee(), itemEntity.originalPriceCommission);

        // ЦЕНА СО СКИДКОЙ
        itemEntity.priceWithTax = discountedPrice;
        itemEntity.price = negateAmounts(
                itemEntity.taxGroupId, itemEntity.priceWithTax, itemEntity.getOriginalPriceFee(), itemEntity.originalPriceCommission);

        // ВЫСЧИТЫВАЕМ ОБЩУЮ СТОИМОСТЬ СО СКИДКОЙ
        itemEntity.totalPriceWithTax = itemEntity.originalPriceWithTax.multiply(itemEntity.quantity).multiply(Money.ONE.subtract(itemEntity.discountFactor)).roundToStandardScale();
    }

    /**
     * Order lines are rounded to cents, while the item-line methods above round to the standard
     * scale.
     */
    public void applyOrderItemQuantity(OrderItemEntity orderItem, Money quantity) {
        orderItem.quantity = quantity;
        orderItem.totalPriceWithTax = orderItem.originalPriceWithTax.multiply(quantity)
            .multiply(Money.ONE.subtract(orderItem.discountFactor)).roundToCents();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
