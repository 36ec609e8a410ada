/*
 * Provides the InvoiceHandler price arithmetic for invoice and order items and for their header
 * totals. Most item callbacks take one entered value and derive the price, discount factor and
 * total price with tax from it. They use the summed tax rate of the item's tax group, where
 * TaxType.PDV taxes count only when includePdv is set. The recalculation callbacks rebuild each
 * item's net amount from its total with tax and compare the results with the stored header (and,
 * for invoices, tax rows), then save only the entities that differ inside an optional transaction.
 * onDocumentDeleted instead reads stored rows back through SQL and throws when totals disagree
 * beyond a configured tolerance.
 */
package app.billing.pantheon;

import app.money.BillingException;
import app.money.BillingFactory;
import app.money.InvoiceHandler;
import app.money.Money;

import db.CursorValues;
import db.DbSession;

import app.model.Entity;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoiceTax;
import app.model.MoveVetInsurance;
import app.model.Order;
import app.model.OrderItem;
import app.model.TaxEntity;

import eu.ralsaren.pantheonra.enums.TaxType;

import eu.ralsaren.pantheonra.util.Format;

import app.config.AppSettings;

import eu.ralsaren.pantheonra.monitor.Log;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import eu.ralsaren.pantheonra.R;

public class PantheonInvoiceMath implements InvoiceHandler {
    /**
     * Fixed per instance. It decides whether PDV-type taxes enter rate sums and is written into
     * the header's inPdv or isInPdv flag on recalculation.
     */
    private boolean includePdv;

    public PantheonInvoiceMath(boolean includePdv) {
        this.includePdv = includePdv;
    }

