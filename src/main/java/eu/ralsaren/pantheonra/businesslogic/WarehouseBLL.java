package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

/**
 * Warehouse business logic layer.
 *
 */

public class WarehouseBLL
{
    /**
     * Warehouse status.
     */
    public enum WarehouseStatus {
        /**
         * Not enough quantity in stock.
         */
        NOT_ENOUGH_STOCK,
        /**
         * Minimum volume of stored product is reached.
         */
        MINIMUM_REACHED,
        /**
         * Quantity is OK.
         */
        OK}

    private static final String LOG = "WarehouseBLL";

    /**
     * Adds a signed delta to the stored quantity. If no row exists yet, the delta itself becomes
     * the initial quantity, so a negative delta creates negative stock.
     */
    private static void updateQuantityOnWarehouse(long wh, long productId, BDecimal basic_quantity)
    {
        Log.debug(LOG, "updateQuantityOnWarehouse start");

        WarehouseItem oldWarehouseItem = WarehouseItem.getWarehouseItem(wh, productId);

        try {
            // A missing warehouse/product row is created with a fresh uid rather than reported as
            // an error.
            if (oldWarehouseItem == null) {
                WarehouseItem newWarehouseItem = new WarehouseItem();
                newWarehouseItem.warehouse_item_uid = Format.getNewUid();
                newWarehouseItem.quantity = basic_quantity;
                newWarehouseItem.warehouse_id = wh;
                newWarehouseItem.product_id = productId;

                newWarehouseItem.save();
            }
            else {
                oldWarehouseItem.quantity = basic_quantity.add(oldWarehouseItem.quantity);
                oldWarehouseItem.save();
            }
        }
        finally {
            Log.debug(LOG, "updateQuantityOnWarehouse end");
        }
    }

    /**
     * Unlike updateQuantityOnWarehouse, this overwrites the quantity with an absolute value and
     * does not add to it.
     */
    private static void setQuantityOnWarehouse(long wh, long productId, BDecimal basic_quantity)
    {
        Log.debug(LOG, "setQuantityOnWarehouse start");

        WarehouseItem oldWarehouseItem = WarehouseItem.getWarehouseItem(wh, productId);

        try {
            if (oldWarehouseItem == null) {
                WarehouseItem newWarehouseItem = new WarehouseItem();
                newWarehouseItem.warehouse_item_uid = Format.getNewUid();
                newWarehouseItem.quantity = basic_quantity;
                newWarehouseItem.warehouse_id = wh;
                newWarehouseItem.product_id = productId;

                newWarehouseItem.save();
            }
            else {
                oldWarehouseItem.quantity = basic_quantity;
                oldWarehouseItem.save();
            }
        }
        finally {
            Log.debug(LOG, "setQuantityOnWarehouse end");
        }
    }

    /**
     * Update Warehouse status according to Inventory.
     *
     * @param inventory Inventory
     * @throws BusinessError error_inventory_not_found, error_missing_warehouse,
     *                       error_warehouse_already_updated
     */
    public static void updateWarehouseByInventory(Inventory inventory) throws BusinessError {
        Log.debug(LOG, "updateWarehouseByInventory start");

        if (inventory == null)
            throw new BusinessError(R.string.error_inventory_not_found);

        if (inventory.warehouse_id == null)
            throw new BusinessError(R.string.error_missing_warehouse);

        // An inventory that already has a confirm date is rejected. This method never sets
        // inventory_date_confirm itself.
        if (inventory.inventory_date_confirm != null)
            throw new BusinessError(R.string.error_warehouse_already_updated);

        for (InventoryItem ii : inventory.getItems()) {
            // Counted inventory quantities replace the stock levels; they are not added to them.
            setQuantityOnWarehouse(inventory.warehouse_id, ii.product_id, ii.quantity);
        }

        Log.debug(LOG, "updateWarehouseByInventory end");
    }

