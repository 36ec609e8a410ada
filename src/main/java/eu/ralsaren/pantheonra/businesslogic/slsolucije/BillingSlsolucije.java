/*
 * Recalculates and checks invoice totals and per-tax lines for one billing scheme, and applies
 * price, discount and quantity edits to single items. recalculateInvoice sums each item's net,
 * gross and fee amounts, feeds taxed items to a TaxCalculatorSlsolucije, then reconciles the
 * results against the invoice's InvoiceTax map, vet insurance and header totals. It saves only the
 * entities that changed, inside one DbSession. checkCaclulations re-derives the same totals in SQL
 * from stored rows and raises a BusinessError when they drift past the configured tolerance. The
 * item edit methods convert between net and gross prices through calculatePrice and
 * calculatePriceWithTax, each using a fresh calculator.
 */
package eu.ralsaren.pantheonra.businesslogic.slsolucije;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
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
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillingSlsolucije implements IBillingCalculations {
    private static final String LOG = "BillingSlsolucije";

    /**
     * Passed to every calculator this class creates and copied into invoice.is_in_pdv on
     * recalculation, which later decides whether checkCaclulations keeps taxes of type 'V'.
     */
    private boolean isCompanyVat;
    /**
     * Fixed to BASE_AMOUNT, so recalculateInvoice always takes the accumulateBase branch for taxed
     * items.
     */
    private static final TaxCalculatorSlsolucije.CalculationBase calculationBase = TaxCalculatorSlsolucije.CalculationBase.BASE_AMOUNT;

    public BillingSlsolucije(boolean isCompanyVat) {
        this.isCompanyVat = isCompanyVat;
    }

    @Override
    public void recalculateInvoice(Invoice invoice, boolean commit) {
        // Both guards throw before anything is read or changed, so a canceled or fiscalized
        // invoice is never touched.
        if (invoice.is_canceled) {
            throw new RuntimeException("Cannot recalculate canceled invoice");
        }
        if (invoice.jir_code != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }

        Log.debug(LOG, "Recalculate Invoice math type SL Solucije");

        Set<Entity> affected = new HashSet<>();
        // Make sure the related collections are loaded
        invoice.getInvoiceItems();
        invoice.getInvoiceTaxes();
        invoice.getPaymentTypes();

        // A new calculator per call keeps tax accumulations from earlier invoices out of this one.
        TaxCalculatorSlsolucije taxCalc = new TaxCalculatorSlsolucije(calculationBase, isCompanyVat);

        BDecimal zero = BDecimal.ZERO;
        BDecimal sum_no_tax = zero;
        BDecimal sum_with_tax = zero;
        BDecimal sum_fee = zero;

        for (InvoiceItem ii : invoice.getInvoiceItems()) {
            // Missing item values count as zero, so a half-filled item adds nothing instead of
            // throwing.
            BDecimal quantity = ii.quantity != null ? ii.quantity : zero;
            BDecimal price = ii.price != null ? ii.price : zero;
            BDecimal price_fee = ii.original_price_fee != null ? ii.original_price_fee : zero;
            BDecimal price_with_tax = ii.price_with_tax != null ? ii.price_with_tax : zero;
            // Gross and net line totals are rounded per item before summing, while the fee total
            // is not; e.g. quantity 2, price 10, price_with_tax 12.5 gives item_total 20 and
            // item_total_with_tax 25.
            BDecimal item_total_with_tax = price_with_tax.multiply(quantity).round2();
            BDecimal item_total_fee = price_fee.multiply(quantity);
            BDecimal item_total = price.multiply(quantity).round2();

            sum_no_tax = sum_no_tax.add(item_total);
            sum_with_tax = sum_with_tax.add(item_total_with_tax);
            sum_fee = sum_fee.add(item_total_fee);


            // Items without a tax group still count toward the invoice sums but add nothing to any
            // tax line.
            if (ii.tax_group_id != null) {
                if (calculationBase == TaxCalculatorSlsolucije.CalculationBase.BASE_AMOUNT)
                    taxCalc.accumulateBase((int) ii.tax_group_id.longValue(), item_total, item_total_fee, item_total_with_tax);
                else {
                    taxCalc.accumulateWithTax((int) ii.tax_group_id.longValue(), item_total_with_tax, item_total_fee);
                }
            }
        }

        // Tax is the difference of the summed gross and net totals, so in the example above the
        // item contributes 25 - 20 = 5.
        BDecimal sum_tax = sum_with_tax.subtract(sum_no_tax);

        // Recalculate tax data
        SparseArray<TaxCalculatorSlsolucije.TaxData> taxDataMap = taxCalc.getTaxDataMap();
        // Only taxes returned by getTaxes() are reconciled; an InvoiceTax under any other id is
        // left as it is. Four cases follow: new tax data, tax no longer present, changed or
        // unsaved tax, or nothing to do.
        for (TaxEntity tax : TaxCalculatorSlsolucije.getTaxes()) {
            int tax_id = (int) tax.rowId.longValue();
            TaxCalculatorSlsolucije.TaxData td = taxDataMap.get(tax_id);
            InvoiceTax it = invoice.getInvoiceTaxes().get(tax_id);
            if (it != null || td != null) {
                if (it == null && td != null) {
                    // A new tax line is created only for a non-zero base, so zero-base groups
                    // never produce a row.
                    if (!same(td.base_amount, zero)) {
                        it = new InvoiceTax();
                        it.invoice_tax_uid = Format.getNewUid();
                        it.invoice_id = invoice.getOrMakeId();
                        it.tax_id = (long) tax_id;
                        it.base_amount = td.base_amount.roundI();
                        it.tax_amount = td.tax_amount.roundI();
                        invoice.getInvoiceTaxes().put(tax_id, it);
                        affected.add(it);
                    }
                } else if (it != null && td == null) {
                    // Zeroing the amounts marks the line as empty, which makes the save loop below
                    // delete it instead of saving it.
                    it.base_amount = zero;
                    it.tax_amount = zero;
                    invoice.getInvoiceTaxes().remove(tax_id);
                    affected.add(it);
                } else if (it.id == null || !same(it.base_amount, td.base_amount) || !same(it.tax_amount, td.tax_amount)) {
                    it.base_amount = td.base_amount.round2();
                    it.tax_amount = td.tax_amount.round2();
                    it.tax_amount = td.tax_amount.round2();
                    affected.add(it);
                }
            }
        }

        // Recalculate invoice vet insurance data ako postoji
        InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
        // Insurance is derived from the unrounded net sum; it is marked affected only when the
        // result differs from the stored amount.
        if (vetInsurance != null) {
            BDecimal insurance_amount = BDecimal.ZERO;
            if (vetInsurance.insurance_factor != null) {
                insurance_amount = sum_no_tax.multiply(vetInsurance.insurance_factor);
            }
            if (!insurance_amount.same(vetInsurance.insurance_amount)){
                vetInsurance.insurance_amount = insurance_amount;
                affected.add(vetInsurance);
            }
        }

        // The header is rewritten only if a total is missing, differs after roundP, or the VAT
        // flag changed; otherwise the invoice is not saved.
        if (invoice.total_amount_with_tax == null || invoice.total_amount == null || invoice.total_amount_fee == null || invoice.total_tax == null
                || !same(invoice.total_amount_with_tax, sum_with_tax) || !same(invoice.total_amount, sum_no_tax) || !same(invoice.total_amount_fee, sum_fee)
                || !same(invoice.total_tax, sum_tax) || invoice.is_in_pdv != isCompanyVat) {
            invoice.total_amount_with_tax = sum_with_tax.roundI();
            invoice.total_amount = sum_no_tax.roundI();
            invoice.total_amount_fee = sum_fee.roundI();
            invoice.total_tax = sum_tax.roundI();
            invoice.is_in_pdv = isCompanyVat;
            affected.add(invoice);
        }

        // All saves and deletes run in one session; success is reached only if none of them threw,
        // and end runs in finally either way.
        DbSession.begin(commit);
        try {
            // The invoice is saved ahead of its dependent rows. The loop below also visits it,
            // since it is in the affected set.
            if (affected.contains(invoice)) {
                invoice.save();
            }
            for (Entity e : affected) {
                // Tax lines with a null or zero base are deleted rather than saved, whichever
                // branch above produced them; they are also dropped from the invoice's map if
                // still present.
                if (isEmptyTaxItem(e)) {
                    for (int itIndex = 0; itIndex < invoice.getInvoiceTaxes().size(); itIndex++) {
                        if (invoice.getInvoiceTaxes().valueAt(itIndex) != null && invoice.getInvoiceTaxes().valueAt(itIndex).id != null && invoice.getInvoiceTaxes().valueAt(itIndex).id.equals(e.id)) {
                            // removeAt shifts later entries, so the scan stops right after the one
                            // matching id is removed.
                            invoice.getInvoiceTaxes().removeAt(itIndex);
                            break;
                        }
                    }
                    // A line that was never stored has no id, so it is only dropped from memory.
                    if (e.id != null) {
                        e.delete();
                    }
                } else {
                    e.save();
                }
            }
            DbSession.success(commit);
        } finally {
            DbSession.end(commit);
        }
    }

    @Override
    public void recalculateOrder(Order order, boolean commit) {
        // Orders are not supported by this scheme; every call throws.
        Log.debug(LOG, "NOT IMPLEMENTED");
        throw new RuntimeException("Not implemented for this type of mathematics");
    }

    @Override
    public BDecimal calculatePriceWithTax(long tax_group_id, BDecimal price, BDecimal exempt_amount, BDecimal price_commission) {
        // Uses BASE_AMOUNT explicitly and a new calculator per call, so conversions share no state
        // with recalculateInvoice.
        TaxCalculatorSlsolucije taxCalc = new TaxCalculatorSlsolucije(TaxCalculatorSlsolucije.CalculationBase.BASE_AMOUNT, isCompanyVat);
        return taxCalc.calculatePriceWithTax(tax_group_id, price, exempt_amount, price_commission);
    }

    @Override
    public BDecimal calculatePrice(long tax_group_id, BDecimal price_with_tax, BDecimal exempt_amount, BDecimal price_commission) {
        TaxCalculatorSlsolucije taxCalc = new TaxCalculatorSlsolucije(TaxCalculatorSlsolucije.CalculationBase.BASE_AMOUNT, isCompanyVat);
        return taxCalc.calculatePrice(tax_group_id, price_with_tax, exempt_amount, price_commission);
    }

    private boolean same(BDecimal d1, BDecimal d2) {
        // Equality is judged after roundP() on both sides; passing null for either value throws a
        // NullPointerException.
        return d1.roundP().same(d2.roundP());
    }

    private boolean isEmptyTaxItem(Entity entity) {
        if (entity instanceof InvoiceTax) {
            InvoiceTax it = (InvoiceTax) entity;
            // A null base counts as empty as well, so such a tax line is deleted, not saved.
            return it.base_amount == null || same(it.base_amount, BDecimal.ZERO);
        }
        return false;
    }

    @Override
    public void checkCaclulations(Invoice invoice) throws BusinessError {
        // Every comparison below allows this absolute difference; e.g. with tolerance 0.01, stored
        // 100.00 against computed 100.02 fails with a difference of about 0.02.
        double tolerance = AppSettings.getRecalculationTolerance();

        Log.debug(LOG, "checkCaclulations tolerance=" + tolerance);

        // An unsaved invoice has no rows to check against, so it is reported as not found.
        if (invoice == null || invoice.id == null) {
            throw new BusinessError(R.string.error_invoice_not_found);
        }

        SQLiteDatabase db = DbSession.getDb();

        // Net amounts exclude fees on both sides: the stored total minus its fee against summed
        // quantity times (price minus fee), each line rounded to 2 places. The inner JOIN means an
        // invoice without items yields no row.
        String sql = "SELECT " +
                " (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount" +
                " ,i.total_amount_with_tax invoice_amount_with_tax" +
                " ,SUM(ROUND(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0)), 2)) calc_total" +
                " ,SUM(ROUND(ii.quantity * ii.price_with_tax, 2)) calc_total_with_tax" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
                " WHERE i.invoice_id=?" +
                " GROUP BY i.total_amount, i.total_amount_with_tax";

        Cursor c = db.rawQuery(sql, new String[] { "" + invoice.id });

        try {
            if (c.moveToFirst()) {
                double invoice_amount = DbUtil.getDouble0(c, "invoice_amount");
                double invoice_amount_with_tax = DbUtil.getDouble0(c, "invoice_amount_with_tax");
                double calc_total = DbUtil.getDouble0(c, "calc_total");
                double calc_total_with_tax = DbUtil.getDouble0(c, "calc_total_with_tax");

                Log.debug(LOG, "invoice_amount=" + invoice_amount + ", calc_total=" + calc_total
                        + ", invoice_amount_with_tax=" + invoice_amount_with_tax
                        + ", calc_total_with_tax=" + calc_total_with_tax);

                if (!same(invoice_amount, calc_total, tolerance)) {
                    throw new BusinessError(R.string.error_invoice_calc_bad_total_arg,
                            "" + Math.abs(invoice_amount - calc_total));
                }

                if (!same(invoice_amount_with_tax, calc_total_with_tax, tolerance)) {
                    throw new BusinessError(R.string.error_invoice_calc_bad_total_with_tax_arg,
                            "" + Math.abs(invoice_amount_with_tax - calc_total_with_tax));
                }

            } else {
                // Reached when the invoice has no stored items.
                throw new BusinessError(R.string.error_invoice_calc_no_rows);
            }
        } finally {
            c.close();
        }

        // Per-tax base and tax are rebuilt from items through their tax group's taxes. When the
        // invoice is not in VAT, taxes of type 'V' are left out, matching what recalculateInvoice
        // stores for that flag.
        sql = "SELECT t.tax_id" +
                " ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity, 2)) base_amount" +
                " ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity * t.factor, 2)) tax_amount" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveItem ii on ii.invoice_id=i.invoice_id" +
                " JOIN tRA_BillTaxGroup tg on tg.tax_group_id=ii.tax_group_id" +
                " JOIN tRA_BillTaxGroupTax tgt on tgt.tax_group_id=tg.tax_group_id" +
                " JOIN tRA_SetTax t on t.tax_id=tgt.tax_id" +
                " WHERE i.invoice_id=?" +
                (invoice.is_in_pdv ? "" : " AND t.tax_type!='V' ") +
                " GROUP BY t.tax_id";

        Map<Long, Double> baseCalc = new HashMap<>();
        Map<Long, Double> taxCalc = new HashMap<>();

        c = db.rawQuery(sql, new String[] { "" + invoice.id });

        try {
            boolean moveNext = c.moveToFirst();
            while (moveNext) {
                Long tax_id = DbUtil.getLong(c, "tax_id");
                Double base_amount = DbUtil.getDouble(c, "base_amount");
                Double tax_amount = DbUtil.getDouble(c, "tax_amount");

                // Keyed by tax id; grouping by tax_id gives one row per tax, so no key is
                // overwritten.
                baseCalc.put(tax_id, base_amount);
                taxCalc.put(tax_id, tax_amount);

                moveNext = c.moveToNext();
            }
        } finally {
            c.close();
        }

        // Stored tax lines, read into the same tax-id keyed form for comparison.
        sql = "SELECT * FROM tRA_MoveTax WHERE invoice_id=?";

        Map<Long, Double> baseDb = new HashMap<>();
        Map<Long, Double> taxDb = new HashMap<>();

        c = db.rawQuery(sql, new String[] { "" + invoice.id });
        try {
            boolean moveNext = c.moveToFirst();
            while (moveNext) {
                Long tax_id = DbUtil.getLong(c, "tax_id");
                Double base_amount = DbUtil.getDouble(c, "base_amount");
                Double tax_amount = DbUtil.getDouble(c, "tax_amount");

                baseDb.put(tax_id, base_amount);
                taxDb.put(tax_id, tax_amount);

                moveNext = c.moveToNext();
            }
        } finally {
            c.close();
        }

        // Only taxes found by the computed query are checked; a stored line with no computed
        // counterpart is not compared. A missing value on either side counts as 0.0.
        for (Long tax_id : baseCalc.keySet()) {
            double tax_base_calc = baseCalc.get(tax_id) != null ? baseCalc.get(tax_id) : 0.0;
            double tax_base_db = baseDb.get(tax_id) != null ? baseDb.get(tax_id) : 0.0;
            double tax_amount_calc = taxCalc.get(tax_id) != null ? taxCalc.get(tax_id) : 0.0;
            double tax_amount_db = taxDb.get(tax_id) != null ? taxDb.get(tax_id) : 0.0;

            Log.debug(LOG, "tax_base_calc=" + tax_base_calc
                + ", tax_base_db=" + tax_base_db
                + ", tax_amount_calc=" + tax_amount_calc
                + ", tax_amount_db=" + tax_amount_db);

            // Only the base is compared against tolerance; the computed and stored tax amounts are
            // logged above but not checked.
            if (!same(tax_base_calc, tax_base_db, tolerance)) {
                throw new BusinessError(R.string.error_invoice_calc_bad_tax_base_arg,
                        "" + Math.abs(tax_base_calc - tax_base_db));
            }
        }
    }

    private static boolean same(double d1, double d2, double tolerance) {
        // Inclusive bound: a difference exactly equal to the tolerance passes.
        return Math.abs(d1 - d2) <= tolerance;
    }

    @Override
    public void changeQuantityWithZeroCheck(InvoiceItem invoiceItem, BDecimal quantity) throws BusinessError {
        // Negative quantities are rejected, while zero is allowed; e.g. -1 throws and 0 goes
        // through to changeQuantity.
        if(quantity.below(0)){
            throw new BusinessError("Quantity can not be below zero.");
        }
        changeQuantity(invoiceItem, quantity);
    }

    @Override
    public void changeQuantityWithZeroCheck(OrderItem orderItem, BDecimal quantity) throws BusinessError {
        if(quantity.below(0)){
            throw new BusinessError("Quantity can not be below zero.");
        }
        changeQuantity(orderItem, quantity);
    }

    @Override
    public void changeQuantity(InvoiceItem invoiceItem, BDecimal quantity) {
        invoiceItem.quantity = quantity;
        // Only the quantity and gross line total change; prices and discount stay as they are. A
        // null price_with_tax throws here.
        invoiceItem.total_price_with_tax = invoiceItem.price_with_tax.multiply(invoiceItem.quantity).roundI();
    }

    @Override
    public void changeQuantity(OrderItem orderItem, BDecimal quantity) {
        orderItem.quantity = quantity;
        // The order total applies the discount to the original gross price; e.g. 10 × 2 × (1 -
        // 0.25) = 15.
        orderItem.total_price_with_tax = orderItem.original_price_with_tax
                .multiply(orderItem.quantity)
                .multiply(BDecimal.ONE.subtract(orderItem.discount_factor))
                .round2();
    }

    @Override
    public void changePriceWithTax(InvoiceItem invoiceItem, BDecimal value) throws BusinessError {
        // The entered gross price is passed through roundI() before any check. Commission is
        // checked against it both before and after discount.
        BDecimal price_with_tax = value.roundI();
        if (invoiceItem.original_price_commission != null && price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError("Price can not be below commission price");
        }
        if(price_with_tax.below(0)){
            throw new BusinessError("Price can not be below zero");
        }
        // A missing discount acts as zero here and is stored as zero below; e.g. 100 with discount
        // 0.1 gives 90, which fails if the commission price is 95.
        BDecimal discounted_price_with_tax = price_with_tax.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor != null ? invoiceItem.discount_factor : BDecimal.ZERO));
        if (invoiceItem.original_price_commission != null && discounted_price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError("Price can not be below commission price");
        }
        if (invoiceItem.discount_factor == null) {
            invoiceItem.discount_factor = BDecimal.ZERO;
        }
        invoiceItem.original_price_with_tax = price_with_tax;
        // The original and discounted net prices are each derived from their own gross value, not
        // one from the other.
        invoiceItem.original_price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.original_price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        invoiceItem.price_with_tax = discounted_price_with_tax;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        invoiceItem.total_price_with_tax = invoiceItem.price_with_tax.multiply(invoiceItem.quantity).roundI();
    }

    @Override
    public void changeDiscountedPriceWithTax(InvoiceItem invoiceItem, BDecimal discounted_price_with_tax) throws BusinessError {
        if (discounted_price_with_tax.below(0)) {
            throw new BusinessError("Price can not be below zero");
        }
        if (invoiceItem.original_price_commission != null && discounted_price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError("Price can not below commission price");
        }
        invoiceItem.price_with_tax = discounted_price_with_tax;
        // The new gross price fixes the net price, and the discount is then re-derived against the
        // unchanged original gross price.
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        // Kada se dira cijena s popustom automatski se mijenja i popust jer originalna cijena je konstanta.
        if (invoiceItem.original_price_with_tax.equals(BDecimal.ZERO)) {
            invoiceItem.discount_factor = BDecimal.ZERO;
        } else {
            // e.g. original 200 and new price 150 give 1 - 150/200 = 0.25.
            invoiceItem.discount_factor = BDecimal.ONE.subtract(invoiceItem.price_with_tax.divP(invoiceItem.original_price_with_tax));
        }
        invoiceItem.total_price_with_tax = invoiceItem.price_with_tax.multiply(invoiceItem.quantity).roundI();
    }

    @Override
    public void changeDiscount(InvoiceItem invoiceItem, BDecimal discount_factor) throws BusinessError {
        // Accepted range is 0 to 1 inclusive, both ends allowed.
        if (discount_factor.below(0)) {
            throw new BusinessError("Discount can not below zero");
        }
        if (discount_factor.above(1)) {
            throw new BusinessError("Discount can not be above one hundred percent");
        }
        // The discount always applies to the original gross price, never compounding on the
        // current one; e.g. 80 with 0.25 gives 60.
        BDecimal discount_price_with_tax = invoiceItem.original_price_with_tax.multiply(BDecimal.ONE.subtract(discount_factor));
        if (invoiceItem.original_price_commission != null && discount_price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError("Price can not below commission price");
        }
        invoiceItem.discount_factor = discount_factor;
        invoiceItem.price_with_tax = discount_price_with_tax;
        invoiceItem.price = calculatePrice(invoiceItem.tax_group_id, invoiceItem.price_with_tax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        invoiceItem.total_price_with_tax = invoiceItem.price_with_tax.multiply(invoiceItem.quantity).roundI();
    }

    @Override
    public void recalculateVetInsurance(Invoice invoice, InvoiceVetInsurance invoiceVetInsurance) {
        // A positive factor applies to the invoice's stored net total and is rounded with
        // round2(). A null or non-positive factor gives zero. A null invoice or insurance leaves
        // everything untouched.
        if (invoice != null && invoiceVetInsurance != null && invoiceVetInsurance.insurance_factor != null
                && invoiceVetInsurance.insurance_factor.above(BDecimal.ZERO)) {
            invoiceVetInsurance.insurance_amount = invoice.total_amount.multiply(invoiceVetInsurance.insurance_factor).round2();
        } else if (invoice != null && invoiceVetInsurance != null && invoiceVetInsurance.insurance_factor == null) {
            invoiceVetInsurance.insurance_amount = BDecimal.ZERO;
        } else if (invoice != null && invoiceVetInsurance != null && invoiceVetInsurance.insurance_factor != null
                && !invoiceVetInsurance.insurance_factor.above(BDecimal.ZERO)){
            invoiceVetInsurance.insurance_amount = BDecimal.ZERO;
        }
    }

    @Override
    public void changePrice(InvoiceItem invoiceItem, BDecimal price) throws BusinessError {
        // Works in the opposite direction from changePriceWithTax: the net price is the input, and
        // both gross prices come from calculatePriceWithTax.
        BDecimal priceInt = price.roundI();
        if (priceInt.below(0)) {
            throw new BusinessError(R.string.error_price_below_zero);
        }
        BDecimal original_price = priceInt;
        // e.g. price 100 with discount 0.2 gives a discounted net of 80. Each net value is
        // converted to gross separately.
        BDecimal discounted_price = priceInt.multiply(BDecimal.ONE.subtract(invoiceItem.discount_factor != null ? invoiceItem.discount_factor : BDecimal.ZERO));
        BDecimal original_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, original_price, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        BDecimal discounted_price_with_tax = calculatePriceWithTax(invoiceItem.tax_group_id, discounted_price, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
        // Only the undiscounted gross price is compared with the commission price here; the
        // discounted gross price is not checked.
        if (invoiceItem.original_price_commission != null && original_price_with_tax.below(invoiceItem.original_price_commission)) {
            throw new BusinessError(R.string.error_price_below_commision_price);
        }
        if (invoiceItem.discount_factor == null) {
            invoiceItem.discount_factor = BDecimal.ZERO;
        }
        invoiceItem.original_price_with_tax = original_price_with_tax;
        invoiceItem.original_price = original_price;
        invoiceItem.price_with_tax = discounted_price_with_tax;
        invoiceItem.price = discounted_price;
        // The line total uses the new discounted gross price and the current quantity.
        invoiceItem.total_price_with_tax = invoiceItem.price_with_tax.multiply(invoiceItem.quantity).roundI();
    }
}