    /**
     * Scans the values in index order and matches on InvoiceTax.taxId, ignoring the array keys.
     * Returns the first match, or null when none matches or the array is empty.
     */
    private InvoiceTax findByKey(Long taxId, SparseArray<InvoiceTax> taxes) {
        for (int i = 0; i < taxes.size(); i++) {
            InvoiceTax e = taxes.get(taxes.keyAt(i));
            if (e.taxId.equals(taxId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Sums the applicable rates of every tax in the group; for example, factors 0.25 and 0.05 give
     * 0.30.
     */
    private Money totalTaxRate(Long taxGroupId) {
        return sumTaxRates(TaxEntity.findByTaxGroup(taxGroupId));
    }

    private Money sumTaxRates(ArrayList<TaxEntity> taxEntities) {
        Money taxRate = Money.ZERO;
        for (TaxEntity t : taxEntities) {
            // Taxes with a null factor are skipped, and PDV taxes are skipped unless includePdv is
            // true, so an empty or fully skipped list yields zero.
            if ((t.factor != null) && (t.taxType != TaxType.PDV || includePdv)) {
                taxRate = taxRate.add(t.factor);
            }
        }
        return taxRate;
    }

    /**
     * True only for an InvoiceTax whose base is null or zero; onDocumentChanged deletes such rows
     * instead of saving them.
     */
    private boolean isZeroAmount(Entity e) {
        if (!(e instanceof InvoiceTax))
            return false;
        InvoiceTax it = (InvoiceTax) e;
        return it.baseAmount == null || it.baseAmount.equalTo(Money.ZERO);
    }

    /**
     * Strict comparison: a difference exactly equal to the tolerance counts as unequal.
     */
    private static boolean amountsEqual(Money a, Money b, double tolerance) {
        return a.subtract(b).abs().lessThan(tolerance);
    }

    /**
     * Takes the discounted gross unit price and derives the discount factor relative to
     * originalPriceWithTax. Example: original 100.00 and price 80.00 give factor 1 - 0.8 = 0.2;
     * with quantity 3 the total is 100.00 × 3 × 0.8 = 240.00.
     */
    @Override
    public void onItemInserted(InvoiceItem item, Money priceWithTax) throws BillingException {
        if (priceWithTax.lessThan(0))
            throw new BillingException(R.string.error_price_negative);
        // The commission acts as a floor for the gross price; a null commission means no floor.
        if (item.originalPriceCommission != null && priceWithTax.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.error_price_below_commission);

        item.priceWithTax = priceWithTax;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        // A zero original price gets factor zero rather than a division by zero.
        if (item.originalPriceWithTax.equals(Money.ZERO))
            item.discountFactor = Money.ZERO;
        else {
            item.discountFactor = Money.ONE.subtract(item.priceWithTax.dividePrecision(item.originalPriceWithTax));
        }

        // The line total is rebuilt from the original price and the factor, not from priceWithTax,
        // and rounded to cents.
        item.totalPriceWithTax = item.originalPriceWithTax
                .multiply(item.quantity)
                .multiply(Money.ONE.subtract(item.discountFactor))
                .roundToCents();
    }

    /**
     * Removes tax from a gross price: fee and commission come off before dividing by 1 + rate, and
     * only the fee is added back. Example: gross 12.80, fee 0.50, commission 0.30, rate 0.20 gives
     * (12.80 - 0.80) / 1.20 = 10.00, plus 0.50 = 10.50.
     */
    @Override
    public Money computeTotal(long taxGroupId, Money priceWithTax, Money fee, Money commission) {
        // Only the commission is null-guarded; callers pass getOriginalPriceFeeOrZero() for the
        // fee.
        if (commission == null)
            commission = Money.ZERO;
        Money taxRate = totalTaxRate(taxGroupId);
        return priceWithTax
                .subtract(fee)
                .subtract(commission)
                .divideScaled(Money.ONE.add(taxRate))
                .add(fee)
                .roundToStandardScale();
    }

    /**
     * The factor must lie in [0, 1], where 0 keeps the original price and 1 makes it zero.
     */
    @Override
    public void onItemUpdated(InvoiceItem item, Money newDiscountFactor) throws BillingException {
        if (newDiscountFactor.lessThan(0)) {
            throw new BillingException(R.string.error_discount_negative);
        }
        if (newDiscountFactor.greaterThan(1)) {
            throw new BillingException(R.string.error_discount_above_full);
        }
        // Example: original 50.00 and factor 0.1 give 45.00, which is checked against the
        // commission before any field changes.
        Money p = item.originalPriceWithTax.multiply(Money.ONE.subtract(newDiscountFactor));
        if (item.originalPriceCommission != null && p.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commission);
        }
        // Fields are assigned only after every check passes, so a thrown BillingException leaves
        // the item untouched.
        item.discountFactor = newDiscountFactor;
        item.priceWithTax = p;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.totalPriceWithTax = item.originalPriceWithTax
                .multiply(item.quantity)
                .multiply(Money.ONE.subtract(item.discountFactor))
                .roundToCents();
    }

    /**
     * Does nothing unless both arguments are non-null.
     */
    @Override
    public void onDocumentSaved(Invoice2 invoice, MoveVetInsurance insurance) {
        if (invoice != null && insurance != null) {
            // A null rate or a rate outside [0, 1] is reset to zero, not clamped, and the reset is
            // kept on insurance.
            if (insurance.insuranceFactor == null || insurance.insuranceFactor.lessThan(Money.ZERO) || insurance.insuranceFactor.greaterThan(Money.ONE))
                insurance.insuranceFactor = Money.ZERO;
            // Example: invoice total 200.00 and factor 0.15 give 30.00.
            insurance.insuranceAmount = invoice.totalAmount.multiply(insurance.insuranceFactor).roundToCents();
        }
    }

    /**
     * Order counterpart of the invoice recalculation. Totals are rebuilt from each item's stored
     * totalPriceWithTax, and the order is saved only when a stored total is null, differs, or its
     * PDV flag differs from includePdv.
     */
    @Override
    public void onPrinted(Order order, boolean needTransation) {
        Log.debug("BillingPantheon", "Recalculate Order math type Pantheon");

        Money zero = Money.ZERO;
        // A set, so an entity added more than once is saved once.
        HashSet<Entity> efective_changes = new HashSet<Entity>();

        HashMap<Long, TaxAccumulator> new_taxes_sums = new HashMap<Long, TaxAccumulator>();

        Money order_sum_total_price_with_tax = zero;
        Money order_sum_total_price = zero;
        Money order_sum_original_price_fee = zero;

        for (OrderItem it : order.getItems()) {
            Money quantity = (it.quantity == null ? zero : it.quantity);
            Money original_price_fee = (it.originalPriceFee == null ? zero : it.originalPriceFee);
            Money original_price_commission = (it.originalPriceCommission == null ? zero : it.originalPriceCommission);
            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(it.taxGroupId);
            // Dropping PDV taxes from the list keeps them out of both the rate sum and the per-tax
            // loop. Walking backwards keeps the remaining indices valid while removing.
            if (!includePdv) {
                for (int i = taxes.size() - 1; i >= 0; --i) {
                    TaxEntity t = taxes.get(i);
                    if (t.taxType == TaxType.PDV) {
                        taxes.remove(i);
                    }
                }
            }
            Money taxRate = sumTaxRates(taxes);
            Money total_price_with_tax = it.totalPriceWithTax;
            Money item_original_price_fee = original_price_fee.multiply(quantity);
            // Net amount of the line: gross minus quantity × (fee + commission), divided by 1 +
            // rate. Example: gross 36.00, quantity 2, fee 1.00, commission 0.50, rate 0.20 gives
            // (36.00 - 3.00) / 1.20 = 27.50.
            Money total_price = total_price_with_tax.subtract(
                    quantity.multiply(original_price_fee.add(original_price_commission)))
                    .divideScaled(BigDecimal.ONE.add(taxRate));
            // The fee share is added back into the net sum; the commission is not.
            order_sum_total_price = order_sum_total_price.add(total_price.add(item_original_price_fee));
            order_sum_total_price_with_tax = order_sum_total_price_with_tax.add(total_price_with_tax)
            ;
            order_sum_original_price_fee = order_sum_original_price_fee.add(item_original_price_fee);
            for (TaxEntity tax : taxes) {
                if (tax.factor == null) continue;
                TaxAccumulator acc = new_taxes_sums.get(tax.rowId);
                if (acc == null) {
                    acc = new TaxAccumulator(tax, total_price, total_price.multiply(tax.factor));
                    new_taxes_sums.put(tax.rowId, acc);
                } else {
                    acc.accumulate(total_price, total_price.multiply(tax.factor));
                }
            }
        }
        // Rounding is applied once to the sums, not per item.
        order_sum_total_price_with_tax = order_sum_total_price_with_tax.roundToCents();
        order_sum_total_price = order_sum_total_price.roundToCents();
        order_sum_original_price_fee = order_sum_original_price_fee.roundToCents();
        // Total tax is gross minus net after rounding, not a sum of per-tax amounts.
        Money total_tax = order_sum_total_price_with_tax.subtract(order_sum_total_price);

        if (!(order.totalAmountWithTax != null && order.totalAmount != null && order.totalAmountFee != null && order.totalTax != null
                && order.totalAmountWithTax.equalTo(order_sum_total_price_with_tax)
                && order.totalAmount.equalTo(order_sum_total_price)
                && order.totalAmountFee.equalTo(order_sum_original_price_fee)
                && order.totalTax.equalTo(total_tax)
                && (order.isInPdv == includePdv))) {
            order.totalAmountWithTax = order_sum_total_price_with_tax;
            order.totalAmount = order_sum_total_price;
            order.totalAmountFee = order_sum_original_price_fee;
            order.totalTax = total_tax;
            order.isInPdv = includePdv;
            efective_changes.add(order);
        }

        // needTransation is passed to all three DbSession calls. The end call sits in finally, so
        // it follows the begin even when a save throws.
        DbSession.beginTransactionIf(needTransation);
        try {
            for (Entity e : efective_changes) {
                e.save();
            }
            DbSession.markTransactionSuccessfulIf(needTransation);
        } finally {
            DbSession.endTransactionIf(needTransation);
        }
    }


    /**
     * Inverse of computeTotal: tax is added to the part above the fee, then commission and fee are
     * added back. Example: net 10.50, fee 0.50, commission 0.30, rate 0.20 gives (10.00 × 1.20) +
     * 0.30 + 0.50 = 12.80, returning the computeTotal example to its start.
     */
    @Override
    public Money computeDiscount(long taxGroupId, Money originalPrice, Money fee, Money commission) {
        if (commission == null)
            commission = Money.ZERO;
        Money taxRate = totalTaxRate(taxGroupId);
        return (commission.
                add((originalPrice
                        .subtract(fee))
                        .multiply(new Money(1)
                                .add(taxRate))))
                .add(fee).roundToStandardScale();
    }

    /**
     * Sets the quantity and recomputes the line total with no validation of its own;
     * originalPriceWithTax and discountFactor must be non-null.
     */
    @Override
    public void onItemRemoved(InvoiceItem item, Money quantity) {
        item.quantity = quantity;
        item.totalPriceWithTax = item.originalPriceWithTax
                .multiply(item.quantity)
                .multiply(Money.ONE.subtract(item.discountFactor))
                .roundToCents();
    }

    @Override
    public void onItemValidated(InvoiceItem item, Money quantity) throws BillingException {
        if (quantity.lessThan(0)) {
            throw new BillingException(R.string.error_quantity_negative);
        }
        // Delegates after the negative check, so the total formula stays in onItemRemoved.
        onItemRemoved(item, quantity);
    }


    /**
     * Sets a new gross original price and keeps the existing discount. The price is rounded first,
     * then both the original and the discounted price are checked against the commission, and the
     * net prices follow from computeTotal.
     */
    @Override
    public void onItemChanged(InvoiceItem item, Money newOriginalPriceWithTax) throws BillingException {

        Money originalPriceWithTax = newOriginalPriceWithTax.roundToStandardScale();
        if (item.originalPriceCommission != null && originalPriceWithTax.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commission);
        }
        if (originalPriceWithTax.lessThan(0)) {
            throw new BillingException(R.string.error_price_negative);
        }
        // A null discount counts as zero here and is stored as zero below, only once all checks
        // have passed.
        Money priceWithTax = originalPriceWithTax.multiply(Money.ONE.subtract(item.discountFactor == null ? Money.ZERO : item.discountFactor));
        if (item.originalPriceCommission != null && priceWithTax.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commission);
        }
        if (item.discountFactor == null)
            item.discountFactor = Money.ZERO;

        item.originalPriceWithTax = originalPriceWithTax;
        item.originalPrice = computeTotal(item.taxGroupId, item.originalPriceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        item.priceWithTax = priceWithTax;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.totalPriceWithTax = item.originalPriceWithTax
                .multiply(item.quantity)
                .multiply(Money.ONE.subtract(item.discountFactor))
                .roundToCents();
    }

    /**
     * Rebuilds the invoice header totals, its per-tax rows and the insurance amount from the
     * items, then saves only what changed.
     */
    @Override
    public void onDocumentChanged(Invoice2 invoice, boolean needTransation) {
        if (invoice.canceled) {
            //обратной калькуляции для аннулированной фактуры не разработана.
            throw new RuntimeException("Cannot recalculate canceled invoice");
        }
        if (invoice.jirCode != null) {
            //нельзя пересчитывать фискализованную фактуру.
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }
        Log.debug("BillingPantheon", "Recalculate Invoice math type Pantheon");

        // These getters are called before any calculation; their results are not used here.
        invoice.getItems();
        invoice.getTaxes();
        invoice.getPayments();

        Money zero = Money.ZERO;
        HashSet<Entity> efective_changes = new HashSet<Entity>();

        HashMap<Long, TaxAccumulator> new_taxes_sums = new HashMap<Long, TaxAccumulator>();

        Money invoice_sum_total_price_with_tax = zero;
        Money invoice_sum_total_price = zero;
        Money invoice_sum_original_price_fee = zero;

        for (InvoiceItem it : invoice.getItems()) {
            Money quantity = (it.quantity == null ? zero : it.quantity);
            Money original_price_fee = (it.originalPriceFee == null ? zero : it.originalPriceFee);
            Money original_price_commission = (it.originalPriceCommission == null ? zero : it.originalPriceCommission);
            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(it.taxGroupId);
            if (!includePdv) {
                for (int i = taxes.size() - 1; i >= 0; --i) {
                    TaxEntity t = taxes.get(i);
                    if (t.taxType == TaxType.PDV) {
                        taxes.remove(i);
                    }
                }
            }
            Money taxRate = sumTaxRates(taxes);
            Money total_price_with_tax = it.totalPriceWithTax;
            Money item_original_price_fee = original_price_fee.multiply(quantity);
            Money total_price = total_price_with_tax.subtract(
                    quantity.multiply(original_price_fee.add(original_price_commission)))
                    .divideScaled(BigDecimal.ONE.add(taxRate));
            invoice_sum_total_price = invoice_sum_total_price.add(total_price.add(item_original_price_fee));
            invoice_sum_total_price_with_tax = invoice_sum_total_price_with_tax.add(total_price_with_tax)
            ;
            invoice_sum_original_price_fee = invoice_sum_original_price_fee.add(item_original_price_fee);
            // Each applicable tax collects the line's net amount as base and net × factor as tax,
            // keyed by the tax rowId.
            for (TaxEntity tax : taxes) {
                if (tax.factor == null) continue;
                TaxAccumulator acc = new_taxes_sums.get(tax.rowId);
                if (acc == null) {
                    acc = new TaxAccumulator(tax, total_price, total_price.multiply(tax.factor));
                    new_taxes_sums.put(tax.rowId, acc);
                } else {
                    acc.accumulate(total_price, total_price.multiply(tax.factor));
                }
            }
        }
        invoice_sum_total_price_with_tax = invoice_sum_total_price_with_tax.roundToCents();
        invoice_sum_total_price = invoice_sum_total_price.roundToCents();
        invoice_sum_original_price_fee = invoice_sum_original_price_fee.roundToCents();
        Money total_tax = invoice_sum_total_price_with_tax.subtract(invoice_sum_total_price);

        // The insurance amount here uses the rounded net total and is not rounded, whereas
        // onDocumentSaved uses the invoice total rounded to cents.
        MoveVetInsurance extras = invoice.getExtras();
        if (extras != null) {
            Money extras_amount = Money.ZERO;
            // A null factor yields zero, and extras is saved only when the amount changed.
            if (extras.insuranceFactor != null)
                extras_amount = invoice_sum_total_price.multiply(extras.insuranceFactor);
            if (!extras_amount.equalTo(extras.insuranceAmount)) {
                extras.insuranceAmount = extras_amount;
                efective_changes.add(extras);
            }
        }

        if (!(invoice.totalAmountWithTax != null && invoice.totalAmount != null && invoice.totalAmountFee != null && invoice.totalTax != null
                && invoice.totalAmountWithTax.equalTo(invoice_sum_total_price_with_tax)
                && invoice.totalAmount.equalTo(invoice_sum_total_price)
                && invoice.totalAmountFee.equalTo(invoice_sum_original_price_fee)
                && invoice.totalTax.equalTo(total_tax)
                && (invoice.inPdv == includePdv))) {
            invoice.totalAmountWithTax = invoice_sum_total_price_with_tax;
            invoice.totalAmount = invoice_sum_total_price;
            invoice.totalAmountFee = invoice_sum_original_price_fee;
            invoice.totalTax = total_tax;
            invoice.inPdv = includePdv;
            efective_changes.add(invoice);
        }

        // Reconciles every known tax against the invoice's rows. A tax no longer used gets zero
        // base and amount and is deleted at save time. A newly used tax gets a new row with a
        // fresh uid and rounded sums. An existing row is updated when either sum differs.
        for (TaxEntity entry : TaxEntity.findAll()) {
            TaxAccumulator acc = new_taxes_sums.get(entry.rowId);
            InvoiceTax invoice_tax = findByKey(entry.rowId, invoice.getTaxes());
            if (acc == null && invoice_tax != null) {
                invoice_tax.taxAmount = invoice_tax.baseAmount = zero;
                efective_changes.add(invoice_tax);
            } else if (acc != null && invoice_tax == null) {
                invoice_tax = new InvoiceTax();
                invoice_tax.invoiceTaxUid = Format.getNewUid();
                invoice_tax.taxId = acc.taxEntry.rowId;
                invoice_tax.taxAmount = acc.taxSum.roundToCents();
                invoice_tax.baseAmount = acc.baseSum.roundToCents();
                invoice_tax.invoiceId = invoice.rowId;
                efective_changes.add(invoice_tax);
            } else if (acc != null && (!acc.baseSum.equalTo(invoice_tax.baseAmount) || !acc.taxSum.equalTo(invoice_tax.taxAmount))) {
                invoice_tax.baseAmount = acc.baseSum.roundToCents();
                invoice_tax.taxAmount = acc.taxSum.roundToCents();
                efective_changes.add(invoice_tax);
            }
        }

        DbSession.beginTransactionIf(needTransation);
        try {
            for (Entity e : efective_changes) {
                // Zero-base tax rows are removed from the in-memory array and deleted if they have
                // a row id; a new zero-base row is never saved.
                if (isZeroAmount(e)) {
                    for (int i = 0; i < invoice.getTaxes().size(); i++) {
                        if (invoice.getTaxes().valueAt(i) != null && invoice.getTaxes().valueAt(i).rowId.equals(e.rowId)) {
                            invoice.getTaxes().removeAt(i);
                            break;
                        }
                    }

                    if (e.rowId != null) {
                        e.delete();
                    }
                    continue;
                }
                // A new tax row gets its id from save(), so only after saving can it be put into
                // the array, keyed by that id's int value.
                if (e instanceof InvoiceTax && e.rowId == null) {
                    e.save();
                    invoice.getTaxes().put(e.rowId.intValue(), (InvoiceTax) e);
                } else {
                    e.save();
                }
            }
            DbSession.markTransactionSuccessfulIf(needTransation);
        } finally {
            DbSession.endTransactionIf(needTransation);
        }

    }


    @Override
    public void onSlipChanged(OrderItem item, Money quantity) throws BillingException {
        // Negative quantities are rejected before applyOrderTaxRate.
        if (quantity.lessThan(0)) throw new BillingException(R.string.error_quantity_negative);
        applyOrderTaxRate(item, quantity);
    }


    /**
     * Checks consistency against stored rows, with no recalculation. It throws when gross totals,
     * PDV tax totals or payments differ beyond the tolerance; a net mismatch is only logged.
     */
    @Override
    public void onDocumentDeleted(Invoice2 model) throws BillingException {
        double tolerance_amount = AppSettings.getRecalculationTolerance();
        Money rounding = BillingFactory.createRoundingPolicy().getAmount();
        Log.debug("BillingPantheon", "checkCaclulations tolerance=" + tolerance_amount);

        // An unsaved invoice has no rows to compare.
        if (model == null || model.rowId == null)
            throw new BillingException(R.string.err_inv_not_saved);
        SQLiteDatabase db = DbSession.getDatabase();

        // Returns one row per invoice, grouped by the header totals. Fees are removed from both
        // the header and the item net sums so they compare like for like.
        String sql_items = "" +
                "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount " +
                "     ,i.total_amount_with_tax invoice_amount_with_tax " +
                "     ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total " +
                "      ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax " +
                "      ,SUM(ii.total_price_with_tax) calc_total_with_tax2 " +
                "  FROM tRA_Move i " +
                "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                " WHERE i.invoice_id=? " +
                " GROUP BY i.total_amount, i.total_amount_with_tax";

        Cursor c = db.rawQuery(sql_items, new String[]{"" + model.rowId});

        try {
            // No row means the inner join found no items.
            if (!c.moveToFirst()) throw new BillingException(R.string.err_inv_no_items);

            Money header_total = CursorValues.readEntity(c, "invoice_amount");
            Money header_total_with_tax = CursorValues.readEntity(c, "invoice_amount_with_tax");

            Money calc_total_from_items = CursorValues.readEntity(c, "calc_total").dividePrecision(rounding);
            CursorValues.readEntity(c, "calc_total_with_tax").dividePrecision(rounding);
            Money calc_total_with_tax_from_items2 = CursorValues.readEntity(c, "calc_total_with_tax2");

            Log.debug("BillingPantheon", "invoice_amount=" + header_total + ", calc_total=" + calc_total_from_items
                    + ", invoice_amount_with_tax=" + header_total_with_tax + ", calc_total_with_tax=" + calc_total_with_tax_from_items2);

            // A net mismatch only warns; the gross mismatch below aborts.
            if (!amountsEqual(header_total, calc_total_from_items, tolerance_amount)) {
                Log.warn("BillingPantheon", "price w/o tax difference in items and total: " + header_total.subtract(calc_total_from_items).toPlainString());
            }
            if (!amountsEqual(header_total_with_tax, calc_total_with_tax_from_items2, tolerance_amount)) {
                throw new BillingException(R.string.err_inv_total_doesnot_match_items_arg, "" + header_total_with_tax.subtract(calc_total_with_tax_from_items2));
            }
        } finally {
            c.close();
        }

        // Runs only for PDV invoices. The header tax must match both gross minus net and the sum
        // of the tax rows; with no tax rows the join returns nothing and no check runs.
        if (model.inPdv) {
            String sql_taxes = "SELECT i.total_tax " +
                    "   ,i.total_amount_with_tax - i.total_amount AS tax_calculated " +
                    "   ,sum(it.tax_amount) AS tax_from_taxes" +
                    " FROM tRA_Move i" +
                    " INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id" +
                    " WHERE i.invoice_id = ?" +
                    " GROUP BY i.invoice_id ";

            c = db.rawQuery(sql_taxes, new String[]{String.valueOf(model.rowId)});
            try {
                for (boolean next = c.moveToFirst() ; next; next = c.moveToNext()) {

                    Money header_total = CursorValues.readEntity(c, "total_tax");
                    Money header_total_calculted = CursorValues.readEntity(c, "tax_calculated");
                    Money total_from_taxes = CursorValues.readEntity(c, "tax_from_taxes");

                    if (!amountsEqual(header_total, header_total_calculted, tolerance_amount)) {
                        throw new BillingException(R.string.err_inv_total_doesnot_match_items_arg, "" + header_total.subtract(header_total_calculted));
                    }
                    if (!amountsEqual(header_total, total_from_taxes, tolerance_amount)) {
                        throw new BillingException(R.string.err_inv_total_doesnot_match_items_arg, "" + header_total.subtract(total_from_taxes));
                    }
                }
            } finally {
                c.close();
            }
        }

        // The gross total must equal payments minus returns, and payments must equal the paid
        // amount. Example: total 100.00, payments 120.00 and returns 20.00 pass; an invoice
        // without payment rows passes.
        String sql_payments = "SELECT i.total_amount_with_tax as total_amount " +
                "   ,i.paid_amount AS paid_amount " +
                "   ,sum(ipt.amount) AS payment_amount " +
                "   ,sum(coalesce(ipt.return_amount, 0)) AS return_amount" +
                " FROM tRA_Move i" +
                " INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " WHERE i.invoice_id = ?" +
                " GROUP BY i.invoice_id ";

        c = db.rawQuery(sql_payments, new String[]{String.valueOf(model.rowId)});
        try {
            for (boolean next = c.moveToFirst() ; next; next = c.moveToNext()) {

                Money header_total = CursorValues.readEntity(c, "total_amount");
                Money paid_amount = CursorValues.readEntity(c, "paid_amount");
                Money payment_amount = CursorValues.readEntity(c, "payment_amount");
                Money returns_amount = CursorValues.readEntity(c, "return_amount");

                // For a canceled invoice with a negative total, a positive paid amount is negated
                // so it can match the negative payment sum.
                if (model.canceled) {
                    if (paid_amount.greaterThan(Money.ZERO) && header_total.lessThan(Money.ZERO))
                        paid_amount = paid_amount.negate();
                }

                if (!amountsEqual(header_total,  payment_amount.subtract(returns_amount), tolerance_amount)) {
                    throw new BillingException(R.string.err_inv_total_doesnot_match_payments_arg, "" + header_total.subtract(payment_amount.subtract(returns_amount)));
                }
                if (!amountsEqual(payment_amount, paid_amount, tolerance_amount)) {
                    throw new BillingException(R.string.err_inv_payments_doesnot_match_paid_arg, "" + payment_amount.subtract(paid_amount));
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Takes a net original price, unlike onItemChanged. It applies the existing discount to the
     * net price, then derives gross prices through computeDiscount.
     */
    @Override
    public void onItemDeleted(InvoiceItem item, Money originalPrice) throws BillingException {
        originalPrice = originalPrice.roundToStandardScale();
        if (originalPrice.lessThan(0)) {
            throw new BillingException(R.string.error_price_negative);
        }

        Money discountFactor = item.discountFactor == null ? Money.ZERO : item.discountFactor;
        Money price = originalPrice.multiply(Money.ONE.subtract(discountFactor));
        Money originalPriceWithTax = computeDiscount(item.taxGroupId, originalPrice, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        Money priceWithTax = computeDiscount(item.taxGroupId, price, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        // Only the undiscounted gross price is checked against the commission.
        if (item.originalPriceCommission != null && originalPriceWithTax.lessThan(item.originalPriceCommission)) {
            throw new BillingException(R.string.error_price_below_commission);
        }

        if (item.discountFactor == null)
            item.discountFactor = Money.ZERO;

        item.originalPriceWithTax = originalPriceWithTax;
        item.originalPrice = originalPrice;

        item.priceWithTax = priceWithTax;
        item.price = price;

        // The total is built from quantity-scaled net price, fee and commission. Example: price
        // 10.00, quantity 2, fee 0.50, commission 0.30, rate 0.20 gives (20.00 - 1.00) × 1.20 +
        // 0.60 + 1.00 = 24.40.
        item.totalPriceWithTax = computeDiscount(item.taxGroupId,
                price.multiply(item.quantity),
                item.getOriginalPriceFeeOrZero().multiply(item.quantity),
                Format.getSafe(item.originalPriceCommission).multiply(item.quantity));
    }

    /**
     * Same line-total formula as onItemRemoved, applied to an order item; discountFactor must be
     * non-null.
     */
    public void applyOrderTaxRate(OrderItem item, Money quantity) {
        item.quantity = quantity;
        item.totalPriceWithTax = item.originalPriceWithTax
                .multiply(quantity)
                .multiply(Money.ONE.subtract(item.discountFactor))
                .roundToCents();
    }

    /**
     * Running base and tax sums for one tax across the items, kept unrounded until written to a
     * tax row.
     */
    private static class TaxAccumulator {
        TaxEntity taxEntry;
        Money baseSum;
        Money taxSum;

        TaxAccumulator(TaxEntity taxEntry, Money baseSum, Money taxSum) {
            this.taxEntry = taxEntry;
            this.baseSum = baseSum;
            this.taxSum = taxSum;
        }

        public void accumulate(Money baseAmount, Money taxAmount) {

            baseSum = baseSum.add(baseAmount);
            taxSum = taxSum.add(taxAmount);
        }
    }
}