    /**
     * Update warehouse status according to Invoice.
     *
     * @param invoice Invoice
     * @throws BusinessError error_invoice_not_found, error_invoice_insufficient_data,
     *                       error_missing_warehouse, error_warehouse_already_updated
     */
    public static void updateWarehouseByInvoice(Invoice invoice) throws BusinessError {
        Log.debug(LOG, "updateWarehouseByInvoice start");

        if (invoice == null)
            throw new BusinessError(R.string.error_invoice_not_found);

        if (invoice.invoice_type == null)
            throw new BusinessError(R.string.error_invoice_insufficient_data);

        if (invoice.warehouse_id == null)
            throw new BusinessError(R.string.error_missing_warehouse);

        // Guards against posting the same invoice twice; the flag is set only at the end of this
        // method.
        if (invoice.is_warehouse_updated)
            throw new BusinessError(R.string.error_warehouse_already_updated);

        ArrayList<InvoiceItem> invoiceItems = InvoiceItem.queryInvoiceItemsForInvoice(invoice.id);
        Invoice issueSlip = null; // issue slip for deducting composite product parts, created when needed

        for (InvoiceItem ii : invoiceItems) {
            Log.debug("updateWarehouseByInvoice", "InvoiceItem.id=" + ii.id);
            Product product = Product.get(ii.product_id);
            Log.debug("updateWarehouseByInvoice", "ii.product_id=" + ii.product_id);

            BDecimal invoiceItemQuantity;
            // A missing item quantity counts as zero, so the item still runs through the branches
            // below without changing stock.
            if (ii.quantity == null)
                invoiceItemQuantity = BDecimal.ZERO;
            else
                invoiceItemQuantity = ii.quantity;
            // Outgoing types are negated so the same additive update removes stock, for example 3
            // sold becomes -3.
            if (isDeductWarehouseStock(invoice.invoice_type))
                invoiceItemQuantity = invoiceItemQuantity.negate();

            // Untracked non-composite products are skipped entirely. Composite products take the
            // next branch whether or not they are tracked themselves.
            if (product.is_track_warehouse && !product.is_composite) {
                // Tracked, non-composite product: update its own warehouse quantity
                BDecimal basicQuantity = invoiceItemQuantity;
                updateQuantityOnWarehouse(invoice.warehouse_id, product.id, basicQuantity);
            }
            else if (product.is_composite) {
                // Composite product: update each part and add it to the issue slip
                if (issueSlip == null)
                    issueSlip = Billing.createNewInvoice(InvoiceType.ISSUE_SLIP);

                ArrayList<ProductPart> productParts = Product.queryChildProductParts(product.id);
                for (ProductPart pp : productParts) {
                    Log.debug("updateWarehouseByInvoice", "ProductPart.id=" + pp.id);

                    Measure prodPartMeasure = Measure.get(pp.measure_id);
                    Product childProduct = Product.get(pp.child_product_id);
                    Measure childMeasure = Measure.get(childProduct.measure_id);

                    // Converts the parent quantity into the child's measure. For example, 2 ×
                    // measure 6 × part 1 / child measure 3 = 4.
                    BDecimal basicQuantity = invoiceItemQuantity.multiply(prodPartMeasure.quantity).
                            multiply(pp.quantity);
                    basicQuantity = basicQuantity.divP(childMeasure.quantity); // convert to the child product's measure

                    updateQuantityOnWarehouse(invoice.warehouse_id, pp.child_product_id, basicQuantity);
                    // The slip records the opposite sign of the stock change. A sale that removes
                    // 4 parts therefore adds +4 to the slip.
                    issueSlip.addOrMergeProduct(childProduct, basicQuantity.negate(), false);
                }
            }
        }

        // The slip is numbered, marked delivered and saved only if some composite item produced
        // it.
        if (issueSlip != null) {
            issueSlip.makeInvoiceNumber();
            issueSlip.is_delivered = true;
            issueSlip.save();
        }

        // The flag is set only after every item has been applied. If an earlier step throws, it
        // stays false.
        invoice.is_warehouse_updated = true;
        invoice.save();
        Log.debug(LOG, "updateWarehouseByInvoice end");
    }

    /**
     * Update warehouse status by Input Invoice.
     *
     * @param invoiceId Invoice ID
     * @throws BusinessError error_invoice_invalid_type, error_invoice_not_found,
     *                       error_invoice_insufficient_data, error_missing_warehouse,
     *                       error_warehouse_already_updated, error_warehouse_update
     */

