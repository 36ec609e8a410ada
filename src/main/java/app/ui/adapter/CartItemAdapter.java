/*
 * Renders each invoice line of a cart into a list row showing name, unit price, quantity,
 * discount, total and an optional note. getView inflates the layout only when no recycled row is
 * supplied, and caches the child views in a ViewHolder stored as the view tag so later calls only
 * rebind values. When stock checking is on, each bind loads the product and its invoice and shows
 * a negative-stock marker if the warehouse check reports too little stock.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;

import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.Product;
import app.money.Money;
import app.money.WarehouseService;
import app.config.AppSettings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import eu.ralsaren.pantheonra.util.Format;

public class CartItemAdapter extends ArrayAdapter<InvoiceItem> {

	private int itemLayout;
	private LayoutInflater inflater;
	/**
	 * Groups thousands and keeps at most three decimals, so in an English locale 1234.5 becomes
	 * "1,234.5" and 2.0 becomes "2"; used for both quantity and discount.
	 */
	private NumberFormat numberFormat = new DecimalFormat("#,###.###");
	/**
	 * Stock is checked only when this flag and the app-wide AppSettings.isAlwaysEnabled() are both
	 * true.
	 */
	private boolean checkStock;

	public CartItemAdapter(Context context, int resourceId, List<InvoiceItem> items, boolean checkStock) {
		super(context, resourceId, items);
		this.itemLayout = resourceId;
		this.checkStock = checkStock;
		this.inflater = LayoutInflater.from(context);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, parent, false);
			holder = new ViewHolder();
			holder.negativeStockView = convertView.findViewById(R.id.negativeStock);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.pricePerItemView = (TextView) convertView.findViewById(R.id.price_per_item);
			holder.quantityView = (TextView) convertView.findViewById(R.id.quantity);
			holder.discountView = (TextView) convertView.findViewById(R.id.discount);
			holder.priceWithTaxView = (TextView) convertView.findViewById(R.id.price_with_tax);
			// The note view is optional in the layout; when findViewById finds none, binding falls
			// back to the noteNotification indicator below.
			holder.noteView = convertView.findViewById(R.id.note);
			convertView.setTag(holder);
		} else {
			holder = (CartItemAdapter.ViewHolder) convertView.getTag();
		}

		InvoiceItem item = this.getItem(position);

		// Reset on every bind because a recycled row may still show the marker from the item it
		// showed before.
		holder.negativeStockView.setVisibility(View.INVISIBLE);

		// Set values
		holder.nameView.setText(item.productName);
		// In price-without-tax mode the net unit price is shown, on a red background that sets it
		// apart from the with-tax price.
		if (AppSettings.isInputPriceWithoutTax()) {
			holder.pricePerItemView.setBackgroundResource(R.color.pantheon_red);
			holder.pricePerItemView.setText(Format.localCurrency(item.originalPrice));
		} else {
			holder.pricePerItemView.setText(Format.localCurrency(item.originalPriceWithTax));
		}

		holder.quantityView.setText(numberFormat.format(item.quantity));
		holder.discountView.setText(numberFormat.format(item.getDiscountedQuantity()) + "%");
		holder.priceWithTaxView.setText(Format.localCurrency(item.totalPriceWithTax));

		// A row with an inline note view shows the note text, while a layout with only
		// noteNotification just signals that a note exists; a null or empty note hides either one.
		if (holder.noteView != null) {
			String text = item.acNote;
			if (text != null && !text.equals("")) {
				holder.noteView.setText(item.acNote);
				holder.noteView.setVisibility(View.VISIBLE);
			} else {
				holder.noteView.setVisibility(View.GONE);
			}
		} else if (convertView.findViewById(R.id.noteNotification) != null) {
			String text = item.acNote;
			if (text != null && !text.equals("")) {
				convertView.findViewById(R.id.noteNotification).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.noteNotification).setVisibility(View.GONE);
			}
		}

		// Both lookups run on every bind, so they repeat for each row that scrolls into view.
		if (checkStock && AppSettings.isAlwaysEnabled()) {
			Product product = Product.loadById(item.productId);
			Invoice2 invoice = Invoice2.findById(item.invoiceId);

			WarehouseService.StockStatus stockStatus = WarehouseService.checkProductStock(product,
					Money.ZERO,
					invoice);

			// Only NOT_ENOUGH_STOCK changes the row; MINIMUM_REACHED and any other status leave
			// the marker hidden as reset above.
			if (stockStatus == WarehouseService.StockStatus.NOT_ENOUGH_STOCK) { // Warn if goes into negative stock
				holder.negativeStockView.setVisibility(View.VISIBLE);
			} else if (stockStatus == WarehouseService.StockStatus.MINIMUM_REACHED) {
				// Reaching the minimum stock is not indicated
			}
		}


		return convertView;
	}

	/**
	 * The View holder
	 */
	static class ViewHolder {

		TextView nameView;
		TextView pricePerItemView;
		TextView quantityView;
		TextView discountView;
		TextView priceWithTaxView;
		TextView noteView;
		/**
		 * A plain View rather than a TextView, because it is only shown or hidden.
		 */
		View negativeStockView;
	}
}
