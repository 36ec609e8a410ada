/*
 * Prices invoice items and recomputes whole invoices where tax is figured on a net base. The item
 * callbacks turn a gross price, discount, quantity or net price into the item's gross and net
 * prices, discount factor and line total. They use TaxCalculator in BASE_AMOUNT mode to convert
 * between net and gross. onDocumentChanged sums the items into document totals, reconciles the
 * per-tax rows and the insurance amount, and writes the changed entities inside an optional
 * transaction. onDocumentDeleted re-reads the stored invoice with SQL and throws when item sums
 * and stored totals differ beyond a tolerance. The includePdv flag goes to every calculator and is
 * also stamped on the document.
 */
package app.billing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import app.config.AppSettings;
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

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Obracun racuna s porezima racunatim po osnovici.
 */
public class BaseAmountInvoiceHandler implements InvoiceHandler {

    /**
     * Fixes the mode that onDocumentChanged accumulates with. Because it is BASE_AMOUNT, that
     * method always takes the accumulateBaseAmount branch, which is the only accumulate method a
     * calculator in this mode accepts.
     */
    private static final TaxCalculator.TaxBase defaultMode
            = TaxCalculator.TaxBase.BASE_AMOUNT;

    /**
     * When false, the calculators skip taxes of type PDV, so net/gross conversions use only the
     * other taxes' factors. onDocumentChanged also copies this flag to doc.inPdv and treats a
     * mismatch as a change.
     */
    private boolean includePdv;

    public BaseAmountInvoiceHandler(boolean includePdv) {
        this.includePdv = includePdv;
    }

    /**
     * True only for an InvoiceTax whose base is null or rounds to zero. onDocumentChanged removes
     * such rows from the document and deletes them instead of saving them.
     */
    private boolean isZeroAmountItem(Entity x) {
        if(!(x instanceof InvoiceTax)) {
            // only invoice taxes can be marked as zero
            return false;
        }
        Money baseAmount = ((InvoiceTax)x).baseAmount;
        return baseAmount == null || amountEquals(baseAmount, Money.ZERO);
    }
    /**
     * The difference is absolute and the bound is inclusive. With a tolerance of 0.01, 10.00
     * against 10.01 passes and 10.00 against 10.02 fails.
     */
    private static boolean withinTolerance(double calc, double db, double tolerance) {
        return Math.abs(calc - db) <= tolerance;
    }
    /**
     * Both sides are rounded to the Money precision first, so values that differ only beyond it
     * count as equal. Both arguments must be non-null.
     */
    private boolean amountEquals(Money ma, Money mb) {
        ma = ma.roundToPrecision();
        mb = mb.roundToPrecision();
        return ma.equalTo(mb);
    }

    /**
     * Treats the input as the discounted gross price. It rejects negative prices and prices under
     * a set commission, then derives the net price, discount factor and line total from it.
     */
    @Override
    public void onItemInserted(InvoiceItem item, Money inputPriceWithTax) throws BillingException {

        if(inputPriceWithTax.lessThan(0)) {
            throw new BillingException("Price can not be below zero");
        }

        if(item.originalPriceCommission != null) {
            if (inputPriceWithTax.lessThan(item.originalPriceCommission)) {
                throw new BillingException("Price can not below commission price");
            }

        }

        item.priceWithTax = inputPriceWithTax;
        // The net price comes from the gross price via the group's summed tax factors. The fee and
        // the commission are passed so that they stay out of the taxed part.
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        // set discount factor
        if(item.originalPriceWithTax.equals(Money.ZERO)){
            // A zero list price leaves no ratio to take, so the discount is recorded as zero
            // instead of dividing by zero. Otherwise, for example, a list price of 100.00 and an
            // input of 80.00 give a factor of 1 - 0.8 = 0.2.
            item.discountFactor = Money.ZERO;
        } else {
            // price = originalPrice * (1 - discount) -> discount = 1 - price / originalPrice
            item.discountFactor = Money.ONE.subtract(item.priceWithTax.dividePrecision(item.originalPriceWithTax));
        }
        // The line total is the gross unit price times quantity, rounded to standard scale; for
        // example 80.00 × 3 = 240.00.
        item.totalPriceWithTax = item.priceWithTax.multiply(item.quantity).roundToStandardScale();
    }

