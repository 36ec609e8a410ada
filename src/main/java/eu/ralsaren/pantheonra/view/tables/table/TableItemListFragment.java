/*
 * Shows the items of one table in a RecyclerView backed by a TableItemsController and turns user
 * requests into quantity changes. While started, it listens on the default EventBus for product
 * selections, unhandled add/remove requests and partial-quantity changes. Requests that need input
 * open dialogs targeted at this fragment, and the results are applied in onDialogPositiveClick.
 * Between opening a dialog and its positive click, the affected row is kept in itemToRemove or
 * mTableItemItemToAdd. The table id and the pending product id are saved across recreation.
 */
package eu.ralsaren.pantheonra.view.tables.table;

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

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.view.dialog.AddRemoveDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.dialog.NumpadDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleYesNoDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.tables.events.TableItemAddEvent;
import eu.ralsaren.pantheonra.view.tables.events.TableItemPartialQuantityEvent;
import eu.ralsaren.pantheonra.view.tables.productsearch.ProductSelectedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TableItemListFragment extends Fragment implements IDialogYesNoListenerCompat {

    /**
     * Bundle key for the product id of the row awaiting a numpad quantity.
     */
    private static final String STATE_PRODUCT_ADD = "product_add";

    public static final String TAG_DELETE_ITEM_PROMPT = "tag_delete_item_prompt";
    public static final String TAG_ADD_REMOVE_QTY = "tag_add_remove_quantity";
    private static final String TAG_PRODUCT_QUANTITY = "product_quantity";

    private static final String ARG_TABLE_ID = "table_id";

    private TableItemsController tableItemController;
    /**
     * Request from the last unhandled TableItemAddEvent, kept while its delete or add/remove
     * dialog is open and cleared once a positive click applies it.
     */
    private TableItemAddEvent itemToRemove;
    /**
     * Row whose quantity is being typed in the numpad; it survives recreation by product id
     * through STATE_PRODUCT_ADD.
     */
    private TableItemItem mTableItemItemToAdd = null;

    public static TableItemListFragment newInstance(long tableId) {
        TableItemListFragment fragment = new TableItemListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TABLE_ID, tableId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TableItemListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are used only on first creation. After recreation the table id from
        // onSaveInstanceState is used, and with neither a controller on a null table is built,
        // which loads an empty list.
        if (savedInstanceState == null && getArguments() != null && getArguments().containsKey(ARG_TABLE_ID)) {
            tableItemController = new TableItemsController(Table.get(getArguments().getLong(ARG_TABLE_ID)));
        } else {

            if (savedInstanceState != null && savedInstanceState.containsKey(ARG_TABLE_ID)) {
                tableItemController = new TableItemsController(Table.get(savedInstanceState.getLong(ARG_TABLE_ID)));
            }
            else {
                tableItemController = new TableItemsController(null);
            }

            // restore product add
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PRODUCT_ADD)) {
                // The pending numpad row is restored only on recreation, by matching the saved
                // product id against the freshly loaded rows.
                getProductToAdd(savedInstanceState.getLong(STATE_PRODUCT_ADD));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table_item_list, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

        // Set the adapter
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(tableItemController.getAdapter());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Displayed quantities are derived from invoices, which may have changed while the
        // fragment was stopped.
        tableItemController.getAdapter().notifyDataSetChanged();
        // Subscribing only between onStart and onStop means events posted while stopped are not
        // delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // getTableId dereferences the controller's table, so this relies on a controller built
        // with a non-null table.
        outState.putLong(ARG_TABLE_ID, tableItemController.getTableId());
        if (mTableItemItemToAdd != null) {
            outState.putLong(STATE_PRODUCT_ADD, mTableItemItemToAdd.getProductId());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the controller and, if the view already exists, attaches the new adapter so the
     * list shows the new table's rows.
     */
    public void setTable(Table table) {
        tableItemController = new TableItemsController(table);
        if (getView() != null) {
            RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.list);
            recyclerView.setAdapter(tableItemController.getAdapter());
        }
    }

    public void dataChanged() {
        tableItemController.dataChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void productSelected(ProductSelectedEvent productSelectedEvent) {
        Product product = productSelectedEvent.product;
        // A product with no positive default quantity is first added with zero so a row exists.
        // The numpad is then opened, prefilled with that row's open quantity; otherwise the
        // event's quantity is added directly.
        if (!product.default_quantity.above(0)) {
            BDecimal qty = null;
            tableItemController.addItem(product, BDecimal.ZERO);
            for (TableItemItem ii : tableItemController.getTableItemItems()) {
                if (ii.getProductId().equals(product.id)) {
                    qty = ii.getQuantityDecimal();
                    // Save for later
                    mTableItemItemToAdd = ii;
                    break;
                }
            }

            // Decimal input is allowed only for products not sold as whole units; the typed value
            // comes back in onDialogPositiveClick under TAG_PRODUCT_QUANTITY.
            NumpadDialogFragmentCompat f = NumpadDialogFragmentCompat.getInstance(qty, !product.is_whole, product.name, null);
            f.setTargetFragment(this, 1010);
            f.show(getFragmentManager(), TAG_PRODUCT_QUANTITY);
        } else {
            tableItemController.addItem(productSelectedEvent.product, productSelectedEvent.quantity);
        }
    }

    /**
     * EventBus posts a NoSubscriberEvent when nothing subscribes to an event's type, so this only
     * sees a TableItemAddEvent that no other subscriber handled.
     */
    @Subscribe
    public void productDelete(NoSubscriberEvent event) {
        if (event.originalEvent instanceof TableItemAddEvent) {

            itemToRemove = null;
            TableItemAddEvent tableItemAddEvent = (TableItemAddEvent) event.originalEvent;
            // all asks for confirmation before deleting; otherwise the add/remove dialog opens
            // with the row's current open quantity.
            if (tableItemAddEvent.all){
                itemToRemove = (TableItemAddEvent) event.originalEvent;
                SimpleYesNoDialogFragmentCompat f = SimpleYesNoDialogFragmentCompat.getInstance(getString(R.string.label_delete_item_with_name, itemToRemove.tableItemItem.getProductName()), null);
                f.setTargetFragment(this, 1010);
                f.show(getFragmentManager(), TAG_DELETE_ITEM_PROMPT);
            }else{

                itemToRemove = (TableItemAddEvent) event.originalEvent;
                AddRemoveDialogFragment f = AddRemoveDialogFragment.getInstance(itemToRemove.tableItemItem.getProductName(), itemToRemove.tableItemItem.getQuantityDecimal());
                f.setTargetFragment(this, 1010);
                f.show(getFragmentManager(), TAG_ADD_REMOVE_QTY);

            }



        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyAdapter(TableItemPartialQuantityEvent event) {
        tableItemController.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Each branch matches the dialog tag and needs its pending row, then clears it so a
        // repeated click does nothing.
        if (TAG_DELETE_ITEM_PROMPT.equals(dialog.getTag()) && itemToRemove != null) {
            tableItemController.removeItem(itemToRemove.tableItemItem, itemToRemove.quantity);
            itemToRemove = null;
        }
        else if (TAG_ADD_REMOVE_QTY.equals(dialog.getTag()) && itemToRemove != null) {
            tableItemController.setItemQuantity(itemToRemove.tableItemItem, ((AddRemoveDialogFragment) dialog).getQty());
            itemToRemove = null;
        }
        else if (TAG_PRODUCT_QUANTITY.equals(dialog.getTag()) && mTableItemItemToAdd != null) {
            NumpadDialogFragmentCompat np = (NumpadDialogFragmentCompat)dialog;
            BDecimal number = null;
            // An empty numpad gives a null quantity, which setItemQuantity ignores apart from
            // refreshing the list.
            if (!TextUtils.isEmpty(np.getNumber())) {
                number = new BDecimal(np.getNumber());
            }
            tableItemController.setItemQuantity(mTableItemItemToAdd, number);
            mTableItemItemToAdd = null;
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    /**
     * Leaves mTableItemItemToAdd unchanged if no loaded row has that product id.
     */
    private void getProductToAdd(long productId) {
        for (TableItemItem ii : tableItemController.getTableItemItems()) {
            if (ii.getProductId().equals(productId)) {
                mTableItemItemToAdd = ii;
                break;
            }
        }
    }

}