    public static void updateWarehouseByInputInvoice(long invoiceId) throws BusinessError
    {
        Log.debug(LOG, "updateWarehouseByInputInvoice start");

        try {
            Invoice invoice = Invoice.get(invoiceId);

            // Only types for which isNotIncomming is false are accepted on the input path.
            if (InvoiceType.isNotIncomming(invoice.invoice_type))
                throw new BusinessError(R.string.error_invoice_invalid_type);

            updateWarehouseByInvoice(invoice);
        }
        catch (RuntimeException e) {
            CrashReporter.reportException(e);
            throw new BusinessError(R.string.error_warehouse_update);
        }
        finally {
            Log.debug(LOG, "updateWarehouseByInputInvoice end");
        }
    }

    /**
     * Update warehouse status by Output Invoice.
     *
     * @param invoiceId Invoice ID
     * @throws BusinessError error_invoice_invalid_type, error_invoice_not_found,
     *                       error_invoice_insufficient_data, error_missing_warehouse,
     *                       error_warehouse_already_updated, error_warehouse_update
     */

    public static void updateWarehouseByOutputInvoice(long invoiceId) throws BusinessError
    {
        Log.debug(LOG, "updateWarehouseByOutputInvoice start");

        try {
            Invoice invoice = Invoice.get(invoiceId);

            // Mirror of the input path: only types for which isNotIncomming is true are accepted.
            if (!InvoiceType.isNotIncomming(invoice.invoice_type))
                throw new BusinessError(R.string.error_invoice_invalid_type);

            updateWarehouseByInvoice(invoice);
        }
        catch (RuntimeException e) {
            CrashReporter.reportException(e);
            throw new BusinessError(R.string.error_warehouse_update);
        }
        finally {
            Log.debug(LOG, "updateWarehouseByOutputInvoice end");

        }
    }

    /**
     * Set quantity to zero in warehouse stock.
     *
     * @param warehouseId Warehouse ID
     * @throws BusinessError error_warehouse_update
     */
    public static void ClearWarehouseQuantities(long warehouseId) throws BusinessError
    {
        Log.debug("ClearWarehouseQuantities", "Start");

        // DbSession.success is reached only after execSQL returns; DbSession.end always runs.
        DbSession.begin();
        try{
            // warehouseId is passed as a bound argument for the ? placeholder.
            String[] args = { Long.toString(warehouseId) };
            String sql =    "UPDATE tRA_Stock " +
                            "SET quantity = 0 " +
                            "WHERE warehouse_id=? ";
            DbSession dbSession = DbSession.getSession();
            dbSession.soloDb().execSQL(sql, args);
            DbSession.success();
        }
        catch (RuntimeException e) {
            CrashReporter.reportException(e);
            throw new BusinessError(R.string.error_warehouse_update);
        }
        finally {
            DbSession.end();
            Log.debug("ClearWarehouseQuantities", "End");
        }
    }
    /**
     * Return WarehouseStatus depending on quantity and minimum required.
     * If min_stock is null, 0 will be used.
     *
     * @param product Product
     * @param qty Quantity of product
     * @param warehouseItem WarehouseItem
     * @return WarehouseStatus which can be NOT_ENOUGH_STOCK, MINIMUM_REACHED, OK
     */
    private static WarehouseStatus inStock(Product product, BDecimal qty, WarehouseItem warehouseItem)
    {
        // Products without warehouse tracking are always OK.
        if (product.is_track_warehouse) {
            // NOT_ENOUGH_STOCK applies when there is no row, when stock is not above zero, or when
            // the requested qty exceeds stock. For example, stock 5 and qty 6 gives
            // NOT_ENOUGH_STOCK.
            if (warehouseItem == null || !warehouseItem.quantity.above(0) || qty.above(warehouseItem.quantity))
                return WarehouseStatus.NOT_ENOUGH_STOCK;
            // MINIMUM_REACHED applies when stock < min_stock + qty. For example, stock 10 with min
            // 5 gives MINIMUM_REACHED for qty 6 (10 < 11) and OK for qty 5 (10 < 10 is false).
            if (warehouseItem.quantity.below((product.min_stock == null ? BDecimal.ZERO : product.min_stock).add(qty)))
                return WarehouseStatus.MINIMUM_REACHED;
        }
        return WarehouseStatus.OK;
    }