    /**
     * Net amount.
     *
     * @param taxGroupId
     * @param price Price.
     * @param fee Fee.
     * @param originalPriceFeeWithDiscount Can be null.
     * @return
     */
    @Override
    public Money computeTotal(long taxGroupId, Money price, Money fee
            , Money originalPriceFeeWithDiscount
    ) {
        // A fresh calculator is made on each call, so no accumulated state is shared. For example,
        // gross 125.00 with no fee, no commission and factor 0.25 gives 100.00.
        return new TaxCalculator(TaxCalculator.TaxBase.BASE_AMOUNT, includePdv)
                .calcNetPrice(taxGroupId, price, fee, originalPriceFeeWithDiscount);
    }

    /**
     * Discount can not be less than zero or more than 100%.
     */
    @Override
    public void onItemUpdated(InvoiceItem item, Money inputDiscount) throws BillingException {
        // The discount is a fraction, where 0 is none and 1 is 100%. Anything outside that range
        // throws before the item is touched.
        if(inputDiscount.lessThan(0)) {
            throw new BillingException("Discount can not below zero");
        }
        if(inputDiscount.greaterThan(1)) {
            throw new BillingException("Discount can not be above one hundred percent");
        }

        // For example, a list gross of 100.00 with discount 0.25 gives 75.00. This price is
        // checked against the commission before any field is written, so a rejected discount
        // leaves the item unchanged.
        Money discountPriceWithTax = item.originalPriceWithTax.multiply(Money.ONE.subtract(inputDiscount));

        if(item.originalPriceCommission != null) {
            if (discountPriceWithTax.lessThan(item.originalPriceCommission)) {
                throw new BillingException("Price can not below commission price");
            }

        }
        item.discountFactor = inputDiscount;
        item.priceWithTax = discountPriceWithTax;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        item.totalPriceWithTax = item.priceWithTax.multiply(item.quantity).roundToStandardScale();
    }


    /**
     * When the factor is positive, the insurance amount is the document's net total times the
     * factor, rounded to cents; for example 200.00 × 0.05 = 10.00. A null, zero or negative factor
     * gives zero. A null document or insurance record leaves everything untouched.
     */
    @Override
    public void onDocumentSaved(Invoice2 doc, MoveVetInsurance insurancePremium) {
        if(doc != null && insurancePremium != null && insurancePremium.insuranceFactor != null
                && insurancePremium.insuranceFactor.greaterThan(Money.ZERO)) {
            insurancePremium.insuranceAmount = doc.totalAmount
                    .multiply(insurancePremium.insuranceFactor)
                    .roundToCents();

        } else if(doc != null && insurancePremium != null && insurancePremium.insuranceFactor == null) {
            insurancePremium.insuranceAmount = Money.ZERO;

        } else if(doc != null && insurancePremium != null && insurancePremium.insuranceFactor != null
                && ! insurancePremium.insuranceFactor.greaterThan(Money.ZERO)) {
            insurancePremium.insuranceAmount = Money.ZERO;

        }
    }

    /**
     * Always throws after logging, so this handler cannot serve order printing.
     */
    @Override
    public void onPrinted(Order order, boolean isEstimate) {
        Log.debug("BillingKestrel", "NOT IMPLEMENTED");
        throw new RuntimeException("Not implemented for this type of mathematics");
    }

    /**
     * The opposite of computeTotal: it turns a net price into a gross one. For example, net 100.00
     * with no fee or commission and factor 0.25 gives 125.00.
     */
    @Override
    public Money computeDiscount(long taxGroup, Money taxedNetPrice, Money fee, Money original_price_with_fee) {
        return new TaxCalculator(TaxCalculator.TaxBase.BASE_AMOUNT, includePdv)
                .calcTaxedPrice(taxGroup, taxedNetPrice, fee, original_price_with_fee);
    }

