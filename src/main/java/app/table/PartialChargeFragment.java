/*
 * Lets the user pick items from a table's order into a partial bill and turn them into an invoice.
 * A TableOrderManager keeps the picked line items and their adapter, and while the fragment is
 * resumed, TableItemAddEvent and TableOrderEvent from the EventBus add and remove lines. For a
 * product that is not wholesale, the quantity is asked in a QuantityDialogFragment, and the event
 * waits in pendingEvent until onConfirmed. The picked lines and the pending event outlive
 * recreation in retained StorageFragment instances, which onPause fills and onCreate reads back.
 */
package app.table;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bill.InvoiceOpener;
import app.dialog.QuantityDialogFragment;
import app.dialog.QuantityDialogListener;
import app.divider.DividerItemDecoration;
import app.model.Invoice2;
import app.model.Product;
import eu.ralsaren.pantheonra.view.tables.events.TableOrderEvent;
import eu.ralsaren.pantheonra.view.tables.events.RequestRemoveFragmentEvent;
import eu.ralsaren.pantheonra.view.tables.events.TableItemAddEvent;
import error.AppException;
import app.pricing.LineItem;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util.ViewHelper;

public class PartialChargeFragment extends Fragment implements QuantityDialogListener {

  /**
   * Request code passed with setTargetFragment, so the quantity dialog reports back to this
   * fragment.
   */
  private static final int REQUEST_ADD_REMOVE = 1010;
  private static final String TAG_ADD_REMOVE_QUANTITY = "tag_add_remove_quantity";
  private static final String TAG_PENDING_STORAGE = "tag_pending_storage";

  private TableOrderManager orderManager;
  private TableItemAddEvent pendingEvent;

  /**
   * Empties the shared list in place, so the adapter and the retained storage both see it empty,
   * then asks the host to remove this fragment.
   */
  private void clearTableOrder() {
    orderManager.getOrders().clear();
    org.greenrobot.eventbus.EventBus.getDefault().post(new RequestRemoveFragmentEvent(this));
  }

