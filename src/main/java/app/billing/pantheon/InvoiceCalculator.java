/*
 * Calculates and checks money amounts for moves (invoices), their items, orders and order items,
 * under one constructor flag that decides whether taxes of type TaxType.PDV are counted. The
 * per-item setters check their input against zero, one and the commission price, then rewrite an
 * item's unit prices and line total through the tax-rate helpers negateTotals and negateAmounts.
 * setStornoFlag and setFlag rebuild header totals from item line totals, group bases and taxes per
 * tax in ItemTotals, and save only entities whose values changed, inside a transaction that
 * DbSession controls through the nested flag. negateInvoice writes nothing: it reads stored totals
 * with SQL and throws BillingException when items, tax lines or payments disagree with the header
 * by more than a configured tolerance.
 */
package app.billing.pantheon;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.db.CursorReader;
import db.DbSession;

import app.entity.Order;
import app.entity.OrderItemEntity;
import app.entity.Entity;
import app.entity.Invoice2;
import app.entity.MoveItemEntity;
import app.entity.Tax;
import app.entity.InvoiceTax;
import app.entity.MoveVetInsurance;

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

import lombok.SneakyThrows;

public class InvoiceCalculator implements StornoOperations {

  /**
   * Log tag for every debug and warning message in this class.
   */
  private static final String TAG = "BillingPantheonME";

  /**
   * When false, taxes of type TaxType.PDV are dropped from every rate sum and from the per-tax
   * totals, and recalculated headers get inPdv set to false.
   */
  private boolean includeVat;

  public InvoiceCalculator(boolean includeVat) {
    this.includeVat = includeVat;
  }

  /**
   * Per-tax accumulator in the recalculation maps, keyed by the tax's entityId: holds the Tax plus
   * the summed net base and tax amount of every item that carries that tax.
   */
  private static class ItemTotals {

    Tax item;
    Money netAmount;
    Money taxAmount;

    ItemTotals(Tax _item, Money _netAmount, Money _taxAmount) {
      this.item = _item;
      this.netAmount = _netAmount;
      this.taxAmount = _taxAmount;
    }

    /**
     * Callers round the tax amount to cents before passing it, so a tax total is a sum of per-item
     * rounded taxes.
     */
    public void accumulate(Money _netAmount, Money _taxAmount) {
      netAmount = netAmount.add(_netAmount);
      taxAmount = taxAmount.add(_taxAmount);
    }
  }

