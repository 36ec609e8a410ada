package eu.ralsaren.pantheonra.util.map;

import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.OrderItem;

import java.util.ArrayList;

/**
 * Field-by-field copy between the two item types. The two directions mirror each other, so a field
 * added to one method must be added to the other as well, or it is dropped on a round trip.
 */
public class OrderInvoiceMapper
{
    /**
     * Keeps the size and order of the input. A null list, or a null element, throws
     * NullPointerException.
     */
    public static ArrayList<InvoiceItem> toInvoiceItems(ArrayList<OrderItem> items)
    {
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

        invoiceItem.id = item.id;
        // The order and invoice ids are the same field under different names.
        invoiceItem.invoice_id = item.order_id;
        invoiceItem.invoice_item_uid = item.order_item_uid;
        invoiceItem.product_id = item.product_id;
        invoiceItem.tax_group_id = item.tax_group_id;

        invoiceItem.product_name = item.product_name;
        invoiceItem.quantity = item.quantity;
        invoiceItem.original_price = item.original_price;
        invoiceItem.original_price_fee = item.original_price_fee;
        invoiceItem.original_price_with_tax = item.original_price_with_tax;
        invoiceItem.original_price_commission = item.original_price_commission;
        invoiceItem.price = item.price;
        invoiceItem.price_with_tax = item.price_with_tax;
        invoiceItem.discount_factor = item.discount_factor;
        invoiceItem.total_price_with_tax = item.total_price_with_tax;
        invoiceItem.tax_factor = item.tax_factor;
        invoiceItem.measure_ref = item.measure_ref;
        invoiceItem.anPrice = item.anPrice;
        invoiceItem.acNote = item.acNote;

        invoiceItem.quantity_delivered = item.quantity_delivered;
        // The delivered-quantity names differ between the types: quantityToDeliver becomes
        // quantityToBeDelivered.
        invoiceItem.quantityToBeDelivered = item.quantityToDeliver;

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

        orderItem.id = item.id;
        orderItem.order_id = item.invoice_id;
        orderItem.order_item_uid = item.invoice_item_uid;
        orderItem.product_id = item.product_id;
        orderItem.tax_group_id = item.tax_group_id;

        orderItem.product_name = item.product_name;
        orderItem.quantity = item.quantity;
        orderItem.original_price = item.original_price;
        orderItem.original_price_fee = item.original_price_fee;
        orderItem.original_price_with_tax = item.original_price_with_tax;
        orderItem.original_price_commission = item.original_price_commission;
        orderItem.price = item.price;
        orderItem.price_with_tax = item.price_with_tax;
        orderItem.discount_factor = item.discount_factor;
        orderItem.total_price_with_tax = item.total_price_with_tax;
        orderItem.tax_factor = item.tax_factor;
        orderItem.measure_ref = item.measure_ref;
        orderItem.anPrice = item.anPrice;
        orderItem.acNote = item.acNote;

        orderItem.quantity_delivered = item.quantity_delivered;
        orderItem.quantityToDeliver = item.quantityToBeDelivered;

        return orderItem;
    }
}
