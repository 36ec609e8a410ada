/*
 * Shows product list entries in a RecyclerView and turns a tap on a row into events. Each holder
 * records the row's default background and text colors when it is created. Binding first resets
 * the row to those defaults and hides both badges, then applies the stock badges, so a recycled
 * row never keeps another product's styling. A tap posts the ListEntry and then a
 * ProductSelectedEvent on the default EventBus.
 */
package app.list;

import eu.ralsaren.pantheonra.enums.Thumbnails;
import app.config.AppSettings;


import app.model.Product;

import eu.ralsaren.pantheonra.R;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryHolder> {
	/**
	 * When false, no badges are evaluated, so isUnavailable, needsUpdate and their stock lookups
	 * are skipped.
	 */
	private final boolean showBadges;

	public class EntryHolder extends RecyclerView.ViewHolder {
		public ListEntry entry;
		public final TextView subtitle;
		public final View warningBadge;
		public final View lockBadge;
		public final TextView title;
		public final ImageView thumb;
		public final ImageView icon;
		public final View root;
		/**
		 * Recorded from the freshly inflated view so that binding can undo the shaded background
		 * and muted colors applied to an unavailable row.
		 */
		private final android.graphics.drawable.Drawable defaultBackground;
		private final android.content.res.ColorStateList defaultTitleColors;
		private final android.content.res.ColorStateList defaultSubtitleColors;

		public EntryHolder(View v) {
			super(v);
			root = v;
			title = (TextView) v.findViewById(R.id.item_name);
			subtitle = (TextView) v.findViewById(R.id.item_price);
			thumb = (ImageView) v.findViewById(R.id.item_thumb);
			icon = (ImageView) v.findViewById(R.id.item_icon);
			warningBadge = v.findViewById(R.id.item_warning);
			lockBadge = v.findViewById(R.id.item_locked);
			defaultBackground = v.getBackground();
			defaultTitleColors = title.getTextColors();
			// subtitle, thumb and icon are optional in the layout and may be null. The two badge
			// views are used without checks, so every layout given to the adapter must contain
			// them.
			defaultSubtitleColors = subtitle != null ? subtitle.getTextColors() : null;
		}

	}

	private final List<ListEntry> items;
	private final int layoutId;

	public EntryAdapter(List<ListEntry> items, int layout, boolean showBadges) {
		this.items = items;
		this.layoutId = layout;
		this.showBadges = showBadges;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(final EntryHolder holder, int pos) {
		holder.entry = items.get(pos);
		holder.title.setText(holder.entry.getTitle());
		if (holder.subtitle != null) {
			holder.subtitle.setText(holder.entry.getLabel());
		}
		if (holder.thumb != null) {
			holder.thumb.setImageBitmap(holder.entry.getThumbnail());
		}
		if (holder.icon != null) {
			holder.icon.setImageBitmap(holder.entry.getThumbnail());
		}
		holder.warningBadge.setVisibility(View.GONE);
		holder.lockBadge.setVisibility(View.GONE);
		holder.root.setBackground(holder.defaultBackground);
		holder.title.setTextColor(holder.defaultTitleColors);
		if (holder.subtitle != null) {
			holder.subtitle.setTextColor(holder.defaultSubtitleColors);
		}

		if (AppSettings.getThumbnails() == Thumbnails.THUMB) {
			if (holder.icon != null) {
				holder.icon.setVisibility(View.VISIBLE);
			}
		}

		// Unavailable takes precedence over low stock, so a row shows the lock badge or the
		// warning badge, never both. The shaded background and muted text apply only to layouts
		// that have a thumb view.
		if (showBadges) {
			if (holder.entry.isUnavailable()) {
				holder.lockBadge.setVisibility(View.VISIBLE);
				if (holder.thumb != null) {
					holder.root.setBackground(new android.graphics.drawable.ColorDrawable(androidx.core.content.ContextCompat.getColor(holder.root.getContext(), R.color.amount_shaded)));
					holder.title.setTextColor(Color.parseColor("#999999"));
					if (holder.subtitle != null) {
						holder.subtitle.setTextColor(Color.parseColor("#999999"));
					}
				}
			} else if (holder.entry.needsUpdate()) {
				holder.warningBadge.setVisibility(View.VISIBLE);
			}
		}

		// Click on an entry item
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Product item = holder.entry.getItem();

				org.greenrobot.eventbus.EventBus.getDefault().post(holder.entry);

				// A product without a default quantity is selected with a quantity of one.
				app.money.Money quantity = item.defaultQuantity;
				if (quantity == null) {
					quantity = app.money.Money.ONE;
				}

				org.greenrobot.eventbus.EventBus.getDefault().post(new eu.ralsaren.pantheonra.view.tables.productsearch.ProductSelectedEvent(item, quantity));
			}
		});
	}

	@Override
	public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(layoutId, parent, false);
		return new EntryHolder(v);
	}

}
