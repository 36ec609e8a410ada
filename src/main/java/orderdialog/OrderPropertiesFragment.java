/*
 * Edits an order's partner, order date, delivery date and clerk in a dialog, saving each change at
 * once. forOrder loads the order into one shared instance. onCreateView wires the views, loads
 * every user into the clerk spinner and calls bindOrder, which renders the order through onCancel.
 * Partner picks arrive in onActivityResult, dates in onDateSet and clerk picks in onItemSelected.
 * Each saves the order and calls onCancel again. Closing refreshes and notifies the host before
 * dismissing.
 */
package orderdialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import app.ui2.BaseActivity;
import app.ui2.FragmentListener;
import app.ui2.Refreshable;
import app.ui.ItemAdapter;
import app.ui.ScreenCallbacks;

import app.model.PartnerDataLog;
import app.model.Order;
import app.model.Partner;
import app.model.UserEntity;

import app.dialog.DatePickerFragment;

import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import app.mode.SessionManager;

import java.util.Calendar;
import java.util.List;

/**
 * Use the {@link OrderPropertiesFragment#forOrder(Long)} factory method to
 * create an instance of this fragment.
 */
public class OrderPropertiesFragment extends DialogFragment
		implements ScreenCallbacks, DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener {

	/**
	 * One shared instance is reused. Each forOrder call replaces its order. Date pickers report
	 * back to the fragment that opened them.
	 */
	private static OrderPropertiesFragment instance;
	private View fragmentView;
	private Order order;

	private TextView partnerView;
	private TextView fromDateView;
	private TextView toDateView;
	private TextView orderNumView;

	private Spinner clerkSpinner;
	private ItemAdapter clerkAdapter;
	private List<UserEntity> clerks;
	/**
	 * Spinner position that onCancel last showed; INVALID_POSITION until the first render.
	 */
	private int shownClerkPos = AdapterView.INVALID_POSITION;

	private View clerkHolder;
	private View partnerHolder;

	public OrderPropertiesFragment() {
		// Required empty public constructor
	}

	/**
	 * The host refreshes, then hears of the change, then the dialog dismisses; a host lacking
	 * either interface skips that step.
	 */
	private void closeAndNotify() {
		Activity hostingActivity = getActivity();
		if (hostingActivity instanceof Refreshable) {
			((Refreshable) hostingActivity).refresh();
		}
		if (hostingActivity instanceof FragmentListener) {
			((FragmentListener) hostingActivity).onFragmentChanged(this);
		}
		this.dismiss();
	}

	public static OrderPropertiesFragment forOrder(Long entityId) {
		if (instance == null) {
			instance = new OrderPropertiesFragment();
		}
		instance.order = Order.findById(entityId);
		return instance;
	}

	@Override
	public void onConfirm() {
		onCancel();
	}

	@Override
	public void onCancel() {
		// clerkSpinner is null until onCreateView, so calls made before the views exist do
		// nothing.
		if (clerkSpinner == null) { return; }
		partnerView.setText(order.getPartnerName());
		toDateView.setText(Format.localDate(order.deliveryUts));
		fromDateView.setText(Format.localDate(order.orderUts));
		if (order.buildCustomerKey() != null) {
			orderNumView.setText(order.buildCustomerKey().toString());
		}
		// Selects the last position whose entry equals order.getClerkAccount(). With no match the
		// current selection stays.
		for (int i = 0; i < clerks.size(); i++) {
			if (clerks.get(i).equals(order.getClerkAccount())) {
				clerkSpinner.setSelection(i);
			}
		}
		// Example: with clerks [A, B, C] and order clerk B, position 1 is selected and recorded.
		// With no match, the earlier selection is what gets recorded.
		shownClerkPos = clerkSpinner.getSelectedItemPosition();
		// Once every item is complete, the fields are disabled and delivered_info is shown;
		// otherwise they stay editable and the notice is hidden.
		partnerHolder.setEnabled(!order.areAllItemsComplete());
		clerkHolder.setEnabled(!order.areAllItemsComplete());
		partnerView.setEnabled(!order.areAllItemsComplete());
		toDateView.setEnabled(!order.areAllItemsComplete());
		fromDateView.setEnabled(!order.areAllItemsComplete());
		clerkSpinner.setEnabled(!order.areAllItemsComplete());
		ViewHelper.setVisibilityBool(fragmentView, R.id.delivered_info, order.areAllItemsComplete());
		if (order.buildCustomerKey() != null) {
			orderNumView.setText(order.buildCustomerKey().toString());
		}
	}

	/**
	 * Casts its argument to Order, so any other type throws ClassCastException. Rendering runs
	 * first so that the masking below acts on text already set.
	 */
	public void bindOrder(Object order) {
		this.order = (Order) order;
		onCancel();
		Long partnerId = this.order.partnerId;
		if (partnerId != null) {
			Partner partner = Partner.findByPartnerId(partnerId);
			// For a partner whose hasNoOib is true, the name is masked unless the current user's
			// isGdpr flag is set; with the flag set it stays visible and
			// PartnerDataLog.logPartnerChange is called.
			if (partner.hasNoOib()) {
				if (SessionManager.getCurrentUser().isGdpr) {
					PartnerDataLog.logPartnerChange(SessionManager.getCurrentUser(), partner);
				} else {
					ViewHelper.maskText(fragmentView, R.id.partner);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A negative or absent result extra (default -1) clears the partner; for example, 42 sets
		// partner 42. The order is then saved and re-rendered.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			order.setPartner(data.getLongExtra("result", -1) < 0 ? null : data.getLongExtra("result", -1));
			order.saveInTransaction();
			onCancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		fragmentView = inflater.inflate(R.layout.fragment_order_details_properties, container, false);
		// requestFeature must come before the dialog content is set; the null check covers a
		// fragment not shown as a dialog.
		if (this.getDialog() != null) this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		((Button) fragmentView.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAndNotify();
			}
		});

		partnerView = (TextView) fragmentView.findViewById(R.id.partner);
		toDateView = (TextView) fragmentView.findViewById(R.id.to_date);
		fromDateView = (TextView) fragmentView.findViewById(R.id.from_date);
		orderNumView = (TextView) fragmentView.findViewById(R.id.order_num);
		clerkSpinner = (Spinner) fragmentView.findViewById(R.id.clerk_spinner);
		fragmentView.findViewById(R.id.delivered_info);

		partnerHolder = fragmentView.findViewById(R.id.partnerHolder);
		clerkHolder = fragmentView.findViewById(R.id.clerkHolder);

		partnerHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PartnerActivity.startRegisterFromFragment(getActivity(), OrderPropertiesFragment.this);
			}
		});
		toDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag given here is what onDateSet compares to choose the field; both pickers
				// open at order.orderUts.
				DialogFragment newFragment = DatePickerFragment.newInstance(order.orderUts, OrderPropertiesFragment.this);
				newFragment.show(getFragmentManager(), "datePicker_dateTo");
			}
		});
		fromDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogFragment newFragment = DatePickerFragment.newInstance(order.orderUts, OrderPropertiesFragment.this);
				newFragment.show(getFragmentManager(), "datePicker_dateFrom");
			}
		});
		// Every user is offered as a clerk; the list order fixes the positions onCancel matches
		// against.
		clerks = UserEntity.findAll();
		clerkAdapter = new ItemAdapter(getActivity(), R.layout.simple_spinner_dropdown_item, clerks);
		clerkAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		clerkSpinner.setAdapter(clerkAdapter);
		// Spinner reports its initial selection after layout. onItemSelected ignores it, as it is
		// the position onCancel showed.
		clerkSpinner.setOnItemSelectedListener(this);
		// A system-rebuilt fragment has no order from forOrder, so it is reloaded from the saved
		// id.
		if (savedInstanceState != null) {
			order = Order.findById(savedInstanceState.getLong("orderId"));
		}
		bindOrder(order);
		return fragmentView;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The current time of day is kept; only the year, the month (0-based, as DatePicker
		// reports it) and the day are replaced.
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		// The picker carries the dialog's fragment tag (DatePickerFragment sets it); compared by
		// value, == was always false and every date went to deliveryTime.
		if ("datePicker_dateFrom".equals(view.getTag())) {
			order.orderUts = c.getTime();
		} else {
			order.deliveryUts = c.getTime();
		}
		order.saveInTransaction();
		onCancel();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selection events can arrive before an order is bound. Events for the position shown by
		// onCancel are ignored; any other event stores the clerk.
		if (this.order == null || position == shownClerkPos) return;
		// Example: onCancel showed position 1, so the post-layout event for 1 is dropped. A pick
		// of 3 stores that user's rowId as clerkId and saves; onCancel then re-renders and updates
		// shownClerkPos.
		UserEntity clerk = (UserEntity) parent.getSelectedItem();
		this.order.clerkId = clerk.rowId;
		this.order.saveInTransaction();
		this.onCancel();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only an order with a row id is stored; otherwise a rebuilt fragment gets getLong's
		// default of 0.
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
		// Clears the shared reference only when it is this fragment, so the next forOrder builds a
		// new one.
		if (instance == this) {
			instance = null;
		}
	}

}
