/*
 * Turns an order line into a saved invoice line. A single lazily created factory copies the order
 * item's product, tax group, pricing, measure and note fields onto a new move item linked to the
 * given invoice. It assigns the item a fresh uid and calls save() on it before returning it.
 */
package app.adapters;

import app.entity.Invoice2;
import app.entity.MoveItemEntity;
import app.entity.OrderItemEntity;

import app.util.FormatUtil;

public class InvoiceFactory {

    /**
     * Created on the first getInstance call and reused afterwards; with the private constructor,
     * getInstance is the only way to obtain it.
     */
    private static InvoiceFactory instance = null;

    private InvoiceFactory() {

    }

    public static InvoiceFactory getInstance() {
        if (instance == null) {
            instance = new InvoiceFactory();
        }
        return instance;
    }

    public MoveItemEntity createInvoice(OrderItemEntity orderItem, Invoice2 invoice2) {
        MoveItemEntity moveItem = new MoveItemEntity();
        moveItem.invoiceId = invoice2.id;
        moveItem.uid = FormatUtil.newUid();
        moveItem.productId = orderItem.productId;
        moveItem.taxGroupId = orderItem.taxGroupId;
        moveItem.productName = orderItem.productName;
        // The move item's quantity comes from pendingDelivered, not from the order line's
        // quantity, so an order line of 10 with 4 pending yields a move item of 4.
        moveItem.quantity = orderItem.pendingDelivered;
        moveItem.originalPrice = orderItem.originalPrice;
        moveItem.originalPriceFee = orderItem.originalPriceFee;
        moveItem.originalPriceWithTax = orderItem.originalPriceWithTax;
        moveItem.originalPriceCommission = orderItem.originalPriceCommission;
        moveItem.price = orderItem.price;
        moveItem.priceWithTax = orderItem.priceWithTax;
        moveItem.discountFactor = orderItem.discountFactor;
        moveItem.totalPriceWithTax = orderItem.totalPriceWithTax;
        moveItem.taxFactor = orderItem.taxFactor;
        moveItem.measureRef = orderItem.measureRef;
        // Apart from quantity, this is the only field copied under a different name: anPrice takes
        // the order item's basePrice.
        moveItem.anPrice = orderItem.basePrice;
        moveItem.note = orderItem.note;
        moveItem.save();
        return moveItem;
    }
}