    /**
     * Checks if composite product which is not tracked itself is in stock.
     * For every part, checks if in stock and returns overall status.
     *
     * @param product Product
     * @param qty Quantity of product
     * @param warehouseItem WarehouseItem
     * @return WarehouseStatus which can be NOT_ENOUGH_STOCK, MINIMUM_REACHED, OK
     */
    private static WarehouseStatus inStockComposite(Product product, BDecimal qty, WarehouseItem warehouseItem)
    {
        WarehouseStatus result = WarehouseStatus.OK;

        // Applies only to composite products that are not tracked themselves; anything else
        // returns OK.
        if (!product.is_track_warehouse && product.is_composite) {
            for (ProductPart pp: product.getProductParts()) {
                Product p = Product.get(pp.child_product_id);
                WarehouseStatus status = inStock(p, qty.multiply(pp.quantity), WarehouseItem.getWarehouseItem(warehouseItem.warehouse_id, product.id));
                // The worst status wins. NOT_ENOUGH_STOCK stops the loop, while MINIMUM_REACHED
                // keeps checking the remaining parts.
                if (status == WarehouseStatus.NOT_ENOUGH_STOCK) {
                    result = status;
                    break;
                }
                else if (status == WarehouseStatus.MINIMUM_REACHED)
                    result = status;
            }
        }
        return result;
    }

    /**
     * The quantity already on the invoice, including parts inside composite items, is added to qty
     * before comparing with stock.
     */
    private static WarehouseStatus inStockInvoice(Product product, BDecimal qty, Long warehouse_id, Invoice invoice)
    {
        if (product.is_track_warehouse) {
            BDecimal t = qty.add(countProductsInInvoice(product, invoice));
            return inStock(product, t, WarehouseItem.getWarehouseItem(warehouse_id, product.id));
        }
        else if (product.is_composite) {
            WarehouseStatus result = WarehouseStatus.OK;

            for (ProductPart pp: product.getProductParts()) {
                Product p = Product.get(pp.child_product_id);
                // Untracked parts cannot run short, so they do not affect the result.
                if (!p.is_track_warehouse)
                    continue;
                BDecimal t = qty.multiply(Measure.get(pp.measure_id).quantity).multiply(pp.quantity).divP(Measure.get(p.measure_id).quantity).add(countProductsInInvoice(p, invoice));
                WarehouseStatus status = inStock(p, t, WarehouseItem.getWarehouseItem(warehouse_id, p.id));
                if (status == WarehouseStatus.NOT_ENOUGH_STOCK) {
                    result = status;
                    break;
                }
                else if (status == WarehouseStatus.MINIMUM_REACHED)
                    result = status;
            }
            return result;
        }
        return WarehouseStatus.OK;
    }

    /**
     * Same rules as the Invoice overload, but it counts quantities already on the order.
     */
    private static WarehouseStatus inStockInvoice(Product product, BDecimal qty, Long warehouse_id, Order order)
    {
        if (product.is_track_warehouse) {
            BDecimal t = qty.add(countProductsInOrder(product, order));
            return inStock(product, t, WarehouseItem.getWarehouseItem(warehouse_id, product.id));
        }
        else if (product.is_composite) {
            WarehouseStatus result = WarehouseStatus.OK;

            for (ProductPart pp: product.getProductParts()) {
                Product p = Product.get(pp.child_product_id);
                if (!p.is_track_warehouse)
                    continue;
                BDecimal t = qty.multiply(Measure.get(pp.measure_id).quantity).multiply(pp.quantity).divP(Measure.get(p.measure_id).quantity).add(countProductsInOrder(p, order));
                WarehouseStatus status = inStock(p, t, WarehouseItem.getWarehouseItem(warehouse_id, p.id));
                if (status == WarehouseStatus.NOT_ENOUGH_STOCK) {
                    result = status;
                    break;
                }
                else if (status == WarehouseStatus.MINIMUM_REACHED)
                    result = status;
            }
            return result;
        }
        return WarehouseStatus.OK;
    }

