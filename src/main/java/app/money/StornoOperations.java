/*
 * Declares storno operations over invoices, orders, items and vet insurance, with no state or
 * implementation of its own. Six record-level negate methods pair an item entity with a Money and
 * may throw BillingException, while the copy, flag and marking methods declare no checked
 * exception.
 */
package app.money;

import app.entity.MoveItemEntity;
import app.entity.MoveVetInsurance;
import app.model.Invoice2;
import app.entity.Order;
import app.entity.OrderItemEntity;

public interface StornoOperations {

    void copyInvoiceData(Invoice2 parentInvoice, MoveVetInsurance storno);

    void negateInvoice(Invoice2 parentInvoice);

    public void setStornoFlag(Invoice2 parentInvoice, boolean b);

    void negatePaymentRecord(OrderItemEntity entity, Money refNum) throws BillingException;

    void negateDiscountRecord(MoveItemEntity entityId, Money parentEntityId) throws BillingException;

    void negateItemRecord(MoveItemEntity entityId, Money parentEntityId) throws BillingException;

    void negateLineRecord(MoveItemEntity itemEntityId, Money entityId) throws BillingException;

    void markNegated(MoveItemEntity item, Money qty);

    public void setFlag(Order entity, boolean state);

    void negateTaxRecord(MoveItemEntity itemEntityId, Money entityId) throws BillingException;

    /**
     * Combines an entity id with three with-tax totals into one returned Money; negateAmounts
     * takes the same shape with the non-tax amounts.
     */
    public Money negateTotals(long entityId, Money totalAmountWithTax, Money totalMarginCashWithTax, Money totalMarginWholesaleWithTax);

    public Money negateAmounts(long parentEntityIduid, Money totalAmount, Money totalMarginCash, Money totalMarginWholesale);

    void negateSummary(MoveItemEntity itemEntityId, Money entityId) throws BillingException;
}
