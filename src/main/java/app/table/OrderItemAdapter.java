/*
 * Shows a mutable list of LineItem objects in a RecyclerView and edits that list in place on tap
 * or long press, announcing each change as a TableOrderEvent on the default EventBus.
 * onCreateViewHolder inflates one table-item row and caches its four text views in
 * OrderItemViewHolder. onBindViewHolder fills those views and attaches listeners that act on
 * whichever item the holder was last bound to. The list is the caller's own object, so removals
 * made here are visible to its owner.
 */
package app.table;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.view.tables.events.TableOrderEvent;
import app.money.Money;
import app.pricing.LineItem;
import eu.ralsaren.pantheonra.R;

import java.math.BigDecimal;
import java.util.List;

public class OrderItemAdapter extends RecyclerView.Adapter<OrderItemAdapter.OrderItemViewHolder> {
    /**
     * Held by reference rather than copied; the click handlers remove entries from it directly.
     */
    private final List<LineItem> items;

    public OrderItemAdapter(List<LineItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public OrderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_table_item, parent, false);
        return new OrderItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OrderItemViewHolder holder, int position) {
        // Stored on the holder so the listeners, which are replaced on every bind, act on the item
        // currently shown in that row.
        holder.item = items.get(position);

        holder.nameView.setText(holder.item.description);
        holder.priceView.setText(holder.item.unitPriceText());
        holder.quantityView.setText(holder.item.quantityText());
        holder.amountView.setText(holder.item.total());

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap takes off one unit and posts the event with false before any removal:
                // quantity 3 becomes 2 and the row stays, while quantity 1 becomes 0 and the row
                // is dropped below.
                holder.item.quantity = holder.item.quantity.subtract(BigDecimal.ONE);
                // Publish the removal on the bus
                org.greenrobot.eventbus.EventBus.getDefault().post(new TableOrderEvent(holder.item, false));
                if (!holder.item.quantity.greaterThan(Money.ZERO)) {
                    // Less or equal to 0 is also just incorrect, so drop it
                    items.remove(holder.item);
                }
                // A full refresh is used because a removal shifts every later position.
                OrderItemAdapter.this.notifyDataSetChanged();
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press drops the whole line whatever its quantity, and posts true so
                // subscribers can tell it from a single-unit decrement.
                items.remove(holder.item);
                // Publish the removal on the bus
                org.greenrobot.eventbus.EventBus.getDefault().post(new TableOrderEvent(holder.item, true));
                OrderItemAdapter.this.notifyDataSetChanged();
                return true;
            }
            });
    }

    public class OrderItemViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView nameView;
        public final TextView priceView;
        public final TextView quantityView;
        public final TextView amountView;

        public LineItem item;

        public OrderItemViewHolder(View view) {
            super(view);
            this.root = view;
            this.nameView = (TextView) root.findViewById(R.id.name);
            this.priceView = (TextView) root.findViewById(R.id.price);
            this.quantityView = (TextView) root.findViewById(R.id.quantity);
            this.amountView = (TextView) root.findViewById(R.id.amount);
        }
    }
}
