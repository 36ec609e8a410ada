/*
 * Lists a table's entries in a RecyclerView, highlights the last touched row and turns touches
 * into TableItemAddEvent posts on the default EventBus. A tap asks for one unit with the entry's
 * free quantity and a false flag. A long press sends the entry's whole remaining quantity with a
 * true flag. Entries with nothing remaining stay in the list but are drawn with zero height, so
 * adapter positions keep matching list indexes.
 */
package app.table;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.List;

import eu.ralsaren.pantheonra.view.tables.events.TableItemAddEvent;

import app.money.Money;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {

    private final List<TableEntry> items;
    /**
     * Adapter position of the highlighted row; -1 means that no row is highlighted.
     */
    private int selectedPosition = -1;

    public ProductListAdapter(List<TableEntry> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, final int position) {
        // Set on every bind because holders are recycled and would otherwise keep another row's
        // highlight.
        holder.itemView.setSelected(selectedPosition == position);

        holder.item = items.get(position);
        holder.nameText.setText(holder.item.getName());
        holder.priceText.setText(holder.item.getPriceText());
        holder.quantityText.setText(holder.item.getQuantityText());
        holder.totalText.setText(holder.item.getAmountText());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redraws the old highlighted row and then the new one, so only one row shows as
                // selected.
                notifyItemChanged(selectedPosition);
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(selectedPosition);
                org.greenrobot.eventbus.EventBus.getDefault().post(new TableItemAddEvent(holder.item, Money.ONE, holder.item.getFreeQuantity(), false));
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                notifyItemChanged(selectedPosition);
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(selectedPosition);

                // The same remaining amount is sent as both quantities, so the fragment's delete
                // prompt decreases the entry by everything left.
                Money total = holder.item.getRemainingQuantity();
                org.greenrobot.eventbus.EventBus.getDefault().post(new TableItemAddEvent(holder.item, total, total, true));
                return true;
            }
        });

        // Height is reset on every bind because a recycled holder that was collapsed must grow
        // back when it shows an entry with quantity left. A zero or negative remaining quantity
        // collapses the row.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (!holder.item.getRemainingQuantity().greaterThan(Money.ZERO)) {
            lp.height = 0;
        } else {
            lp.height = PantheonRAApplication.getContext().getResources().getDimensionPixelSize(R.dimen.cart_item_height);
        }
        holder.itemView.setLayoutParams(lp);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ui_view_product_list, parent, false);
        return new ProductViewHolder(view);
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView nameText;
        public final TextView priceText;
        public final TextView quantityText;
        public final TextView totalText;

        public TableEntry item;

        public ProductViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameText= (TextView) itemView.findViewById(R.id.product_name);
            this.priceText = (TextView) itemView.findViewById(R.id.product_price);
            this.quantityText = (TextView) itemView.findViewById(R.id.product_quantity);
            this.totalText = (TextView) itemView.findViewById(R.id.product_total);
        }
    }
}