  public static PartialChargeFragment newInstance(long tableId, boolean invoiceMode) {
    PartialChargeFragment fragment = new PartialChargeFragment();
    Bundle arguments = new Bundle();
    arguments.putLong("table_id", tableId);
    arguments.putBoolean("arg_make_invoice", invoiceMode);
    fragment.setArguments(arguments);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Expects the arguments set by newInstance.
    long tableId = getArguments().getLong("table_id");
    boolean makeInvoice = getArguments().getBoolean("arg_make_invoice");

    // Lines saved in onPause by a previous instance are reused, so recreation keeps the partial
    // selection.
    StorageFragment<ArrayList<LineItem>> storage = (StorageFragment<ArrayList<LineItem>>) getFragmentManager().findFragmentByTag("tag_storage");

    if (storage != null && storage.getStoredValue() != null) {
      orderManager = new TableOrderManager(storage.getStoredValue(), tableId);
    } else {
      orderManager = new TableOrderManager(new ArrayList<LineItem>(), tableId);
    }

    // In invoice mode, the list is replaced by every table item with remaining quantity above
    // zero, and a restored selection is discarded.
    if (makeInvoice) {
      orderManager.reloadOrders();
    }

    // The pending event is restored so that a quantity dialog confirmed after recreation still
    // knows its item.
    StorageFragment<TableItemAddEvent> pendingStorage = (StorageFragment<TableItemAddEvent>) getFragmentManager().findFragmentByTag(TAG_PENDING_STORAGE);
    if (pendingStorage != null) {
      pendingEvent = pendingStorage.getStoredValue();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_partial_charge, container, false);

    // Set the adapter
    Context context = view.getContext();
    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

    recyclerView.setLayoutManager(new LinearLayoutManager(context));

    recyclerView.setAdapter(orderManager.getAdapter());
    recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), null));

    view.findViewById(R.id.chargeButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        makeInvoice();
      }
    });

    Button saveButton = (Button) view.findViewById(R.id.closeButton);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearTableOrder();
      }
    });

    return view;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void TableOrderAdded(final TableItemAddEvent event) {

    this.pendingEvent = event;

    QuantityDialogFragment fragment;

    // Wholesale products skip the dialog and are added with the quantity carried by the event.
    final Product entity = Product.loadById(event.tableItemItem.getProductId());

    if (!entity.wholesale) {
      // The dialog opens with the item's remaining quantity as its starting value.
      fragment = QuantityDialogFragment.newInstance(pendingEvent.tableItemItem.getName(), this.pendingEvent.tableItemItem.getRemainingQuantity());
      fragment.setTargetFragment(this, REQUEST_ADD_REMOVE);
      fragment.show(getFragmentManager(), TAG_ADD_REMOVE_QUANTITY);
    } else {
      orderManager.addOrder(this.pendingEvent);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void TableOrderRemoved(TableOrderEvent event) {
    orderManager.removeOrder(event);
  }

  @Override
  public void onConfirmed(androidx.fragment.app.DialogFragment dialog) {
    // Only the quantity dialog is handled, and dismissal or cancellation leaves pendingEvent
    // untouched.
    if (TAG_ADD_REMOVE_QUANTITY.equals(dialog.getTag())) {
     // Rebuilds the pending event with the quantity chosen in the dialog, keeping its item,
     // maximum quantity and all flag.
     TableItemAddEvent eventWithQuanity = new TableItemAddEvent(this.pendingEvent.tableItemItem, ((QuantityDialogFragment) dialog).getQuantity(), this.pendingEvent.maximumQuantity, this.pendingEvent.all);

      orderManager.addOrder(eventWithQuanity);
    }
  }

  @Override
  public void onDismissed(androidx.fragment.app.DialogFragment dialog) {

  }

  @Override
  public void onCancelled(androidx.fragment.app.DialogFragment dialog) {

  }

  /**
   * Holds one value across activity recreation, because the retained instance is not destroyed
   * with its host.
   */
  public static class StorageFragment<T> extends Fragment {

    private T storedValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.setRetainInstance(true);
    }

    public T getStoredValue() {
      return storedValue;
    }

    public void setStoredValue(T storedValue) {
      this.storedValue = storedValue;
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    StorageFragment<ArrayList<LineItem>> storage = (StorageFragment<ArrayList<LineItem>>) getFragmentManager().findFragmentByTag("tag_storage");

    // The storage is created and added only once; its value is set directly on the object, so it
    // does not depend on when the commit runs.
    if (storage == null) {
      storage = new StorageFragment<>();
      getFragmentManager().beginTransaction().add(storage, "tag_storage").commit();
    }

    storage.setStoredValue(orderManager.getOrders());

    StorageFragment<TableItemAddEvent> pendingStorage = (StorageFragment<TableItemAddEvent>) getFragmentManager().findFragmentByTag(TAG_PENDING_STORAGE);
    if (pendingStorage == null) {
      pendingStorage = new StorageFragment<>();
      getFragmentManager().beginTransaction().add(pendingStorage, TAG_PENDING_STORAGE).commit();
    }
    // May store null when no add is pending, which onCreate then restores as null.
    pendingStorage.setStoredValue(pendingEvent);

    // Paired with the register call in onResume, so events only reach this fragment while it is
    // resumed.
    org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The list may have been refilled or restored while the fragment was paused, so the adapter
    // redraws it all.
    orderManager.getAdapter().notifyDataSetChanged();
    org.greenrobot.eventbus.EventBus.getDefault().register(this);
  }

  /**
   * Refills the order list from the table's remaining items, as a new instance in invoice mode
   * does.
   */
  public void refresh() {
    orderManager.reloadOrders();
    orderManager.getAdapter().notifyDataSetChanged();
  }

  public void makeInvoice() {
    // if user has no table items cry to him
    if (orderManager.getOrders().size() <= 0) {
      ViewHelper.showShortToast(R.string.toast_add_items);
      return;
    }

    try {
      // If creating or opening the invoice throws AppException, clearTableOrder is skipped, so the
      // selection stays and a toast is shown.
      Invoice2 invoice = orderManager.createInvoice();

      InvoiceOpener invoiceOpener = new InvoiceOpener(invoice);
      invoiceOpener.openInvoice(this.getActivity());

      clearTableOrder();
    } catch (AppException e) {
      Log.debugWithThrowable("PartialChargeFragment", "Error creating invoice from table order", e);
      ViewHelper.showShortToastById(R.string.toast_error_creating_invoice_from_table);
    }
  }
}
