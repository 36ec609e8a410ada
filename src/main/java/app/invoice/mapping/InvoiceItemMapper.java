/*
 * Copies an order item into an invoice item and back, field by field, through two static methods
 * that mirror each other. Most fields keep their names. orderId pairs with invoiceId, orderItemUid
 * with uid and basePrice with anPrice. quantityDelivered pairs with subtotal, and pendingDelivered
 * with discountTotal.
 */
package app.invoice.mapping;

import app.entity.MoveItemEntity;
import app.entity.OrderItemEntity;

/**
 * Helper for converting between {@link MoveItemEntity} and {@link OrderItemEntity} objects.
 */
public class InvoiceItemMapper {

    /**
     * Builds a new MoveItemEntity from the order item's fields, and any field not listed keeps its
     * default. A null argument throws NullPointerException at the first read.
     */
    public static MoveItemEntity toInvoiceItem(OrderItemEntity data) {
        MoveItemEntity entity = new MoveItemEntity();
        entity.entityId = data.entityId;
        entity.invoiceId = data.orderId;
        entity.uid = data.orderItemUid;
        entity.productId = data.productId;
        entity.taxGroupId = data.taxGroupId;
        entity.productName = data.productName;
        entity.quantity = data.quantity;
        entity.originalPrice = data.originalPrice;
        entity.originalPriceFee = data.originalPriceFee;
        entity.originalPriceWithTax = data.originalPriceWithTax;
        entity.originalPriceCommission = data.originalPriceCommission;
        entity.price = data.price;
        entity.priceWithTax = data.priceWithTax;
        entity.discountFactor = data.discountFactor;
        entity.totalPriceWithTax = data.totalPriceWithTax;
        entity.taxFactor = data.taxFactor;
        entity.measureRef = data.measureRef;
        entity.anPrice = data.basePrice;
        entity.note = data.note;
        // The two delivery counters are stored in subtotal and discountTotal, and toItemData reads
        // them back from those same fields, so a round trip keeps both values.
        entity.subtotal = data.quantityDelivered;
        entity.discountTotal = data.pendingDelivered;
        return entity;
    }

    /**
     * Reverses toInvoiceItem: every assignment there has its mirror here. Converting an order item
     * to an invoice item and back therefore gives the same values in every listed field.
     */
    public static OrderItemEntity toItemData(MoveItemEntity entity) {
        OrderItemEntity data = new OrderItemEntity();
        data.entityId = entity.entityId;
        data.orderId = entity.invoiceId;
        data.orderItemUid = entity.uid;
        data.productId = entity.productId;
        data.taxGroupId = entity.taxGroupId;
        data.productName = entity.productName;
        data.quantity = entity.quantity;
        data.originalPrice = entity.originalPrice;
        data.originalPriceFee = entity.originalPriceFee;
        data.originalPriceWithTax = entity.originalPriceWithTax;
        data.originalPriceCommission = entity.originalPriceCommission;
        data.price = entity.price;
        data.priceWithTax = entity.priceWithTax;
        data.discountFactor = entity.discountFactor;
        data.totalPriceWithTax = entity.totalPriceWithTax;
        data.taxFactor = entity.taxFactor;
        data.measureRef = entity.measureRef;
        data.basePrice = entity.anPrice;
        data.note = entity.note;
        data.quantityDelivered = entity.subtotal;
        data.pendingDelivered = entity.discountTotal;
        return data;
    }
}
