/*
 * Wraps a Product for display and reports whether its warehouse stock is low or gone. It checks
 * the product itself when the product tracks stock, and otherwise checks each stock-tracked part.
 * Stock amounts come from the warehouse partner's records and are cached per Product in a static
 * map shared by all entries, so later checks of the same product reuse the cached amount. A
 * product without a stock record counts as zero.
 */
package app.list;

import app.model.Partner;
import app.model.Product;
import app.model.ProductPart;
import app.model.WarehouseStock;

import app.money.Money;

import eu.ralsaren.pantheonra.util.Format;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ListEntry {
	private static HashMap<Product, Money> cache = new HashMap<>();
	private static Long warehousePartnerId = Partner.getWarehousePartnerId();
	private Product item;

	public ListEntry(Product item) {
		this.item = item;
	}

	private Money loadStock(Product item) {
		Money amount = cache.get(item);
		if (amount == null) {
			WarehouseStock stock = WarehouseStock.findByWarehouseAndProduct(warehousePartnerId, item.rowId);
			if (stock == null) {
				amount = Money.ZERO;
			} else {
				amount = stock.quantity;
			}
			cache.put(item, amount);
		}
		return amount;
	}

	public Bitmap getThumbnail() {
		return item.getPictureBitmap();
	}

	public String getLabel() {
		return Format.localCurrency(item.price);
	}

	public Product getItem() {
		return item;
	}

	public String getTitle() {
		return item.productName;
	}

	public boolean needsUpdate() {
		Money amount = loadStock(item);

		if (item.trackWarehouse) {
			// Low means not above the minimum, so stock 3 with minStock 3 returns true. A null
			// minStock never counts as low.
			if (item.minStock != null && !amount.greaterThan(item.minStock)) {
				return true;
			}
		} else {

			if (item.hasWarehouseTrackedPart()) {
				for (ProductPart p : item.getParts()) {
					Product partProduct = Product.loadById(p.childProductId);

					if (partProduct.trackWarehouse) {
						Money partStock = loadStock(partProduct);
						if (partProduct.minStock != null && !partStock.greaterThan(partProduct.minStock)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	public boolean isUnavailable() {
		Money amount = loadStock(item);

		if (item.trackWarehouse) {
			// Stock of zero or below means unavailable. This includes a product with no stock
			// record, which loads as zero.
			if (!amount.greaterThan(0)) {
				return true;
			} else {
				return false;
			}
		} else {

			if (item.hasWarehouseTrackedPart()) {
				for (ProductPart p : item.getParts()) {
					Product partProduct = Product.loadById(p.childProductId);

					if (partProduct.trackWarehouse) {
						Money partStock = loadStock(partProduct);
						if (!partStock.greaterThan(0)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}
}
