/*
 * Binds products into a list or grid in one of three modes. ICONS uses the icon layout without a
 * price. The other modes use the list layout with a price, and THUMB also shows a thumbnail. When
 * markStock is set, products that track stock are checked against the main warehouse. Composites
 * with tracked parts are checked part by part. Shortage shows a noStock marker and greys the row,
 * while low stock shows a lowStock marker. Stock figures are read through getStock, which caches
 * each product's figure in a map for the lifetime of the adapter.
 */
package eu.ralsaren.pantheonra.view.register.adapter;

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
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.enums.Thumbnails;
import eu.ralsaren.pantheonra.util.Format;

import java.util.HashMap;
import java.util.List;

/**
 * Product list adapter
 */
public class ProductAdapter extends ArrayAdapter<Product> {

    private LayoutInflater mInflater;
    private Thumbnails mThumbs;
    private boolean mMarkStock;
    /**
     * A cache of stock figures keyed by Product. Lookups rely on Product's equals and hashCode,
     * and after the first read the stored figure is reused for later binds.
     */
    private HashMap<Product, BDecimal> warehouse = new HashMap<Product, BDecimal>();
    private Long mMainWarehouseId = Partner.getMainWarehouseId();

    public ProductAdapter(Context _context, int _resource, List<Product> _objects, Thumbnails _thumbs, boolean markStock) {
        super(_context, _resource, _objects);
        mInflater = LayoutInflater.from(_context);
        mThumbs = _thumbs;
        mMarkStock = markStock;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // In ICONS mode the holder has no price view, and that null is why the later price
            // calls are guarded.
            if (mThumbs == Thumbnails.ICONS) {
                // Inflate new icon view
                convertView = mInflater.inflate(R.layout.list_item_invoice_product_icon, parent, false);
                // Initialize new view holder
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.icon.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                // Inflate new view
                convertView = mInflater.inflate(R.layout.list_item_invoice_product, parent, false);
                // Initialize new view holder
                holder = new ViewHolder();
                holder.price_with_tax = (TextView) convertView.findViewById(R.id.price_with_tax);
                if (mThumbs == Thumbnails.THUMB) {
                    holder.icon = (ImageView) convertView.findViewById(R.id.thumbnail);
                    holder.icon.setVisibility(View.VISIBLE);
                }
            }
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.lowStock = convertView.findViewById(R.id.lowStock);
            holder.noStock = convertView.findViewById(R.id.noStock);
            convertView.setTag(holder);
        } else {
            // View already inflated reuse
            holder = (ViewHolder) convertView.getTag();
        }

        // Colours are reset to the normal look on every bind, because a reused row may have been
        // greyed out for another product.
        convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.telekom_light_blue));
        holder.name.setTextColor(Color.parseColor("#FFFFFF"));
        if (holder.price_with_tax != null) {
            holder.price_with_tax.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // Get item
        Product product = this.getItem(position);

        // Set data
        holder.name.setText(product.name);
        // Shows the product image when it has one and a camera placeholder otherwise.
        if (mThumbs == Thumbnails.THUMB || mThumbs == Thumbnails.ICONS) {
            Bitmap b = product.getBitmap();
            if (b != null) {
                holder.icon.setImageBitmap(b);
            } else {
                holder.icon.setImageResource(R.drawable.ic_camera);
            }
        }

        if (mThumbs != Thumbnails.ICONS) {
            holder.price_with_tax.setText(Format.localCurrency(product.price_with_tax));
        }
        // Both markers are hidden first, so a reused row only shows the markers that the current
        // product earns.
        holder.lowStock.setVisibility(View.GONE);
        holder.noStock.setVisibility(View.GONE);
        if (mMarkStock && product.is_track_warehouse) {
            BDecimal stock = getStock(product);
            // Stock at or below 0 marks the product out of stock and greys the row, except in
            // ICONS mode. Otherwise stock at or below min_stock marks it low. For example, stock 3
            // with a minimum of 5 is low, and stock 0 is out.
            if (!stock.above(0)) {
                holder.noStock.setVisibility(View.VISIBLE);
                if (mThumbs != Thumbnails.ICONS) {
                    convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.pantheon_light_grey));
                    holder.name.setTextColor(Color.parseColor("#999999"));
                    if (holder.price_with_tax != null) {
                        holder.price_with_tax.setTextColor(Color.parseColor("#999999"));
                    }
                }
            } else if (product.min_stock != null && !stock.above(product.min_stock)) {
                holder.lowStock.setVisibility(View.VISIBLE);
            }
        } else if (mMarkStock && product.isProductPartTrackWarehouse()) {
            for (ProductPart pp : product.getProductParts()) {
                Product child = Product.get(pp.child_product_id);
                if (child.is_track_warehouse) {
                    BDecimal stock = getStock(child);
                    if (!stock.above(0)) {
                        holder.noStock.setVisibility(View.VISIBLE);
                        if (mThumbs != Thumbnails.ICONS) {
                            convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.pantheon_light_grey));
                            holder.name.setTextColor(Color.parseColor("#999999"));
                            if (holder.price_with_tax != null) {
                                holder.price_with_tax.setTextColor(Color.parseColor("#999999"));
                            }
                        }
                        continue;
                    } else if (child.min_stock != null && !stock.above(child.min_stock)) {
                        holder.lowStock.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Reads the main warehouse on first use and caches the result. A product with no warehouse row
     * is cached as zero, so it shows as out of stock.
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

    /**
     * ViewHolder pattern
     */
    static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView price_with_tax;
        View noStock;
        View lowStock;
    }
}
