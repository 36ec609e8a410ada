/*
 * Lists orders with number, partner, clerk, delivery and creation dates and a delivery status
 * marker, always inflating R.layout.list_item_orders. getView takes a ViewHolder from the row tag
 * and builds one with getHolder when the row is new or has no tag. It then fills the texts, shows
 * the matching status view and may mask the partner field.
 */
package eu.ralsaren.pantheonra.view.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.OrderNumber;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.util.List;

public class OrderListAdapter extends ArrayAdapter<Order>
{

    private LayoutInflater mInflater;

    public OrderListAdapter(Context context, List<Order> objects)
    {
        super(context, R.layout.list_item_orders, objects);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reset to false on every call; it decides after filling whether the subject view gets
        // masked.
        boolean notMasked = false;
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.list_item_orders, parent, false);
            holder = getHolder(convertView);
        }
        else
        {
            // A recycled row whose tag holds no holder gets one built here, so the fields below
            // always have a holder to use.
            holder = (ViewHolder) convertView.getTag();
            if (holder == null)
                holder = getHolder(convertView);
        }

        Order order = getItem(position);
        // A null item leaves the row's views as they were.
        if (order != null)
        {
            // Missing timestamps show as empty text instead of a formatted date.
            holder.orderDate.setText(order.delivery_uts != null ? Format.localDate(order.delivery_uts) : "");
            holder.creationDate.setText(order.order_uts != null ? Format.localDate(order.order_uts) : "");

            // Clerk and subject views may be absent from the layout, hence the null checks; the
            // clerk name is written only when the order has a clerk user.
            if (holder.clerk != null)
                holder.clerk.setText(order.getClerkUser() != null ? order.getClerkName() : "");

            if (holder.subject != null)
            {
                holder.subject.setText(order.getPartnerName());
            }

            OrderNumber orderNum = order.getOrderNumber();
            if (orderNum != null)
                holder.number.setText(orderNum.toString());
            else
                holder.number.setText("");

            // The partial and delivered views follow their flags, and pending is shown only when
            // neither flag is set.
            final boolean delivered = order.isDelivered();
            final boolean partiallyDelivered = order.isPartiallyDelivered();
            
            ViewUtil.setVisibility(convertView, R.id.partially_delivered, partiallyDelivered);
            ViewUtil.setVisibility(convertView, R.id.delivered, delivered);
            ViewUtil.setVisibility(convertView, R.id.pending, (!delivered && !partiallyDelivered));
            
            // Partner.get is reached only when the order has a partner and the current user is not
            // is_gdpr. The subject is masked only when three things hold: a partner is set, the
            // user lacks is_gdpr, and that partner's checkGDPRPermission returns true; otherwise
            // it stays readable.
            if ((order.partner_id == null || Login.getCurrentUser().is_gdpr) ||
                !Partner.get(order.partner_id).checkGDPRPermission())
            {
                notMasked = true;
            }

            if (!notMasked)
            {
                ViewUtil.maskSensitiveData(convertView, R.id.subject);
            }
        }

        return convertView;
    }

    /**
     * Looks up every text view once and stores the holder in the row tag so later calls can reuse
     * it.
     */
    private ViewHolder getHolder(View convertView)
    {
        ViewHolder holder = new ViewHolder();
        holder.subject = (TextView) convertView.findViewById(R.id.subject);
        holder.number = (TextView) convertView.findViewById(R.id.order_num);
        holder.orderDate = (TextView) convertView.findViewById(R.id.date);
        holder.creationDate = (TextView) convertView.findViewById(R.id.creation_date);
        holder.clerk = (TextView) convertView.findViewById(R.id.clerk);
        holder.delivered = (TextView) convertView.findViewById(R.id.delivered);
        holder.partially_delivered = (TextView) convertView.findViewById(R.id.partially_delivered);

        convertView.setTag(holder);
        return holder;
    }

    static class ViewHolder
    {
        TextView subject;
        TextView number;
        TextView orderDate;
        TextView creationDate;
        TextView clerk;
        TextView delivered;
        TextView partially_delivered;
    }
}