    /**
     * Calculates number of products inside InvoiceItems in Invoice invoice.
     * Works for simple and composite products
     *
     * @param product a Product POJO
     * @param invoice an Invoice entity
     *
     * @return qty of product
     */
    private static BDecimal countProductsInInvoice(Product product, Invoice invoice)
    {
        BDecimal t = BDecimal.ZERO;

        for(InvoiceItem invoiceItem : invoice.getInvoiceItems()){
            Product p = Product.get(invoiceItem.product_id);

            // A direct match adds the item quantity. Otherwise the product is counted as a part of
            // composite items, using the same measure conversion as updateWarehouseByInvoice.
            if (product.equals(p))
                t = t.add(invoiceItem.quantity);
            else if (p.is_composite){
                //composite case
                for (ProductPart pp: p.getProductParts()) {
                    if (product.id.equals(pp.child_product_id)) {
                        Measure prodPartMeasure = Measure.get(pp.measure_id);
                        Product childProduct = Product.get(pp.child_product_id);
                        Measure childMeasure = Measure.get(childProduct.measure_id);

                        t = t.add( ( invoiceItem.quantity.multiply(prodPartMeasure.quantity).multiply(pp.quantity) ).divP(childMeasure.quantity) );
                    }
                }
            }
        }

        return t;
    }

    /**
     * Calculates number of products inside OrderItems in Order order.
     * Works for simple and composite products
     *
     * @param product a Product POJO
     * @param order   an Order entity
     *
     * @return qty of product
     */
    private static BDecimal countProductsInOrder(Product product, Order order)
    {
        BDecimal t = BDecimal.ZERO;

        // Order counterpart of countProductsInInvoice, with the same direct and composite rules.
        for(OrderItem orderItem : order.getOrderItems()){
            Product p = Product.get(orderItem.product_id);

            if (product.equals(p))
                t = t.add(orderItem.quantity);
            else if (p.is_composite){
                //composite case
                for (ProductPart pp: p.getProductParts()) {
                    if (product.id.equals(pp.child_product_id)) {
                        Measure prodPartMeasure = Measure.get(pp.measure_id);
                        Product childProduct = Product.get(pp.child_product_id);
                        Measure childMeasure = Measure.get(childProduct.measure_id);

                        t = t.add( ( orderItem.quantity.multiply(prodPartMeasure.quantity).multiply(pp.quantity) ).divP(childMeasure.quantity) );
                    }
                }
            }
        }

        return t;
    }

    /**
     * Calculate quantity of product, child composite products and check Warehouse quantity,
     * for product required, if Invoice invoice is added to database.
     *
     * @param product Product
     * @param qty     Quantity of product
     * @param invoice Invoice
     * @return WarehouseStatus.OK, WarehouseStatus.NOT_ENOUGH_STOCK, or WarehouseStatus.MINIMUM_REACHED
     */
    public static WarehouseStatus checkProductInvoice(Product product, BDecimal qty, Invoice invoice)
    {
        // Stock is checked against Partner.getMainWarehouseId(), not invoice.warehouse_id, and
        // only for types accepted by checkWarehouseInvoiceType.
        if (AppSettings.isAlwaysEnabled() && checkWarehouseInvoiceType(invoice.invoice_type))
            return inStockInvoice(product, qty, Partner.getMainWarehouseId(), invoice);
        else
            return WarehouseStatus.OK;
    }

    /**
     * Calculate quantity of product, child composite products and check Warehouse quantity,
     * for product required, if Order order is added to database.
     *
     * @param product Product
     * @param qty     Quantity of product
     * @param order   Order
     * @return WarehouseStatus.OK, WarehouseStatus.NOT_ENOUGH_STOCK, or WarehouseStatus.MINIMUM_REACHED
     */
    public static WarehouseStatus checkProductInvoice(Product product, BDecimal qty, Order order)
    {
        // Unlike the Invoice variant, no document type filter applies here.
        if (AppSettings.isAlwaysEnabled()) {
            return inStockInvoice(product, qty, Partner.getMainWarehouseId(), order);
        }
        else {
            return WarehouseStatus.OK;
        }
    }

