/*
 * Works out warehouse stock status for the products on one invoice. The constructor loads every
 * invoice item into a map keyed by product id, and composite products add their parts as separate
 * entries scaled by part quantity. addProduct and removeProduct keep that map in step as items
 * change. getProductStatus, getInvoiceStatus and getOutOfStockProducts read the map to report
 * shortage or low stock. They report OK for everything unless the config setting and the invoice
 * type both enable stock checking.
 */
package eu.ralsaren.pantheonra.view.register;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.WarehouseBLL;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class WarehouseHelper {

    private static final String LOG = "WarehouseHelper";
    /**
     * Running totals per product id, holding both products on the invoice and parts pulled in
     * through composite products.
     */
    private HashMap<Long, ProductInfo> products = new HashMap<>();
    /**
     * Stock figures are always read from the main warehouse, not from a warehouse tied to the
     * invoice.
     */
    private Long warehouseId = Partner.getMainWarehouseId();
    private boolean configStorage = AppSettings.isAlwaysEnabled();
    private boolean invoiceStorage;
    private Invoice invoice;

    public WarehouseHelper(Invoice inv) {
        invoice = inv;
        // Only INVOICE and INCOMING_RETURN invoices take part in stock checks; any other type
        // makes useStorage false.
        invoiceStorage = invoice.invoice_type == InvoiceType.INVOICE ||
                invoice.invoice_type == InvoiceType.INCOMING_RETURN;
        recalculate();
    }

    private void recalculate() {
        // Clearing first makes the map a fresh rebuild from the invoice items rather than an
        // addition to earlier totals.
        products.clear();
        for (InvoiceItem item : invoice.getInvoiceItems()) {
            Product p = Product.get(item.product_id);
            addProduct(p, item.quantity);
        }
    }

    /**
     * Adds qty of p to the running totals. A new entry reads its stock once, when the product is
     * first seen; later calls for the same product add to quantity and to the parts' quantities.
     */
    public void addProduct(Product p, BDecimal qty) {
        ProductInfo pi = products.get(p.id);
        if (pi == null) {
            pi = new ProductInfo();
            pi.productId = p.id;
            pi.name = p.name;
            pi.storageDirect = p.is_track_warehouse;
            pi.minimumQty = p.min_stock;

            WarehouseItem wItem = WarehouseItem.getWarehouseItem(warehouseId, p.id);
            if (wItem != null) {
                pi.storage = wItem.quantity;
            }

        }
        // A composite recurses into each part with qty times the part quantity. For example,
        // adding 3 of a product whose part quantity is 2 adds 6 to the part's own entry. The
        // parent is marked storageAffected when any part tracks warehouse stock.
        if (p.is_composite) {
            for (ProductPart pp : p.getProductParts()) {
                Product cp = Product.get(pp.child_product_id);
                addProduct(cp, qty.multiply(pp.quantity));
                if (cp.is_track_warehouse) {
                    pi.storageAffected = true;
                }
            }
        }
        // The parent's quantity is added after its parts, and put is repeated so that a new entry
        // is stored in the map.
        pi.quantity = pi.quantity.add(qty);
        products.put(pi.productId, pi);
    }

    public void removeProduct(Product p, BDecimal qty) {
        ProductInfo pi = products.get(p.id);
        if (pi == null) {
            Log.debug(LOG, "Something is wrong - removing product that's not present in the invoice?");
        } else {
            // Quantity is clamped at zero. Holding 2 and removing 5 leaves 0, not -3. The entry
            // stays in the map even when it reaches zero.
            pi.quantity = (pi.quantity.subtract(qty)).below(0) ? BDecimal.ZERO : pi.quantity.subtract(qty);
            // Parts are reduced by the same scaled amounts that addProduct added.
            if (p.is_composite) {
                for (ProductPart pp : p.getProductParts()) {
                    Product cp = Product.get(pp.child_product_id);
                    removeProduct(cp, qty.multiply(pp.quantity));
                }
            }
        }
    }

    public boolean useStorage() {
        return configStorage && invoiceStorage;
    }

    /**
     * Returns the first matching status in this order. NOT_ENOUGH_STOCK applies when the product
     * tracks stock directly and its stock, with no warehouse row counted as 0, is below the
     * invoiced quantity. For composites, the worst of the product's own minimum check and each
     * part's status is returned. Otherwise MINIMUM_REACHED is returned when minimumReached holds,
     * and OK in every other case.
     */
    public WarehouseBLL.WarehouseStatus getProductStatus(Long productId) {
        if (useStorage()) {
            ProductInfo pi = products.get(productId);
            if (pi.storageDirect || pi.storageAffected) {
                if (pi.storageDirect && (pi.storage == null ? BDecimal.ZERO : pi.storage).below(pi.quantity)) {
                    return WarehouseBLL.WarehouseStatus.NOT_ENOUGH_STOCK;
                } else if (pi.storageAffected) {
                    WarehouseBLL.WarehouseStatus result = minimumReached(pi)
                            ? WarehouseBLL.WarehouseStatus.MINIMUM_REACHED : WarehouseBLL.WarehouseStatus.OK;
                    Product p = Product.get(productId);
                    for (ProductPart pp : p.getProductParts()) {
                        // Each part's status comes from its own entry, which holds the total from
                        // all invoice lines. NOT_ENOUGH_STOCK ends the loop, and MINIMUM_REACHED
                        // replaces OK.
                        WarehouseBLL.WarehouseStatus status = getProductStatus(pp.child_product_id);
                        if (status == WarehouseBLL.WarehouseStatus.NOT_ENOUGH_STOCK) {
                            result = status;
                            break;
                        } else if (status == WarehouseBLL.WarehouseStatus.MINIMUM_REACHED) {
                            result = status;
                        }
                    }
                    return result;
                } else if (minimumReached(pi)) {
                    return WarehouseBLL.WarehouseStatus.MINIMUM_REACHED;
                }
            }
        }
        return WarehouseBLL.WarehouseStatus.OK;
    }

    /**
     * True when the stock left after this invoice falls below the minimum. With storage 10,
     * quantity 4 and minimum 7, the remainder 6 is below 7, so it is true. Entries without direct
     * tracking, a minimum or a warehouse row never count.
     */
    private static boolean minimumReached(ProductInfo pi) {
        return pi.storageDirect && pi.minimumQty != null && pi.storage != null
                && pi.storage.subtract(pi.quantity).below(pi.minimumQty);
    }


    /**
     * Goes through every entry, parts included, and returns the worst status. NOT_ENOUGH_STOCK
     * stops the scan at once.
     */
    public WarehouseBLL.WarehouseStatus getInvoiceStatus() {
        WarehouseBLL.WarehouseStatus result = WarehouseBLL.WarehouseStatus.OK;
        for (Long key : products.keySet()) {
            WarehouseBLL.WarehouseStatus status = getProductStatus(key);
            if (status == WarehouseBLL.WarehouseStatus.NOT_ENOUGH_STOCK) {
                result = status;
                break;
            } else if (status == WarehouseBLL.WarehouseStatus.MINIMUM_REACHED) {
                result = status;
            }
        }
        return result;
    }

    /**
     * Names of every entry whose status is NOT_ENOUGH_STOCK. A composite can appear here because
     * one of its parts is short, and that part also appears.
     */
    public String[] getOutOfStockProducts() {
        ArrayList<String> result = new ArrayList<>();
        for (Long key : products.keySet()) {
            WarehouseBLL.WarehouseStatus status = getProductStatus(key);
            if (status == WarehouseBLL.WarehouseStatus.NOT_ENOUGH_STOCK) {
                ProductInfo pi = products.get(key);
                result.add(pi.name);
            }
        }
        return result.toArray(new String[result.size()]);

    }

    private static class ProductInfo {
        Long productId;
        String name;
        boolean storageDirect;
        /**
         * Set when at least one part of a composite tracks warehouse stock.
         */
        boolean storageAffected;
        BDecimal minimumQty;
        BDecimal quantity = BDecimal.ZERO;
        /**
         * Null when the main warehouse has no row for the product.
         */
        BDecimal storage;
    }

}
