/*
 * Adapts a list of ProductItem to a RecyclerView, using whatever row layout the caller picks.
 * Layouts may lack the price, icon or thumbnail views, so each of those is null-checked. Holders
 * are recycled, so every bind first clears the stock badges and, in icon layouts, restores the
 * background and text colours saved when the holder was created. It then reapplies the stock state
 * for the new product. A tap posts two events on the default EventBus: the ProductItem, then a
 * CategoryPair of the product and its quantity.
 */
package app.product;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.R;

import app.entity.Product;

import app.enums.ViewMode;

import app.money.Money;

import app.settings.AppSettings;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    /**
     * Stored as given, not copied. ProductListManager clears and refills this same list and then
     * notifies the adapter.
     */
    private final List<ProductItem> items;
    private final int layoutId;
    /**
     * When false, no badge is shown and icon rows are never greyed.
     */
    private final boolean showStockFlags;

    public ProductAdapter(List<ProductItem> items, int layoutId, boolean showStockFlags) {
        this.items = items;
        this.layoutId = layoutId;
        this.showStockFlags = showStockFlags;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, int position) {
        holder.product = items.get(position);
        holder.nameView.setText(holder.product.getName());
        if (holder.priceView != null)
            holder.priceView.setText(holder.product.getPriceText());
        if (holder.iconView != null)
            holder.iconView.setImageBitmap(holder.product.getImage());
        if (holder.thumbnailView != null)
            holder.thumbnailView.setImageBitmap(holder.product.getImage());

        // A recycled holder may still show the badge of the product it held before, so both badges
        // are hidden before the new state is applied.
        holder.lowStockView.setVisibility(View.GONE);
        holder.noStockView.setVisibility(View.GONE);
        // The icon layout's greying is undone the same way, restoring the inflated colours.
        if (holder.iconView != null) {
            // Builds a new Drawable from the saved constant state using the item's theme. A row
            // whose inflated background was null goes back to null.
            holder.itemView.setBackground(holder.defaultBackground == null ? null
                    : holder.defaultBackground.newDrawable(holder.itemView.getResources(), holder.itemView.getContext().getTheme()));
            holder.nameView.setTextColor(holder.defaultNameColors);
            if (holder.priceView != null)
                holder.priceView.setTextColor(holder.defaultPriceColors);
        }

        ViewMode viewMode = AppSettings.getThumbnails();
        // The thumbnail is made visible only in THUMB mode and only when the layout includes one.
        if (viewMode == ViewMode.THUMB && holder.thumbnailView != null) {
            holder.thumbnailView.setVisibility(View.VISIBLE);
        }

        if (showStockFlags) {
            // Out of stock is tested first, so a row shows at most one of the two badges. Only
            // icon layouts also get the grey background and the #999999 text.
            if (holder.product.isOutOfStock()) {
                holder.noStockView.setVisibility(View.VISIBLE);

                if (holder.iconView != null) {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.pantheon_light_grey));
                    holder.nameView.setTextColor(Color.parseColor("#999999"));
                    if (holder.priceView != null)
                        holder.priceView.setTextColor(Color.parseColor("#999999"));
                }
            } else if (holder.product.isLowStock()) {
                holder.lowStockView.setVisibility(View.VISIBLE);
            }
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.product at click time, so the events carry whatever product the row
                // is bound to when tapped.
                Product product = holder.product.getProduct();
                EventBus.getDefault().post(holder.product);

                // A product with no default quantity is added with Money.ONE. For example, a null
                // defaultQuantity gives CategoryPair(product, ONE).
                Money quantity = product.defaultQuantity == null ? Money.ONE : product.defaultQuantity;
                EventBus.getDefault().post(new CategoryPair(product, quantity));
            }
        });


    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(this.layoutId, parent, false);

        return new ProductViewHolder(itemView);
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView nameView;
        public final TextView priceView;
        public final ImageView iconView;
        public final ImageView thumbnailView;
        public final View lowStockView;
        public final View noStockView;

        public ProductItem product;

        /**
         * These defaults are captured at construction, before any bind has changed them, and are
         * what each bind restores.
         */
        private final Drawable.ConstantState defaultBackground;
        private final ColorStateList defaultNameColors;
        private final ColorStateList defaultPriceColors;

        public ProductViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.name);
            priceView = (TextView) view.findViewById(R.id.price);
            iconView = (ImageView) view.findViewById(R.id.icon);
            thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
            lowStockView = view.findViewById(R.id.lowStock);
            noStockView = view.findViewById(R.id.noStock);
            Drawable background = view.getBackground();
            defaultBackground = background == null ? null : background.getConstantState();
            defaultNameColors = nameView.getTextColors();
            // Stays null for layouts without a price view; it is only read when priceView exists.
            defaultPriceColors = priceView == null ? null : priceView.getTextColors();
        }

    }
}