    /**
     * Iterate all InvoiceItems.
     * For every InvoiceItem check Warehouse quantity using checkProductInvoice method.
     *
     * @param invoice an Invoice
     * @return The WarehouseStatus of the worst situation:
     *              - WarehouseStatus.OK
     *              - WarehouseStatus.NOT_ENOUGH_STOCK
     *              - WarehouseStatus.MINIMUM_REACHED
     *          Breaks on WarehouseStatus.NOT_ENOUGH_STOCK.
     */
    public static WarehouseStatus checkInvoice(Invoice invoice)
    {
        if (AppSettings.isAlwaysEnabled() && checkWarehouseInvoiceType(invoice.invoice_type)) {

            WarehouseStatus result = WarehouseStatus.OK;

            for(InvoiceItem ii: invoice.getInvoiceItems()){
                // qty is ZERO because countProductsInInvoice already includes this item. Passing
                // its quantity would count it twice.
                WarehouseStatus status = (checkProductInvoice(Product.get(ii.product_id), BDecimal.ZERO, invoice));

                if (status == WarehouseStatus.NOT_ENOUGH_STOCK) {
                    result = status;
                    break;
                }
                else if (status == WarehouseStatus.MINIMUM_REACHED)
                    result = status;
            }
            return result;
        }
        return WarehouseStatus.OK;
    }

    /**
     * Iterate all InvoiceItems.
     * For every Product of InvoiceItem check Warehouse quantity using checkProductInvoice with ZERO quantity.
     * If quantity check produced NOT_ENOUGH_STOCK then product name is added to the result.
     *
     * @param invoice an Invoice
     * @return names of Products which are not in Warehouse.
     */
    public static String[] checkInvoiceStockNames(Invoice invoice)
    {
        ArrayList<String> result = new ArrayList<>();

        if (AppSettings.isAlwaysEnabled() && checkWarehouseInvoiceType(invoice.invoice_type)) {
            for(InvoiceItem ii: invoice.getInvoiceItems()){
                // ZERO for the same reason as in checkInvoice. A product that appears on several
                // items may be listed more than once.
                if (checkProductInvoice(Product.get(ii.product_id), BDecimal.ZERO, invoice) == WarehouseStatus.NOT_ENOUGH_STOCK) {
                    result.add(ii.product_name);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns warehouse status when creating Storno for an Invoice.
     *
     * @param invoice Invoice
     * @return WarehouseStatus depending if warehouse fullfills conditions
     */
    public static WarehouseStatus checkInvoiceStorno(Invoice invoice)
    {
        // Reversing an incoming invoice removes stock, so it is checked as an output invoice.
        if (AppSettings.isAlwaysEnabled() && invoice.invoice_type == InvoiceType.INCOMING_INVOICE) {
            /* Temporarily treats the incoming invoice as an output invoice for checkInvoice,
             * then restores the original invoice type
             */
            InvoiceType currentType = invoice.invoice_type;
            // The invoice object is changed in place, and its type is restored before returning.
            invoice.invoice_type = InvoiceType.INVOICE;
            WarehouseStatus status = checkInvoice(invoice);
            invoice.invoice_type = currentType;
            return status;
        }
        return WarehouseStatus.OK;
    }

    /**
     * Check if InvoiceType is applicable to check warehouse stock.
     *
     * @param invoiceType InvoiceType
     * @return true for INVOICE, INTERNAL, INCOMING_RETURN
     */
    public static boolean checkWarehouseInvoiceType(InvoiceType invoiceType)
    {
        // A null type, or any type not listed in the switch, yields false.
        if (invoiceType != null) {
            switch (invoiceType) {
                case INVOICE:
                case INTERNAL:
                case INCOMING_RETURN:
                    return true;
                case INCOMING_INVOICE:
                case ISSUE_SLIP:
                    return false;
            }
        }
        return false;
    }

    /**
     * Check if InvoiceType is deduct or bring to warehouse stock.
     *
     * @param invoiceType InvoiceType
     * @return true for INVOICE, INTERNAL, INCOMING_RETURN, false for INCOMING_INVOICE, ISSUE_SLIP
     */
    public static boolean isDeductWarehouseStock(InvoiceType invoiceType)
    {
        // Currently accepts the same set of types as checkWarehouseInvoiceType; null and unlisted
        // types yield false.
        if (invoiceType != null) {
            switch (invoiceType) {
                case INVOICE:
                case INTERNAL:
                case INCOMING_RETURN:
                    return true;
                case INCOMING_INVOICE:
                case ISSUE_SLIP:
                    return false;
            }
        }
        return false;
    }
}
