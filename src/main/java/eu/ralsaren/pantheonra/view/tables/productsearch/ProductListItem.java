package eu.ralsaren.pantheonra.view.tables.productsearch;

import android.graphics.Bitmap;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.util.Format;

import java.util.HashMap;

/**
 * Product item representation for a product list item on the ProductSearch list
 *
 */
public class ProductListItem {
    /**
     * Stock cache shared by all instances for the process lifetime. A product's quantity is read
     * from the database once and later changes are not seen.
     */
    private static HashMap<Product, BDecimal> warehouse = new HashMap<>();

    private Product product;

    /**
     * Read once when the class loads. All stock lookups use this main warehouse.
     */
    private static Long mMainWarehouseId = Partner.getMainWarehouseId();

    public ProductListItem(Product product) {
        this.product = product;
    }


    public Long getProductId() {
        return product.id;
    }

    public String getProductName() {
        return product.name;
    }

    public String getPrice() {
        return Format.localCurrency(product.price);
    }

    public Bitmap getBitmap() {
        return product.getBitmap();
    }

    /**
     * True when a tracked product has zero or negative stock. For an untracked product, it is true
     * when any tracked part is at zero or below. Untracked parts are ignored.
     */
    public boolean isNegativeStock() {
        BDecimal stock = getStock(product);

        if (product.is_track_warehouse) {

            // check if product is zero or negative
            if (!stock.above(0)) {
                // not in stock
                return true;
            }

        } else {

            if (product.isProductPartTrackWarehouse()) {
                // check track list to find product_part w/o stock to inform also
                for (ProductPart pp : product.getProductParts()) {
                    Product child = Product.get(pp.child_product_id);
                    if (child.is_track_warehouse) {

                        BDecimal childStock = getStock(child);

                        // check if product is zero or negative
                        if (!childStock.above(0)) {
                            // not in stock
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Low means stock at or below min_stock, so stock 5 with min_stock 5 is low. A product or part
     * without min_stock is never low.
     */
    public boolean isLowStock() {
        BDecimal stock = getStock(product);

        if (product.is_track_warehouse) {

            // check if min_stock has been reached
            if (product.min_stock != null)
                if (!stock.above(product.min_stock)) {
                    // stock low
                    return true;
                }

        } else {

            // Only tracked parts with a minimum count. The first low part decides.
            if (product.isProductPartTrackWarehouse()) {

                // check all sub-products to find stock to low
                for (ProductPart pp : product.getProductParts()) {
                    Product child = Product.get(pp.child_product_id);
                    if (child.is_track_warehouse) {

                        BDecimal childStock = getStock(child);

                        // check if min stock is defined for this product
                        if (child.min_stock != null) {
                            // check if product is stock is to low
                            if (!childStock.above(child.min_stock)) {
                                return true;
                            }
                        }

                    }
                }
            }
        }

        return false;
    }

    /**
     * A product with no warehouse record counts as zero stock, and that zero is cached too. It
     * therefore shows as out of stock.
     */
    private BDecimal getStock(Product product) {
        BDecimal stock = warehouse.get(product);
        if (stock == null) {
            WarehouseItem wItem = WarehouseItem.getWarehouseItem(mMainWarehouseId, product.id);
            if (wItem == null) {
                stock = BDecimal.ZERO;
            } else {
                stock = wItem.quantity;
            }
            warehouse.put(product, stock);
        }
        return stock;
    }

    public Product getProduct(){
        return product;
    }
}
