/*
 * Recomputes order and invoice totals from their items, converts single prices between net and
 * gross form, edits one item's quantity, price or discount, and checks an invoice's stored figures
 * against SQL sums over its item, tax and payment rows. The isCompanyVat flag, set once at
 * construction, decides whether taxes of type PDV count in the tax factors. The two recalculate
 * methods gather changed entities in a set and save them between DbSession.begin, success and end,
 * with the caller's commit flag passed to each. Invoice recalculation also keeps one InvoiceTax
 * row per used tax in step with per-tax sums built from every item. checkCaclulations reports any
 * gap above the configured tolerance as a BusinessError.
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

/**
 * IBillingCalculations implementation in which an item's gross total is its net times one plus the
 * summed tax factors, with a fixed fee and a fixed commission kept outside the taxed base.
 */
public class BillingPantheonB2B implements IBillingCalculations {

    private static final String LOG = "BillingPantheon";
    /**
     * Decides whether PDV taxes are applied; it is also copied into is_in_pdv on every
     * recalculated order or invoice.
     */
    private boolean isCompanyVat;

    public BillingPantheonB2B(boolean isCompanyVat) {
        this.isCompanyVat = isCompanyVat;
    }

    /**
     * Sums the items into net, gross, fee and tax totals and saves the order only when a stored
     * total is null or differs, or its is_in_pdv flag does not match.
     */
    @Override
    public void recalculateOrder(Order order, boolean commit) {
        Log.debug(LOG, "Recalculate Order math type Pantheon B2B");

        BDecimal zero = BDecimal.ZERO;
        // Entities to save inside the transaction; as a set, an entity added twice is saved once.
        Set<Entity> affected = new HashSet<Entity>();

        // Per-tax running sums keyed by the tax's rowId.
        HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<Long, TaxAcumulation>();

        BDecimal sum_no_tax = zero;
        BDecimal sum_with_tax = zero;
        BDecimal sum_fee = zero;
        BDecimal sum_tax = zero;

        for (OrderItem ii : order.getOrderItems()) {
            BDecimal quantity = ii.quantity == null ? zero : ii.quantity;
            BDecimal price_fee = ii.original_price_fee == null ? zero : ii.original_price_fee;
            BDecimal price_commission = ii.original_price_commission == null ? zero : ii.original_price_commission;

            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);
            // Without company VAT, PDV taxes are dropped from this item's list; walking backwards
            // keeps the indexes still to visit valid after a remove.
            if (!isCompanyVat) {
                for (int i = taxes.size() - 1; i >= 0; i--) {
                    if (taxes.get(i).taxType == TaxType.PDV) taxes.remove(i);
                }
            }
            // Sum of the remaining factors, e.g. 0.25 and 0.03 give 0.28.
            BDecimal totalFactor = getTaxGroupFactor(taxes);

            BDecimal item_original_price = ii.original_price;
            BDecimal price_without_tax = item_original_price.multiply(quantity);
            // discount_factor is a fraction: 0.1 on a net of 200 gives a discount of 20.
            BDecimal discount = price_without_tax.multiply(ii.discount_factor);
            // Tax is taken on the discounted net: (200 - 20) × 0.25 = 45.
            BDecimal tax_amount = price_without_tax.subtract(discount).multiply(totalFactor);
            BDecimal item_total_with_tax = ii.total_price_with_tax;
            BDecimal item_total_fee = price_fee.multiply(quantity);
            // Taxable base backed out of the stored gross total: fee and commission per unit are
            // removed, then the rest is divided by one plus the factor, e.g. (125 - 2 × (5 + 0)) /
            // 1.25 = 92.
            BDecimal item_base = item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission))).divC(BigDecimal.ONE.add(totalFactor));

            BDecimal item_total = price_without_tax.subtract(discount);

            sum_no_tax = sum_no_tax.add(item_total);
            sum_with_tax = sum_with_tax.add(item_total_with_tax);
            sum_fee = sum_fee.add(item_total_fee);
            sum_tax = sum_tax.add(tax_amount);

            // collect tax amounts
            for (TaxEntity t : taxes) {
                TaxAcumulation ta = taxAcumulations.get(t.rowId);
                if (ta == null) {
                    taxAcumulations.put(t.rowId, new TaxAcumulation(t, item_base, item_base.multiply(t.factor)));
                } else {
                    ta.add(item_base, item_base.multiply(t.factor));
                }
            }
        }

        // Rounding to two decimals happens only after summing, so per-item fractions do not pile
        // up as rounding errors.
        sum_with_tax = sum_with_tax.round2();
        sum_no_tax = sum_no_tax.round2();
        sum_fee = sum_fee.round2();
        sum_tax = sum_tax.round2();

        if (order.total_amount_with_tax == null || order.total_amount == null || order.total_amount_fee == null || order.total_tax == null
                || !order.total_amount_with_tax.same(sum_with_tax) || !order.total_amount.same(sum_no_tax) || !order.total_amount_fee.same(sum_fee) || !order.total_tax.same(sum_tax) || order.is_in_pdv != isCompanyVat) {
            order.total_amount_with_tax = sum_with_tax;
            order.total_amount = sum_no_tax;
            order.total_amount_fee = sum_fee;
            order.total_tax = sum_tax;
            order.is_in_pdv = isCompanyVat;
            order.save();

            affected.add(order);
        }

        // end runs in finally, so the session is closed even when a save throws; success is
        // reached only after every save returned.
        DbSession.begin(commit);
        try {
            for (Entity entity : affected) {
                entity.save();
            }
            DbSession.success(commit);
        } finally {
            DbSession.end(commit);
        }
    }

    /**
     * Refuses canceled invoices and fiscalized ones (jir_code set), then repeats the per-item math
     * of recalculateOrder and also updates the vet insurance amount and the invoice's per-tax
     * rows.
     */
    @Override
    public void recalculateInvoice(Invoice invoice, boolean commit) {
        if (invoice.is_canceled)
            throw new RuntimeException("Cannot recalculate canceled invoice");
        if (invoice.jir_code != null)
            throw new RuntimeException("Cannot recalculate fiscalized invoice");

        Log.debug(LOG, "Recalculate Invoice math type Pantheon B2B");

        // The returned collections are discarded here; only the calls themselves matter before the
        // work below.
        invoice.getInvoiceItems();
        invoice.getInvoiceTaxes();
        invoice.getPaymentTypes();

        BDecimal zero = BDecimal.ZERO;
        Set<Entity> affected = new HashSet<Entity>();

        HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<Long, TaxAcumulation>();

        BDecimal sum_no_tax = zero;
        BDecimal sum_with_tax = zero;
        BDecimal sum_fee = zero;
        BDecimal sum_tax = zero;

        for (InvoiceItem ii : invoice.getInvoiceItems()) {
            BDecimal quantity = ii.quantity == null ? zero : ii.quantity;
            BDecimal price_fee = ii.original_price_fee == null ? zero : ii.original_price_fee;
            BDecimal price_commission = ii.original_price_commission == null ? zero : ii.original_price_commission;

            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);
            if (!isCompanyVat) {
                for (int i = taxes.size() - 1; i >= 0; i--) {
                    if (taxes.get(i).taxType == TaxType.PDV) taxes.remove(i);
                }
            }
            BDecimal totalFactor = getTaxGroupFactor(taxes);

            BDecimal item_original_price = ii.original_price;
            BDecimal price_without_tax = item_original_price.multiply(quantity);
            BDecimal discount = price_without_tax.multiply(ii.discount_factor);
            BDecimal tax_amount = price_without_tax.subtract(discount).multiply(totalFactor);
            BDecimal item_total_with_tax = ii.total_price_with_tax;
            BDecimal item_total_fee = price_fee.multiply(quantity);
            BDecimal item_base = item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission))).divC(BigDecimal.ONE.add(totalFactor));
            BDecimal item_total = price_without_tax.subtract(discount);


            sum_no_tax = sum_no_tax.add(item_total);
            sum_with_tax = sum_with_tax.add(item_total_with_tax);
            sum_fee = sum_fee.add(item_total_fee);
            sum_tax = sum_tax.add(tax_amount);

            // collect tax amounts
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
        sum_tax = sum_tax.round2();

        // Insurance is the rounded net total times the factor, e.g. 180 × 0.05 = 9, and a null
        // factor gives zero; the row is saved only when the value changed.
        InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
        if (vetInsurance != null) {
            BDecimal insurance_amount = BDecimal.ZERO;
            if (vetInsurance.insurance_factor != null)
                insurance_amount = sum_no_tax.multiply(vetInsurance.insurance_factor);
            if (!insurance_amount.same(vetInsurance.insurance_amount)) {
                vetInsurance.insurance_amount = insurance_amount;
                affected.add(vetInsurance);
            }
        }

        // Unlike orders, the invoice is not saved here; it is only queued for the transaction
        // below.
        if (invoice.total_amount_with_tax == null || invoice.total_amount == null || invoice.total_amount_fee == null || invoice.total_tax == null
                || !invoice.total_amount_with_tax.same(sum_with_tax) || !invoice.total_amount.same(sum_no_tax) || !invoice.total_amount_fee.same(sum_fee) || !invoice.total_tax.same(sum_tax) || invoice.is_in_pdv != isCompanyVat) {
            invoice.total_amount_with_tax = sum_with_tax;
            invoice.total_amount = sum_no_tax;
            invoice.total_amount_fee = sum_fee;
            invoice.total_tax = sum_tax;
            invoice.is_in_pdv = isCompanyVat;

            affected.add(invoice);
        }

        // update taxes
        ArrayList<TaxEntity> taxes = TaxEntity.findAll();
        // Reconciles every defined tax with the invoice: a tax no longer used gets zero amounts, a
        // newly used one gets a new InvoiceTax row with a fresh uid, and a used one is updated
        // when its base or tax amount differs.
        for (TaxEntity t : taxes) {
            TaxAcumulation newTax = taxAcumulations.get(t.rowId);
            InvoiceTax oldTax = findTaxFromInvoiceTax(t.rowId, invoice.getInvoiceTaxes());
            if (newTax == null && oldTax != null) {
                // A zero base makes isEmptyTaxItem true, so the transaction loop deletes this row.
                oldTax.base_amount = zero;
                oldTax.tax_amount = zero;
                affected.add(oldTax);
            } else if (newTax != null && oldTax == null) {
                InvoiceTax it = new InvoiceTax();
                it.invoice_tax_uid = Format.getNewUid();
                it.tax_id = newTax.tax.rowId;
                it.tax_amount = newTax.taxAmount.round2();
                it.base_amount = newTax.baseAmount.round2();
                it.invoice_id = invoice.id;
                affected.add(it);
            } else if (newTax != null && (!newTax.baseAmount.same(oldTax.base_amount) || !newTax.taxAmount.same(oldTax.tax_amount))) {
                oldTax.base_amount = newTax.baseAmount.round2();
                oldTax.tax_amount = newTax.taxAmount.round2();
                affected.add(oldTax);
            }
        }

        DbSession.begin(commit);
        try {
            for (Entity entity : affected) {
                // Empty tax rows are dropped from the invoice's SparseArray by id and deleted from
                // the database only if they have an id; a new row that rounds to zero base is
                // never stored.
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
                    // A new InvoiceTax has no id until save, and the id it then carries becomes
                    // its key in the invoice's SparseArray.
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
     * The SparseArray is keyed by row id, not tax id, so this scans linearly and returns the first
     * row with the given tax_id, or null.
     */
    private InvoiceTax findTaxFromInvoiceTax(Long taxId, SparseArray<InvoiceTax> invoiceTaxes) {
        for (int i = 0; i < invoiceTaxes.size(); i++) {
            InvoiceTax it = invoiceTaxes.get(invoiceTaxes.keyAt(i));
            if (it.tax_id.equals(taxId)) return it;
        }
        return null;
    }

    @Override
    public BDecimal calculatePriceWithTax(long tax_group_id, BDecimal price, BDecimal exempt_amount, BDecimal price_commission) {
        if (price_commission == null) price_commission = BDecimal.ZERO;

        BDecimal total_factor = getTaxGroupFactor(tax_group_id);
        BDecimal base = price.subtract(exempt_amount);
        BDecimal commission = base.multiply(new BDecimal(1).add(total_factor));
        return price_commission.add(commission).add(exempt_amount).roundI();
    }

    @Override
    public BDecimal calculatePrice(long tax_group_id, BDecimal price_with_tax, BDecimal exempt_amount, BDecimal price_commission) {
        if (price_commission == null) price_commission = BDecimal.ZERO;

        BDecimal total_factor = getTaxGroupFactor(tax_group_id);
        BDecimal commission = price_with_tax.subtract(exempt_amount).subtract(price_commission);
        BDecimal base = commission.divC(BDecimal.ONE.add(total_factor));
        return base.add(exempt_amount).roundI();
    }

    /**
     * Loads the group's taxes and applies the same PDV rule as the list overload.
     */
    private BDecimal getTaxGroupFactor(Long taxGroupId) {
        return getTaxGroupFactor(TaxEntity.findByTaxGroup(taxGroupId));
    }

    /**
     * Skips taxes with a null factor and counts PDV taxes only when isCompanyVat is set; an empty
     * list gives zero, so net and gross are equal.
     */
    private BDecimal getTaxGroupFactor(ArrayList<TaxEntity> taxes) {
        BDecimal total_factor = BDecimal.ZERO;
        for (TaxEntity tax : taxes) {
            if ((tax.factor != null) && (tax.taxType != TaxType.PDV || isCompanyVat))
                total_factor = total_factor.add(tax.factor);
        }

        return total_factor;
    }

    /**
     * Only InvoiceTax rows whose base is null or zero count as empty; every other entity is saved.
     */
    private boolean isEmptyTaxItem(Entity entity) {
        if (!(entity instanceof InvoiceTax)) return false;
        InvoiceTax it = (InvoiceTax) entity;
        return (it.base_amount == null || it.base_amount.same(BDecimal.ZERO));
    }

    @Override
    public void checkCaclulations(Invoice invoice) throws BusinessError {
        // Tolerance comes from app settings; the divisor scales the quantity × price sums computed
        // in SQL.
        double tolerance = AppSettings.getRecalculationTolerance();
        BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();

        Log.debug(LOG, "checkCaclulations tolerance=" + tolerance);

        // Without an id there is no row to query, so it fails before touching the database.
        if (invoice == null || invoice.id == null)
            throw new BusinessError(R.string.error_invoice_not_found);
        SQLiteDatabase db = DbSession.getDb();
        String sql;

        // checking totals
        sql =
                "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount" +
                        "      ,i.total_amount_with_tax invoice_amount_with_tax" +
                        "      ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total" +
                        "       ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax" +
                        "       ,SUM(ii.total_price_with_tax) calc_total_with_tax2" +
                        "   FROM tRA_Move i" +
                        "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
                        "  WHERE i.invoice_id=?" +
                        "  GROUP BY i.total_amount, i.total_amount_with_tax";

        // The join with items means an invoice without items yields no row, which is reported as
        // an error.
        Cursor c = db.rawQuery(sql, new String[]{"" + invoice.id});
        try {
            if (!c.moveToFirst()) {
                throw new BusinessError(R.string.error_invoice_calc_no_rows);
            }

            BDecimal invoice_amount = DbUtil.getBDecimal0(c, "invoice_amount");    // bez poreza i bez fee
            BDecimal invoice_amount_with_tax = DbUtil.getBDecimal0(c, "invoice_amount_with_tax");

            // Only the SQL quantity × price sums are divided by the divisor; the stored total and
            // the summed total_price_with_tax are used as read.
            BDecimal calc_total = DbUtil.getBDecimal0(c, "calc_total").divP(divisor);    // bez poreza i bez fee
            BDecimal calc_total_with_tax = DbUtil.getBDecimal0(c, "calc_total_with_tax").divP(divisor);
            BDecimal calc_total_with_tax2 = DbUtil.getBDecimal0(c, "calc_total_with_tax2");

            Log.debug(LOG, "invoice_amount=" + invoice_amount + ", calc_total=" + calc_total
                    + ", invoice_amount_with_tax=" + invoice_amount_with_tax + ", calc_total_with_tax=" + calc_total_with_tax2);

            // A net mismatch is only logged, while a gross mismatch against the summed item totals
            // throws.
            if (!same(invoice_amount, calc_total, tolerance))
                Log.warn(LOG, "price w/o tax difference in items and total: " + invoice_amount.subtract(calc_total).toPlainString());
            if (!same(invoice_amount_with_tax, calc_total_with_tax2, tolerance))
                throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + invoice_amount_with_tax.subtract(calc_total_with_tax2));


        } finally {
            c.close();
        }

        // checking taxes
        if (invoice.is_in_pdv) {
            // Compares total_tax with gross minus net and with the sum of tax rows; the inner join
            // gives no row when the invoice has no tax rows, and then nothing is checked.
            sql =
                    "SELECT i.total_tax" +
                            "    ,i.total_amount_with_tax - i.total_amount AS tax_calculated" +
                            "    ,sum(it.tax_amount) AS tax_from_taxes" +
                            " FROM tRA_Move i" +
                            " INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id" +
                            " WHERE i.invoice_id = ?" +
                            " GROUP BY i.invoice_id ";

            c = db.rawQuery(sql, new String[]{String.valueOf(invoice.id)});
            try {
                for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
                    BDecimal total_tax = DbUtil.getBDecimal0(c, "total_tax");
                    BDecimal tax_calculated = DbUtil.getBDecimal0(c, "tax_calculated");
                    BDecimal tax_from_taxes = DbUtil.getBDecimal0(c, "tax_from_taxes");

                    if (!same(total_tax, tax_calculated, tolerance)) {
                        throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + total_tax.subtract(tax_calculated));
                    }
                    if (!same(total_tax, tax_from_taxes, tolerance)) {
                        throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + total_tax.subtract(tax_from_taxes));
                    }
                }
            } finally {
                c.close();
            }
        }

        // checking payments
        String sql_cumulate =
                "SELECT i.total_amount_with_tax as total_amount" +
                        "    ,i.paid_amount AS paid_amount" +
                        "    ,sum(ipt.amount) AS payment_amount" +
                        "    ,sum(coalesce(ipt.return_amount, 0)) AS return_amount" +
                        " FROM tRA_Move i" +
                        " INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                        " WHERE i.invoice_id = ?" +
                        " GROUP BY i.invoice_id ";

        // Payment check; the inner join skips it for an invoice with no payment rows.
        Cursor c1 = db.rawQuery(sql_cumulate, new String[]{String.valueOf(invoice.id)});
        try {
            for (boolean hasRow = c1.moveToFirst(); hasRow; hasRow = c1.moveToNext()) {
                BDecimal total_amount_invoice = DbUtil.getBDecimal0(c1, "total_amount");
                BDecimal paid_amount = DbUtil.getBDecimal0(c1, "paid_amount");
                BDecimal total_amount_payments = DbUtil.getBDecimal0(c1, "payment_amount");
                BDecimal total_amount_return_payments = DbUtil.getBDecimal0(c1, "return_amount");

                // A canceled invoice with a negative total but positive paid amount has its paid
                // amount negated so the signs line up.
                if (invoice.is_canceled && paid_amount.above(BDecimal.ZERO) && total_amount_invoice.below(BDecimal.ZERO))
                    paid_amount = paid_amount.negate();

                // The total must match payments minus returns, e.g. total 100, paid 120, returned
                // 20 gives 100.
                if (!same(total_amount_invoice, total_amount_payments.subtract(total_amount_return_payments), tolerance)) {
                    throw new BusinessError(R.string.error_invoice_calc_bad_invoice_types, "" + total_amount_invoice.subtract(total_amount_payments.subtract(total_amount_return_payments)));
                }

                // The summed payment amounts must also match the invoice's paid_amount.
                if (!same(total_amount_payments, paid_amount, tolerance))
                    throw new BusinessError(R.string.error_invoice_calc_bad_returns, "" + total_amount_payments.subtract(paid_amount));
            }
        } finally {
            c1.close();
        }
    }

    /**
     * Strict comparison: with tolerance 0.01 a difference of exactly 0.01 counts as different.
     */
    private static boolean same(BDecimal d1, BDecimal d2, double tolerance) {
        return d1.subtract(d2).abs().below(tolerance);
    }

    @Override
    public void changeQuantityWithZeroCheck(InvoiceItem invoiceItem, BDecimal quantity) throws BusinessError {
        if (quantity.below(0))
            throw new BusinessError(R.string.error_quantity_below_zero);
        else
            changeQuantity(invoiceItem, quantity);
    }

    @Override
    public void changeQuantityWithZeroCheck(OrderItem orderItem, BDecimal quantity) throws BusinessError {
        if (quantity.below(0))
            throw new BusinessError(R.string.error_quantity_below_zero);
        else
            changeQuantity(orderItem, quantity);
    }

    @Override
    public void changeQuantity(InvoiceItem invoiceItem, BDecimal quantity) {
        invoiceItem.quantity = quantity;
        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(invoiceItem.tax_group_id);
        BDecimal totalFactor = getTaxGroupFactor(taxes);
        invoiceItem.total_price_with_tax = invoiceItem.original_price.multiply(invoiceItem.quantity).multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).multiply(BigDecimal.ONE.add(totalFactor));

    }

    @Override
    public void changeQuantity(OrderItem orderItem, BDecimal quantity) {
        orderItem.quantity = quantity;
        orderItem.total_price_with_tax = orderItem.original_price_with_tax.multiply(orderItem.quantity).multiply(BDecimal.ONE.subtract(orderItem.discount_factor)).round2();
    }

    @Override
    public void changePriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
        price = price.roundI();
        if (invoiceItem.original_price_commission != null && price.below(invoiceItem.original_price_commission))
            throw new BusinessError(R.string.error_price_below_commision_price);
        if (price.below(0))
            throw new BusinessError(R.string.error_price_below_zero);

        // discount_factor is defaulted before its first use here, so a null never reaches the
        // multiplications.
        if (invoiceItem.discount_factor == null) invoiceItem.discount_factor = BDecimal.ZERO;
        BDecimal price_with_tax = price.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor));
        if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission))
            throw new BusinessError(R.string.error_price_below_commision_price);

        invoiceItem.original_price_with_tax = price;
        // Net prices are derived from the gross ones with the same exempt amount and commission,
        // and the total is then rebuilt from the new net price.
        invoiceItem.original_price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.original_price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

        invoiceItem.price_with_tax = price_with_tax;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(invoiceItem.tax_group_id);
        BDecimal totalFactor = getTaxGroupFactor(taxes);
        invoiceItem.total_price_with_tax = invoiceItem.original_price.multiply(invoiceItem.quantity).multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).multiply(BigDecimal.ONE.add(totalFactor));
    }

    @Override
    public void changeDiscountedPriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
        if (price.below(0))
            throw new BusinessError(R.string.error_price_below_zero);

        if (invoiceItem.original_price_commission != null && price.below(invoiceItem.original_price_commission))
            throw new BusinessError(R.string.error_price_below_commision_price);

        invoiceItem.price_with_tax = price;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

        if (invoiceItem.original_price_with_tax.equals(BDecimal.ZERO))
            invoiceItem.discount_factor = BDecimal.ZERO;
        else
            invoiceItem.discount_factor = BDecimal.ONE.subtract(invoiceItem.price_with_tax.divP(invoiceItem.original_price_with_tax));

        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(invoiceItem.tax_group_id);
        BDecimal totalFactor = getTaxGroupFactor(taxes);
        invoiceItem.total_price_with_tax = invoiceItem.original_price.multiply(invoiceItem.quantity).multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).multiply(BigDecimal.ONE.add(totalFactor));
    }

    @Override
    public void changeDiscount(InvoiceItem invoiceItem, BDecimal discount) throws BusinessError {
        if (discount.below(0))
            throw new BusinessError(R.string.error_discount_below_zero);

        if (discount.above(1))
            throw new BusinessError(R.string.error_discount_above_100);

        BDecimal price_with_tax = invoiceItem.original_price_with_tax.multiply(BDecimal.ONE.subtract(discount));
        if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }

        invoiceItem.discount_factor = discount;
        invoiceItem.price_with_tax = price_with_tax;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

        ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(invoiceItem.tax_group_id);
        BDecimal totalFactor = getTaxGroupFactor(taxes);
        invoiceItem.total_price_with_tax = invoiceItem.original_price.multiply(invoiceItem.quantity).multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor)).multiply(BigDecimal.ONE.add(totalFactor));
    }

    @Override
    public void recalculateVetInsurance(Invoice invoice, InvoiceVetInsurance vetInsurance) {
        if (invoice != null && vetInsurance != null) {
            if (vetInsurance.insurance_factor == null || vetInsurance.insurance_factor.below(BDecimal.ZERO) || vetInsurance.insurance_factor.above(BDecimal.ONE))
                vetInsurance.insurance_factor = BDecimal.ZERO;
            vetInsurance.insurance_amount = invoice.total_amount.multiply(vetInsurance.insurance_factor).round2();
        }
    }

    @Override
    public void changePrice(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
        price = price.roundI();
        if (price.below(0)) throw new BusinessError(R.string.error_price_below_zero);
        // A null discount is treated as zero here, before the field itself is defaulted further
        // down.
        BDecimal discounted_price = price.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor != null ? invoiceItem.discount_factor : BDecimal.ZERO));
        BDecimal price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, price, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        BDecimal discounted_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, discounted_price, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }

        if (invoiceItem.discount_factor == null) invoiceItem.discount_factor = BDecimal.ZERO;
        invoiceItem.original_price_with_tax = price_with_tax;
        invoiceItem.original_price = price;
        invoiceItem.price_with_tax = discounted_price_with_tax;
        invoiceItem.price = discounted_price;
        BDecimal total_price = discounted_price.multiply(invoiceItem.quantity);
        // The total is computed on the whole line: with net 90 and quantity 2, the net 180 is
        // taxed with the exempt amount and commission each multiplied by 2.
        invoiceItem.total_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, total_price, invoiceItem.getOriginalExemptAmount().multiply(invoiceItem.quantity),
                Format.getSafe(invoiceItem.original_price_commission).multiply(invoiceItem.quantity));

    }

    /**
     * Running base and tax sums for one tax across all items; they stay unrounded until written to
     * an InvoiceTax row.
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
         * Adds one item's base and its tax to the running sums.
         */
        public void add(BDecimal baseAmount, BDecimal taxAmount) {
            this.baseAmount = this.baseAmount.add(baseAmount);
            this.taxAmount = this.taxAmount.add(taxAmount);
        }
    }
}
