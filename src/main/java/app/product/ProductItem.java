/*
 * Wraps a Product for list display and works out its low-stock and out-of-stock flags from
 * warehouse quantities. Quantities come from the warehouse id found when the class loads. They are
 * cached per product in a static map that every instance shares. A product that is not tracked
 * itself but has tracked parts is judged through those parts, each looked up by id.
 */
package app.product;

import android.graphics.Bitmap;

import app.entity.PartnerEntity;
import app.entity.Product;
import app.entity.ProductSetItem;
import app.entity.Stock;

import java.util.HashMap;

import app.money.Money;
import app.util.FormatUtil;

public class ProductItem {

    /**
     * Keyed by Product, so hits depend on Product's equals and hashCode.
     */
    private static HashMap<Product, Money> productCache = new HashMap<>();
    private static Long companyId = PartnerEntity.findFirstWarehouseId();

    private Product product;

    public ProductItem(Product product) {
        this.product = product;
    }

    private Money resolveStockStatus(Product product) {
        Money status = productCache.get(product);
        if (status == null) {
            Stock stock = Stock.findByWarehouseAndProduct(companyId, product.entityId);
            // A product with no stock row is treated as quantity zero.
            if (stock == null) {
                status = Money.ZERO;
            } else {
                status = stock.quantity;
            }

            productCache.put(product, status);
        }

        return status;
    }

    public Bitmap getImage() {
        return product.getPictureBitmap();
    }

    public String getPriceText() {
        return FormatUtil.formatPriceText(product.price);
    }

    public Product getProduct() {
        return product;
    }

    public String getName() {
        return product.name;
    }

    public boolean isLowStock() {
        Money status = resolveStockStatus(product);
        if (product.trackWarehouse) {
            // Low only when a minimum is set and the quantity is below it. For example, quantity 2
            // with minStock 5 is low, and with no minStock it is never low.
            return product.minStock != null && !status.isAtLeast(product.minStock);
        } else if (product.hasTrackedParts()) {
            // Parts that are not warehouse-tracked are skipped. The first tracked part under its
            // own minimum marks the whole set as low.
            for (ProductSetItem part : product.getParts()) {
                Product e = Product.findById(part.childProductId);
                if (e.trackWarehouse) {
                    status = resolveStockStatus(e);
                    if (e.minStock != null && !status.isAtLeast(e.minStock)) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isOutOfStock() {
        Money status = resolveStockStatus(product);
        if (product.trackWarehouse) {
            // For tracked products, the quantity failing isPositiveInt(0) counts as out of stock.
            return !status.isPositiveInt(0);
        } else if (product.hasTrackedParts()) {
            for (ProductSetItem part : product.getParts()) {
                Product e = Product.findById(part.childProductId);

                // A single tracked part that fails the same test makes the whole set out of stock.
                if (e.trackWarehouse && !resolveStockStatus(e).isPositiveInt(0)) {

                    return true;
                }
            }
        }

        return false;

    }
}
