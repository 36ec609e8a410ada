/*
 * Converts order line items to invoice line items and back by copying public fields one by one
 * into newly created objects. The list methods walk the input in order and hand each element to
 * the matching single-item method, so the output keeps the input order and the input list is not
 * changed. The two single-item methods mirror each other, pairing orderId with invoiceId, itemUid
 * with uid, note with acNote, quantityDelivered with paidAmount and quantityAdded with balance.
 */
package eu.ralsaren.pantheonra.util.map;

import app.model.InvoiceItem;
import app.model.OrderItem;

import java.util.ArrayList;

public class OrderInvoiceMapper
{
    public static ArrayList<InvoiceItem> toInvoiceItems(ArrayList<OrderItem> items)
    {
        // A null list throws NullPointerException at the loop, and a null element throws inside
        // toInvoiceItem when its fields are read.
        ArrayList<InvoiceItem> invoceItems = new ArrayList<>();

        for (OrderItem item:items)
        {
            invoceItems.add(toInvoiceItem(item));
        }

        return invoceItems;
    }

    public static InvoiceItem toInvoiceItem(OrderItem item)
    {
        InvoiceItem invoiceItem = new InvoiceItem();

        invoiceItem.rowId = item.rowId;
        // The row id and the parent id carry over unchanged, so the invoice item keeps the same
        // row and uses the order's id as its invoiceId.
        invoiceItem.invoiceId = item.orderId;
        invoiceItem.uid = item.itemUid;
        invoiceItem.productId = item.productId;
        invoiceItem.taxGroupId = item.taxGroupId;

        invoiceItem.productName = item.productName;
        invoiceItem.quantity = item.quantity;
        invoiceItem.originalPrice = item.originalPrice;
        invoiceItem.originalPriceFee = item.originalPriceFee;
        invoiceItem.originalPriceWithTax = item.originalPriceWithTax;
        invoiceItem.originalPriceCommission = item.originalPriceCommission;
        invoiceItem.price = item.price;
        invoiceItem.priceWithTax = item.priceWithTax;
        invoiceItem.discountFactor = item.discountFactor;
        invoiceItem.totalPriceWithTax = item.totalPriceWithTax;
        invoiceItem.taxFactor = item.taxFactor;
        invoiceItem.measureRef = item.measureRef;
        invoiceItem.anPrice = item.anPrice;
        invoiceItem.acNote = item.note;

        // This pairing and the one below must match the reverse assignments in toOrderItem,
        // otherwise converting there and back would swap or lose the quantities.
        invoiceItem.paidAmount = item.quantityDelivered;
        // The delivered-quantity names differ between the types: quantityAdded (still to
        // deliver) becomes balance.
        invoiceItem.balance = item.quantityAdded;

        return invoiceItem;
    }

    public static ArrayList<OrderItem> toOrderItems(ArrayList<InvoiceItem> items)
    {
        ArrayList<OrderItem> orderItems = new ArrayList<>();

        for (InvoiceItem item:items)
        {
            orderItems.add(toOrderItem(item));
        }

        return orderItems;
    }

    public static OrderItem toOrderItem(InvoiceItem item)
    {
        OrderItem orderItem = new OrderItem();

        orderItem.rowId = item.rowId;
        orderItem.orderId = item.invoiceId;
        orderItem.itemUid = item.uid;
        orderItem.productId = item.productId;
        orderItem.taxGroupId = item.taxGroupId;

        orderItem.productName = item.productName;
        orderItem.quantity = item.quantity;
        orderItem.originalPrice = item.originalPrice;
        orderItem.originalPriceFee = item.originalPriceFee;
        orderItem.originalPriceWithTax = item.originalPriceWithTax;
        orderItem.originalPriceCommission = item.originalPriceCommission;
        orderItem.price = item.price;
        orderItem.priceWithTax = item.priceWithTax;
        orderItem.discountFactor = item.discountFactor;
        orderItem.totalPriceWithTax = item.totalPriceWithTax;
        orderItem.taxFactor = item.taxFactor;
        orderItem.measureRef = item.measureRef;
        orderItem.anPrice = item.anPrice;
        orderItem.note = item.acNote;

        orderItem.quantityDelivered = item.paidAmount;
        orderItem.quantityAdded = item.balance;

        return orderItem;
    }
}
