/*
 * Hosts the partial charge screen for one table, with a recycler over the controller's order list,
 * a close button and event handlers that add or remove rows. The order list and the last add event
 * survive recreation through a retained StorageFragment found by TAG_STORAGE: onPause stores them,
 * and onCreate reads them back before building the controller. An add event for a product that is
 * not whole opens a quantity dialog, and its positive answer calls addItem with the typed
 * quantity. When created with makeInvoice set, the fragment preloads every table item with a
 * positive quantity; makeInvoice turns the rows into an invoice, opens it and closes the fragment.
 */
package eu.ralsaren.pantheonra.view.tables.table;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.recycleview.DividerItemDecoration;
import eu.ralsaren.pantheonra.view.bill.BillOpener;
import eu.ralsaren.pantheonra.view.dialog.AddRemoveDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.tables.TableOrder;
import eu.ralsaren.pantheonra.view.tables.events.RequestRemoveFragmentEvent;
import eu.ralsaren.pantheonra.view.tables.events.TableItemAddEvent;
import eu.ralsaren.pantheonra.view.tables.events.TableOrderEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for charging a part of a table's items.
 * Use the {@link PartialChargeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PartialChargeFragment extends Fragment implements IDialogYesNoListenerCompat {

    // the fragment initialization parameters
    private static final String ARG_TABLE_ID = "table_id";
    /**
     * When true, onCreate loads all table items as rows.
     */
    public static final String ARG_MAKE_INVOICE = "arg_make_invoice";

    private static final String LOG = "PartialChargeFragment";

    /**
     * The last add event, kept so the dialog answer can reuse its item, maximum and all flag; it
     * is also stored in the storage fragment across recreation.
     */
    private TableItemAddEvent itemToRemove;

    private PartialChargeController partialChargeController;

    public static final String TAG_STORAGE = "tag_storage";
    public static final String TAG_ADD_REMOVE_QTY = "tag_add_remove_quantity";

    public static PartialChargeFragment newInstance(final long tableId,
                                                    final boolean makeInvoice) {
        PartialChargeFragment fragment = new PartialChargeFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TABLE_ID, tableId);
        args.putBoolean(ARG_MAKE_INVOICE, makeInvoice);
        fragment.setArguments(args);
        return fragment;
    }

    public PartialChargeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read without a null check, so instances must come from newInstance.
        long tableId = getArguments().getLong(ARG_TABLE_ID);
        boolean makeInvoice = getArguments().getBoolean(ARG_MAKE_INVOICE);

        StorageFragment<ArrayList<TableOrder>> storageFragment =
                (StorageFragment) getFragmentManager().findFragmentByTag(TAG_STORAGE);
        // Reuses the stored row list when there is one, otherwise starts with an empty list.
        if (storageFragment != null && storageFragment.getItem() != null) {
            partialChargeController = new PartialChargeController(storageFragment.getItem(),
                    tableId);
        } else {
            partialChargeController = new PartialChargeController(new ArrayList<TableOrder>(),
                    tableId);
        }

        if (storageFragment != null) {
            // Only itemToRemove is ever stored as pending, so the cast holds; a null value stays
            // null.
            itemToRemove = (TableItemAddEvent) storageFragment.getPending();
        }

        // This also runs after recreation, where addAllItems replaces the restored rows with a
        // fresh load.
        if (makeInvoice) {
            partialChargeController.addAllItems();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partial_charge, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(partialChargeController.getAdapter());
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), null);
        recyclerView.addItemDecoration(divider);

        Button close = (Button) view.findViewById(R.id.closeButton);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        return view;
    }

    private void closeFragment() {
        // The storage fragment holds this same list, so clearing it also empties the stored state.
        partialChargeController.getTableOrders().clear();
        EventBus.getDefault().post(new RequestRemoveFragmentEvent(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows changes made while the fragment was not displayed, such as the rows loaded in
        // onCreate.
        partialChargeController.getAdapter().notifyDataSetChanged();
        // Registered only between onResume and onPause, so add and remove events are handled only
        // while the fragment is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StorageFragment<ArrayList<TableOrder>> storageFragment =
                (StorageFragment) getFragmentManager().findFragmentByTag(TAG_STORAGE);
        // Created on the first pause; later pauses reuse it and store the same list reference
        // again.
        if (storageFragment == null) {
            storageFragment = new StorageFragment<ArrayList<TableOrder>>();
            getFragmentManager().beginTransaction().add(storageFragment,
                    TAG_STORAGE).commit();
        }
        storageFragment.storeItem(partialChargeController.getTableOrders());
        storageFragment.storePending(itemToRemove);
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void TableOrderAdded(TableItemAddEvent event) {
        itemToRemove = event;
        Product product = Product.get(itemToRemove.tableItemItem.getProductId());

        if (!product.is_whole) {
            // Ask for the quantity using the dialog
            AddRemoveDialogFragment f = AddRemoveDialogFragment.getInstance(
                    itemToRemove.tableItemItem.getProductName(),
                    itemToRemove.tableItemItem.getQuantityDecimal());
            f.setTargetFragment(this, 1010);
            f.show(getFragmentManager(), TAG_ADD_REMOVE_QTY);
        } else {
            partialChargeController.addItem(itemToRemove);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void TableOrderRemoved(TableOrderEvent item) {
        partialChargeController.removeItem(item);
    }

    public void makeInvoice() {
        // With no rows, only a toast is shown and no invoice is made.
        if (partialChargeController.getTableOrders().size() <= 0) {
            ViewUtil.toast(R.string.toast_add_items);
        } else {
            Invoice invoice;
            try {
                // On success the bill is opened and the fragment closed, which clears the rows; on
                // BusinessError the error is logged and toasted, and the rows stay so the charge
                // can be tried again.
                invoice = partialChargeController.makeInvoice();
                BillOpener opener = new BillOpener(invoice);
                opener.open(getContext());
                closeFragment();
            } catch (BusinessError businessError) {
                Log.errorWithThrowable(LOG, "Error creating invoice from table order", businessError);
                ViewUtil.toastError(R.string.toast_error_creating_invoice_from_table);
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Rebuilds the kept event with the quantity typed in the dialog; addItem still caps it at
        // the event's maximum.
        if (TAG_ADD_REMOVE_QTY.equals(dialog.getTag()) && itemToRemove != null) {
            TableItemAddEvent item = new TableItemAddEvent(itemToRemove.tableItemItem,
                    ((AddRemoveDialogFragment)dialog).getQty(),
                    itemToRemove.maximumQuantity,
                    itemToRemove.all);
            partialChargeController.addItem(item);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    /**
     * A simple fragment used to store the state of the UI.
     * @param <T> The type of the item to store.
     */
    public static class StorageFragment<T> extends Fragment {
        /**
         * Holds a reference to the stored object, not a copy, so later changes to that object show
         * here.
         */
        private T item;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps its fields across activity recreation; it has no view
            // of its own.
            setRetainInstance(true);
        }

        public void storeItem(T item) {
            this.item = item;
        }

        public T getItem() {
            return item;
        }

        /**
         * Untyped, so the reader casts it to the type that was stored.
         */
        private Object pending;

        public void storePending(Object pending) {
            this.pending = pending;
        }

        public Object getPending() {
            return pending;
        }
    }
}
