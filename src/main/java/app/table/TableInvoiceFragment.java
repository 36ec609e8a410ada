/*
 * Lists the invoices linked to one table and reopens any of them on tap. onCreate builds
 * TableInvoiceData from the table id argument, and onCreateView attaches its adapter to the list.
 * onStart reloads the invoices and registers for EventBus events, which onStop undoes. Row taps
 * arrive as InvoiceOpenEvent from InvoiceListAdapter and are opened with InvoiceOpener, while the
 * close button asks the host to remove the fragment through RequestRemoveFragmentEvent.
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
import app.divider.DividerItemDecoration;
import eu.ralsaren.pantheonra.view.tables.events.InvoiceOpenEvent;
import eu.ralsaren.pantheonra.view.tables.events.RequestRemoveFragmentEvent;
import app.money.BillingException;
import app.util.ViewHelper;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TableInvoiceFragment extends Fragment {

  private static final String ARG_TABLE_ID = "table_id";

  private TableInvoiceData invoiceData;

  public static TableInvoiceFragment newInstance(long tableId) {
    TableInvoiceFragment fragment = new TableInvoiceFragment();
    Bundle arguments = new Bundle();
    arguments.putLong(ARG_TABLE_ID, tableId);
    fragment.setArguments(arguments);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    long tableId = getArguments().getLong(ARG_TABLE_ID);

    invoiceData = new TableInvoiceData(tableId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_table_invoice, container, false);

    // Set the adapter
    Context context = view.getContext();
    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.setAdapter(invoiceData.getAdapter());
    recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), null));

    Button saveButton = (Button) view.findViewById(R.id.closeButton);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The qualified this names the fragment rather than the anonymous listener.
        org.greenrobot.eventbus.EventBus.getDefault().post(new RequestRemoveFragmentEvent(TableInvoiceFragment.this));
      }
    });

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Reloads on every start, so invoices created while the fragment was stopped appear on return.
    invoiceData.refresh();

    // Registered only between onStart and onStop, so taps are handled only while the fragment is
    // started.
    org.greenrobot.eventbus.EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onInvoiceOpenEvent(InvoiceOpenEvent event) {
    InvoiceOpener opener = new InvoiceOpener(event.invoice);
    try {
      opener.openInvoice(getActivity());
    } catch (BillingException e) {
      Log.debugWithThrowable("TableInvoiceFragment", "Error creating invoice from table order", e);
      ViewHelper.showShortToastById(R.string.toast_error_creating_invoice_from_table);
    }
  }
}
