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

import app.ui.BaseActivity;
import app.ui.FragmentListener;
import app.ui.ItemAdapter;
import app.ui.ScreenCallbacks;

import app.entity.LogPartnerData;
import app.entity.Order;
import app.entity.PartnerEntity;
import app.entity.User;

import app.dialog.DatePickerFragment;

import app.util.FormatUtil;
import app.util.ViewUtils;

import license.LoginManager;

import java.util.Calendar;
import java.util.List;

/**
 * Use the {@link OrderPropertiesFragment#forOrder(Long)} factory method to
 * create an instance of this fragment.
 */
public class OrderPropertiesFragment extends DialogFragment
		implements ScreenCallbacks, DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener {

	/**
	 * One shared instance is reused. Each forOrder call replaces its order.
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
	private List<User> clerks;

	private View clerkHolder;
	private View partnerHolder;

	public OrderPropertiesFragment() {
		// Required empty public constructor
	}

	/**
	 * The host is refreshed through onCancel first, then told which fragment closed, then the
	 * dialog is dismissed.
	 */
	private void closeAndNotify() {
		Activity hostingActivity = getActivity();
		if (hostingActivity instanceof ScreenCallbacks) {
			((ScreenCallbacks) hostingActivity).onCancel();
		}
		if (hostingActivity instanceof FragmentListener) {
			((FragmentListener) hostingActivity).onFragmentSelected(this);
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
		// Views are bound in onCreateView. Until then there is nothing to refresh.
		if (clerkSpinner == null) { return; }
		partnerView.setText(order.getDisplayName());
		toDateView.setText(FormatUtil.formatDateShort(order.deliveryTime));
		fromDateView.setText(FormatUtil.formatDateShort(order.orderTime));
		if (order.getFiscalDocument() != null) {
			orderNumView.setText(order.getFiscalDocument().toString());
		}
		// Selects the last position whose entry equals order.getCurrency(). With no match the
		// current selection stays.
		for (int i = 0; i < clerks.size(); i++) {
			if (clerks.get(i).equals(order.getCurrency())) {
				clerkSpinner.setSelection(i);
			}
		}
		// Once all items are done, editing is disabled and the delivered note is shown.
		partnerHolder.setEnabled(!order.areAllItemsDone());
		clerkHolder.setEnabled(!order.areAllItemsDone());
		partnerView.setEnabled(!order.areAllItemsDone());
		toDateView.setEnabled(!order.areAllItemsDone());
		fromDateView.setEnabled(!order.areAllItemsDone());
		clerkSpinner.setEnabled(!order.areAllItemsDone());
		ViewUtils.setChildVisible(fragmentView, R.id.delivered_info, order.areAllItemsDone());
		if (order.getFiscalDocument() != null) {
			orderNumView.setText(order.getFiscalDocument().toString());
		}
	}

	/**
	 * The argument must be an Order, or the cast throws. onCancel runs before the partner check,
	 * so masking overrides the displayed name.
	 */
	public void bindOrder(Object order) {
		this.order = (Order) order;
		onCancel();
		Long partnerId = this.order.partnerId;
		if (partnerId != null) {
			PartnerEntity partner = PartnerEntity.findById(partnerId);
			// For a partner with an empty OIB, GDPR users have the access logged. Other users see
			// the name masked.
			if (partner.isOibEmpty()) {
				if (LoginManager.getOrRestoreUser().isGdpr) {
					LogPartnerData.createLog(LoginManager.getOrRestoreUser(), partner);
				} else {
					ViewUtils.maskText(fragmentView, R.id.partner);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 101 carries the chosen partner id in "result". A negative or missing id
		// (default -1) clears the partner.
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
		// getDialog() is null when the fragment is embedded rather than shown as a dialog. The
		// feature must be requested before content is set.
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
				// Both pickers open at orderTime. The tag decides which field onDateSet writes.
				DialogFragment newFragment = DatePickerFragment.newInstance(order.orderTime, instance);
				newFragment.show(getFragmentManager(), "datePicker_dateTo");
			}
		});
		fromDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogFragment newFragment = DatePickerFragment.newInstance(order.orderTime, instance);
				newFragment.show(getFragmentManager(), "datePicker_dateFrom");
			}
		});
		// clerks must be loaded before bindOrder, because onCancel iterates it.
		clerks = User.findAll();
		clerkAdapter = new ItemAdapter(getActivity(), R.layout.simple_spinner_dropdown_item, clerks);
		clerkAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		clerkSpinner.setAdapter(clerkAdapter);
		// Spinner reports its initial selection after layout. That call saves the selected clerk
		// onto the order.
		clerkSpinner.setOnItemSelectedListener(this);
		// A recreated fragment has no order, so it is reloaded from the saved id.
		if (savedInstanceState != null) {
			order = Order.findById(savedInstanceState.getLong("orderId"));
		}
		bindOrder(order);
		return fragmentView;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// Month is zero-based, as DatePicker supplies it. The hour, minute and second of the
		// current moment are kept.
		c.set(year, month, day);
		// The picker carries the dialog's fragment tag (DatePickerFragment sets it); compared by
		// value, == was always false and every date went to deliveryTime.
		if ("datePicker_dateFrom".equals(view.getTag())) {
			order.orderTime = c.getTime();
		} else {
			order.deliveryTime = c.getTime();
		}
		// Each change is saved at once and the display refreshed.
		order.saveInTransaction();
		onCancel();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selection events can arrive before an order is bound.
		if (this.order == null) return;
		User select = (User) parent.getSelectedItem();
		this.order.clerkId = select.entityId;
		this.order.saveInTransaction();
		this.onCancel();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Without an id nothing is stored. getLong then returns 0 on restore.
		if (order != null && order.entityId != null) {
			outState.putLong("orderId", order.entityId);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		// On tablets the dialog spans the full width over a transparent background.
		if (dialog != null && ((BaseActivity) getActivity()).isTablet()) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

}
