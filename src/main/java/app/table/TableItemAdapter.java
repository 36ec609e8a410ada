/*
 * Binds TableEntry rows into a RecyclerView, tracks one selected row and turns touches into
 * TableEntryEvent posts on the default EventBus; it never changes the data itself. A tap posts the
 * entry with Money.ONE, its free quantity and false. A long press posts the remaining quantity
 * twice, with true. Rows with nothing remaining stay in the list but are collapsed to zero height,
 * so fully invoiced products vanish without shifting positions. The entries list is shared with
 * TableItemManager, which notifies this adapter after each edit.
 */
package app.table;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.event.TableEntryEvent;
import app.money.Money;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.List;

public class TableItemAdapter extends RecyclerView.Adapter<TableItemAdapter.TableItemViewHolder> {
    private final List<TableEntry> entries;
    /**
     * -1 means no row is selected; each bind compares it with the bound position to set the
     * selected state.
     */
    private int selectedPosition = -1;

    public TableItemAdapter(List<TableEntry> entries) {
        this.entries = entries;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public TableItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_table_item, parent, false);
        return new TableItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TableItemViewHolder holder, int position) {
        holder.root.setSelected(selectedPosition == position);
        holder.entry = entries.get(position);

        holder.nameView.setText(holder.entry.getName());
        holder.priceView.setText(holder.entry.getPriceText());
        holder.quantityView.setText(holder.entry.getQuantityText());
        holder.amountView.setText(holder.entry.getAmountText());

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // h is called with the old selection before selectedPosition takes the value of j,
                // and with the new selection after it.
                TableItemAdapter.this.h(selectedPosition);
                selectedPosition = holder.j();
                TableItemAdapter.this.h(selectedPosition);

                // Publish the selection on the bus
                org.greenrobot.eventbus.EventBus.getDefault().post(new TableEntryEvent(
                        holder.entry, Money.ONE, holder.entry.getFreeQuantity(), false));
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                TableItemAdapter.this.h(selectedPosition);
                selectedPosition = holder.j();
                TableItemAdapter.this.h(selectedPosition);

                // Read once so that both quantity arguments of the event carry the same value.
                Money remaining = holder.entry.getRemainingQuantity();
                // Publish the removal request on the bus
                org.greenrobot.eventbus.EventBus.getDefault().post(new TableEntryEvent(
                        holder.entry, remaining, remaining, true));
                return true;
            }
            });

        // The height is set on every bind because holders are recycled. A row collapsed for one
        // entry would otherwise stay hidden when it is reused for an entry that still has quantity
        // left.
        ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
        if (!holder.entry.getRemainingQuantity().isGreaterThan(Money.ZERO)) {
            lp.height = 0;
        } else {
            lp.height = PantheonRAApplication.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.row_1);
        }
        holder.root.setLayoutParams(lp);
    }

    public class TableItemViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView nameView;
        public final TextView priceView;
        public final TextView quantityView;
        public final TextView amountView;

        /**
         * Replaced on each bind; the listeners read it only when the row is touched.
         */
        public TableEntry entry;

        public TableItemViewHolder(View view) {
            super(view);
            this.root = view;
            this.nameView = (TextView) root.findViewById(R.id.name);
            this.priceView = (TextView) root.findViewById(R.id.price);
            this.quantityView = (TextView) root.findViewById(R.id.quantity);
            this.amountView = (TextView) root.findViewById(R.id.amount);
        }
    }
}
