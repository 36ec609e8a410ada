/*
 * Lists one table's ordered items and edits their quantities through dialogs. A TableItemManager
 * is built from the table id taken from the arguments or the saved state. Its adapter's
 * TableEntryEvent requests and product picks arriving as CategoryPair come over the default
 * EventBus, but only while the fragment is resumed. Each request opens a dialog targeted back at
 * this fragment and records its subject in pendingItem or selectedEntry. onConfirmed chooses the
 * action from the dialog tag, applies it through the manager and clears that field.
 */
package app.table;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bus.ItemEvent;
import app.dialog.CompatConfirmDialogFragment;
import app.dialog.NumpadFragment;
import app.dialog.QuantityDialogFragment;
import app.dialog.QuantityDialogListener;
import app.event.TableChangedEvent;
import app.event.TableEntryEvent;
import app.money.Money;
import app.product.CategoryPair;
import app.entity.Product;
import app.entity.TableEntity;
import eu.ralsaren.pantheonra.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TableItemsFragment extends Fragment implements QuantityDialogListener {
    private TableItemManager itemManager;
    /**
     * The event whose delete or quantity dialog is currently open; it is cleared when that dialog
     * is confirmed.
     */
    private TableEntryEvent pendingItem;
    /**
     * The entry waiting for a numpad quantity; it is saved as "product_add" so the choice survives
     * recreation.
     */
    private TableEntry selectedEntry = null;

    /**
     * Matches on product id; if nothing matches, selectedEntry keeps its earlier value.
     */
    private void selectProduct(long productId) {
        for (TableEntry entry : itemManager.getEntries()) {
            if (entry.getProductId().equals(productId)) {
                selectedEntry = entry;
                break;
            }
        }
    }

    public static TableItemsFragment newInstance(long tableId) {
        TableItemsFragment frag = new TableItemsFragment();

        Bundle args = new Bundle();
        args.putLong("table_id", tableId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        // The arguments are used only on first creation. After recreation the saved table id is
        // used, and the pending numpad entry is restored.
        if (inState == null && getArguments() != null && getArguments().containsKey("table_id")) {
            itemManager = new TableItemManager(TableEntity.findById(getArguments().getLong("table_id")));
        } else {
            if (inState != null && inState.containsKey("table_id")) {
                itemManager = new TableItemManager(TableEntity.findById(inState.getLong("table_id")));
            } else {
                // Just to make sure...
                itemManager = new TableItemManager(null);
            }
            if (inState.containsKey("product_add")) {
                selectProduct(inState.getLong("product_add"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table_item_list, container, false);

        // Set the adapter
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        Context context = view.getContext();
        list.setLayoutManager(new LinearLayoutManager(context));

        list.setAdapter(itemManager.getAdapter());

        return view;
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        // All three dialogs share request code 1010, so the tag is what tells them apart.
        if ("tag_delete_item_prompt".equals(dialog.getTag()) && pendingItem != null) {
            // Removes the amount captured when the event was posted, which for a long press is the
            // whole remaining quantity.
            itemManager.removeAmount(pendingItem.entry, pendingItem.amount);
            pendingItem = null;
        } else if ("tag_add_remove_quantity".equals(dialog.getTag()) && pendingItem != null) {
            itemManager.setAmount(pendingItem.entry, ((QuantityDialogFragment) dialog).getQuantity());
            pendingItem = null;
        } else if ("product_quantity".equals(dialog.getTag()) && selectedEntry != null) {
            NumpadFragment numpadDialog = (NumpadFragment) dialog;
            // Empty numpad text becomes null, which setAmount treats as no change.
            Money quantity = !TextUtils.isEmpty(numpadDialog.getEnteredText()) ?
                    new Money(numpadDialog.getEnteredText()) : null;

            itemManager.setAmount(selectedEntry, quantity);
            selectedEntry = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Written unconditionally so that onCreate can rebuild the manager for the same table.
        bundle.putLong("table_id", itemManager.getTableId());
        if (selectedEntry != null) {
            bundle.putLong("product_add", selectedEntry.getProductId());
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on return because events posted while the fragment was unsubscribed never
        // arrived.
        itemManager.getAdapter().notifyDataSetChanged();
        // Subscribe to bus events
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unsubscribe from bus events
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused") // Used by the event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyAdapter(TableChangedEvent event) {
        itemManager.getAdapter().notifyDataSetChanged();
    }

    @SuppressWarnings("unused") // Used by the event bus
    @Subscribe
    public void productDelete(ItemEvent event) {
        if (event.item instanceof TableEntryEvent) {
            pendingItem = null;
            if (((TableEntryEvent) event.item).remove) {
                pendingItem = ((TableEntryEvent) event.item);
                DialogFragment dialog = CompatConfirmDialogFragment.newInstance(
                        getString(R.string.label_delete_item_with_name, pendingItem.entry.getName()), null);
                dialog.setTargetFragment(this, 1010);
                dialog.C2(Q(), "tag_delete_item_prompt");
            } else {
                DialogFragment dialog;
                pendingItem = ((TableEntryEvent) event.item);
                dialog = QuantityDialogFragment.newInstance(pendingItem.entry.getName(),
                    pendingItem.entry.getRemainingQuantity());

                dialog.setTargetFragment(this, 1010);
                dialog.C2(Q(), "tag_add_remove_quantity");
            }
        }
    }

    @SuppressWarnings("unused") // Used by the event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void productSelected(CategoryPair pair) {
        Product product = pair.first;
        // If the default quantity fails isPositiveInt(0), the product is added with zero quantity
        // so that an entry exists for the numpad, which is seeded with that entry's remaining
        // quantity. Otherwise pair.second is added directly.
        if (!product.defaultQuantity.isPositiveInt(0)) {
            itemManager.addProduct(product, Money.ZERO);

            Money remaining = null;
            for (TableEntry tableEntry : itemManager.getEntries()) {
                if (tableEntry.getProductId().equals(product.entityId)) {
                    remaining = tableEntry.getRemainingQuantity();
                    selectedEntry = tableEntry;
                    break;
                }
            }

            DialogFragment dialog = NumpadFragment.newInstance(remaining,
                    !product.whole, product.name, null);
            dialog.setTargetFragment(this, 1010);
            dialog.C2(Q(), "product_quantity");
        } else {
            itemManager.addProduct(pair.first, pair.second);
        }
    }

    /**
     * Cancelling leaves pendingItem and selectedEntry set; the next event or confirmation replaces
     * them.
     */
    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    @Override
    public void onDismissed(DialogFragment dialog) {

    }
}