    /**
     * Sets the quantity and recomputes the line total from the current gross unit price, with no
     * check. A negative quantity is accepted here; onItemValidated is the checked route.
     * priceWithTax must already be set.
     */
    @Override
    public void onItemRemoved(InvoiceItem item, Money quantity) {

        item.quantity = quantity;
        item.totalPriceWithTax = item.priceWithTax.multiply(quantity).roundToStandardScale();
    }

    /**
     * Rejects a negative quantity, then applies it through onItemRemoved.
     */
    @Override
    public void onItemValidated(InvoiceItem item, Money quantity) throws BillingException {
        if (quantity.lessThan(0)) {
            throw new BillingException("Quantity can not be below zero.");
        }
        onItemRemoved(item, quantity);
    }

    /**
     * Treats the input as a new list gross price. It keeps the current discount factor and
     * re-derives the list and discounted prices, their net values and the line total.
     */
    @Override
    public void onItemChanged(InvoiceItem item, Money priceWithTax) throws BillingException {

        // The input is rounded first, so the checks below and the stored list price use the
        // standard scale.
        priceWithTax = priceWithTax.roundToStandardScale();
        if(item.originalPriceCommission != null) {
            if (priceWithTax.lessThan(item.originalPriceCommission)) {
                throw new BillingException("Price can not be below commission price");
            }
        }
        if (priceWithTax.lessThan(0)) {
            throw new BillingException("Price can not be below zero");
        }

        // cijena s popustom
        Money discountPriceWithTax = priceWithTax.multiply(Money.ONE.subtract(
                item.discountFactor == null ? Money.ZERO : item.discountFactor));



        // A second commission check is needed because the list price can pass the first one while
        // the discounted price falls below it. For example, a list price of 100.00 with a 0.10
        // discount is 90.00, against a commission of 95.00.
        if(item.originalPriceCommission != null) {
            if (discountPriceWithTax.lessThan(item.originalPriceCommission)) {
                throw new BillingException("Price can not be below commission price");
            }
        }

        // A null factor was already treated as zero above. Storing zero here means
        // applyDocQuantityUnchecked later finds a value.
        if(item.discountFactor == null) {
            item.discountFactor = Money.ZERO;
        }

        // Fields are assigned only after every check has passed, so a throw leaves the item as it
        // was.
        item.originalPriceWithTax = priceWithTax;
        item.originalPrice = computeTotal(item.taxGroupId, item.originalPriceWithTax,
                item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        item.priceWithTax = discountPriceWithTax;
        item.price = computeTotal(item.taxGroupId, item.priceWithTax,
                item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        item.totalPriceWithTax = item.priceWithTax.multiply(item.quantity).roundToStandardScale();
    }



    /**
     * Recomputes the document totals and per-tax rows from the current items and persists only
     * what changed. Canceled invoices and invoices with a jirCode are refused with a
     * RuntimeException.
     */
    @Override
    public void onDocumentChanged(Invoice2 doc, boolean wrapInTransaction) {
        if(doc.canceled) {
            throw new RuntimeException("Cannot recalculate canceled invoice");
        }
        if(doc.jirCode != null) {
            throw new RuntimeException("Cannot recalculate fiscalized invoice");
        }
        Log.debug("BillingKestrel", "Recalculate Invoice math type Kestrel");

        // Collects each entity whose values changed. Only these are written in the transaction at
        // the end.
        Set<Entity> changedEntities = new HashSet<>();

        List<InvoiceItem> items = doc.getItems();
        SparseArray<InvoiceTax> invoiceTaxes = doc.getTaxes();
        doc.getPayments();

        // One accumulator, keyed by tax id, is shared across all items and read back when the tax
        // rows are reconciled.
        TaxCalculator mapTotal = new TaxCalculator(defaultMode, includePdv);

        // items
        Money docAmount = Money.ZERO;
        Money docAmountTax = Money.ZERO;
        Money docAmountTaxable = Money.ZERO;

        for(InvoiceItem item : items) {
            // A null quantity or price counts as zero, so a half-filled item adds nothing instead
            // of failing.
            Money itemQuantity = (item.quantity == null ? Money.ZERO : item.quantity);
            Money itemContactPrice = (item.price == null ? Money.ZERO : item.price);
            Money itemPriceFee = (item.originalPriceFee == null ? Money.ZERO : item.originalPriceFee);
            Money itemPriceWithTax = (item.priceWithTax == null ? Money.ZERO : item.priceWithTax);

            // Each line is rounded to cents before summing. For example, gross 12.50, net 10.00
            // and quantity 3 add 37.50 to docAmountTax, 30.00 to docAmount and so 7.50 to diffTax.
            Money itemTotal = itemPriceWithTax.multiply(itemQuantity).roundToCents();

            // The line's fee total is not rounded. It feeds totalAmountFee and is taken out of the
            // taxed base in the calculator.
            Money diffToRemoveFee = itemPriceFee.multiply(itemQuantity);

            Money itemNet = (itemContactPrice.multiply(itemQuantity)).roundToCents();

            docAmount = docAmount.add(itemNet);
            docAmountTax = docAmountTax.add(itemTotal);
            docAmountTaxable = docAmountTaxable.add(diffToRemoveFee);

            Long groupId = item.taxGroupId;
            // Items without a tax group still count toward the document totals but add to no tax
            // row.
            if(groupId != null) {

                if (defaultMode == TaxCalculator.TaxBase.BASE_AMOUNT) {
                    mapTotal.accumulateBaseAmount(groupId.intValue(), itemNet, diffToRemoveFee, itemTotal);
                } else {
                    mapTotal.accumulateTaxAmount(groupId.intValue(), itemTotal, diffToRemoveFee);
                }
            }
        }

        // Total tax is gross minus net of the rounded lines, not the sum of the per-tax amounts.
        // It can therefore differ from that sum by each tax's rounding.
        Money diffTax = docAmountTax.subtract(docAmount);

        // Walks every known tax, not only those on the document, so rows for taxes no items use
        // any more are found and cleared.
        for(TaxEntity invoiceTax : TaxCalculator.getTaxItems()) {
            int taxId = invoiceTax.rowId.intValue();

            TaxCalculator.TaxData taxData = mapTotal.getTaxData().get(taxId);

            InvoiceTax item = invoiceTaxes.get(taxId);

            // First case: a tax has accumulated data but no row yet. A row is created only for a
            // non-zero base, with a new uid and amounts rounded to cents.
            if(item == null && taxData != null) {

                if (! amountEquals(taxData.base, Money.ZERO)) {
                    item = new InvoiceTax();
                    item.invoiceTaxUid = Format.getNewUid();
                    item.invoiceId = doc.rowId;
                    item.taxId = (long) taxId;

                    item.baseAmount = taxData.base.roundToCents();
                    item.taxAmount = taxData.tax.roundToCents();

                    invoiceTaxes.put(taxId, item);
                    changedEntities.add(item);
                }

            } else if(item != null && taxData == null) {

                // Second case: a row exists but no item used the tax. Zero amounts make
                // isZeroAmountItem true, so the save loop deletes the row instead of saving it.
                item.baseAmount = Money.ZERO;
                item.taxAmount = Money.ZERO;

                invoiceTaxes.remove(taxId);
                changedEntities.add(item);

            } else if (item != null && (item.rowId == null || ! amountEquals(item.baseAmount, taxData.base)
                || ! amountEquals(item.taxAmount, taxData.tax))) {

                // Third case: taxData is non-null here. The row is updated when it was never saved
                // or when its base or tax differs from the accumulated values at Money precision.
                item.baseAmount = taxData.base.roundToCents();
                item.taxAmount = taxData.tax.roundToCents();
                item.taxAmount = taxData.tax.roundToCents();

                changedEntities.add(item);
            }
        }

        // Insurance here is the net total times the factor, unrounded, and a null factor gives
        // zero. It is marked changed only when it differs from the stored amount.
        MoveVetInsurance insurancePremium = doc.getExtras();
        if(insurancePremium != null) {
            Money insuranceTotalAmount = Money.ZERO;
            if(insurancePremium.insuranceFactor != null) {
                insuranceTotalAmount = docAmount.multiply(insurancePremium.insuranceFactor);
            }
            if(! insuranceTotalAmount.equalTo(insurancePremium.insuranceAmount)) {
                insurancePremium.insuranceAmount = insuranceTotalAmount;
                changedEntities.add(insurancePremium);
            }

        }


        // The document totals are rewritten when any of them is null, any differs at Money
        // precision, or the tax-inclusion flag changed. Stored values are rounded to standard
        // scale.
        if(    doc.totalAmountWithTax == null || doc.totalAmount == null
                || doc.totalAmountFee == null || doc.totalTax == null
                || ! amountEquals(doc.totalAmountWithTax, docAmountTax)
                || ! amountEquals(doc.totalAmount, docAmount)
                || ! amountEquals(doc.totalAmountFee, docAmountTaxable)
                || ! amountEquals(doc.totalTax, diffTax)
                || doc.inPdv != this.includePdv
                        ) {

            doc.totalAmountWithTax = docAmountTax.roundToStandardScale();
            doc.totalAmount = docAmount.roundToStandardScale();
            doc.totalAmountFee = docAmountTaxable.roundToStandardScale();
            doc.totalTax = diffTax.roundToStandardScale();

            doc.inPdv = this.includePdv;

            changedEntities.add(doc);
        }


        // The same flag goes to all three DbSession calls. Ending in finally means an exception
        // from a save still reaches endTransactionIf while skipping markTransactionSuccessfulIf.
        DbSession.beginTransactionIf(wrapInTransaction);
        try {
            if(changedEntities.contains(doc)) {
                doc.save();
            }

            for(Entity x : changedEntities) {
                // Zero-base tax rows are taken out of the document's tax map by row id. They are
                // deleted only if they were persisted; unsaved ones are just dropped.
                if(isZeroAmountItem(x)) {

                    // porez s nultom osnovicom se mice iz dokumenta i brise
                    for (int i = 0; i < doc.getTaxes().size(); i++) {
                        if(doc.getTaxes().valueAt(i) != null
                           && doc.getTaxes().valueAt(i).rowId != null
                           && doc.getTaxes().valueAt(i).rowId.equals(x.rowId)
                          ) {
                            doc.getTaxes().removeAt(i);
                            // Stops at the first match, because removing an entry shifts the later
                            // indexes.
                            break;
                        }
                    }
                    if(x.rowId != null) {
                        x.delete();
                    }

                } else {
                    x.save();
                }
            }

            DbSession.markTransactionSuccessfulIf(wrapInTransaction);
        } finally {
            DbSession.endTransactionIf(wrapInTransaction);
        }
    }

    @Override
    public void onSlipChanged(OrderItem item, Money quantity) throws BillingException {

        // Only non-negative quantities reach the unchecked update.
        if(quantity.lessThan(0)) {
            throw new BillingException("Quantity can not be below zero.");
        }

        applyDocQuantityUnchecked(item, quantity);

    }

    /**
     * Does no quantity check. The total is list gross × quantity × (1 − discount), rounded to
     * cents; for example 100.00 × 2 × 0.9 = 180.00. originalPriceWithTax and discountFactor must
     * be set.
     */
    public void applyDocQuantityUnchecked(OrderItem item, Money quantity) {

        item.quantity = quantity;
        item.totalPriceWithTax = item.originalPriceWithTax.multiply(quantity)
                .multiply(Money.ONE.subtract(item.discountFactor ))
                .roundToCents();

    }




    /**
     * Checks the persisted invoice against its items using SQL, each comparison within the
     * configured tolerance. Stored net minus fee and stored gross must match the item sums. Each
     * tax's base summed from the items must match the stored tax row. The first mismatch throws a
     * BillingException carrying the difference.
     */
    @Override
    public void onDocumentDeleted(Invoice2 doc) throws BillingException {

        double tolerance = AppSettings.getRecalculationTolerance();

        Log.debug("BillingKestrel", "checkCaclulations tolerance="
                + tolerance);

        // Only a saved document can be checked, because every query is keyed on its row id.
        if (doc == null || doc.rowId == null) {
            throw new BillingException(R.string.msg_document_not_persisted);
        }

        // invoice data ///////////////////////////////////////////
        SQLiteDatabase db = DbSession.getDatabase();
        // Amounts are stored times the rounding policy's divisor, so a product of n stored
        // columns carries it n times.
        double scale = BillingFactory.createRoundingPolicy().getAmount().doubleValue();

        double invoiceAmount = 0;
        double invoiceTotal = 0;
        double invoiceAmountWithTax = 0;
        double invoiceTaxAmount = 0;

        // An invoice without items yields no joined row, so the reading-error exception below is
        // thrown. Each item line is rounded before summing.
        Cursor c = db.rawQuery("SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount"
                + "      ,i.total_amount_with_tax invoice_amount_with_tax"
                + "      ,SUM(ROUND(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0)), 2)) calc_total"
                + "       ,SUM(ROUND(ii.quantity * ii.price_with_tax, 2)) calc_total_with_tax"
                + "   FROM tRA_Move i"
                + "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id"
                + "  WHERE i.invoice_id=?"
                + "  GROUP BY i.total_amount, i.total_amount_with_tax"
                , new String[]{"" + doc.rowId});
        try {
            if (c.moveToFirst()) {
                invoiceAmount = CursorValues.readDouble(c, "invoice_amount") / scale;
                invoiceAmountWithTax = CursorValues.readDouble(c, "invoice_amount_with_tax") / scale;
                // The calculated sums are products of two stored columns, so they are divided by
                // the scale twice. Single columns are divided once.
                invoiceTotal = CursorValues.readDouble(c, "calc_total") / scale / scale;
                invoiceTaxAmount = CursorValues.readDouble(c, "calc_total_with_tax") / scale / scale;
            } else {
                throw new BillingException(R.string.msg_error_reading_invoice_amounts);
            }
        } finally {
            c.close();
        }

        Log.debug("BillingKestrel", "invoice_amount="+invoiceAmount + ", calc_total="+invoiceTotal
                + ", invoice_amount_with_tax=" + invoiceAmountWithTax
                + ", calc_total_with_tax=" + invoiceTaxAmount);

        // data comparison

        if (! withinTolerance(invoiceAmount, invoiceTotal, tolerance)) {
            throw new BillingException(R.string.msg_invoice_amounts_differs, "" + Math.abs(invoiceAmount - invoiceTotal));
        }

        if (! withinTolerance(invoiceAmountWithTax, invoiceTaxAmount, tolerance)) {
            throw new BillingException(R.string.msg_invoice_amounts_with_tax_differs, "" + Math.abs(invoiceAmountWithTax - invoiceTaxAmount));
        }

        // data from items

        String sql = "SELECT t.tax_id" +
                "      ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity, 2)) base_amount" +
                "       ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity * t.factor, 2)) tax_amount" +
                "   FROM tRA_Move i" +
                "   JOIN tRA_MoveItem ii on ii.invoice_id=i.invoice_id" +
                "   JOIN tRA_BillTaxGroup tg on tg.tax_group_id=ii.tax_group_id" +
                "   JOIN tRA_BillTaxGroupTax tgt on tgt.tax_group_id=tg.tax_group_id" +
                "   JOIN tRA_SetTax t on t.tax_id=tgt.tax_id" +
                "  WHERE i.invoice_id=? "
                + (doc.inPdv ? "" :  " AND t.tax_type!='V' ")
                +" GROUP BY t.tax_id";

        // Base and tax per tax id, summed from the items. When doc.inPdv is false, the query
        // leaves out taxes of type 'V'.
        final HashMap<Long, Double> calcBase = new HashMap<>();
        final HashMap<Long, Double> calcTax = new HashMap<>();

        c = db.rawQuery( sql, new String[] { "" + doc.rowId });
        try {
            for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {

                Long taxId = CursorValues.readLongOrNull(c, "tax_id");
                Double baseAmount = CursorValues.readDoubleOrNull(c, "base_amount");
                Double taxAmount = CursorValues.readDoubleOrNull(c, "tax_amount");
                calcBase.put(taxId, baseAmount == null ? null : baseAmount / scale / scale);
                // The tax amount multiplies three stored columns, so it is divided by the scale
                // three times.
                calcTax.put(taxId, taxAmount == null ? null : taxAmount / scale / scale / scale);
            }
        } finally {
            c.close();
        }

        // data from taxes table /////////////////////////////////

        // MOVE_TAX, a ne TAX_GROUP_TAX
        sql = "SELECT * FROM tRA_MoveTax WHERE invoice_id=?";

        // Per-tax amounts read from the document's stored tax rows. These are single columns, so
        // each is divided by the scale once.
        final HashMap<Long, Double> tbase = new HashMap<>();
        final HashMap<Long, Double> ttax = new HashMap<>();

        c = db.rawQuery( sql, new String[] { "" + doc.rowId });
        try {
            for(boolean next = c.moveToFirst(); next; next=c.moveToNext()) {

                Long taxId = CursorValues.readLongOrNull(c, "tax_id");
                Double tax_base_db = CursorValues.readDoubleOrNull(c, "base_amount");
                Double tax_amount_db = CursorValues.readDoubleOrNull(c, "tax_amount");

                tbase.put(taxId, tax_base_db == null ? null : tax_base_db / scale);
                ttax.put(taxId, tax_amount_db == null ? null : tax_amount_db / scale);
            }
        } finally {
            c.close();
        }

        // Only taxes produced from the items are checked, and a missing stored row counts as zero.
        // Tax amounts are only logged; only a base difference can fail the check.
        for(Long taxId : calcBase.keySet()) {

            double tax_base_calc = calcBase.get(taxId) != null ? calcBase.get(taxId) : 0.0;
            double tax_base_db = tbase.get(taxId) != null ? tbase.get(taxId) : 0.0;
            double tax_amount_calc = calcTax.get(taxId) != null ? calcTax.get(taxId) : 0.0;
            double tax_amount_db = ttax.get(taxId) != null ? ttax.get(taxId) : 0.0;


            Log.debug("BillingKestrel", "tax_base_calc=" + tax_base_calc
                    + ", tax_base_db=" + tax_base_db
                    + ", tax_amount_calc=" + tax_amount_calc
                    + ", tax_amount_db=" + tax_amount_db
            );

            if (!withinTolerance(tax_base_calc, tax_base_db, tolerance)) {
                throw new BillingException(R.string.msg_invoice_base_amounts_differs,
                        "" + Math.abs(tax_base_calc - tax_base_db));
            }
        }
    }
    /**
     * Treats the input as a net list price. It applies the current discount, converts both the
     * list and discounted nets to gross with computeDiscount, and checks the gross list price
     * against the commission. For example, net 100.00 with factor 0.25 and discount 0.2, no fee or
     * commission, gives list gross 125.00, net 80.00 and gross 100.00.
     */
    @Override
    public void onItemDeleted(InvoiceItem item, Money inputPriceWithTax) throws BillingException {

        inputPriceWithTax = inputPriceWithTax.roundToStandardScale();

        if(inputPriceWithTax.lessThan(0)) {
            throw new BillingException(R.string.msg_price_can_not_be_below_zero);
        }

        Money discountPriceWithTax = inputPriceWithTax.multiply(Money.ONE.subtract(
                item.discountFactor == null ? Money.ZERO : item.discountFactor));

        Money originalPriceWithTax = computeDiscount(item.taxGroupId, inputPriceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
        Money priceWithTax = computeDiscount(item.taxGroupId, discountPriceWithTax, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);

        if(item.originalPriceCommission != null) {
            if (originalPriceWithTax.lessThan(item.originalPriceCommission)) {
                throw new BillingException(R.string.msg_price_can_not_be_below_commission);
            }
        }
        if(item.discountFactor == null) {
            item.discountFactor = Money.ZERO;
        }

        item.originalPriceWithTax = originalPriceWithTax;
        item.originalPrice = inputPriceWithTax;
        item.priceWithTax = priceWithTax;
        item.price = discountPriceWithTax;
        item.totalPriceWithTax = item.priceWithTax.multiply(item.quantity).roundToStandardScale();
    }
}
