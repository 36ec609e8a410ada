/*
 * Prices invoice and order items under a tax model in which the fee and commission parts of a
 * price are kept out of the tax base. The per-item handlers each take one user input (a price, a
 * discount, a quantity) and derive the item's other price fields from it. The document handlers
 * re-sum the items, compare the result with the stored totals and save only what differs, inside
 * an optionally opened transaction. onDocumentDeleted reads stored values back with SQL and checks
 * totals, taxes and payments against a tolerance. The includeVat flag, fixed at construction,
 * decides whether PDV-type taxes count in rates, tax bases and the documents' PDV marker.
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
import java.util.Set;

public class PantheonBillingMath implements InvoiceHandler {
    /**
     * When false, taxes of type PDV are left out of every rate sum and every tax accumulation, and
     * recalculated documents get their PDV marker set to false.
     */
    private boolean includeVat;

    public PantheonBillingMath(boolean includeVat) {
        this.includeVat = includeVat;
    }

    /**
     * Scans the whole sparse array and matches on taxId rather than on the array key, because the
     * save loop keys this array by the tax row's own rowId, not by its tax id; returns null when
     * nothing matches.
     */
    private InvoiceTax findEntryByKey(Long key, SparseArray<InvoiceTax> entries) {
        for (int i = 0; i < entries.size(); i++) {
            InvoiceTax entry = entries.get(entries.keyAt(i));
            if (entry.taxId.equals(key)) return entry;
        }
        return null;
    }

    /**
     * Combined rate of a tax group, e.g. two taxes with factors 0.20 and 0.05 give 0.25, later
     * used as the divisor 1.25.
     */
    private Money taxRateFor(Long taxId) {
        return sumTaxRates(TaxEntity.findByTaxGroup(taxId));
    }

    /**
     * Entries without a factor add nothing, and PDV entries add nothing when includeVat is false;
     * an empty list yields zero, so callers divide by exactly 1.
     */
    private Money sumTaxRates(ArrayList<TaxEntity> taxes){
        Money sum = Money.ZERO;
        for(TaxEntity tax : taxes){
            if (tax.factor == null) continue;

            if (tax.taxType == TaxType.PDV && !includeVat) continue;

            sum = sum.add(tax.factor);
        }
        return sum;
    }

    /**
     * True only for an InvoiceTax whose base is missing or zero; the save loop deletes such rows
     * instead of saving them, which is how tax rows zeroed during recalculation disappear.
     */
    private boolean isEmptyEntry(Entity entity) {
        if (!(entity instanceof InvoiceTax)) {
            return false;
        }
        Money baseAmount = ((InvoiceTax) entity).baseAmount;
        return baseAmount == null || baseAmount.equalTo(Money.ZERO);
    }

    /**
     * Strict comparison: a difference exactly equal to the tolerance counts as a mismatch.
     */
    private static boolean isWithinTolerance(Money amount1, Money amount2, double tolerance) {
        Money diff = amount1.subtract(amount2);
        return diff.abs().lessThan(tolerance);
    }

    @Override
    public void onItemInserted(InvoiceItem item, Money priceWithTax) throws BillingException {
        if (priceWithTax.lessThan(0))
            throw new BillingException(R.string.error_negative_price);

        if(item.originalPriceCommission != null && priceWithTax.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.error_price_below_buy_price);

        item.priceWithTax = priceWithTax;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax,
                item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        // Guards the division below: with no original price the discount is set to zero.
        // Otherwise, e.g. original 100 and new price 80 give 1 - 0.8 = 0.2.
        if (item.originalPriceWithTax.equals(Money.ZERO)) {
            item.discountFactor = Money.ZERO;
        } else {
            item.discountFactor = Money.ONE.subtract(
                    priceWithTax.dividePrecision(item.originalPriceWithTax));
        }
        // The unit price is rounded before multiplying, so the line total is quantity times the
        // unit price as stored after rounding, then rounded once more.
        item.totalPriceWithTax = priceWithTax.roundToStandardScale().multiply(item.quantity)
                .roundToStandardScale();
    }

    @Override
    public Money computeTotal(long taxGroupId, Money priceWithTax, Money originalPriceFee,
                              Money originalPriceCommission) {
        Money origPriceCom = originalPriceCommission != null ? originalPriceCommission : Money.ZERO;

        Money taxRate = taxRateFor(taxGroupId);
        return priceWithTax.subtract(originalPriceFee).subtract(origPriceCom)
                .divideScaled(Money.ONE.add(taxRate)).add(originalPriceFee)
                .roundToStandardScale();
    }

    @Override
    public void onItemUpdated(InvoiceItem item, Money discountFactor) throws BillingException {
        if(discountFactor.lessThan(0)){
            throw new BillingException(R.string.error_discount_below_0);
        }
        else if(discountFactor.greaterThan(1)){
            throw new BillingException(R.string.error_discount_over_100);
        }

        Money priceWithTax = item.originalPriceWithTax.multiply(Money.ONE.subtract(discountFactor))
                .roundToStandardScale();

        if(item.originalPriceCommission != null && priceWithTax.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.error_price_below_buy_price);

        item.discountFactor = discountFactor;
        item.priceWithTax = priceWithTax;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax,
                item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.totalPriceWithTax = item.priceWithTax.multiply(item.quantity).roundToStandardScale();
    }

    @Override
    public void onDocumentSaved(Invoice2 invoice, MoveVetInsurance extras) {
        if (null == invoice)
            return;

        if (null == extras)
            return;

        if (null == extras.insuranceFactor
                || extras.insuranceFactor.lessThan(Money.ZERO)
                || extras.insuranceFactor.greaterThan(Money.ONE))
            extras.insuranceFactor = Money.ZERO;

        extras.insuranceAmount = invoice.totalAmount.multiply(extras.insuranceFactor).roundToCents();
    }

    @Override
    public void onPrinted(Order order, boolean inTransation) {
        Log.debug("BillingPantheonRS", "Recalculate Order math type PantheonRS");
        Money invoiceAmountWithTax = Money.ZERO;
        Money invoiceAmount = Money.ZERO;
        Money invoiceAmountFee = Money.ZERO;
        Set<Entity> changes = new HashSet<>();
        HashMap<Long, TaxAccumulator> calcTaxes = new HashMap<>();

        for(OrderItem item : order.getItems()){
            Money quantity = item.quantity != null ? item.quantity : Money.ZERO;
            Money originalPriceFee =
                    item.originalPriceFee != null ? item.originalPriceFee : Money.ZERO;
            Money originalPriceCommission = item.originalPriceCommission != null
                    ? item.originalPriceCommission : Money.ZERO;

            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
            // PDV entries are removed from the list itself, because the same list feeds both the
            // rate sum and the per-tax loop below.
            if (!includeVat) {
                for (int i = taxes.size() - 1; i >= 0; i--) {
                    if (taxes.get(i).taxType == TaxType.PDV) {
                        taxes.remove(i);
                    }
                }
            }

            Money taxFactor = sumTaxRates(taxes);

            // Starts from the stored line total. Example: total 260, quantity 2, fee 10,
            // commission 5, rate 0.2 gives 260 - 2 × 15 = 230, then 230 / 1.2 = 191.666…, and with
            // the 20 fee the invoice net grows by 211.666….
            Money itemAmountWithTax = item.totalPriceWithTax;
            Money itemAmountFee = originalPriceFee.multiply(quantity);
            // net amount without fee and commission, which is the base for the taxes
            Money itemAmount = itemAmountWithTax.subtract(
                    quantity.multiply(originalPriceFee.add(originalPriceCommission)))
                    .divideScaled(BigDecimal.ONE.add(taxFactor));

            invoiceAmount = invoiceAmount.add(itemAmount.add(itemAmountFee));
            invoiceAmountWithTax = invoiceAmountWithTax.add(itemAmountWithTax);
            invoiceAmountFee = invoiceAmountFee.add(itemAmountFee);

            for (TaxEntity taxEntity : taxes) {
                if (taxEntity.factor == null) continue;
                TaxAccumulator acc = calcTaxes.get(taxEntity.rowId);
                if (acc == null) {
                    calcTaxes.put(taxEntity.rowId, new TaxAccumulator(taxEntity, itemAmount, itemAmount.multiply(taxEntity.factor)));
                } else {
                    acc.add2(itemAmount, itemAmount.multiply(taxEntity.factor));
                }
            }
        }

        // Derived from the cent-rounded totals, so total minus net equals tax exactly. In the
        // example above, 260.00 - 211.67 = 48.33, which holds the 10 of commission along with
        // 38.33 of tax, since commission is in neither the net nor the tax base.
        Money totalTax = invoiceAmountWithTax.roundToCents()
                .subtract(invoiceAmount.roundToCents());

        // The order is marked for saving only if a total is missing, differs after cent rounding,
        // or the PDV mode changed; otherwise the change set stays empty.
        if (order.totalAmountWithTax == null
                || order.totalAmount == null
                || order.totalAmountFee == null
                || order.totalTax == null
                || !order.totalAmountWithTax.equalTo(invoiceAmountWithTax.roundToCents())
                || !order.totalAmount.equalTo(invoiceAmount.roundToCents())
                || !order.totalAmountFee.equalTo(invoiceAmountFee.roundToCents())
                || !order.totalTax.equalTo(totalTax)
                || order.isInPdv != includeVat) {
            order.totalAmountWithTax = invoiceAmountWithTax.roundToCents();
            order.totalAmount = invoiceAmount.roundToCents();
            order.totalAmountFee = invoiceAmountFee.roundToCents();
            order.totalTax = totalTax;
            order.isInPdv = includeVat;
            changes.add(order);
        }

        // The success mark is reached only if every save returns without throwing; the end call
        // runs in finally either way, and all three calls get the same flag.
        DbSession.beginTransactionIf(inTransation);
        try {
            for (Entity obj : changes) {
                obj.save();
            }
            DbSession.markTransactionSuccessfulIf(inTransation);
        } finally {
            DbSession.endTransactionIf(inTransation);
        }
    }

    @Override
    public Money computeDiscount(long taxGroupId, Money priceWithTax, Money originalPriceFee,
                                 Money originalPriceCommission) {
        Money origPriceCom = originalPriceCommission != null ? originalPriceCommission : Money.ZERO;
        Money taxRate = taxRateFor(taxGroupId);
        return origPriceCom.add(priceWithTax.subtract(originalPriceFee)
                .multiply(new Money(1).add(taxRate))).add(originalPriceFee).roundToStandardScale();
    }

    @Override
    public void onItemRemoved(InvoiceItem item, Money quantity) {
        item.quantity = quantity;
        item.totalPriceWithTax = item.priceWithTax.roundToStandardScale()
                .multiply(quantity).roundToStandardScale();
    }

    @Override
    public void onItemValidated(InvoiceItem item, Money quantity) throws BillingException {
        if (quantity.lessThan(0)) {
            throw new BillingException(R.string.error_negative_quantity);
        }
        onItemRemoved(item, quantity);
    }

    @Override
    public void onItemChanged(InvoiceItem item, Money price) throws BillingException {
        Money originalPriceWithTax = price.roundToStandardScale();

        if(item.originalPriceCommission != null
                && originalPriceWithTax.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.error_price_below_buy_price);

        if(originalPriceWithTax.lessThan(0))
            throw new BillingException(R.string.error_negative_price);

        Money priceWithTax = originalPriceWithTax.multiply(Money.ONE.subtract(
                item.discountFactor != null ? item.discountFactor : Money.ZERO))
                .roundToStandardScale();

        if(item.originalPriceCommission != null && priceWithTax.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.error_price_below_buy_price);

        // A missing discount was applied as zero above and is stored as zero here, so later
        // handlers find a value.
        if (item.discountFactor == null) {
            item.discountFactor = Money.ZERO;
        }

        item.originalPriceWithTax = originalPriceWithTax;
        item.originalPrice = computeTotal(item.taxGroupId, item.originalPriceWithTax,
                item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.priceWithTax = priceWithTax;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax,
                item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.totalPriceWithTax = priceWithTax.multiply(item.quantity).roundToStandardScale();
    }

    /**
     * Sums the net base and the tax of one tax row across all items, kept unrounded until written
     * to an InvoiceTax.
     */
    private static class TaxAccumulator {
        TaxEntity taxLine;
        Money netSum;
        Money taxSum;

        TaxAccumulator(TaxEntity taxLine, Money netSum, Money taxSum) {
            this.taxLine = taxLine;
            this.netSum = netSum;
            this.taxSum = taxSum;
        }

        public void add2(Money net, Money tax) {
            netSum = netSum.add(net);
            taxSum = taxSum.add(tax);
        }
    }

    @Override
    public void onDocumentChanged(Invoice2 invoice, boolean inTransation) {
        if (invoice.canceled) {
            throw new RuntimeException("Cannot recalculate canceled invoice");
        } else if (invoice.jirCode != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }
        Log.debug("BillingPantheonRS", "Recalculate Invoice math type Pantheon");
        invoice.getItems();
        invoice.getTaxes();
        invoice.getPayments();

        Money invoiceAmountWithTax = Money.ZERO;
        Money invoiceAmount = Money.ZERO;
        Money invoiceAmountFee = Money.ZERO;
        Set<Entity> changes = new HashSet<>();
        HashMap<Long, TaxAccumulator> calcTaxes = new HashMap<>();

        for(InvoiceItem item : invoice.getItems()){
            Money quantity = item.quantity != null ? item.quantity : Money.ZERO;
            Money originalPriceFee =
                    item.originalPriceFee != null ? item.originalPriceFee : Money.ZERO;
            Money originalPriceCommission = item.originalPriceCommission != null
                    ? item.originalPriceCommission : Money.ZERO;

            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
            if (!includeVat) {
                for (int i = taxes.size() - 1; i >= 0; i--) {
                    if (taxes.get(i).taxType == TaxType.PDV) {
                        taxes.remove(i);
                    }
                }
            }

            Money taxRate = sumTaxRates(taxes);

            Money itemAmountWithTax = item.totalPriceWithTax;
            Money itemAmountFee = originalPriceFee.multiply(quantity);
            // net amount without fee and commission, which is the base for the taxes
            Money itemAmount = itemAmountWithTax.subtract(
                    quantity.multiply(originalPriceFee.add(originalPriceCommission)))
                    .divideScaled(BigDecimal.ONE.add(taxRate));

            invoiceAmount = invoiceAmount.add(itemAmount.add(itemAmountFee));
            invoiceAmountWithTax = invoiceAmountWithTax.add(itemAmountWithTax);
            invoiceAmountFee = invoiceAmountFee.add(itemAmountFee);

            for (TaxEntity taxEntity : taxes) {
                if (taxEntity.factor == null) continue;
                TaxAccumulator acc = calcTaxes.get(taxEntity.rowId);
                if (acc == null) {
                    calcTaxes.put(taxEntity.rowId, new TaxAccumulator(taxEntity, itemAmount, itemAmount.multiply(taxEntity.factor)));
                } else {
                    acc.add2(itemAmount, itemAmount.multiply(taxEntity.factor));
                }
            }
        }

        Money totalTax = invoiceAmountWithTax.roundToCents()
                .subtract(invoiceAmount.roundToCents());

        //change extras amount based on inv total
        MoveVetInsurance extras = invoice.getExtras();
        if(extras != null) {
            Money newAmount = Money.ZERO;
            if(extras.insuranceFactor != null)
                newAmount = invoiceAmount.roundToCents().multiply(extras.insuranceFactor);
            if(!newAmount.equalTo(extras.insuranceAmount)){
                extras.insuranceAmount = newAmount;
                changes.add(extras);
            }
        }

        // Same rule as for orders: the invoice is marked for saving only when a total is missing,
        // differs, or the PDV mode changed.
        if(invoice.totalAmountWithTax == null
                || invoice.totalAmount == null
                || invoice.totalAmountFee == null
                || invoice.totalTax == null
                || !invoice.totalAmountWithTax.equalTo(invoiceAmountWithTax.roundToCents())
                || !invoice.totalAmount.equalTo(invoiceAmount.roundToCents())
                || !invoice.totalAmountFee.equalTo(invoiceAmountFee.roundToCents())
                || !invoice.totalTax.equalTo(totalTax)
                || invoice.inPdv != includeVat){
            invoice.totalAmountWithTax = invoiceAmountWithTax.roundToCents();
            invoice.totalAmount = invoiceAmount.roundToCents();
            invoice.totalAmountFee = invoiceAmountFee.roundToCents();
            invoice.totalTax = totalTax;
            invoice.inPdv = includeVat;
            changes.add(invoice);
        }

        // Loops over every tax definition, not only those used, so that a stored row for a tax no
        // item uses any more is zeroed. A stored row with no accumulator is zeroed, an accumulator
        // with no row creates a new one, both present updates the row when the sums differ. The
        // comparison uses unrounded sums against stored cent values, so a sum with more than two
        // decimals is always rewritten.
        for(TaxEntity taxEntity : TaxEntity.findAll()){
            TaxAccumulator acc = calcTaxes.get(taxEntity.rowId);
            InvoiceTax persistedTax = findEntryByKey(taxEntity.rowId, invoice.getTaxes());
            if(acc==null && persistedTax!=null){
                persistedTax.baseAmount = Money.ZERO;
                persistedTax.taxAmount = Money.ZERO;
                changes.add(persistedTax);
            }
            else if(acc!=null && persistedTax==null){
                InvoiceTax tax = new InvoiceTax();
                // The new row gets a fresh uid but no rowId yet; the save loop relies on the null
                // rowId to recognise it as new.
                tax.invoiceTaxUid =  Format.getNewUid();
                tax.taxId = acc.taxLine.rowId;
                tax.taxAmount = acc.taxSum.roundToCents();
                tax.baseAmount = acc.netSum.roundToCents();
                tax.invoiceId = invoice.rowId;
                changes.add(tax);
            }
            else if(acc!=null && (!acc.netSum.equalTo(persistedTax.baseAmount)
                    || !acc.taxSum.equalTo(persistedTax.taxAmount))){
                persistedTax.baseAmount = acc.netSum.roundToCents();
                persistedTax.taxAmount = acc.taxSum.roundToCents();
                changes.add(persistedTax);
            }
        }

        DbSession.beginTransactionIf(inTransation);
        try {

            // Empty tax rows are removed from the invoice's tax array by rowId and deleted only if
            // already stored. A new row whose base rounds to zero is therefore neither saved nor
            // deleted. A new non-empty row is saved first so that it has a rowId, which then
            // becomes its key in the array. The HashSet gives no fixed order for these saves.
            for (Entity obj : changes) {
                if (isEmptyEntry(obj)) {
                    for (int i = 0; i < invoice.getTaxes().size(); i++) {
                        if (invoice.getTaxes().valueAt(i) != null &&
                                invoice.getTaxes().valueAt(i).rowId.equals(obj.rowId)) {
                            invoice.getTaxes().removeAt(i);
                            break;
                        }
                    }

                    if (obj.rowId != null) {
                        obj.delete();
                    }
                } else if (obj instanceof InvoiceTax && obj.rowId == null) {
                    obj.save();
                    invoice.getTaxes().put(obj.rowId.intValue(), (InvoiceTax) obj);
                } else {
                    obj.save();
                }
            }
            DbSession.markTransactionSuccessfulIf(inTransation);
        } finally {
            DbSession.endTransactionIf(inTransation);
        }
    }

    @Override
    public void onSlipChanged(OrderItem item, Money slip) throws BillingException {
        if (slip.lessThan(0))
            throw new BillingException(R.string.error_negative_quantity);
        setOrderRate(item, slip);
    }

    @Override
    public void onDocumentDeleted(Invoice2 invoice) throws BillingException {
        double amountDiffTolerance = AppSettings.getRecalculationTolerance();
        final Money roundPrecision = BillingFactory.createRoundingPolicy().getAmount();
        Log.debug("BillingPantheonRS", "checkCaclulations tolerance=" + amountDiffTolerance);
        if (invoice == null || invoice.rowId == null)
            throw new BillingException(R.string.invalid_invoice);
        SQLiteDatabase db = DbSession.getDatabase();
        String qry =
                "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount "
                + "     ,i.total_amount_with_tax invoice_amount_with_tax "
                + "     ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total "
                + "      ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax "
                + "      ,SUM(ii.total_price_with_tax) calc_total_with_tax2 "
                + "  FROM tRA_Move i "
                + "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id "
                + " WHERE i.invoice_id=? "
                + " GROUP BY i.total_amount, i.total_amount_with_tax";
        Cursor cur = db.rawQuery(qry, new String[]{invoice.rowId + ""});
        try {
            if (!cur.moveToFirst())
                throw new BillingException(R.string.failed_finding_invoice);
            Money invoiceAmount = CursorValues.readEntity(cur,"invoice_amount");
            Money invoiceAmountWithTax = CursorValues.readEntity(cur,"invoice_amount_with_tax");
            // Both item sums are divided by the amount of the rounding policy; only calcTotal and
            // the plain sum of line totals are compared below.
            Money calcTotal = CursorValues.readEntity(cur,"calc_total").dividePrecision(roundPrecision);
            Money calcTotalWithTax = CursorValues.readEntity(cur,"calc_total_with_tax")
                    .dividePrecision(roundPrecision);
            Money calcTotalWithTax2 = CursorValues.readEntity(cur,"calc_total_with_tax2");
            Log.debug("BillingPantheonRS", "invoice_amount=" + invoiceAmount
                    + ", calc_total=" + calcTotal
                    + ", invoice_amount_with_tax=" + invoiceAmountWithTax
                    + ", calc_total_with_tax=" + calcTotalWithTax2);

            // A mismatch in the net amount is only logged, while a mismatch in the amount with tax
            // throws, with the difference as the message argument.
            if (!isWithinTolerance(invoiceAmount, calcTotal, amountDiffTolerance))
                Log.warn("BillingPantheonRS", "price w/o tax difference in items and total: "+invoiceAmount.subtract(calcTotal).toPlainString());

            if (!isWithinTolerance(invoiceAmountWithTax, calcTotalWithTax2, amountDiffTolerance))
                throw new BillingException(R.string.amount_mismatch,
                        invoiceAmountWithTax.subtract(calcTotalWithTax2)+"");
        } finally {
            cur.close();
        }

        //provjeri PDV-e
        if(invoice.inPdv) {
            qry ="SELECT i.total_tax "
                    + "   ,i.total_amount_with_tax - i.total_amount AS tax_calculated "
                    + "   ,sum(it.tax_amount) AS tax_from_taxes "
                    + "FROM tRA_Move i "
                    + "INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id "
                    + "WHERE i.invoice_id = ? "
                    + "GROUP BY i.invoice_id ";
            cur = db.rawQuery(qry, new String[]{String.valueOf(invoice.rowId)});
            try {
                for (boolean hasRow = cur.moveToFirst(); hasRow; hasRow = cur.moveToNext()) {
                    Money totalTax = CursorValues.readEntity(cur, "total_tax");
                    Money amountWithRate = CursorValues.readEntity(cur, "tax_calculated");
                    Money taxFromTaxes = CursorValues.readEntity(cur, "tax_from_taxes");

                    if (!isWithinTolerance(totalTax, amountWithRate, amountDiffTolerance))
                        throw new BillingException(R.string.amount_mismatch,
                                totalTax.subtract(amountWithRate)+"");

                    if (!isWithinTolerance(totalTax, taxFromTaxes, amountDiffTolerance))
                        throw new BillingException(R.string.amount_mismatch, totalTax.subtract(taxFromTaxes)+"");
                }
            } finally {
                cur.close();
            }
        }

        //provjeri uplate
        qry = "SELECT i.total_amount_with_tax as total_amount"
                + "    ,i.paid_amount AS paid_amount"
                + "    ,sum(ipt.amount) AS payment_amount"
                + "    ,sum(coalesce(ipt.return_amount, 0)) AS return_amount"
                + " FROM tRA_Move i INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id"
                + " WHERE i.invoice_id = ?"
                + " GROUP BY i.invoice_id ";
        cur = db.rawQuery(qry, new String[]{String.valueOf(invoice.rowId)});
        try {
            // An inner join again: an invoice with no payment rows skips these checks. Payments
            // minus returns must match the total, e.g. 120 paid and 20 returned against 100, and
            // the payment sum must match the stored paid amount.
            for (boolean hasRow = cur.moveToFirst(); hasRow; hasRow = cur.moveToNext()) {
                Money totalAmount = CursorValues.readEntity(cur, "total_amount");
                Money paidAmount = CursorValues.readEntity(cur, "paid_amount");
                Money paymentAmount = CursorValues.readEntity(cur, "payment_amount");
                Money returnAmount = CursorValues.readEntity(cur, "return_amount");
                // For a canceled invoice with a negative total, a positive stored paid amount is
                // negated before comparing, e.g. total -50 and paid 50 compare as -50.
                if (invoice.canceled && paidAmount.greaterThan(Money.ZERO) && totalAmount.lessThan(Money.ZERO)) {
                    paidAmount = paidAmount.negate();
                }
                if (!isWithinTolerance(totalAmount, paymentAmount.subtract(returnAmount), amountDiffTolerance))
                    throw new BillingException(R.string.payment_mismatch,
                            totalAmount.subtract(paymentAmount.subtract(returnAmount))+"");
                if (!isWithinTolerance(paymentAmount, paidAmount, amountDiffTolerance))
                    throw new BillingException(R.string.paid_amount_mismatch, paymentAmount.subtract(paidAmount)+"");
            }
        } finally {
            cur.close();
        }
    }

    @Override
    public void onItemDeleted(InvoiceItem item, Money price) throws BillingException {
        price = price.roundToStandardScale();
        if(price.lessThan(0)){
            throw new BillingException(R.string.error_negative_price);
        }

        Money priceWithTax = price.multiply(Money.ONE.subtract(
                item.discountFactor != null ? item.discountFactor : Money.ZERO))
                .roundToStandardScale();

        Money originalPriceWithTax = computeDiscount(item.taxGroupId, price,
                item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        Money priceWithDiscountAndTax = computeDiscount(item.taxGroupId, priceWithTax,
                item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        if(item.originalPriceCommission != null && originalPriceWithTax.lessThan(item.originalPriceCommission))
            throw new BillingException(R.string.error_price_below_buy_price);

        if (item.discountFactor == null) {
            item.discountFactor = Money.ZERO;
        }

        item.originalPriceWithTax = originalPriceWithTax;
        item.originalPrice = price;
        item.priceWithTax = priceWithDiscountAndTax;
        item.price = priceWithTax;
        item.totalPriceWithTax = priceWithDiscountAndTax.multiply(item.quantity)
                .roundToStandardScale();
    }

    public void setOrderRate(OrderItem item, Money slip) {
        // Sets the quantity and the line total from the rounded unit price without validating;
        // onSlipChanged performs the negative check before calling this.
        item.quantity = slip;
        item.totalPriceWithTax = item.priceWithTax.roundToStandardScale()
                .multiply(slip).roundToStandardScale();
    }
}
