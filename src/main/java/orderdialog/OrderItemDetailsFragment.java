/*
 * Shows the invoices linked to one order item in a dialog and lets the user open each one.
 * forOrder loads the item into one shared instance. onCreateView inflates the layout and calls
 * setupList, which builds the adapter and then calls onCancel to fill in the item name and refresh
 * the list. The item's row id is saved in the instance state and reloaded when the fragment is
 * recreated.
 */
package orderdialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import app.ui2.BaseActivity;
import app.ui2.FragmentListener;
import app.ui.ScreenCallbacks;

import app.model.Invoice2;
import app.model.OrderItem;
import app.model.OrderItemLink;

import app.adapters.InvoiceSummaryAdapter;

import java.util.ArrayList;

import app.util.ViewHelper;

/**
 * Use the {@link OrderItemDetailsFragment#forOrder(Long)} factory method to
 * create an instance of this fragment.
 */
public class OrderItemDetailsFragment extends DialogFragment implements ScreenCallbacks {

	/**
	 * Reused by forOrder; onDestroy clears it only when it still points at this fragment, so a
	 * newer instance is never dropped.
	 */
	private static OrderItemDetailsFragment instance;
	private View view;
	private OrderItem order;
	private BaseActivity host;

	private InvoiceSummaryAdapter adapter;
	private ListView listView;
	private ArrayList<Invoice2> items = new ArrayList<>();

	public OrderItemDetailsFragment() {
		// Required empty public constructor
	}

	/**
	 * Dismisses first, then tells a FragmentListener host which fragment changed; other hosts are
	 * only dismissed.
	 */
	private void closeAndNotify() {
		Activity hostingActivity = getActivity();
		dismiss();
		if (hostingActivity instanceof FragmentListener) {
			((FragmentListener) hostingActivity).onFragmentChanged(this);
		}
	}

	public static OrderItemDetailsFragment forOrder(Long entityId) {
		if (instance == null) {
			instance = new OrderItemDetailsFragment();
		}
		instance.order = OrderItem.findById(entityId);
		return instance;
	}

	@Override
	public void onConfirm() {
		onCancel();
	}

	@Override
	public void onCancel() {
		// Needs view and adapter from setupList, so it only works after onCreateView; it
		// re-renders the name and list without reloading the invoices.
		ViewHelper.setTextById(view, R.id.item_name, order.productName);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Invoices are loaded by order.rowId, so order must be set first. A clicked invoice that is
	 * stornable opens in the cash register, and any other opens in bill review, both by invoice
	 * row id through host.
	 */
	public void setupList(Object with) {
		// get all order tickets for this item
		items = OrderItemLink.findMovesByOrderItemId(order.rowId);

		// create list view adapter
		adapter = new InvoiceSummaryAdapter(getActivity(), R.layout.list_item_order_invoice_detail, items);

		// assign list view adapter
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(adapter);

		// set up click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				if (items.get(position).isStornable()) {
					CashRegisterActivity.startWithInvoice(host, items.get(position).rowId);
				} else {
					BillReviewActivity.start2(host, items.get(position).rowId);
				}
			}
		});
		onCancel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_orderitem_details_info, container, false);
		host = (BaseActivity) getActivity();
		// requestFeature has to run before the dialog content is set, which happens after
		// onCreateView returns.
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		((Button) view.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAndNotify();
			}
		});
		// A fragment rebuilt by the system comes from the empty constructor without forOrder, so
		// order is reloaded from the saved id.
		if (savedInstanceState != null) {
			order = OrderItem.findById(savedInstanceState.getLong("orderId"));
		}
		setupList(order);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (order != null && order.rowId != null) {
			outState.putLong("orderId", order.rowId);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		// On large screens the dialog spans the full width, wraps its height and draws no window
		// background.
		if (dialog != null && ((BaseActivity) getActivity()).isLargeScreen()) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

}
