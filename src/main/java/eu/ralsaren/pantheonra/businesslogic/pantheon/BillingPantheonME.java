/*
 * Computes and stores money totals for orders and invoices, and adjusts single items when their
 * quantity, price or discount changes. Each item's net base is worked back from its stored gross
 * total: the per-unit fee and commission are taken off, and the rest is divided by one plus the
 * summed factors of its tax group. The isCompanyVat flag set at construction decides whether PDV
 * taxes count in the factors and tax lists, and it is copied onto the recalculated order or
 * invoice. Recalculation first collects the changed entities and then saves them together inside
 * one DbSession block. checkCaclulations is separate: it re-reads the stored rows with SQL and
 * compares them within a configured tolerance.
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
 * Računanje s tri iznosa:
 * base_amount = amount - exempt_amount
 * amount = item_base_price * quantity
 * exempt_amount = item_exempt_amount * qty (qty može biti negativan !)
 * recalculate invoice, dokument i stavke
 */
public class BillingPantheonME implements IBillingCalculations {
    private static final String LOG = "BillingPantheonME";

    /**
     * When false, PDV taxes are dropped from every tax group, so items are taxed only by their
     * other taxes, and false is written to is_in_pdv of recalculated orders and invoices.
     */
    private boolean isCompanyVat;


    public BillingPantheonME(boolean isCompanyVat) {
        this.isCompanyVat = isCompanyVat;
    }