  /**
   * Linear scan that matches on taxId rather than on the SparseArray key, returning the first
   * match or null. Every stored value and its taxId must be non-null, since both are dereferenced
   * without a check.
   */
  private InvoiceTax findEntryById(Long taxId, SparseArray<InvoiceTax> taxes) {
    for (int i=0; i<taxes.size(); i++) {
      InvoiceTax e = taxes.get(taxes.keyAt(i));
      if (e.taxId.equals(taxId)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Loads all taxes of the group and sums their rates under the same VAT rule as sumTaxes.
   */
  private Money sumTaxesFor(Long taxGroupId) {
    ArrayList<Tax> taxes = Tax.findByTaxGroup(taxGroupId);
    return sumTaxes(taxes);
  }

  /**
   * Rates are fractions added together: 0.21 and 0.05 give 0.26. Null rates are skipped, PDV rates
   * are skipped unless includeVat, and an empty list gives Money.ZERO.
   */
  private Money sumTaxes(ArrayList<Tax> taxes) {
    Money taxPercent = Money.ZERO;
    for (Tax tax : taxes) {
      if (tax.rate != null &&
          (tax.type != TaxType.PDV || includeVat)) {
        taxPercent = taxPercent.add(tax.rate);
      }
    }
    return taxPercent;
  }

  /**
   * An InvoiceTax with a null or zero base counts as empty, and the save loop in setStornoFlag
   * deletes it instead of saving it; any other entity type is never empty.
   */
  private boolean isEmptyEntry(Entity entity) {
    if (!(entity instanceof InvoiceTax)) {
      return false;
    }
    InvoiceTax entry = (InvoiceTax) entity;
    Money value = entry.baseAmount;
    return ((value == null) || (value.isEqual(Money.ZERO)));
  }

  /**
   * Null arguments leave everything unchanged. A null factor, or one below zero or above one, is
   * reset to zero, which makes the insurance amount zero. Example: total 100.00 with factor 0.8
   * gives 80.00.
   */
  @Override
  public void copyInvoiceData(Invoice2 sourceInvoice, MoveVetInsurance destursance) {
    if ((sourceInvoice == null) || (destursance == null)) {
      return;
    }
    Money factor = destursance.insuranceFactor;
    if ((factor == null) ||
        factor.isBelow(Money.ZERO) ||
        factor.isAbove(Money.ONE)) {
      destursance.insuranceFactor = Money.ZERO;
    }
    // recalculate insuranceAmount from the insuranceFactor
    destursance.insuranceAmount =
      sourceInvoice.totalAmount.multiply(destursance.insuranceFactor).roundToCents();
  }

  /**
   * True when the absolute difference is under the tolerance; with 0.01, 10.00 against 10.004
   * passes and 10.00 against 10.05 fails.
   */
  private static boolean isWithinTolerance(Money a, Money b, double tolerance) {
    return a.subtract(b).abs().isLessThan(tolerance);
  }

  @Override
  @SneakyThrows
  public void negateInvoice(Invoice2 invoice) {

    // The item sums from the first query are divided by this policy divisor before comparison,
    // while calc_total_with_tax2 adds up stored line totals and is compared unscaled.
    double tolerance = AppSettings.getRecalculationTolerance();
    Money divisor = PolicyFactory.createPolicy().getDivisor();
    Log.debug(TAG,"checkCaclulations tolerance=" + tolerance);

    // A missing invoice or one without an id fails before any query runs.
    if ((invoice == null) || (invoice.entityId == null)) {
      throw new BillingException(R.string.error_invoice_not_found);
    }


    SQLiteDatabase db = DbSession.getDatabase();
    // One row per invoice: header amounts minus any fee against sums over its items. The inner
    // join returns no row when the invoice has no items.
    String sQuery =
      "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount " +
      "     ,i.total_amount_with_tax invoice_amount_with_tax " +
      "     ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total " +
      "      ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax " +
      "      ,SUM(ii.total_price_with_tax) calc_total_with_tax2 " +
      "  FROM tRA_Move i " +
      "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
      " WHERE i.invoice_id=? "+
      " GROUP BY i.total_amount, i.total_amount_with_tax";
    Cursor cInvoice = db.rawQuery(sQuery, new String[]{""+invoice.entityId});


    try {
      // No row means either the invoice is missing or it has no items, and both cases throw.
      boolean hasNext = cInvoice.moveToFirst();
      if (!hasNext) {
        throw new BillingException(R.string.error_invoice_calc_no_rows);
      }
      Money invoice_amount = CursorReader.getAmount(cInvoice, "invoice_amount");
      Money invoice_amount_with_tax = CursorReader.getAmount(cInvoice, "invoice_amount_with_tax");
      Money calc_total = CursorReader.getAmount(cInvoice, "calc_total").divideScaledDefault(divisor);
      Money calc_total_with_tax = CursorReader.getAmount(cInvoice, "calc_total_with_tax").divideScaledDefault(divisor);
      Money calc_total_with_tax2 = CursorReader.getAmount(cInvoice, "calc_total_with_tax2");
      Log.debug(TAG, "invoice_amount=" + invoice_amount + ", calc_total=" + calc_total +
                                 ", invoice_amount_with_tax=" + invoice_amount_with_tax + ", calc_total_with_tax=" + calc_total_with_tax2);

      // A difference in net amounts is only logged, but a difference in amounts with tax throws
      // below.
      if (!isWithinTolerance(invoice_amount, calc_total, tolerance)) {
        Log.warn(TAG, "price w/o tax difference in items and total: " + invoice_amount.subtract(calc_total).toPlainString());
      }
      
      if (!isWithinTolerance(invoice_amount_with_tax, calc_total_with_tax2, tolerance)) {
        // The error argument is the signed difference, header minus items.
        throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + invoice_amount_with_tax.subtract(calc_total_with_tax2));
      }

    } finally {
      // Closed in finally so the cursor is released even when a check throws.
      cInvoice.close();
    }


    // Tax checks run only for invoices flagged inPdv. total_tax must match both the with-tax total
    // minus the net total and the sum of the tax lines. An invoice with no tax lines yields no
    // row, so it is not checked.
    if (invoice.inPdv) {
      Cursor cTotals = db.rawQuery("" +
                                   "SELECT i.total_tax " +
                                   "   ,i.total_amount_with_tax - i.total_amount AS tax_calculated " +
                                   "   ,sum(it.tax_amount) AS tax_from_taxes " +
                                   "FROM tRA_Move i " +
                                   "INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id " +
                                   "WHERE i.invoice_id = ? " +
                                   "GROUP BY i.invoice_id ", new String[]{String.valueOf(invoice.entityId)});
      try {
        boolean hasNext = cTotals.moveToFirst();
        // GROUP BY invoice_id yields at most one row. The cursor is advanced before the checks,
        // and any failed check throws before the loop would run again.
        while (hasNext) {
          Money total_tax = CursorReader.getAmount(cTotals, "total_tax");
          Money tax_calculated = CursorReader.getAmount(cTotals, "tax_calculated");
          Money tax_from_taxes = CursorReader.getAmount(cTotals, "tax_from_taxes");
          hasNext = cTotals.moveToNext();
          if (!isWithinTolerance(total_tax, tax_calculated, tolerance)) {
            throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + total_tax.subtract(tax_calculated));
          }
          if (!isWithinTolerance(total_tax, tax_from_taxes, tolerance)) {
            throw new BillingException(R.string.error_invoice_calc_bad_total_with_tax_arg, "" + total_tax.subtract(tax_from_taxes));
          }
        }
      } finally {
        cTotals.close();
      }

    }

    // Payment totals come from joined cash rows; an invoice without any cash rows yields no row
    // and skips both payment checks.
    Cursor cPaid = db.rawQuery("" +
                               "SELECT i.total_amount_with_tax as total_amount " +
                               "   ,i.paid_amount AS paid_amount " +
                               "   ,sum(ipt.amount) AS payment_amount " +
                               "   ,sum(coalesce(ipt.return_amount, 0)) AS return_amount " +
                               "FROM tRA_Move i " +
                               "INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                               "WHERE i.invoice_id = ? " +
                               "GROUP BY i.invoice_id ", new String[]{String.valueOf(invoice.entityId)});
    try {
      boolean hasNext = cPaid.moveToFirst();
      while (hasNext) {
        Money total_amount = CursorReader.getAmount(cPaid, "total_amount");
        Money paid_amount = CursorReader.getAmount(cPaid, "paid_amount");
        Money payment_amount = CursorReader.getAmount(cPaid, "payment_amount");
        Money return_amount = CursorReader.getAmount(cPaid, "return_amount");

        // a canceled invoice with a negative total may carry a positive paid amount
        if (invoice.canceled &&
            paid_amount.isAbove(Money.ZERO) &&
            total_amount.isBelow(Money.ZERO)) {
          // Example: canceled, paid 50.00, total -50.00, so paid becomes -50.00 and can match a
          // negative payment sum.
          paid_amount = paid_amount.negate();
        }

        hasNext = cPaid.moveToNext();
        // Payments minus returns must equal the with-tax total: total 100.00, payments 120.00,
        // returns 20.00 gives 100.00 and passes.
        if (!isWithinTolerance(total_amount,  payment_amount.subtract(return_amount),tolerance)) {
          throw new BillingException(R.string.error_invoice_calc_bad_invoice_types, "" + total_amount.subtract(payment_amount.subtract(return_amount)));
        }
        // Gross payments, before returns, are compared with the stored paid amount.
        if (!isWithinTolerance(payment_amount,  paid_amount, tolerance)) {
          throw new BillingException(R.string.error_invoice_calc_bad_returns, "" + payment_amount.subtract(paid_amount));
        }
      }
    } finally {
      cPaid.close();
    }

  }

  /**
   * Rebuilds an invoice's header totals, insurance amount and tax lines from its items, then saves
   * only what differs. Canceled invoices and invoices with a fiscalNumber are refused with a
   * RuntimeException before anything is read.
   */
  @Override
  public void setStornoFlag(Invoice2 i_invoice, boolean nested) {

    if (i_invoice.canceled) {
      throw new RuntimeException("Cannot recalculate canceled invoice");
    }
    if (i_invoice.fiscalNumber != null) {
      throw new RuntimeException("Cannot recalculate fiscalized invoice");
    }

    Log.debug(TAG, "Recalculate Invoice math type Pantheon");

    i_invoice.getItems();
    i_invoice.getTaxes();
    i_invoice.getPayments();

    Money recalcTotalWithTax = Money.ZERO;
    Money recalcTotalAmount = Money.ZERO;
    Money recalcTotalFee = Money.ZERO;
    Money recalcTotalTax;

    // Everything to be written is gathered here first, so all changes are saved together in the
    // transaction at the end.
    Set<Entity> changedEntities = new HashSet<Entity>();

    // Tax entityId to ItemTotals, summed over every item of the invoice.
    HashMap<Long, ItemTotals> itemTotals = new HashMap<Long, ItemTotals>();
    Money taxPercent = Money.ZERO;
    Money itemPrice = Money.ZERO;
    Money itemPriceFee;
    Money itemPriceNet;

    for (MoveItemEntity item : i_invoice.getItems()) {

      Money quantity = item.quantity != null ?
                       item.quantity :
                       Money.ZERO;
      Money priceFee = item.priceFee != null ?
                       item.priceFee :
                       Money.ZERO;
      Money commissionPrice = item.commissionPrice != null ?
                              item.commissionPrice :
                              Money.ZERO;

      // PDV entries are removed by walking backwards, so removing one does not shift the indices
      // still to be visited.
      ArrayList<Tax> invoiceTaxes = Tax.findByTaxGroup(item.taxGroupId);
      if (!includeVat) {
        for (int k = invoiceTaxes.size() - 1; k >= 0; k--) {
          if (invoiceTaxes.get(k).type == TaxType.PDV) {
            invoiceTaxes.remove(k);
          }
        }
      }

      taxPercent = sumTaxes(invoiceTaxes);
      itemPriceFee = priceFee.multiply(quantity);
      // separate out everything except non-taxable fee

      itemPrice = item.totalPriceWithTax;

      // The fee and the commission are not taxed, so quantity times their sum is taken off the
      // line total before dividing by one plus the rate. Example: line total 130.00, quantity 2,
      // fee 5.00, commission 0, rate 0.25 gives (130.00 - 10.00) / 1.25 = 96.00.
      itemPriceNet = itemPrice
                       .subtract(quantity.multiply(priceFee.add(commissionPrice)))
                       .divideScaled(BigDecimal.ONE.add(taxPercent));
      // (itemPriceNet + itemPirce * tax) = itemPrice =>
      // itemPriceNet = itemPrice / (1 + tax)

      recalcTotalAmount = recalcTotalAmount.add(itemPriceNet.add(itemPriceFee).roundToCents());
      // Continuing the example, the amount gains 96.00 + 10.00 = 106.00 rounded per item, while
      // the with-tax total takes the stored 130.00 unchanged.
      recalcTotalWithTax = recalcTotalWithTax.add(itemPrice);
      recalcTotalFee = recalcTotalFee.add(itemPriceFee);

      // Each tax with a rate gets the item's net as its base and base times rate, rounded, as its
      // tax. Items whose groups share a tax add to the same entry.
      for (Tax tax : invoiceTaxes) {
        if (tax.rate == null) continue;

        ItemTotals totals = (ItemTotals) itemTotals.get(tax.entityId);
        if (totals == null) {
          totals = new ItemTotals(
                              tax,
                              itemPriceNet.roundToCents(),
                              itemPriceNet.multiply(tax.rate).roundToCents());
          itemTotals.put(tax.entityId, totals);
        } else {
          // accumulate the amounts for each tax
          totals.accumulate(itemPriceNet, itemPriceNet.multiply(tax.rate).roundToCents());
        }
      }
    }

    // The header tax is taken as a difference, so it always equals with-tax minus amount exactly;
    // in the example that is 130.00 - 106.00 = 24.00.
    recalcTotalWithTax = recalcTotalWithTax.roundToCents();
    recalcTotalAmount = recalcTotalAmount.roundToCents();
    recalcTotalFee = recalcTotalFee.roundToCents();
    recalcTotalTax = recalcTotalWithTax.subtract(recalcTotalAmount);

    // Correct INSURANCE?
    Money insuranceAmount = null;
    // The insurance amount is the recalculated net total times the factor, or zero when the factor
    // is null, and it is queued only when it differs from the stored value.
    MoveVetInsurance insurance = i_invoice.getInsurance();
    if (insurance != null) {
      insuranceAmount = Money.ZERO;
      Money insuranceFactor = insurance.insuranceFactor;
      if (insuranceFactor != null) {
        insuranceAmount = recalcTotalAmount.multiply(insuranceFactor);
      }

      if (!insuranceAmount.isEqual(insurance.insuranceAmount)) {
        insurance.insuranceAmount = insuranceAmount;
        changedEntities.add(insurance);
      }
    }

    // Correct header totals ?
    if ((i_invoice.totalAmountWithTax == null) ||
        (i_invoice.totalAmount == null) ||
        (i_invoice.totalAmountFee == null) ||
        (i_invoice.totalTax == null) ||
        !i_invoice.totalAmountWithTax.isEqual(recalcTotalWithTax) ||
        !i_invoice.totalAmount.isEqual(recalcTotalAmount) ||
        !i_invoice.totalAmountFee.isEqual(recalcTotalFee) ||
        !i_invoice.totalTax.isEqual(recalcTotalTax) ||
        (i_invoice.inPdv != includeVat)) {
      // The header is overwritten when any total is missing or differs, or when inPdv disagrees
      // with includeVat.
      i_invoice.totalAmountWithTax = recalcTotalWithTax;
      i_invoice.totalAmount = recalcTotalAmount;
      i_invoice.totalAmountFee = recalcTotalFee;
      i_invoice.totalTax = recalcTotalTax;
      i_invoice.inPdv = includeVat;
      changedEntities.add(i_invoice);
    }

    // Correct TAX lines?
    for (Tax tax : Tax.findAll()) {
      // Walks every known tax and takes one of three cases. A stored line that no item uses is
      // zeroed and then deleted as empty. A used tax with no line gets a new InvoiceTax with a
      // fresh uid. A line whose amounts differ is updated. Taxes with neither a line nor totals
      // are skipped.
      ItemTotals totals = (ItemTotals) itemTotals.get(tax.entityId);
      InvoiceTax invoiceTax = findEntryById(tax.entityId, i_invoice.getTaxes());
      if ((totals == null) &&
          (invoiceTax != null)) {
        invoiceTax.taxAmount = Money.ZERO;
        invoiceTax.baseAmount = Money.ZERO;
        changedEntities.add(invoiceTax);
      } else if ((totals != null) &&
                 (invoiceTax == null)) {
        // The new line has no entityId until it is saved, and the save loop then adds it to the
        // invoice's tax map.
        InvoiceTax rec = new InvoiceTax();
        rec.uid = FormatUtil.newUid();
        rec.taxId = totals.item.entityId;
        rec.taxAmount = totals.taxAmount.roundToCents();
        rec.baseAmount = totals.netAmount.roundToCents();
        rec.invoiceId = i_invoice.entityId;
        changedEntities.add(rec);
      } else if (totals != null &&
                 (!(totals.netAmount.isEqual(invoiceTax.baseAmount)) ||
                  !(totals.taxAmount.isEqual(invoiceTax.taxAmount)))) {
          invoiceTax.baseAmount = totals.netAmount.roundToCents();
          invoiceTax.taxAmount = totals.taxAmount.roundToCents();
          changedEntities.add(invoiceTax);
     }
    }

    // DbSession begins, marks and ends the transaction according to nested. Success is marked only
    // after every entity is written, so an exception ends it without that mark.
    DbSession.beginTransactionIf(nested);
    try {
      for (Entity entity : changedEntities) {
        // An empty tax line is removed from the invoice's map by entityId and deleted only if it
        // was persisted, so a new line with a zero base is never inserted.
        if (isEmptyEntry(entity)) {
          for (int l = 0; l < i_invoice.getTaxes().size(); l++) {
            if ((i_invoice.getTaxes().valueAt(l) != null) && i_invoice.getTaxes().valueAt(l).entityId.equals(entity.entityId)) {
              i_invoice.getTaxes().removeAt(l);
              break;
            }
          }
          if (entity.entityId != null)
            entity.delete();
        } else if (entity instanceof InvoiceTax && entity.entityId == null) {
          // New tax lines are saved first so that the id they get can key them in the SparseArray;
          // the long id is narrowed to int.
          entity.save();
          i_invoice.getTaxes().put((int) entity.entityId.intValue(), (InvoiceTax) entity);
        } else {
          entity.save();
        }
      }
      DbSession.markTransactionSuccessfulIf(nested);
    } finally {
      DbSession.endTransactionIf(nested);
    }
  }

  /**
   * Zero quantity is allowed and only negative values are refused; applyOrderItemQuantity then
   * recomputes totalPrice.
   */
  @Override
  public void negatePaymentRecord(OrderItemEntity entity, Money negateQuantity) throws BillingException {
    if (negateQuantity.isBelowInt(0)) {
      throw new BillingException(R.string.error_quantity_below_zero);
    }
    applyOrderItemQuantity(entity, negateQuantity);
  }

  /**
   * The discount is a fraction that must lie between 0 and 1. The discounted with-tax price,
   * priceWithTax times (1 - discount), may not fall below the commission price; for example 50.00
   * with 0.2 gives 40.00. The net discounted price is then derived through negateAmounts.
   */
  @Override
  public void negateItemRecord(MoveItemEntity entity, Money negateDiscount) throws BillingException {
    if (negateDiscount.isBelowInt(0)) {
      throw new BillingException(R.string.error_discount_below_zero);
    }
    if (negateDiscount.isAboveInt(1)) {
      throw new BillingException(R.string.error_discount_above_100);
    }
    Money negateDiscountPrice = entity.priceWithTax.multiply(Money.ONE.subtract(negateDiscount));
    if (entity.commissionPrice != null &&
        negateDiscountPrice.isBelow(entity.commissionPrice)) {
      throw new BillingException(R.string.error_price_below_commision_price);
    }
    entity.discount = negateDiscount;
    entity.discountedPriceWithTax = negateDiscountPrice;
    entity.discountedPrice =
        negateAmounts(
                        entity.taxGroupId,
                        entity.discountedPriceWithTax,
                        entity.getOriginalPriceFee(),
                        entity.commissionPrice);
    // The unit price after discount is rounded to the policy scale before it is multiplied by
    // quantity: 40.00 times 3 gives 120.00.
    entity.totalPriceWithTax = (entity.priceWithTax.multiply(Money.ONE.subtract(entity.discount)))
                 .roundToPolicyScale()
                 .multiply(entity.quantity)
                 .roundToCents();
  }

  /**
   * Only the sign is checked here; markNegated does the recomputation.
   */
  @Override
  public void negateLineRecord(MoveItemEntity entity, Money negateQuantity) throws BillingException {
    if (negateQuantity.isBelowInt(0)) {
      throw new BillingException(R.string.error_quantity_below_zero);
    }
    markNegated(entity, negateQuantity);

  }

  /**
   * Sets the discounted with-tax price directly and derives the discount fraction from it. For
   * example, a list price of 50.00 and a new price of 40.00 give 1 - 40/50 = 0.2.
   */
  @Override
  public void negateDiscountRecord(MoveItemEntity entity, Money negatePrice) throws BillingException {
    if (negatePrice.isBelowInt(0)) {
      throw new BillingException(R.string.error_price_below_zero);
    }
    if (entity.commissionPrice != null &&
        negatePrice.isBelow(entity.commissionPrice)) {
      throw new BillingException(R.string.error_price_below_commision_price);
    }
    entity.discountedPriceWithTax = negatePrice;
    entity.discountedPrice = negateAmounts(entity.taxGroupId, entity.discountedPriceWithTax, entity.getOriginalPriceFee(), entity.commissionPrice);
    // Guards the division below; a zero list price gives a zero discount.
    if (entity.priceWithTax.equals(Money.ZERO)) {
      entity.discount = Money.ZERO;
    } else {
      entity.discount = Money.ONE.subtract(negatePrice.divideScaledDefault(entity.priceWithTax));
    }
    entity.totalPriceWithTax =
      (entity.priceWithTax.multiply(Money.ONE.subtract(entity.discount)))
        .roundToPolicyScale()
        .multiply(entity.quantity)
        .roundToCents();
  }

  /**
   * Performs no validation. entity.discount, priceWithTax and the quantity must be non-null,
   * because the line total is rebuilt from them as in the other item setters.
   */
  @Override
  public void markNegated(MoveItemEntity entity, Money quantity) {
    entity.quantity = quantity;
    entity.totalPriceWithTax =
      (entity.priceWithTax.multiply(Money.ONE.subtract(entity.discount)))
        .roundToPolicyScale()
        .multiply(entity.quantity)
        .roundToCents();
  }

  /**
   * Order counterpart of setStornoFlag with the same net arithmetic per item. It works from
   * totalPrice, rounds the amount only once at the end, and writes only the order header, with no
   * insurance or tax lines.
   */
  @Override
  public void setFlag(Order order, boolean nested) {
    Log.debug(TAG, "Recalculate Order math type Pantheon");

    ArrayList<OrderItemEntity> orderItems = order.getItems();

    Money orderAmountValue = Money.ZERO;
    Money orderAmountNet = Money.ZERO;
    Money orderAmountFee = Money.ZERO;
    Money orderAmountTax = Money.ZERO;
    Set<Entity> changedEntities = new HashSet<Entity>();

    HashMap<Long, ItemTotals> itemTotals = new HashMap<Long, ItemTotals>();
    Money taxPercent = Money.ZERO;
    Money itemPrice = Money.ZERO;
    Money itemPriceFee;
    Money itemPriceNet;

    for (OrderItemEntity item : orderItems) {

      Money quantity = item.quantity != null ?
                       item.quantity :
                       Money.ZERO;
      Money priceFee = item.priceFee != null ?
                       item.priceFee :
                       Money.ZERO;
      Money commissionPrice = item.commissionPrice != null ?
                              item.commissionPrice :
                              Money.ZERO;

      ArrayList<Tax> itemTaxes = Tax.findByTaxGroup(item.taxGroupId);

      if (!includeVat) {
        for (int k = itemTaxes.size() - 1; k >= 0; k--) {
          if (itemTaxes.get(k).type == TaxType.PDV) {
            itemTaxes.remove(k);
          }
        }
      }
      taxPercent = sumTaxes(itemTaxes);

      itemPriceFee = priceFee.multiply(quantity);
      // separate out everything except non-taxable fee

      itemPrice = item.totalPrice;
      itemPriceNet =
        itemPrice
          .subtract(
                      quantity.multiply(
                                         priceFee.add(commissionPrice)))
          .divideScaled(
                         BigDecimal.ONE.add(taxPercent));
      // (itemPriceNet + itemPirce * tax) = itemPrice =>
      // itemPriceNet = itemPrice / (1 + tax)

      orderAmountValue = orderAmountValue.add(itemPriceNet.add(itemPriceFee));
      // orderAmountNet collects the with-tax line totals and is stored into totalAmountWithTax
      // below.
      orderAmountNet = orderAmountNet.add(itemPrice);
      orderAmountFee = orderAmountFee.add(itemPriceFee);

      for (Tax tax : itemTaxes) {
        if (tax.rate == null) continue;

        ItemTotals totals = (ItemTotals) itemTotals.get(tax.entityId);
        if (totals == null) {
          totals =
            new ItemTotals(
                            tax,
                            itemPriceNet.roundToCents(), (itemPriceNet.multiply(tax.rate)).roundToCents());
          itemTotals.put(tax.entityId, totals);
        } else {
          totals.accumulate(
                             itemPriceNet, (itemPriceNet.multiply(tax.rate)).roundToCents());
        }
      }
    }

    orderAmountNet = orderAmountNet.roundToCents();
    orderAmountValue = orderAmountValue.roundToCents();
    orderAmountFee = orderAmountFee.roundToCents();
    // Tax is the with-tax total minus the net-plus-fee total, so the header always balances
    // exactly.
    orderAmountTax = orderAmountNet.subtract(orderAmountValue);

    if ((order.totalAmountWithTax == null) ||
        (order.totalAmount == null) ||
        (order.totalAmountFee == null) ||
        (order.totalTax == null) ||
        !order.totalAmountWithTax.isEqual(orderAmountNet) ||
        !order.totalAmount.isEqual(orderAmountValue) ||
        !order.totalAmountFee.isEqual(orderAmountFee) ||
        !order.totalTax.isEqual(orderAmountTax) ||
        (order.inPdv != includeVat)) {
      order.totalAmountWithTax = orderAmountNet;
      order.totalAmount = orderAmountValue;
      order.totalAmountFee = orderAmountFee;
      order.totalTax = orderAmountTax;
      order.inPdv = includeVat;
      changedEntities.add(order);
    }

    // Same transaction pattern as setStornoFlag, but the order is the only entity that can be
    // queued.
    DbSession.beginTransactionIf(nested);
    try {
      for (Entity entity : changedEntities) {
        entity.save();
      }
      DbSession.markTransactionSuccessfulIf(nested);
    } finally {
      DbSession.endTransactionIf(nested);
    }
  }

  /**
   * amount is a net unit price, rounded to the policy scale and then checked for a negative value.
   * Example with fee 0, commission 0 and rate 0.25: net 40.00 gives 50.00 with tax; with discount
   * 0.1 the discounted net is 36.00 and 45.00 with tax; quantity 2 gives a line total of 90.00.
   */
  @Override
  public void negateTaxRecord(MoveItemEntity entity, Money amount) throws BillingException {

    Money roundedAmount = amount.roundToPolicyScale();
    if (roundedAmount.isBelowInt(0)) {
      throw new BillingException(R.string.error_price_below_zero);
    }
    Money amountMinusDiscount =
        roundedAmount
          .multiply(Money.ONE.subtract(entity.discount == null ? Money.ZERO : entity.discount));

    Money newPriceOpm =
        negateTotals(
                      entity.taxGroupId,
                      roundedAmount,
                      entity.getOriginalPriceFee(),
                      entity.commissionPrice);

    Money newDiscountOpm =
        negateTotals(
                      entity.taxGroupId,
                      (Money)amountMinusDiscount,
                      entity.getOriginalPriceFee(),
                      entity.commissionPrice);

    // The commission is compared with the with-tax price computed above, not with the net amount
    // passed in.
    if (entity.commissionPrice != null &&
        newPriceOpm.isBelow(entity.commissionPrice)) {
      throw new BillingException(R.string.error_price_below_commision_price);
    }
    if (entity.discount == null) {
      entity.discount = Money.ZERO;
    }
    entity.priceWithTax = newPriceOpm;
    entity.price = roundedAmount;
    entity.discountedPriceWithTax = newDiscountOpm;
    entity.discountedPrice = amountMinusDiscount;

    Money fullOutOfBagPrice = amountMinusDiscount.multiply(entity.quantity);

    // For the line total, fee and commission are scaled by quantity, because negateTotals adds
    // them once to the price it is given.
    entity.totalPriceWithTax =
      negateTotals(
                    entity.taxGroupId,
                    fullOutOfBagPrice,
                    entity.getOriginalPriceFee().multiply(entity.quantity),
                    FormatUtil.zeroIfNull(entity.commissionPrice).multiply(entity.quantity));
  }

  /**
   * Computes commission + (price - fee) times (1 + rate) + fee, rounded to the policy scale.
   * Example: price 40.00, fee 2.00, commission 1.00, rate 0.25 gives 1.00 + 47.50 + 2.00 = 50.50.
   */
  @Override
  public Money negateTotals(
                             long taxGroupId,
                             Money itemPrice,
                             Money priceFee,
                             Money commisionPrice) {

    if (commisionPrice == null) {
      commisionPrice = Money.ZERO;
    }
    Money taxPercent = sumTaxesFor(taxGroupId);

    return commisionPrice.add(
                               (itemPrice.subtract(priceFee))
                                 .multiply(
                                            (new Money(1).add(taxPercent))))
      .add(priceFee)
      .roundToPolicyScale();
  }

  /**
   * Reverses negateTotals apart from rounding: (price - fee - commission) / (1 + rate) + fee. For
   * example, 50.50 with the figures above gives 47.50 / 1.25 + 2.00 = 40.00.
   */
  @Override
  public Money negateAmounts(
                              long taxGroupId,
                              Money itemPrice,
                              Money priceFee,
                              Money commissionPrice) {
    if (commissionPrice == null) {
      commissionPrice = Money.ZERO;
    }
    Money taxPercent = sumTaxesFor(taxGroupId);
    return itemPrice.subtract(priceFee).subtract(commissionPrice).divideScaled(
                                                                                Money.ONE.add(taxPercent))
                    .add(priceFee).roundToPolicyScale();
  }

  /**
   * Sets the with-tax list price and applies the existing discount, which is treated as zero when
   * null. Net prices are derived through negateAmounts, and the line total is rebuilt as in
   * markNegated. The commission check runs before the sign check, so a negative price that is also
   * below the commission reports the commission error.
   */
  @Override
  public void negateSummary(MoveItemEntity entity, Money negatePriceArg) throws BillingException {

    Money negatePrice = negatePriceArg.roundToPolicyScale();
    if (entity.commissionPrice != null && negatePrice.isBelow(entity.commissionPrice)) {
      throw new BillingException(R.string.error_price_below_commision_price);
    }
    if (negatePrice.isBelowInt(0)) {
      throw new BillingException(R.string.error_price_below_zero);
    }
    Money negateDiscountPrice = negatePrice.multiply(Money.ONE.subtract(entity.discount == null ? Money.ZERO : entity.discount));
    if (entity.commissionPrice != null &&
        negateDiscountPrice.isBelow(entity.commissionPrice))   {
      throw new BillingException(R.string.error_price_below_commision_price);
    }
    if (entity.discount == null) {
      entity.discount = Money.ZERO;
    }
    entity.priceWithTax = negatePrice;
    entity.price = negateAmounts(entity.taxGroupId, entity.priceWithTax, entity.getOriginalPriceFee(), entity.commissionPrice);

    entity.discountedPriceWithTax = negateDiscountPrice;
    entity.discountedPrice = negateAmounts(entity.taxGroupId, entity.discountedPriceWithTax, entity.getOriginalPriceFee(), entity.commissionPrice);
    entity.totalPriceWithTax =
      (entity.priceWithTax.multiply(Money.ONE.subtract(entity.discount)))
        .roundToPolicyScale()
        .multiply(entity.quantity)
        .roundToCents();
  }

  /**
   * The line total is price times quantity times (1 - discount), rounded to cents, and discount
   * must be non-null. Example: 12.50 times 4 times 0.9 gives 45.00.
   */
  public void applyOrderItemQuantity(OrderItemEntity entity,
                                     Money quantity) {

    entity.quantity = quantity;
    Money unitPrice = entity.price;
    Money total =
                   unitPrice.multiply(
                               entity.quantity).multiply(
                                                   Money.ONE.subtract(entity.discount))
                    .roundToCents();
    entity.totalPrice = total;
  }

}
