/*
 * Recomputes order and invoice totals and per-tax breakdowns, converts item prices between gross
 * and net forms, and cross-checks stored invoice figures against their items, taxes and payments
 * in the database. Both recalculate methods start from each item's stored gross total, strip out
 * per-unit fee and commission, and divide by one plus the summed tax factors to get a tax base;
 * fee is added back for the net total, and tax is gross minus net. The isCompanyVat flag, fixed at
 * construction, decides whether PDV-type taxes count anywhere in these calculations. Changes are
 * collected in an affected set and saved inside one DbSession block whose commit behaviour follows
 * the caller's flag.
 */
package eu.ralsaren.pantheonra.businesslogic.pantheon;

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

public class BillingPantheonRS implements IBillingCalculations {
    private static final String LOG = "BillingPantheonRS";
    /**
     * When false, PDV-type taxes are left out of every factor sum and tax accumulation, and the
     * flag is copied into is_in_pdv of each recalculated order or invoice.
     */
    private boolean isCompanyVat;

    public BillingPantheonRS(boolean isCompanyVat) {
        this.isCompanyVat = isCompanyVat;
    }

    @Override
    public void recalculateOrder(Order order, boolean commit) {
        // Same per-item arithmetic as recalculateInvoice, but without vet insurance or per-tax
        // rows; the tax accumulations are built here yet nothing further reads them.
        Log.debug(LOG, "Recalculate Order math type PantheonRS");

        BDecimal zero = BDecimal.ZERO;

        // A set, so an entity added more than once is saved once in the transaction below.
        Set<Entity> affected = new HashSet<Entity>();

        // Running base and tax amounts per tax, keyed by the tax rowId, summed across all items.
        HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<Long, TaxAcumulation>();

        BDecimal sum_no_tax = zero;
        BDecimal sum_with_tax = zero;
        BDecimal sum_fee = zero;
        for (OrderItem ii : order.getOrderItems()) {
            // Null quantity, fee or commission count as zero, so an item missing them contributes
            // only its gross total to the base.
            BDecimal quantity = ii.quantity == null ? zero : ii.quantity;
            BDecimal price_fee = ii.original_price_fee == null ? zero : ii.original_price_fee;
            BDecimal price_commission = ii.original_price_commission == null ? zero : ii.original_price_commission;

            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);

            // Walks the list backwards so removing an entry does not shift indices still to be
            // visited.
            if (!isCompanyVat) {
                for (int i = taxes.size() - 1; i >= 0; i--) {
                    if (taxes.get(i).taxType == TaxType.PDV) {
                        taxes.remove(i);
                    }
                }
            }

            BDecimal totalFactor = getTaxGroupFactor(taxes);

            BDecimal item_total_with_tax = ii.total_price_with_tax;
            BDecimal item_total_fee = price_fee.multiply(quantity);
            // Example: gross 130, quantity 1, fee 5, commission 3, factor 0.22 gives base (130 -
            // 1*(5+3)) / 1.22 = 100, item net 100 + 5 = 105, and tax 22 for a single 0.22 tax.
            BDecimal item_base =
                    item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission))).divC(BigDecimal.ONE.add(totalFactor));
            BDecimal item_total = item_base.add(item_total_fee);

            sum_no_tax = sum_no_tax.add(item_total);
            sum_with_tax = sum_with_tax.add(item_total_with_tax);
            sum_fee = sum_fee.add(item_total_fee);

            for (TaxEntity t : taxes) {
                TaxAcumulation ta = taxAcumulations.get(t.rowId);
                if (ta == null) {
                    taxAcumulations.put(t.rowId, new TaxAcumulation(t, item_base, item_base.multiply(t.factor)));
                } else {
                    ta.add(item_base, item_base.multiply(t.factor));
                }
            }
        }

        // Item values are summed unrounded and rounded only once here, so per-item rounding does
        // not build up across lines.
        sum_with_tax = sum_with_tax.round2();
        sum_no_tax = sum_no_tax.round2();
        sum_fee = sum_fee.round2();

        //round. Pantheon Rs has sum_no_tax = sum_with_tax - sum_tax
        BDecimal sum_tax = sum_with_tax.subtract(sum_no_tax);

        // The order is written only when a stored total is missing or differs from the recomputed
        // one, or the VAT flag changed; otherwise nothing is saved.
        if (order.total_amount_with_tax == null
                || order.total_amount == null
                || order.total_amount_fee == null
                || order.total_tax == null
                || !order.total_amount_with_tax.same(sum_with_tax)
                || !order.total_amount.same(sum_no_tax)
                || !order.total_amount_fee.same(sum_fee)
                || !order.total_tax.same(sum_tax)
                || order.is_in_pdv != isCompanyVat
                ) {
            order.total_amount_with_tax = sum_with_tax;
            order.total_amount = sum_no_tax;
            order.total_amount_fee = sum_fee;
            order.total_tax = sum_tax;
            order.is_in_pdv = isCompanyVat;
            order.save();

            affected.add(order);
        }

        // success is reached only if every save completes; end runs in all cases, so an exception
        // from a save skips success.
        DbSession.begin(commit);
        try {
            for (Entity entity: affected) {
                entity.save();
            }

            DbSession.success(commit);
        } finally {
            DbSession.end(commit);
        }
    }

    @Override
    public void recalculateInvoice(Invoice invoice, boolean commit) {

        // Canceled invoices and those carrying a jir_code are refused outright with an unchecked
        // exception before anything is read or changed.
        if (invoice.is_canceled) {
            throw new RuntimeException("Cannot recalculate canceled invoice");
        }
        if (invoice.jir_code != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }

        Log.debug(LOG, "Recalculate Invoice math type Pantheon");

        // Return values are discarded, so these calls matter only for whatever loading they do
        // before the collections are used below.
        invoice.getInvoiceItems();
        invoice.getInvoiceTaxes();
        invoice.getPaymentTypes();

        BDecimal zero = BDecimal.ZERO;

        Set<Entity> affected = new HashSet<>();

        HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<>();

        BDecimal sum_no_tax = zero;
        BDecimal sum_with_tax = zero;
        BDecimal sum_fee = zero;
        for (InvoiceItem ii : invoice.getInvoiceItems()) {
            BDecimal quantity = ii.quantity == null ? zero : ii.quantity;
            BDecimal price_fee = ii.original_price_fee == null ? zero : ii.original_price_fee;
            BDecimal price_commission = ii.original_price_commission == null ? zero : ii.original_price_commission;

            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);

            if (!isCompanyVat) {
                for (int i = taxes.size() - 1; i >= 0; i--) {
                    if (taxes.get(i).taxType == TaxType.PDV) {
                        taxes.remove(i);
                    }
                }
            }

            BDecimal totalFactor = getTaxGroupFactor(taxes);

            BDecimal item_total_with_tax = ii.total_price_with_tax;
            BDecimal item_total_fee = price_fee.multiply(quantity);
            BDecimal item_base =
                    item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission))).divC(BigDecimal.ONE.add(totalFactor));
            BDecimal item_total = item_base.add(item_total_fee);

            sum_no_tax = sum_no_tax.add(item_total);
            sum_with_tax = sum_with_tax.add(item_total_with_tax);
            sum_fee = sum_fee.add(item_total_fee);

            for (TaxEntity t : taxes) {
                TaxAcumulation ta = taxAcumulations.get(t.rowId);
                if (ta == null) {
                    taxAcumulations.put(t.rowId, new TaxAcumulation(t, item_base, item_base.multiply(t.factor)));
                } else {
                    ta.add(item_base, item_base.multiply(t.factor));
                }
            }
        }

        sum_with_tax = sum_with_tax.round2();
        sum_no_tax = sum_no_tax.round2();
        sum_fee = sum_fee.round2();

        //round. Pantheon Rs has sum_no_tax = sum_with_tax - sum_tax
        BDecimal sum_tax = sum_with_tax.subtract(sum_no_tax);

        // Insurance amount is the rounded net total times the insurance factor, or zero when no
        // factor is set; e.g. net 105 with factor 0.1 gives 10.5. The row is marked for saving
        // only if that value changed.
        InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
        if (vetInsurance != null) {
            BDecimal insurance_amount = BDecimal.ZERO;
            if (vetInsurance.insurance_factor != null) {
                insurance_amount = sum_no_tax.multiply(vetInsurance.insurance_factor);
            }
            if (!insurance_amount.same(vetInsurance.insurance_amount)) {
                vetInsurance.insurance_amount = insurance_amount;
                affected.add(vetInsurance);
            }
        }

        // Unlike recalculateOrder, the invoice is not saved here; it is only queued in affected
        // for the transaction.
        if (invoice.total_amount_with_tax == null
         || invoice.total_amount == null
         || invoice.total_amount_fee == null
         || invoice.total_tax == null
         || !invoice.total_amount_with_tax.same(sum_with_tax)
         || !invoice.total_amount.same(sum_no_tax)
         || !invoice.total_amount_fee.same(sum_fee)
         || !invoice.total_tax.same(sum_tax)
         || invoice.is_in_pdv != isCompanyVat
        ) {
            invoice.total_amount_with_tax = sum_with_tax;
            invoice.total_amount = sum_no_tax;
            invoice.total_amount_fee = sum_fee;
            invoice.total_tax = sum_tax;
            invoice.is_in_pdv = isCompanyVat;

            affected.add(invoice);
        }

        // Every known tax is visited, not just those on the items, so stored tax rows for taxes no
        // longer used can be zeroed.
        ArrayList<TaxEntity> taxes = TaxEntity.findAll();
        for (TaxEntity t : taxes) {
            TaxAcumulation newTax = taxAcumulations.get(t.rowId);
            InvoiceTax oldTax = findTaxFromInvoiceTax(t.rowId, invoice.getInvoiceTaxes());

            // Tax no longer applies: its stored row is zeroed, which makes isEmptyTaxItem pick it
            // for deletion in the transaction.
            if (newTax == null && oldTax != null) {
                oldTax.base_amount = BDecimal.ZERO;
                oldTax.tax_amount = BDecimal.ZERO;
                affected.add(oldTax);
            } else if (newTax != null && oldTax == null) {
                InvoiceTax it = new InvoiceTax();
                it.invoice_tax_uid = Format.getNewUid();
                it.tax_id = newTax.tax.rowId;
                it.tax_amount = newTax.taxAmount.round2();
                it.base_amount = newTax.baseAmount.round2();
                it.invoice_id = invoice.id;
                affected.add(it);
            } else if (newTax != null &&
                    (
                        !newTax.baseAmount.same(oldTax.base_amount)
                     || !newTax.taxAmount.same(oldTax.tax_amount)
                    )) {
                oldTax.base_amount = newTax.baseAmount.round2();
                oldTax.tax_amount = newTax.taxAmount.round2();
                affected.add(oldTax);
            }
        }

        DbSession.begin(commit);
        try {
            for (Entity entity: affected) {

                // A tax row whose base is null or zero is deleted rather than saved, and is first
                // dropped from the invoice's in-memory tax map; a new row that never got an id is
                // simply not stored.
                if (isEmptyTaxItem(entity)) {

                    for (int i = 0; i < invoice.getInvoiceTaxes().size(); i++) {
                        if (invoice.getInvoiceTaxes().valueAt(i) != null && invoice.getInvoiceTaxes().valueAt(i).id.equals(entity.id)) {
                            invoice.getInvoiceTaxes().removeAt(i);
                            break;
                        }
                    }
                    if (entity.id != null)
                        entity.delete();

                } else {
                    // A new tax row gets its id only on save, so it is added to the invoice's tax
                    // map, keyed by that id, after saving so later lookups on the same invoice
                    // find it.
                    if (entity instanceof InvoiceTax && entity.id == null) {
                        entity.save();
                        invoice.getInvoiceTaxes().put(entity.id.intValue(), (InvoiceTax) entity);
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

    /**
     * Linear scan over the map's values, returning the first row whose tax_id equals taxId, or
     * null when none matches.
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
     * Turns a net price into a gross price: exempt amount is taken out, the rest is scaled by one
     * plus the group's tax factor, then exempt amount and commission are added back. Example:
     * price 100, exempt 0, factor 0.2, commission 5 gives 100*1.2 + 5 + 0 = 125 before roundI.
     */
    @Override
    public BDecimal calculatePriceWithTax(long tax_group_id, BDecimal price, BDecimal exempt_amount, BDecimal price_commission) {

        // A null commission counts as zero.
        BDecimal decimal = price_commission == null ? BDecimal.ZERO : price_commission;

        BDecimal total_factor = getTaxGroupFactor(tax_group_id);

        BDecimal base = price.subtract(exempt_amount);
        BDecimal commission = base.multiply(new BDecimal(1).add(total_factor));

        // round
        BDecimal decimal1 = decimal.add(commission).add(exempt_amount).roundI();

        return decimal1;
    }

    /**
     * Inverse of calculatePriceWithTax: exempt amount and commission come off the gross price, the
     * rest is divided by one plus the tax factor, and exempt amount is added back. Example: 125
     * with exempt 0, commission 5, factor 0.2 gives (125 - 5) / 1.2 = 100.
     */
    @Override
    public BDecimal calculatePrice(long tax_group_id, BDecimal price_with_tax, BDecimal exempt_amount, BDecimal price_commission) {

        BDecimal decimal = price_commission == null ? BDecimal.ZERO : price_commission;

        BDecimal total_factor = getTaxGroupFactor(tax_group_id);

        BDecimal commission = price_with_tax.subtract(exempt_amount).subtract(decimal);
        BDecimal base = commission.divC(BDecimal.ONE.add(total_factor));

        // round
        BDecimal decimal1 = base.add(exempt_amount).roundI();

        return decimal1;
    }

    /**
     * Loads the group's taxes and sums their factors with the same PDV rule as the list overload.
     */
    private BDecimal getTaxGroupFactor(Long taxGroupId) {
        return getTaxGroupFactor(TaxEntity.findByTaxGroup(taxGroupId));
    }

    /**
     * Sums factors of the given taxes, skipping null factors and, unless the company is in VAT,
     * PDV taxes; an empty list yields zero, so the base equals the amount it is divided from.
     */
    private BDecimal getTaxGroupFactor(ArrayList<TaxEntity> taxes) {
        BDecimal total_factor = BDecimal.ZERO;

        for (TaxEntity tax : taxes) {
            if (tax.factor != null && ((tax.taxType != TaxType.PDV) || isCompanyVat)) {
                total_factor = total_factor.add(tax.factor);
            }
        }
        return total_factor;
    }

    /**
     * Only InvoiceTax rows can be empty; any other entity always gets saved.
     */
    private boolean isEmptyTaxItem(Entity entity) {
        if (!(entity instanceof InvoiceTax)) return false;
        InvoiceTax it = (InvoiceTax)entity;

        return it.base_amount == null || it.base_amount.same(BDecimal.ZERO);
    }

    @Override
    public void checkCaclulations(Invoice invoice) throws BusinessError {

        // Every comparison below passes when the absolute difference is under this tolerance.
        double tolerance = AppSettings.getRecalculationTolerance();

        BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();

        String sql;
        Cursor c;

        Log.debug(LOG, "checkCaclulations tolerance="+tolerance);

        // An invoice that was never saved has no id to query by, so it is rejected up front.
        if (invoice == null || invoice.id == null) {
            throw new BusinessError(R.string.error_invoice_not_found);
        }

        //
        // 1. Proverim ukupan iznos i sumu
        //

        SQLiteDatabase db = DbSession.getDb();
        // One row per invoice: stored net (minus fee) and gross totals beside item sums; the inner
        // join means an invoice with no items returns no row and fails the check below.
        sql = "SELECT "
                + " (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount "
                + " ,i.total_amount_with_tax invoice_amount_with_tax "
                + " ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total "
                + " ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax "
                + " ,SUM(ii.total_price_with_tax) calc_total_with_tax2 "
                + "  FROM tRA_Move i "
                + "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id "
                + " WHERE i.invoice_id=? "
                + " GROUP BY i.total_amount, i.total_amount_with_tax";
        c = db.rawQuery(sql, new String[]{""+ invoice.id});
        try {
            if (!c.moveToFirst()) {
                throw new BusinessError(R.string.error_invoice_calc_no_rows);
            }

            BDecimal invoice_amount = DbUtil.getBDecimal0(c, "invoice_amount");
            BDecimal invoice_amount_with_tax = DbUtil.getBDecimal0(c, "invoice_amount_with_tax");

            // Quantity times price sums are scaled down by the configured divisor before being
            // compared with the stored totals.
            BDecimal calc_total = DbUtil.getBDecimal0(c, "calc_total").divP(divisor);
            BDecimal calc_total_with_tax = DbUtil.getBDecimal0(c, "calc_total_with_tax").divP(divisor);
            BDecimal calc_total_with_tax2 = DbUtil.getBDecimal0(c, "calc_total_with_tax2");

            Log.debug(LOG, "invoice_amount=" + invoice_amount
                    + ", calc_total=" + calc_total
                    + ", invoice_amount_with_tax=" + invoice_amount_with_tax
                    + ", calc_total_with_tax=" + calc_total_with_tax2);

            // A net total mismatch is only logged; a gross total mismatch against the summed item
            // gross totals stops the check with an error carrying the difference.
            if (!same(invoice_amount, calc_total, tolerance)) {
                Log.warn(LOG, "price w/o tax difference in items and total: "+invoice_amount.subtract(calc_total).toPlainString());
            }
            if (!same(invoice_amount_with_tax, calc_total_with_tax2, tolerance)) {
                throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg,
                        ""+invoice_amount_with_tax.subtract(calc_total_with_tax2));
            }

        } finally {
            c.close();
        }

        // zbira davkov
        if (invoice.is_in_pdv) {
            sql = "SELECT i.total_tax \n"
                    + ",i.total_amount_with_tax - i.total_amount AS tax_calculated \n"
                    + ",sum(it.tax_amount) AS tax_from_taxes \n"
                    + "FROM tRA_Move i \n"
                    + "INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id \n"
                    + "WHERE i.invoice_id = ? \n"
                    + "GROUP BY i.invoice_id ";
            c = db.rawQuery(sql, new String[]{String.valueOf(invoice.id)});

            try {
                for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {

                    BDecimal total_tax = DbUtil.getBDecimal0(c, "total_tax");
                    BDecimal tax_calculated = DbUtil.getBDecimal0(c, "tax_calculated");
                    BDecimal tax_from_taxes = DbUtil.getBDecimal0(c, "tax_from_taxes");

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

        // 2. Payments

        String sql1 = "SELECT \n"
                + "i.total_amount_with_tax as total_amount \n"
                + ",i.paid_amount AS paid_amount \n"
                + ",sum(ipt.amount) AS payment_amount \n"
                + ",sum(coalesce(ipt.return_amount, 0)) AS return_amount \n"
                + "FROM tRA_Move i \n"
                + "INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id \n"
                + "WHERE i.invoice_id = ? \n"
                + "GROUP BY i.invoice_id ";
        // Inner join on payment rows, so an invoice without payments skips the payment checks
        // entirely.
        Cursor c1 = db.rawQuery(sql1, new String[]{String.valueOf(invoice.id)});

        try {
            for (boolean hasRow = c1.moveToFirst(); hasRow; hasRow = c1.moveToNext()) {

                BDecimal total_amount_invoice = DbUtil.getBDecimal0(c1, "total_amount");
                BDecimal paid_amount = DbUtil.getBDecimal0(c1, "paid_amount");

                BDecimal total_amount_payments = DbUtil.getBDecimal0(c1, "payment_amount");
                BDecimal total_amount_return_payments = DbUtil.getBDecimal0(c1, "return_amount");

                // On a canceled invoice with a negative total, a positive paid amount is negated
                // so it can be compared in the same sign as the payments.
                if(invoice.is_canceled && paid_amount.above(BDecimal.ZERO) && total_amount_invoice.below(BDecimal.ZERO))
                    paid_amount = paid_amount.negate();

                // Gross total must equal payments minus returned change; e.g. total 100, payments
                // 120, returns 20 passes.
                if (!same(total_amount_invoice, total_amount_payments.subtract(total_amount_return_payments), tolerance)) {
                    throw new BusinessError(R.string.error_invoice_calc_bad_invoice_types,
                            "" + total_amount_invoice.subtract(total_amount_payments.subtract(total_amount_return_payments)));
                }

                // The paid amount is compared with payments before returns are taken off.
                if (!same(total_amount_payments, paid_amount, tolerance)) {
                    throw new BusinessError(R.string.error_invoice_calc_bad_returns,
                            "" + total_amount_payments.subtract(paid_amount));
                }
            }
        } finally {
            c1.close();
        }
    }

    /**
     * Strict comparison, so a difference exactly equal to the tolerance counts as not the same.
     */
    private static boolean same(BDecimal d1, BDecimal d2, double tolerance) {
        return d1.subtract(d2).abs().below(tolerance);
    }

    @Override
    public void changeQuantityWithZeroCheck(InvoiceItem invoiceItem, BDecimal quantity) throws BusinessError {

        // Negative quantities are rejected; zero is allowed and leads to a zero line total.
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
        // Unit gross price is rounded before multiplying and the product is rounded again, so the
        // line total always comes from the rounded unit price.
        invoiceItem.quantity = quantity;
        invoiceItem.total_price_with_tax = invoiceItem.price_with_tax.roundI().multiply(quantity).roundI();
    }

    @Override
    public void changeQuantity(OrderItem orderItem, BDecimal quantity) {
        orderItem.quantity = quantity;
        orderItem.total_price_with_tax = orderItem.price_with_tax.roundI().multiply(quantity).roundI();
    }

    @Override
    public void changePriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {

        // The entered gross price is rounded once, and that rounded value is used for every check
        // and stored field below.
        BDecimal decimal = price.roundI();

        // Commission is checked twice: against the entered price here and against the discounted
        // price after the existing discount is applied.
        if (invoiceItem.original_price_commission != null && decimal.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }

        if (decimal.below(0)) {
            throw new BusinessError(R.string.error_price_below_zero);
        }

        // A missing discount is stored as zero so the multiplication below always has a factor.
        if (invoiceItem.discount_factor == null) {
            invoiceItem.discount_factor = BDecimal.ZERO;
        }

        // Example: 200 with discount factor 0.25 gives discounted gross 150.
        BDecimal price_with_tax = decimal.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).roundI();

        if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }

        invoiceItem.original_price_with_tax = decimal;
        // Both net prices are derived from their gross counterparts with the same exempt amount
        // and commission, so net and gross stay consistent for original and discounted prices.
        invoiceItem.original_price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.original_price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        invoiceItem.price_with_tax = price_with_tax;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

        invoiceItem.total_price_with_tax = price_with_tax.multiply(invoiceItem.quantity).roundI();
    }

    @Override
    public void changeDiscountedPriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
        if (price.below(0)) {
            throw new BusinessError(R.string.error_price_below_zero);
        }

        if (invoiceItem.original_price_commission != null && price.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }

        // The price is stored unrounded here, while the line total below uses its rounded value.
        invoiceItem.price_with_tax = price;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

        if (invoiceItem.original_price_with_tax.equals(BDecimal.ZERO)) {
            // To prevent dividing with the zero.
            invoiceItem.discount_factor = BDecimal.ZERO;
        } else {
            // Example: original 200 and discounted 150 give factor 1 - 150/200 = 0.25; a price
            // above the original yields a negative factor.
            invoiceItem.discount_factor = BDecimal.ONE.subtract(invoiceItem.price_with_tax.divP(invoiceItem.original_price_with_tax));
        }

        invoiceItem.total_price_with_tax = price.roundI().multiply(invoiceItem.quantity).roundI();
    }

    @Override
    public void changeDiscount(InvoiceItem invoiceItem, BDecimal discount) throws BusinessError {

        // Discount is a fraction from 0 to 1 inclusive, where 1 makes the discounted price zero.
        if (discount.below(0)) {
            throw new BusinessError(R.string.error_discount_below_zero);
        }

        if (discount.above(1)) {
            throw new BusinessError(R.string.error_discount_above_100);
        }

        // Discounted gross is derived from the original gross price, which stays unchanged; e.g.
        // 200 with 0.25 gives 150.
        BDecimal price_with_tax = invoiceItem.original_price_with_tax.multiply(BDecimal.ONE.subtract(discount)).roundI();

        if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }

        invoiceItem.discount_factor = discount;

        invoiceItem.price_with_tax = price_with_tax;
        // Net price follows from the new gross price, with the original exempt amount and
        // commission taken out first.
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

        invoiceItem.total_price_with_tax = price_with_tax.multiply(invoiceItem.quantity).roundI();
    }

    @Override
    public void recalculateVetInsurance(Invoice invoice, InvoiceVetInsurance vetInsurance) {
        // Silently does nothing when either argument is null.
        if ((invoice == null) || (vetInsurance == null)) {
            return;
        }
        // A factor that is null or outside 0 to 1 is reset to zero, which also zeroes the amount.
        if ((vetInsurance.insurance_factor == null) || vetInsurance.insurance_factor.below(BDecimal.ZERO) || vetInsurance.insurance_factor.above(BDecimal.ONE)) {
            vetInsurance.insurance_factor = BDecimal.ZERO;
        }
        // Based on the invoice's stored net total, so totals must be recalculated first for the
        // amount to match them.
        vetInsurance.insurance_amount = invoice.total_amount.multiply(vetInsurance.insurance_factor).round2();
    }

    /**
     * Takes a net price and derives both gross prices through calculatePriceWithTax, the reverse
     * direction of changePriceWithTax.
     */
    @Override
    public void changePrice(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {

        BDecimal decimal = price.roundI();

        if (decimal.below(0)) {
            throw new BusinessError(R.string.error_price_below_zero);
        }

        if (invoiceItem.discount_factor == null) {
            invoiceItem.discount_factor = BDecimal.ZERO;
        }

        // Compute updated discounted price
        BDecimal discounted_price = decimal.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).roundI();

        BDecimal price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, decimal, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        BDecimal discounted_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, discounted_price, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

        // Only the undiscounted gross price is checked against the commission; the discounted one
        // is not checked here.
        if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }

        // Todo Invoice item price with and without tax, and also with and without discount should follow same logic
        invoiceItem.original_price_with_tax = price_with_tax;
        invoiceItem.original_price = decimal;

        invoiceItem.price_with_tax = discounted_price_with_tax;
        invoiceItem.price = discounted_price;

        invoiceItem.total_price_with_tax = invoiceItem.price_with_tax.multiply(invoiceItem.quantity).roundI();
    }

    /**
     * Running per-tax totals for one recalculation, holding unrounded sums that are rounded only
     * when written to an invoice tax row.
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

        /**
         * Adds one item's base and tax to the running sums; the first item for a tax is handled by
         * the constructor instead.
         */
        public void add(BDecimal baseAmount, BDecimal taxAmount) {
            this.baseAmount = this.baseAmount.add(baseAmount);
            this.taxAmount = this.taxAmount.add(taxAmount);
        }
    }
}
