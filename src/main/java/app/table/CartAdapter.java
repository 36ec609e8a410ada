/*
 * Shows cart items in a RecyclerView list and lets the user shrink or clear each row by touch. A
 * tap takes one unit off the item's quantity, posts an ItemRemoveEvent with false, and drops the
 * row once the quantity is no longer above zero. A long press drops the row outright and posts the
 * event with true. The adapter edits the list it was given in place, so the caller's list sees
 * every removal, and each change redraws the whole list.
 */
package app.table;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.R;

import java.math.BigDecimal;
import java.util.List;

import cart.CartItem;
import event.ItemRemoveEvent;

import app.money.Money;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    /**
     * Held by reference, not copied, so the click handlers remove from the caller's own list.
     */
    private final List<CartItem> items;

    public CartAdapter(List<CartItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CartViewHolder holder, int position) {
        // The holder keeps the bound item so that the listeners below act on whatever row the
        // holder currently shows after recycling.
        holder.item = items.get(position);
        holder.nameText.setText(holder.item.name);
        holder.priceText.setText(holder.item.getPriceText());
        holder.quantityText.setText(holder.item.getQuantityText());
        holder.totalText.setText(holder.item.getTotalText());


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.item.quantity = holder.item.quantity.subtract(BigDecimal.ONE); // TODO: what about subtracting WholeSale product?
                org.greenrobot.eventbus.EventBus.getDefault().post(new ItemRemoveEvent(holder.item, false));
                // Example: a quantity of 2 becomes 1 and the row stays, while 1 becomes 0 and the
                // row is removed. The event is posted before any removal and carries the already
                // reduced quantity.
                if (holder.item.quantity.greaterThan(Money.ZERO)) {
                    // still in cart, already reduced by one
                } else {
                    // remove
                    items.remove(holder.item);
                }
                notifyDataSetChanged();
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Removed first, so the list no longer holds the item when the event with true
                // goes out.
                items.remove(holder.item);

                org.greenrobot.eventbus.EventBus.getDefault().post(new ItemRemoveEvent(holder.item, true));
                notifyDataSetChanged();
                return true;
            }
        });
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ui_view_product_list, parent, false);
        return new CartViewHolder(view);
    }

    // TODO: use data binding
    public class CartViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView nameText;
        public final TextView priceText;
        public final TextView quantityText;
        public final TextView totalText;

        public CartItem item;

        public CartViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameText= (TextView) itemView.findViewById(R.id.product_name);
            this.priceText = (TextView) itemView.findViewById(R.id.product_price);
            this.quantityText = (TextView) itemView.findViewById(R.id.product_quantity);
            this.totalText = (TextView) itemView.findViewById(R.id.product_total);
        }
    }
}
