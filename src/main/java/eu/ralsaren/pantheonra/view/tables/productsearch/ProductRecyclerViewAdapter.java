/*
 * Binds ProductListItem objects to RecyclerView rows inflated from a layout the caller chooses,
 * filling in the name, price and images and optionally marking products as out of stock or low in
 * stock. Layouts differ, so the holder looks up price, icon and thumbnail views that may be
 * absent, and each use of them checks for null. A row click posts the item and then a
 * ProductSelectedEvent to the default EventBus.
 */
package eu.ralsaren.pantheonra.view.tables.productsearch;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.enums.Thumbnails;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ProductListItem}.
 *
 */
public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.ViewHolder> {

    private final List<ProductListItem> mValues;
    private final int resourceId;
    private final boolean markStock;


    /**
     * The list is kept by reference and not copied, so a caller that changes it must then notify
     * the adapter.
     */
    public ProductRecyclerViewAdapter(List<ProductListItem> items, int resourceId, boolean markStock) {
        mValues = items;
        this.resourceId = resourceId;
        this.markStock = markStock;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(resourceId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem is reassigned on every bind, so the click listener reads whichever item the row
        // shows at the time of the click.
        holder.mItem = mValues.get(position);
        holder.name.setText(holder.mItem.getProductName());

        if(holder.price != null) {
            holder.price.setText(holder.mItem.getPrice());
        }

        if(holder.icon != null) {
            holder.icon.setImageBitmap(holder.mItem.getBitmap());
        }

        if(holder.thumbnail != null) {
            holder.thumbnail.setImageBitmap(holder.mItem.getBitmap());
        }

        // hide stock indication
        holder.lowStock.setVisibility(View.GONE);
        holder.noStock.setVisibility(View.GONE);
        // Restoring the defaults captured in the holder removes the grey styling that a recycled
        // row may keep from an earlier out-of-stock product.
        holder.mView.setBackground(holder.defaultBackground);
        holder.name.setTextColor(holder.defaultNameColors);
        if (holder.price != null) {
            holder.price.setTextColor(holder.defaultPriceColors);
        }

        //show image thumbnail if selected in config
        if(AppSettings.getThumbnails() == Thumbnails.THUMB && holder.thumbnail != null){
            // The thumbnail is only made visible here and never hidden, so its starting visibility
            // comes from the layout.
            holder.thumbnail.setVisibility(View.VISIBLE);
        }


        // isNegativeStock is checked first, so an out-of-stock product never also shows the
        // low-stock marker.
        if (markStock) {
            if (holder.mItem.isNegativeStock()) {
                holder.noStock.setVisibility(View.VISIBLE);

                // greyscale icon
                if(holder.icon != null) {
                    // Greying applies only in layouts that have an icon view; other layouts show
                    // just the noStock marker.
                    holder.mView.setBackground(new android.graphics.drawable.ColorDrawable(ContextCompat.getColor(holder.mView.getContext(), R.color.pantheon_light_grey)));
                    holder.name.setTextColor(Color.parseColor("#999999"));
                    if (holder.price != null) {
                        holder.price.setTextColor(Color.parseColor("#999999"));
                    }
                }


            } else if (holder.mItem.isLowStock()) {
                holder.lowStock.setVisibility(View.VISIBLE);
            }
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Product product = holder.mItem.getProduct();

                // The ProductListItem is posted first, followed by a ProductSelectedEvent carrying
                // the product's default_quantity. When default_quantity is null, the event carries
                // BDecimal.ONE instead, so a product without a default is selected with quantity
                // one.
                EventBus.getDefault().post(holder.mItem);
                EventBus.getDefault().post(
                        new ProductSelectedEvent(
                                product,
                                product.default_quantity!=null? product.default_quantity : BDecimal.ONE
                        )
                );
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView name;
        public final TextView price;
        public final ImageView icon;
        public final ImageView thumbnail;
        public final View lowStock;
        public final View noStock;
        public ProductListItem mItem;
        private final android.graphics.drawable.Drawable defaultBackground;
        private final android.content.res.ColorStateList defaultNameColors;
        private final android.content.res.ColorStateList defaultPriceColors;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            name = (TextView) view.findViewById(R.id.name);
            price = (TextView) view.findViewById(R.id.price);
            icon = (ImageView) view.findViewById(R.id.icon);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            lowStock = view.findViewById(R.id.lowStock);
            noStock = view.findViewById(R.id.noStock);
            defaultBackground = view.getBackground();
            defaultNameColors = name.getTextColors();
            // Some layouts have no price view, so its default colours stay null; the name view is
            // expected in every layout.
            defaultPriceColors = price != null ? price.getTextColors() : null;
        }
    }
}
