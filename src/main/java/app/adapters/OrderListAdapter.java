/*
 * Binds orders to rows of the fixed list_item_orders layout: partner name, customer order number,
 * delivery and creation dates, clerk name, and the visibility of the delivered, partially
 * delivered and pending markers. createViewHolder builds and tags a holder either for a newly
 * inflated view or for a recycled view that has no tag. The partner name is masked when the
 * order's partner has no tax id and the current session user's isGdpr flag is off.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;

import app.model.Order;
import app.model.Partner;

import java.util.List;

import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.Format;

import app.money.OrderNumber;

import app.mode.SessionManager;

public class OrderListAdapter extends ArrayAdapter<Order> {

    static class OrderListViewHolder {
        TextView subjectView;
        TextView orderNumView;
        TextView dateView;
        TextView creationDateView;
        TextView clerkView;
    }

    private LayoutInflater inflater;

    public OrderListAdapter(Context context, List<Order> orders) {
        super(context, R.layout.list_item_orders, orders);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Fills a holder from the view and stores it as the view's tag, so later binds of the same
     * view find it through getTag.
     */
    private OrderListViewHolder createViewHolder(View convertView) {
        OrderListViewHolder viewHolder = new OrderListViewHolder();

        viewHolder.subjectView = (TextView) convertView.findViewById(R.id.subject);
        viewHolder.orderNumView = (TextView) convertView.findViewById(R.id.order_num);
        viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
        viewHolder.creationDateView = (TextView) convertView.findViewById(R.id.creation_date);
        viewHolder.clerkView = (TextView) convertView.findViewById(R.id.clerk);
        TextView deliveredView = (TextView) convertView.findViewById(R.id.delivered);
        TextView pendingView = (TextView) convertView.findViewById(R.id.partially_delivered);

        convertView.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderListViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_orders, parent, false);

            viewHolder = createViewHolder(convertView);
        }
        else {
            viewHolder = (OrderListViewHolder) convertView.getTag();
            // A recycled view with no tag gets a holder built on the spot instead of failing on
            // its first use.
            if (viewHolder == null) {
                viewHolder = createViewHolder(convertView);
            }
        }

        Order order = getItem(position);

        // getItem may yield null; in that case no text or marker in the row is set.
        if (order != null) {
            // A missing delivery or creation timestamp shows as empty text instead of a formatted
            // date.
            viewHolder.dateView.setText(
                    (order.deliveryUts != null) ? Format.localDate(order.deliveryUts) : ""
            );
            viewHolder.creationDateView.setText(
                    (order.orderUts != null) ? Format.localDate(order.orderUts) : ""
            );

            // findViewById returns null when the layout has no such view, so the clerk and subject
            // texts are written only when their views are present.
            if (viewHolder.clerkView != null) {
                viewHolder.clerkView.setText(
                        (order.getClerkAccount() != null) ? order.getClerkAccountName() : ""
                );
            }

            if (viewHolder.subjectView != null) {
                viewHolder.subjectView.setText(order.getPartnerName());
            }

            // buildCustomerKey may return null, which leaves the number column empty.
            OrderNumber number = order.buildCustomerKey();
            if (number != null) {
                viewHolder.orderNumView.setText(number.toString());
            } else {
                viewHolder.orderNumView.setText("");
            }

            boolean doneAll = order.areAllItemsComplete();

            boolean partiallyDelivered = order.isPartiallyFulfilled();

            // Pending is shown only when the order is neither complete nor partially fulfilled;
            // the other two markers each follow their own check.
            ViewHelper.setVisibilityBool(convertView, R.id.partially_delivered, partiallyDelivered);
            ViewHelper.setVisibilityBool(convertView, R.id.delivered, doneAll);
            ViewHelper.setVisibilityBool(convertView, R.id.pending, !doneAll && !partiallyDelivered);

            // mask partner name if tax id is not available
            if (order.partnerId != null && !SessionManager.getCurrentUser().isGdpr
                    && Partner.findByPartnerId(order.partnerId).hasNoOib()) {
                // The subject text is set earlier in this bind, so masking works on the fresh
                // name. Because of short-circuit evaluation, the partner lookup runs only when
                // partnerId is non-null and the user's isGdpr flag is false.
                ViewHelper.maskText(convertView, R.id.subject);
            }
        }

        return convertView;
    }

}