    /**
     * Rebuilds the order's gross, net, fee and tax totals from its items. The order is saved only
     * when a total is missing or when a total or the VAT flag differs from what the order holds.
     * The commit flag is passed to DbSession for begin, success and end.
     */
    @Override
    public void recalculateOrder(final Order order, boolean commit) {
        Log.debug(LOG, "Recalculate Order math type Pantheon");

        BDecimal zero = BDecimal.ZERO;
        final Set<Entity> affected = new HashSet<>();
        final HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<>();

        BDecimal sum_no_tax = zero, sum_with_tax = zero, sum_fee = zero;

        for (OrderItem ii : order.getOrderItems()) {
            //iznos osnovice
            BDecimal price_fee, price_commission, item_base, total_factor,
                    item_total, item_total_fee, item_total_with_tax, quantity;

            // A missing quantity, fee or commission counts as zero; total_price_with_tax gets no
            // such default and is used as it is.
            quantity = ii.quantity == null ? zero : ii.quantity;
            price_fee = ii.original_price_fee == null ? zero : ii.original_price_fee;
            price_commission = ii.original_price_commission == null ? zero : ii.original_price_commission;
            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);
            // Walking backwards lets remove(i) drop entries without skipping the element that
            // slides into the freed slot.
            if (!isCompanyVat) {
                for (int i = taxes.size() - 1; i >= 0; --i) {
                    if (taxes.get(i).taxType == TaxType.PDV) taxes.remove(i);
                }
            }
            total_factor = getTaxGroupFactor(taxes);
            item_total_with_tax = ii.total_price_with_tax;
            item_total_fee = price_fee.multiply(quantity);
            // Example: total 258, quantity 2, fee 1, commission 3 and factor 0.25 give (258 -
            // 2*(1+3)) / 1.25 = 200 as base, and item_total is 200 + 2 = 202. The commission
            // counts in the gross but in neither the base nor the net.
            item_base = item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission)))
                    .divC(BigDecimal.ONE.add(total_factor));

            item_total = item_base.add(item_total_fee);

            // Unrounded item amounts are summed here and rounded once at the end, whereas
            // recalculateInvoice rounds each item's net before adding it.
            sum_no_tax = sum_no_tax.add(item_total);
            sum_with_tax = sum_with_tax.add(item_total_with_tax);
            sum_fee = sum_fee.add(item_total_fee);

            for (TaxEntity t : taxes) {
                TaxAcumulation ta = taxAcumulations.get(t.rowId);
                if (ta == null) {
                    // The first item for a tax seeds its entry with a rounded base, and later
                    // items add their unrounded base. Each item's tax share is rounded to two
                    // places before it is summed.
                    taxAcumulations.put(t.rowId, new TaxAcumulation(t, item_base.round2(), item_base.multiply(t.factor).round2()));
                } else {
                    ta.add(item_base, item_base.multiply(t.factor).round2());
                }
            }
        }

        sum_with_tax = sum_with_tax.round2();
        sum_no_tax = sum_no_tax.round2();
        sum_fee = sum_fee.round2();
        // Tax is whatever separates gross from net, so commission ends up in sum_tax too. With the
        // example above it is 258 - 202 = 56, that is 50 of tax plus 6 of commission.
        BDecimal sum_tax = sum_with_tax.subtract(sum_no_tax);

        // A null total or any mismatch, tested with same, forces an update, so an order with no
        // totals yet is always filled in.
        if (order.total_amount_with_tax == null || order.total_amount == null || order.total_amount_fee == null || order.total_tax == null
                || !order.total_amount_with_tax.same(sum_with_tax) || !order.total_amount.same(sum_no_tax)
                || !order.total_amount_fee.same(sum_fee) || !order.total_tax.same(sum_tax)
                || order.is_in_pdv != isCompanyVat) {
            order.total_amount_with_tax = sum_with_tax;
            order.total_amount = sum_no_tax;
            order.total_amount_fee = sum_fee;
            order.total_tax = sum_tax;
            order.is_in_pdv = isCompanyVat;
            order.save();
            affected.add(order);
        }

        // success is reached only if every save returns, and end runs in finally even when a save
        // throws.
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
     * Uvijek se izracuna nova osnovica iz cijene, sto omogucava negativne kolicine ako je zelja korisnika
     */
    @Override
    public void recalculateInvoice(final Invoice invoice, boolean commit) {
        // Canceled invoices and those that already carry a jir_code are rejected with a
        // RuntimeException before anything is read or changed.
        if (invoice.is_canceled) throw new RuntimeException("Cannot recalculate canceled invoice");
        if (invoice.jir_code != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }

        Log.debug(LOG, "Recalculate Invoice math type Pantheon");

        //dohvat svih invoiceItems sa uplitajući za tax_group_id i item-a
        invoice.getInvoiceItems();
        invoice.getInvoiceTaxes();
        invoice.getPaymentTypes();
        BDecimal zero = BDecimal.ZERO;
        final Set<Entity> affected = new HashSet<>();
        final HashMap<Long, TaxAcumulation> taxAcumulations = new HashMap<>();

        BDecimal sum_no_tax = zero, sum_with_tax = zero, sum_fee = zero;

        for (InvoiceItem ii : invoice.getInvoiceItems()) {
            //iznos osnovice
            BDecimal price_fee, price_commission, item_base, total_factor,
                    item_total, item_total_fee, item_total_with_tax, quantity;

            quantity = ii.quantity == null ? zero : ii.quantity;
            price_fee = ii.original_price_fee == null ? zero : ii.original_price_fee;
            price_commission = ii.original_price_commission == null ? zero : ii.original_price_commission;
            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(ii.tax_group_id);
            if (!isCompanyVat) {
                for (int i = taxes.size() - 1; i >= 0; --i) {
                    if (taxes.get(i).taxType == TaxType.PDV) taxes.remove(i);
                }
            }
            total_factor = getTaxGroupFactor(taxes);
            item_total_with_tax = ii.total_price_with_tax;
            item_total_fee = price_fee.multiply(quantity);
            item_base = item_total_with_tax.subtract(quantity.multiply(price_fee.add(price_commission)))
                    .divC(BigDecimal.ONE.add(total_factor));

            item_total = item_base.add(item_total_fee);

            // Each item's net is rounded before it is added, so the invoice net is the sum of
            // rounded item nets.
            sum_no_tax = sum_no_tax.add(item_total.round2());
            sum_with_tax = sum_with_tax.add(item_total_with_tax);
            sum_fee = sum_fee.add(item_total_fee);

            for (TaxEntity t : taxes) {
                TaxAcumulation ta = taxAcumulations.get(t.rowId);
                if (ta == null) {
                    taxAcumulations.put(t.rowId, new TaxAcumulation(t, item_base.round2(), item_base.multiply(t.factor).round2()));
                } else {
                    ta.add(item_base, item_base.multiply(t.factor).round2());
                }
            }
        }

        // Gross and fee are rounded once after summing. The net was already built from rounded
        // items, so rounding it again changes nothing more.
        sum_with_tax = sum_with_tax.round2();
        sum_no_tax = sum_no_tax.round2();
        sum_fee = sum_fee.round2();
        BDecimal sum_tax = sum_with_tax.subtract(sum_no_tax);

        // Insurance applies its factor to sum_no_tax, which includes fees. The amount is not
        // rounded here, unlike in recalculateVetInsurance, and the insurance is queued for saving
        // only when the amount changed.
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

        //ukupni račun
        if (invoice.total_amount_with_tax == null || invoice.total_amount == null || invoice.total_amount_fee == null || invoice.total_tax == null
                || !invoice.total_amount_with_tax.same(sum_with_tax) || !invoice.total_amount.same(sum_no_tax)
                || !invoice.total_amount_fee.same(sum_fee) || !invoice.total_tax.same(sum_tax)
                || invoice.is_in_pdv != isCompanyVat) {
            // Unlike recalculateOrder, the invoice is only queued in affected and is saved inside
            // the DbSession block.
            invoice.total_amount_with_tax = sum_with_tax;
            invoice.total_amount = sum_no_tax;
            invoice.total_amount_fee = sum_fee;
            invoice.total_tax = sum_tax;
            invoice.is_in_pdv = isCompanyVat;
            affected.add(invoice);
        }
        //relativno pregledati sve taxes i invoiceTaxes -> kupiti novi skup za spremanje
        ArrayList<TaxEntity> taxes = TaxEntity.findAll();
        for (TaxEntity t : taxes) {
            TaxAcumulation newTax = taxAcumulations.get(t.rowId);
            InvoiceTax oldTax = findTaxFromInvoiceTax(t.rowId, invoice.getInvoiceTaxes());
            if (newTax == null && oldTax != null) {
                oldTax.base_amount = BDecimal.ZERO;
                oldTax.tax_amount = BDecimal.ZERO;
                affected.add(oldTax);
            } else if (newTax != null && oldTax == null) {
                // A new row has no id yet. The save loop recognizes it by that, saves it, and then
                // adds it to the invoice's SparseArray.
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
                // An InvoiceTax whose base is null or zero is taken out of the invoice's
                // SparseArray, matched by id, and deleted if it was ever stored. A new one with a
                // zero base matches nothing, is skipped and is never saved.
                if (isEmptyTaxItem(entity)) {
                    //remove empty tax from invoice and database
                    for (int i = 0; i < invoice.getInvoiceTaxes().size(); i++) {
                        if (invoice.getInvoiceTaxes().valueAt(i) != null && invoice.getInvoiceTaxes().valueAt(i).id.equals(entity.id)) {
                            invoice.getInvoiceTaxes().removeAt(i);
                            break;
                        }
                    }
                    if (entity.id != null) entity.delete();
                    continue;
                } else if (entity instanceof InvoiceTax && entity.id == null) {
                    entity.save();
                    // The new row is keyed by the id that save just assigned, narrowed with
                    // intValue to fit the int keys of SparseArray.
                    invoice.getInvoiceTaxes().put(entity.id.intValue(), (InvoiceTax) entity);
                } else {
                    entity.save();
                }
            }
            DbSession.success(commit);
        } finally {
            DbSession.end(commit);
        }
    }

    /**
     * Scans the taxes by position and returns the first whose tax_id equals taxId, or null when
     * none does. Each call is linear in the number of stored taxes.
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
     * Turns a net unit price into a gross price. Only the part above exempt_amount is taxed, and
     * the commission and exempt amount are added untaxed. Example: price 100, exempt 20,
     * commission 5 and factor 0.25 give 5 + 80 * 1.25 + 20 = 125 before roundI. A null commission
     * counts as zero, but exempt_amount gets no such default.
     */
    @Override
    public BDecimal calculatePriceWithTax(long tax_group_id, BDecimal price, BDecimal exempt_amount, BDecimal price_commission) {
        if (price_commission == null) price_commission = BDecimal.ZERO;
        BDecimal total_factor = getTaxGroupFactor(tax_group_id);

        //price_commission & exempt_price are included in base_price
        //price_commission & exempt_price rate doesn't apply on tax !
        //price_with_tax_and_commision = price_commission + (base_price * (1 + total_tax_factor))
        BDecimal base = price.subtract(exempt_amount);
        BDecimal comision = base.multiply(new BDecimal(1).add(total_factor));
        return price_commission.add(comision).add(exempt_amount).roundI();
    }

    @Override
    public BDecimal calculatePrice(long tax_group_id, BDecimal price_with_tax, BDecimal exempt_amount, BDecimal price_commission) {
        if (price_commission == null) price_commission = BDecimal.ZERO;
        BDecimal total_factor = getTaxGroupFactor(tax_group_id);

        BDecimal comision = price_with_tax.subtract(exempt_amount).subtract(price_commission);
        BDecimal base = comision.divC(BDecimal.ONE.add(total_factor));
        return base.add(exempt_amount).roundI();
    }

    private BDecimal getTaxGroupFactor(Long taxGroupId) {
        final ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(taxGroupId);
        return getTaxGroupFactor(taxes);
    }

    /**
     * Adds up the factors of the given taxes, skipping taxes with no factor and, when the company
     * is not in VAT, PDV taxes. An empty list gives zero. Callers that already removed PDV taxes
     * get the same sum.
     */
    private BDecimal getTaxGroupFactor(ArrayList<TaxEntity> taxes) {
        BDecimal total_factor = BDecimal.ZERO;
        for (TaxEntity tax : taxes) {
            if (tax.factor != null && (tax.taxType != TaxType.PDV || isCompanyVat)) {//osim PDV ako je neobveznik PDV
                total_factor = total_factor.add(tax.factor);
            }
        }
        return total_factor;
    }

    /**
     * True only for an InvoiceTax whose base is null or zero; its tax amount is not checked.
     */
    private boolean isEmptyTaxItem(Entity entity) {
        if (!(entity instanceof InvoiceTax)) return false;
        InvoiceTax it = (InvoiceTax) entity;
        return (it.base_amount == null || it.base_amount.same(BDecimal.ZERO));
    }

    /**
     * Cross-checks the stored totals of a saved invoice with three SQL queries, using the
     * tolerance from settings. A mismatch in the net only logs a warning. Mismatches in the gross,
     * tax or payments throw BusinessError with the difference as its argument.
     */
    @Override
    public void checkCaclulations(Invoice invoice) throws BusinessError {
        final double tolerance = AppSettings.getRecalculationTolerance();
        final BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();

        Log.debug(LOG, "checkCaclulations tolerance=" + tolerance);

        if (invoice == null || invoice.id == null) {
            throw new BusinessError(R.string.error_invoice_not_found);
        }

        SQLiteDatabase db = DbSession.getDb();

        // Net per item is quantity times price less fee, summed in SQL and then divided by the
        // configured divisor. Gross is the sum of the stored item totals. Because of the inner
        // join, an invoice without items yields no row and raises error_invoice_calc_no_rows.
        String sql = "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount"
                + "      ,i.total_amount_with_tax invoice_amount_with_tax"
                + "      ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total"
                + "       ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax"
                + "       ,SUM(ii.total_price_with_tax) calc_total_with_tax2"
                + "   FROM tRA_Move i"
                + "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id"
                + "  WHERE i.invoice_id=?"
                + "  GROUP BY i.total_amount, i.total_amount_with_tax";

        Cursor c = db.rawQuery(sql, new String[]{"" + invoice.id});
        try {
            if (c.moveToFirst()) {
                BDecimal invoice_amount = DbUtil.getBDecimal0(c, "invoice_amount");
                BDecimal invoice_amount_with_tax = DbUtil.getBDecimal0(c, "invoice_amount_with_tax");
                BDecimal calc_total = DbUtil.getBDecimal0(c, "calc_total").divP(divisor);
                DbUtil.getBDecimal0(c, "calc_total_with_tax").divP(divisor);
                BDecimal calc_total_with_tax2 = DbUtil.getBDecimal0(c, "calc_total_with_tax2");

                Log.debug(LOG, "invoice_amount=" + invoice_amount + ", calc_total=" + calc_total
                        + ", invoice_amount_with_tax=" + invoice_amount_with_tax + ", calc_total_with_tax=" + calc_total_with_tax2);

                //pri izračunu iznos bez poreza invoice i sume itema mogu imati razliku, samo se logira
                if (!same(invoice_amount, calc_total, tolerance)) {
                    Log.warn(LOG, "price w/o tax difference in items and total: " + invoice_amount.subtract(calc_total).toPlainString());
                }
                if (!same(invoice_amount_with_tax, calc_total_with_tax2, tolerance)) {
                    throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + invoice_amount_with_tax.subtract(calc_total_with_tax2));
                }
            } else {
                throw new BusinessError(R.string.error_invoice_calc_no_rows);
            }
        } finally {
            c.close();
        }

        // Runs only for invoices in VAT. The stored tax must match both gross minus net and the
        // sum of the tax rows. Through the inner join, an invoice with no tax rows returns nothing
        // and passes.
        if (invoice.is_in_pdv) {
            //Ukoliko račun ima pdv, mora pdv na računu biti jednak sumi poreza.
            sql = "SELECT i.total_tax " +
                "   ,i.total_amount_with_tax - i.total_amount AS tax_calculated " +
                "   ,sum(it.tax_amount) AS tax_from_taxes " +
                "FROM tRA_Move i " +
                "INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id " +
                "WHERE i.invoice_id = ? " +
                "GROUP BY i.invoice_id ";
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

        //Tip računa i povrati
        String sql1 = "SELECT i.total_amount_with_tax as total_amount " +
                "   ,i.paid_amount AS paid_amount " +
                "   ,sum(ipt.amount) AS payment_amount " +
                "   ,sum(coalesce(ipt.return_amount, 0)) AS return_amount " +
                "FROM tRA_Move i " +
                "INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                "WHERE i.invoice_id = ? " +
                "GROUP BY i.invoice_id ";

        Cursor c1 = db.rawQuery(sql1, new String[]{String.valueOf(invoice.id)});
        try {
            for (boolean hasRow = c1.moveToFirst(); hasRow; hasRow = c1.moveToNext()) {
                BDecimal total_amount_invoice = DbUtil.getBDecimal0(c1, "total_amount");
                BDecimal paid_amount = DbUtil.getBDecimal0(c1, "paid_amount");
                BDecimal total_amount_payments = DbUtil.getBDecimal0(c1, "payment_amount");
                BDecimal total_amount_return_payments = DbUtil.getBDecimal0(c1, "return_amount");

                // For a canceled invoice with a negative total, a positive paid_amount is flipped
                // before comparing. For example, a total of -50 with paid 50 is compared as -50
                // against the payment sum.
                if (invoice.is_canceled && paid_amount.above(BDecimal.ZERO) && total_amount_invoice.below(BDecimal.ZERO)) {
                    paid_amount = paid_amount.negate();
                }

                if (!same(total_amount_invoice, total_amount_payments.subtract(total_amount_return_payments), tolerance)) {
                    throw new BusinessError(R.string.error_invoice_calc_bad_invoice_types,
                        "" + total_amount_invoice.subtract(total_amount_payments.subtract(total_amount_return_payments)));
                }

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
     * The comparison is strict: a difference equal to the tolerance counts as not the same, so
     * with tolerance 0 even equal values fail.
     */
    private static boolean same(BDecimal d1, BDecimal d2, double tolerance) {
        return d1.subtract(d2).abs().below(tolerance);
    }

    @Override
    public void changeQuantityWithZeroCheck(InvoiceItem invoiceItem, BDecimal quantity) throws BusinessError {
        // Zero is allowed; only a negative quantity is rejected before delegating.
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

    /**
     * The discounted unit gross is rounded with roundI before it is multiplied by the quantity, so
     * the total is the quantity times a rounded unit price. A null discount_factor is not
     * defaulted here.
     */
    @Override
    public void changeQuantity(InvoiceItem invoiceItem, BDecimal quantity) {
        invoiceItem.quantity = quantity;
        invoiceItem.total_price_with_tax =
            invoiceItem.original_price_with_tax.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor))
                .roundI().multiply(invoiceItem.quantity).round2();
    }

    @Override
    public void changeQuantity(OrderItem orderItem, BDecimal quantity) {
        orderItem.quantity = quantity;
        orderItem.total_price_with_tax =
            orderItem.original_price_with_tax.multiply(orderItem.quantity).multiply(BDecimal.ONE.subtract(orderItem.discount_factor)).round2();
    }

    /**
     * Sets a new undiscounted gross unit price and derives from it the discounted gross, both nets
     * through calculatePrice, and the line total. The price is rounded first and must be at least
     * the commission and not negative. The discounted price must also stay at or above the
     * commission. A null discount becomes zero and is kept.
     */
    @Override
    public void changePriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
        price = price.roundI();
        BDecimal price_with_tax, price_commission = null;

        if (invoiceItem.original_price_commission != null) {
            price_commission = invoiceItem.original_price_commission;
            if (price.below(price_commission)) {
                throw new BusinessError(R.string.error_price_below_commision_price);
            }
        }
        if (price.below(0)) {
            throw new BusinessError(R.string.error_price_below_zero);
        }
        if (invoiceItem.discount_factor == null) {
            invoiceItem.discount_factor = BDecimal.ZERO;
        }
        price_with_tax = price.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor));
        if (invoiceItem.original_price_commission != null) {
            if(price_with_tax.below(price_commission)){
                throw new BusinessError(R.string.error_price_below_commision_price);
            }
        }

        invoiceItem.original_price_with_tax = price;
        invoiceItem.original_price = calculatePrice(invoiceItem.tax_group_id,
            invoiceItem.original_price_with_tax,
            invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        invoiceItem.price_with_tax = price_with_tax;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id,
            invoiceItem.price_with_tax,
            invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        invoiceItem.total_price_with_tax =
            invoiceItem.original_price_with_tax.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor))
                .roundI().multiply(invoiceItem.quantity).round2();
    }

    @Override
    public void changeDiscountedPriceWithTax(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
        if (price.below(0)) {
            throw new BusinessError(R.string.error_price_below_zero);
        } else if(invoiceItem.original_price_commission!=null){
            if(price.below(invoiceItem.original_price_commission)){
                throw new BusinessError(R.string.error_price_below_commision_price);
            }
        }

        invoiceItem.price_with_tax = price;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id,
            invoiceItem.price_with_tax,
            invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);

        // A zero original price cannot carry a discount, so the factor is set to zero.
        if (invoiceItem.original_price_with_tax.equals(BDecimal.ZERO)) {
            invoiceItem.discount_factor = BDecimal.ZERO;
        } else {
            //prevent divide by zero
            invoiceItem.discount_factor = BDecimal.ONE.subtract(invoiceItem.price_with_tax.divP(invoiceItem.original_price_with_tax));
        }

        // The total is rebuilt from the original price and the derived factor, not from the
        // entered price directly.
        invoiceItem.total_price_with_tax =
            invoiceItem.original_price_with_tax.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor))
                .roundI().multiply(invoiceItem.quantity).round2();
    }

    @Override
    public void changeDiscount(InvoiceItem invoiceItem, BDecimal discount) throws BusinessError {
        if (discount.below(0)) {
            throw new BusinessError(R.string.error_discount_below_zero);
        }
        if (discount.above(1)) {
            throw new BusinessError(R.string.error_discount_above_100);
        }

        BDecimal price_with_tax = invoiceItem.original_price_with_tax.multiply(BDecimal.ONE.subtract(discount));
        if (invoiceItem.original_price_commission != null &&
            price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }

        invoiceItem.discount_factor = discount;
        invoiceItem.price_with_tax = price_with_tax;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id,
            invoiceItem.price_with_tax,
            invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        invoiceItem.total_price_with_tax =
            invoiceItem.original_price_with_tax.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor))
                .roundI().multiply(invoiceItem.quantity).round2();
    }

    @Override
    public void recalculateVetInsurance(Invoice invoice, InvoiceVetInsurance vetInsurance) {
        if (invoice == null || vetInsurance == null) {
            return;
        }

        if (vetInsurance.insurance_factor == null || vetInsurance.insurance_factor.below(BDecimal.ZERO) || vetInsurance.insurance_factor.above(BDecimal.ONE)) {
            vetInsurance.insurance_factor = BDecimal.ZERO;
        }
        //Treba osnovica računa sa popustima
        vetInsurance.insurance_amount = invoice.total_amount.multiply(vetInsurance.insurance_factor).round2();
    }

    @Override
    public void changePrice(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
        price = price.roundI();
        if (price.below(0)) {
            throw new BusinessError(R.string.error_price_below_zero);
        }
        BDecimal discounted_price, price_with_tax, discounted_price_with_tax, total_price;
        discounted_price = price.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor != null ? invoiceItem.discount_factor : BDecimal.ZERO));
        price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, price,
            invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        discounted_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id,
            discounted_price,
            invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        if (invoiceItem.original_price_commission != null &&
            price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }
        if (invoiceItem.discount_factor == null) {
            invoiceItem.discount_factor = BDecimal.ZERO;
        }

        invoiceItem.original_price_with_tax = price_with_tax;
        invoiceItem.original_price = price;
        invoiceItem.price_with_tax = discounted_price_with_tax;
        invoiceItem.price = discounted_price;
        total_price = discounted_price.multiply(invoiceItem.quantity);

        invoiceItem.total_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, total_price,
            invoiceItem.getOriginalExemptAmount().multiply(invoiceItem.quantity),
            Format.getSafe(invoiceItem.original_price_commission).multiply(invoiceItem.quantity));
    }

    /**
     * Running base and tax amount for one tax across all items, kept in a map keyed by the tax's
     * rowId during recalculation.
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
         * Adds the amounts as given, without rounding; callers decide what is rounded before
         * passing it in.
         */
        public void add(BDecimal baseAmount, BDecimal taxAmount) {
            this.baseAmount = this.baseAmount.add(baseAmount);
            this.taxAmount = this.taxAmount.add(taxAmount);
        }
    }

}
