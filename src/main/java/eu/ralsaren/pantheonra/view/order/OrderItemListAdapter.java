/*
 * Shows order lines with product name, unit and total price with tax, discount, ordered quantity,
 * quantity still to deliver and delivered quantity, plus delivered and partly delivered markers.
 * getView reuses rows through a ViewHolder kept in the row tag and adapts to layouts that have no
 * separate delivered-quantity view.
 */
package eu.ralsaren.pantheonra.view.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import app.model.OrderItem;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class OrderItemListAdapter extends ArrayAdapter<OrderItem>
{
    private LayoutInflater mInflater;
    private int resource;
    /**
     * Up to three decimals with grouping in the default locale: in an English locale 1234.5 shows
     * as 1,234.5 and 2.0 shows as 2.
     */
    private NumberFormat mQuantityFormat = new DecimalFormat("#,###.###");
    private boolean mMarkStock;

    public OrderItemListAdapter(Context context, int resource, List<OrderItem> objects, boolean markStock)
    {
        super(context, resource, objects);
        this.resource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = mInflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.price_per_item = (TextView) convertView.findViewById(R.id.price_per_item);
            holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
            holder.discount = (TextView) convertView.findViewById(R.id.discount);
            holder.price_with_tax = (TextView) convertView.findViewById(R.id.price_with_tax);
            holder.note = (TextView) convertView.findViewById(R.id.note);
            holder.deliveredQty = (TextView) convertView.findViewById(R.id.deliveredQty);
            holder.quantityToDeliver = (TextView) convertView.findViewById(R.id.quantity_deliver);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderItem item = getItem(position);

        holder.name.setText(item.productName);
        // The per-item price is originalPriceWithTax, and the line total is totalPriceWithTax.
        holder.price_per_item.setText(Format.localCurrency(item.originalPriceWithTax));
        holder.price_with_tax.setText(Format.localCurrency(item.totalPriceWithTax));
        holder.discount.setText(mQuantityFormat.format(item.getDiscountedPrice()) + "%");
        holder.quantity.setText(mQuantityFormat.format(item.quantity));
        // The quantity still to deliver comes from quantityAdded.
        holder.quantityToDeliver.setText(mQuantityFormat.format(item.quantityAdded));
        // When the layout has a delivered-quantity view, that view gets the delivered count.
        // Otherwise the quantity view set just above is overwritten with delivered over ordered: 2
        // delivered of 5 shows 2/5.
        if (holder.deliveredQty != null)
            holder.deliveredQty.setText(mQuantityFormat.format(item.quantityDelivered));
        else
            holder.quantity.setText(mQuantityFormat.format(item.quantityDelivered) + "/"
                    + mQuantityFormat.format(item.quantity));

        // Each marker's visibility follows its own flag on the item.
        ViewHelper.setVisibilityBool(convertView, R.id.delivered, item.isDelivered());
        ViewHelper.setVisibilityBool(convertView, R.id.delivered_partial, item.hasPartialDelivery());
        
        if (!item.isDelivered() && !item.hasPartialDelivery())
        	ViewHelper.setVisibilityOrInvisible(convertView, R.id.delivered_partial, item.hasPartialDelivery(), true);
        
        return convertView;
    }

    static class ViewHolder
    {
        TextView name;
        TextView price_per_item;
        TextView quantity;
        TextView discount;
        TextView price_with_tax;
        TextView note;
        TextView deliveredQty;
        TextView quantityToDeliver;
    }

}
