/*
 * Shows products in one of three display modes, with name, an optional picture, price with tax and
 * stock markers. getView inflates an icon layout or a list layout depending on displayMode, caches
 * the child views in a ViewHolder, then resets colours and rebinds values on each call. When
 * showStock is set, stock comes from getStockStatus, which reads a product's warehouse quantity
 * once and keeps it for the adapter's lifetime. A warehouse-tracked product is judged by its own
 * stock; otherwise, if it has tracked parts, each tracked part is judged in turn.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.ralsaren.pantheonra.R;

import app.model.WarehouseStock;
import app.model.Partner;
import app.model.Product;
import app.model.ProductPart;

import eu.ralsaren.pantheonra.enums.Thumbnails;

import java.util.HashMap;
import java.util.List;

import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;

public class ProductAdapter extends ArrayAdapter<Product> {

	private LayoutInflater inflater;
	private Thumbnails displayMode;
	private boolean showStock;

	/**
	 * Holds warehouse stock quantities keyed by product, not prices; entries are never refreshed,
	 * so stock changes after a product is first shown do not appear.
	 */
	private HashMap<Product, Money> priceCache = new HashMap<>();
	/**
	 * Used as the warehouse id in every stock lookup.
	 */
	private Long priceListId = Partner.getWarehousePartnerId();


	public ProductAdapter(Context context, int resourceId, List<Product> items, Thumbnails displayMode, boolean showStock) {
		super(context, resourceId, items);
		this.inflater = LayoutInflater.from(context);
		this.displayMode = displayMode;
		this.showStock = showStock;
	}

	/**
	 * A product with no stock record counts as zero stock, so it gets the no-stock marker.
	 */
	private Money getStockStatus(Product product) {
		Money status = priceCache.get(product);
		if(status == null) {
			WarehouseStock stock = WarehouseStock.findByWarehouseAndProduct(priceListId, product.rowId);
			if(stock == null) {
				status = Money.ZERO;
			} else {
				status = stock.quantity;
			}

			priceCache.put(product, status);
		}


		return status;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			// The icon layout has no price view, so priceView stays null in this mode.
			if (displayMode == Thumbnails.ICONS) {
				convertView = inflater.inflate(R.layout.list_item_invoice_product_icon, parent, false);
				holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.imageView.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				convertView = inflater.inflate(R.layout.list_item_invoice_product, parent, false);
				holder = new ViewHolder();
				holder.priceView = (TextView) convertView.findViewById(R.id.price_with_tax);

				// Plain list mode leaves imageView null; images are set only in THUMB and ICONS
				// modes.
				if (displayMode == Thumbnails.THUMB) {
					holder.imageView = (ImageView) convertView.findViewById(R.id.thumbnail);
					holder.imageView.setVisibility(View.VISIBLE);
				}
			}

			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.lowStockView = convertView.findViewById(R.id.lowStock);
			holder.noStockView = convertView.findViewById(R.id.noStock);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Colours are reset on each bind because a recycled row may still carry the grey
		// out-of-stock styling of another product.
		convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.telekom_light_blue));

		holder.nameView.setTextColor(Color.parseColor("#FFFFFF"));
		if (holder.priceView != null) {
			holder.priceView.setTextColor(Color.parseColor("#FFFFFF"));
		}

		Product product = this.getItem(position);

		holder.nameView.setText(product.productName);

		if (displayMode == Thumbnails.THUMB || displayMode == Thumbnails.ICONS) {
			Bitmap bitmap = product.getPictureBitmap();

			if (bitmap != null) {
				holder.imageView.setImageBitmap(bitmap);
			} else {
				holder.imageView.setImageResource(R.drawable.ic_camera);
			}
		}
		// Every mode except icons inflates the list layout, which provides priceView.
		if (displayMode != Thumbnails.ICONS) {
			holder.priceView.setText(Format.localCurrency(product.priceWithTax));
		}

		// Both markers start hidden on each bind, and the checks below only ever make them
		// visible.
		holder.lowStockView.setVisibility(View.GONE);
		holder.noStockView.setVisibility(View.GONE);

		if (showStock && product.trackWarehouse) {
			Money stock = getStockStatus(product);

			// Zero or negative stock counts as out of stock: the no-stock marker shows and,
			// outside icon mode, the row is greyed.
			if (!stock.greaterThan(0)) {
				holder.noStockView.setVisibility(View.VISIBLE);

				if (displayMode != Thumbnails.ICONS) {
					convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.pantheon_light_grey));
					holder.nameView.setTextColor(Color.parseColor("#999999"));

					if (holder.priceView != null) {
						holder.priceView.setTextColor(Color.parseColor("#999999"));
					}
				}
			} else {
				// Positive stock below the minimum shows the low-stock marker, for example stock 3
				// with minStock 5; a null minimum disables this check.
				Money minStock = product.minStock;

				if (minStock != null) {
					if (!stock.greaterThanOrEqual(minStock)) {
						holder.lowStockView.setVisibility(View.VISIBLE);
					}
				}
			}
		} else if (showStock && product.hasWarehouseTrackedPart()) {
			for (ProductPart productSetItem : product.getParts()) {
				// Each part is loaded on every bind; only its stock quantity is cached.
				Product part = Product.loadById(productSetItem.childProductId);

				if (!part.trackWarehouse) {
					continue;
				}

				Money stock = getStockStatus(part);

				if (!stock.greaterThan(0)) {
					holder.noStockView.setVisibility(View.VISIBLE);

					if (displayMode != Thumbnails.ICONS) {
						convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.pantheon_light_grey));
						holder.nameView.setTextColor(Color.parseColor("#999999"));

						if (holder.priceView != null) {
							holder.priceView.setTextColor(Color.parseColor("#999999"));
						}
					}
				} else {
					Money minStock = part.minStock;

					if (minStock != null) {
						if (!stock.greaterThanOrEqual(minStock)) {
							holder.lowStockView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

		return convertView;
	}

	/**
	 * The View holder
	 */
	static class ViewHolder {

		ImageView imageView;
		View lowStockView;
		View noStockView;
		TextView nameView;
		TextView priceView;
	}
}
