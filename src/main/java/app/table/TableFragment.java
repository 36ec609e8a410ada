/*
 * Shows one table's entries and turns list touches and product picks into quantity changes on its
 * TableModel. TableItemAddEvents from the list reach it only through EventBus's NoSubscriberEvent,
 * that is, when nothing else subscribes to them. It stores such an event as the pending action and
 * opens a confirm or quantity dialog, whose result comes back through onConfirmed, chosen by the
 * dialog's tag. A picked product with no default quantity is added at zero, remembered as the
 * selected entry and opened in a number pad; that selection survives recreation as a product id in
 * saved state.
 */
package app.table;

import app.model.Product;
import app.model.TableEntity;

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

import app.dialog.QuantityDialogFragment;
import app.dialog.CompatConfirmDialogFragment;
import app.dialog.QuantityDialogListener;
import app.dialog.NumberPadSupportDialogFragment;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.tables.productsearch.ProductSelectedEvent;
import app.money.Money;

import org.greenrobot.eventbus.ThreadMode;

import eu.ralsaren.pantheonra.view.tables.events.TableItemAddEvent;
import eu.ralsaren.pantheonra.view.tables.events.TableItemPartialQuantityEvent;

public class TableFragment extends Fragment implements QuantityDialogListener {

    /**
     * Owns the entry list and the adapter shown by the RecyclerView; it is built in onCreate from
     * the table id.
     */
    private TableModel tableModel;

    // which item user clicked last
    private TableItemAddEvent pendingAction;

    /**
     * The id is read back in onCreate under the same key that onSaveInstanceState writes.
     */
    public static TableFragment newInstance(long tableId) {
        TableFragment fragment = new TableFragment();
        Bundle args = new Bundle();
        args.putLong("table_id", tableId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        // Each branch matches a tag passed to show() below. The pending action is cleared after
        // use so that a later, unrelated confirm cannot reapply it.
        if ("tag_delete_item_prompt".equals(dialog.getTag()) && pendingAction != null) {
            // The quantity comes from the long-press event and is the whole remaining amount, so
            // confirming the prompt takes everything left off the entry.
            tableModel.decreaseQuantity(pendingAction.tableItemItem, pendingAction.quantity);
            pendingAction = null;
        } else if ("tag_add_remove_quantity".equals(dialog.getTag()) && pendingAction != null) {
            tableModel.updateQuantity(pendingAction.tableItemItem, ((QuantityDialogFragment) dialog).getQuantity());
            pendingAction = null;
        } else if ("product_quantity".equals(dialog.getTag())) {
            // fetch amount from dialog, update quantity
            if (selectedItem != null) {
                NumberPadSupportDialogFragment dilog = (NumberPadSupportDialogFragment) dialog;
                Money quantity = null;
                // Empty input leaves quantity null, which updateQuantity treats as no change apart
                // from redrawing the list.
                if (!TextUtils.isEmpty(dilog.getEnteredText())) {
                    quantity = new Money(dilog.getEnteredText());
                }
                tableModel.updateQuantity(selectedItem, quantity);
                selectedItem = null;
            }
        }
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyAdapter(TableItemPartialQuantityEvent event) {
        tableModel.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null &&
                getArguments() != null &&
                getArguments().containsKey("table_id")) {
            // Fresh start: the table comes from the arguments. The product_add selection is looked
            // at only on the other branch, since it exists only in saved state.
            tableModel = new TableModel(TableEntity.findById(getArguments().getLong("table_id")));
        } else {
            if (savedInstanceState != null && savedInstanceState.containsKey("table_id")) {
                tableModel = new TableModel(TableEntity.findById(savedInstanceState.getLong("table_id")));
            } else {
                tableModel = new TableModel(null);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("product_add")) {
                selectItem(savedInstanceState.getLong("product_add"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_fragment_table, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter belongs to the model rather than the view, so a recreated view is given the
        // same adapter.
        recyclerView.setAdapter(tableModel.getAdapter());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("table_id", tableModel.getTableId());
        if (selectedItem != null) {
            // Only the product id is kept; selectItem maps it back to an entry after the model is
            // rebuilt.
            outState.putLong("product_add", selectedItem.getProductId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws all rows on every start, since events posted while the fragment was stopped were
        // not delivered to it.
        tableModel.getAdapter().notifyDataSetChanged();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe
    public void productDelete(org.greenrobot.eventbus.NoSubscriberEvent event) {
        // EventBus wraps any event that had no subscriber. Only a TableItemAddEvent is acted on
        // here; anything else is ignored.
        Object object = event.originalEvent;

        if(object instanceof TableItemAddEvent) {
            pendingAction = null;
            if(((TableItemAddEvent)object).all) {
                pendingAction = (TableItemAddEvent) object;
                // long click
                CompatConfirmDialogFragment confirm = CompatConfirmDialogFragment.newInstance(
                        getString(R.string.prompt_confirm_product_remove, pendingAction.tableItemItem.getName()), // TODO: better prompt
                        null);
                confirm.setTargetFragment(this, 1010);
                confirm.show(getFragmentManager(), "tag_delete_item_prompt");
            } else {
                // add/remove quantity
                pendingAction = (TableItemAddEvent) object;
                // The dialog starts from the entry's remaining quantity; the event's quantity of
                // one is not used on this path.
                QuantityDialogFragment confirm = QuantityDialogFragment.newInstance(pendingAction.tableItemItem.getName(), pendingAction.tableItemItem.getRemainingQuantity());
                confirm.setTargetFragment(this, 1010);
                confirm.show(getFragmentManager(), "tag_add_remove_quantity");
            }
        }
    }

    private TableEntry selectedItem = null;

    /**
     * Linear scan by product id; if nothing matches, selectedItem keeps its previous value.
     */
    private void selectItem(long productId) {
        for (TableEntry orderItem : tableModel.getItems()) {
            if (orderItem.getProductId().equals(productId)) {
                selectedItem = orderItem;
                break;
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void productSelected(ProductSelectedEvent event) {
        Product product = event.product;
        // A product with a positive default quantity is added straight away with the quantity
        // carried by the event.
        if (product.defaultQuantity.greaterThan(0)) {
            tableModel.addOrUpdateItem(event.product, event.quantity);
            // TODO: add this product as NumberPad? Also update in DB? Alternatively select item? What if this item is not in prod default, so it wont be
        } else {
            // addOrUpdate with zero, and then select and show NumberPad
            tableModel.addOrUpdateItem(product, Money.ZERO);

            Money selectedItemQuantity = null;
            // Finds the entry just added or updated, so that the number pad can start from its
            // remaining quantity and onConfirmed can update it under the product_quantity tag.
            for (TableEntry orderItem : tableModel.getItems()) {
                if (orderItem.getProductId().equals(product.rowId)) {
                    selectedItem = orderItem;
                    selectedItemQuantity = orderItem.getRemainingQuantity();
                    break;
                }
            }

            // open dialog
            NumberPadSupportDialogFragment fragment = NumberPadSupportDialogFragment.newInstance(
                    selectedItemQuantity, !product.wholesale, product.productName, null);
            fragment.setTargetFragment(this, 1010);
            fragment.show(getFragmentManager(), "product_quantity");

        }
    }
}
