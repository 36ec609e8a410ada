/*
 * Binds order items to rows that show the product name, unit and total price with tax, ordered,
 * pending and delivered quantities, and delivery-state markers. getView inflates the caller's
 * layout once per row view and caches its text views in a holder tag. How the delivered quantity
 * is shown depends on whether that layout has a deliveredQty view, so one adapter serves two row
 * layouts.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;

import app.entity.OrderItemEntity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import app.util.ViewUtils;
import app.util.FormatUtil;

public class OrderLineAdapter extends ArrayAdapter<OrderItemEntity> {

    /**
     * A field stays null when the layout lacks the matching id, because findViewById returns null;
     * only deliveredQtyView is checked for null before use.
     */
    static class OrderLineViewHolder {
        TextView nameView;
        TextView pricePerItemView;
        TextView quantityView;
        TextView discountView;
        TextView priceWithTaxView;
        TextView deliveredQtyView;
        TextView quantityDeliverView;

    }

    private LayoutInflater inflater;
    private int layoutResId;
    /**
     * Groups thousands and keeps at most three fraction digits, rounding the rest: 1234.5678
     * prints as 1,234.568 and 2.0 as 2, with separators from the default locale.
     */
    private NumberFormat priceFormat = new DecimalFormat("#,###.###");

    public OrderLineAdapter(Context context, int layoutResId, List<OrderItemEntity> itemList, boolean importList) {
        super(context, layoutResId, itemList);
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderLineViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);

            viewHolder = new OrderLineViewHolder();

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.pricePerItemView = (TextView) convertView.findViewById(R.id.price_per_item);
            viewHolder.quantityView = (TextView) convertView.findViewById(R.id.quantity);
            viewHolder.discountView = (TextView) convertView.findViewById(R.id.discount);
            viewHolder.priceWithTaxView = (TextView) convertView.findViewById(R.id.price_with_tax);
            TextView noteView = (TextView) convertView.findViewById(R.id.note);
            viewHolder.deliveredQtyView = (TextView) convertView.findViewById(R.id.deliveredQty);
            viewHolder.quantityDeliverView = (TextView) convertView.findViewById(R.id.quantity_deliver);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (OrderLineViewHolder) convertView.getTag();
        }

        OrderItemEntity item = getItem(position);
        viewHolder.nameView.setText(item.productName);
        viewHolder.pricePerItemView.setText(FormatUtil.formatPrice(item.originalPriceWithTax));
        viewHolder.priceWithTaxView.setText(FormatUtil.formatPrice(item.totalPriceWithTax));
        viewHolder.discountView.setText(priceFormat.format(item.getTotalWithTax()) + "%");
        // When the layout has no separate delivered column, this text is replaced below by a
        // delivered/ordered pair, so 3 delivered of 10 shows 3/10.
        viewHolder.quantityView.setText(priceFormat.format(item.quantity));
        // The deliver column shows pendingDelivered, the same value InvoiceFactory copies as the
        // quantity of a new invoice line.
        viewHolder.quantityDeliverView.setText(priceFormat.format(item.pendingDelivered));

        // new: delivered is a separate column
        if (viewHolder.deliveredQtyView != null) {
            viewHolder.deliveredQtyView.setText(priceFormat.format(item.quantityDelivered));
        } else {
            // old: delivered is shown together with the quantity
            viewHolder.quantityView.setText(priceFormat.format(item.quantityDelivered) + "/" + priceFormat.format(item.quantity));
        }
        ViewUtils.setChildVisible(convertView, R.id.delivered, item.isFullyDelivered());
        ViewUtils.setChildVisible(convertView, R.id.delivered_partial, item.isPartiallyDelivered());
        if (!item.isFullyDelivered() && !item.isPartiallyDelivered()) {
            ViewUtils.setVisibilityOrHide(convertView, R.id.delivered_partial, item.isPartiallyDelivered(), true);
        }

        return convertView;
    }

}
