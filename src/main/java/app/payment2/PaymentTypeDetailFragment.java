/*
 * Shows one payment type in a detail form and lets it be edited only when the session has the
 * PAYMENT_TYPE permission and the device is the master device. bindView copies an entity into the
 * name, code and method fields, and populateView reads those fields back into an entity. isValid
 * uses populateView to decide whether the form differs from the loaded entity. isSaveable checks
 * that the required fields are filled. A character watcher on the code field is attached in
 * onResume and detached in onPause.
 */
package app.payment2;

import eu.ralsaren.pantheonra.R;
import app.model.PaymentType;

import eu.ralsaren.pantheonra.enums.PaymentMethod;

import app.mode.Permission;
import app.mode.SessionManager;

import app.util.CharFormatWatcher;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.ralsaren.pantheonra.monitor.Log;

import eu.ralsaren.pantheonra.Settings;

import app.money.Money;

import app.view.DetailFragment;

public class PaymentTypeDetailFragment extends DetailFragment<PaymentType> {

	/**
	 * Stays null until the first onResume, so every use checks for null first.
	 */
	private CharFormatWatcher inputWatcher;
	/**
	 * Passes each character typed into the code field through PaymentType.sqlFilter, and the
	 * returned string is used in its place.
	 */
	private CharFormatWatcher.CharConverter charFormatter = new CharFormatWatcher.CharConverter() {
		@Override
		public String convert(char c) {
			return PaymentType.sqlFilter(c);
		}
	};

	@Override
	protected boolean isNewEntity() {
		return SessionManager
				.hasPermission(Permission.PAYMENT_TYPE) && Settings.
				isMasterDevice();
	}

	@Override
	protected String getEntityKey() {
		return "payment_type_id";
	}

	@Override
	protected boolean isValid() {
		if (entity == null) {
			Log.debug("PaymentTypeDetailFragment", "no change");
			return false;
		}

		if (entity.rowId == null) {
			Log.debug("PaymentTypeDetailFragment", "dirty new: " + entity);
			return true;
		}

		PaymentType other = new PaymentType();
		populateView(other, getView());

		// fillFromView never sets these fields, so they are copied to keep them from making
		// the entities differ.
		other.rowId = entity.rowId;
		other.paymentTypeUid = entity.paymentTypeUid;
		other.discountFactor = entity.discountFactor;
		boolean isDirty = !entity.equals(other);

		Log.debug("PaymentTypeDetailFragment", "dirty " + isDirty + ": " + entity);
		return isDirty;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.debug("PaymentTypeDetailFragment", "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_payment_type, container, false);

		// On first creation every field is bound from the entity; after recreation only the
		// spinner is rebuilt, from the saved method code, and the text fields are not set here.
		if (savedInstanceState == null) {
			bindView(entity, rootView);
		} else {
			ViewHelper.fillEnumSpinnerInView(rootView, R.id.activity_payment_type_method_spinner, getActivity(), PaymentMethod.class,
					PaymentMethod.fromCode(savedInstanceState.getString("method")));
		}

		// The code can only be typed for an entity that has not been stored (rowId null); this
		// line needs entity to be non-null.
		ViewHelper.setEnabledById(rootView, R.id.activity_payment_type_code, entity.rowId == null);

		// Without the permission or the master-device flag, every view in the form is disabled, so
		// the form is read-only.
		if (!SessionManager.hasPermission(Permission.PAYMENT_TYPE) || !Settings.isMasterDevice()) {
			ViewHelper.setEnabledTree(rootView, false);
		}
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Null when onResume has not run yet.
		if (inputWatcher != null) {
			inputWatcher.detach();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new watcher is attached on each resume and replaces the reference to the earlier one.
		inputWatcher = CharFormatWatcher.attach(
				(EditText)getView().findViewById(R.id.activity_payment_type_code),
				charFormatter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		PaymentMethod method = ViewHelper.getSelectedEnum(getView(),R.id.activity_payment_type_method_spinner,PaymentMethod.class);
		// Stored under "method", the key onCreateView reads back; with no selection null is
		// stored.
		outState.putString("method", method == null ? null : method.getCode());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean isSaveable() {
		if (Format.isEmpty(ViewHelper.readText(getView(), R.id.activity_payment_type_name))) {
			ViewHelper.showShortToastById(R.string.err_need_name);
			return false;
		}
		if (Format.isEmpty(ViewHelper.readText(getView(), R.id.activity_payment_type_code))) {
			ViewHelper.showShortToastById(R.string.err_need_code);
			return false;
		}
		if (ViewHelper.getSelectedEnum(getView(), R.id.activity_payment_type_method_spinner,
				PaymentMethod.class) == null) {
			ViewHelper.showShortToastById(R.string.err_need_method);
			return false;
		}

		return true;
	}

	@Override
	protected void populateView(PaymentType dist, View view) {
		// A null target is ignored; only name, code and paymentMethod are read from the view.
		if (dist == null) {
			return;
		}
		dist.name = ViewHelper.readText(view, R.id.activity_payment_type_name);
		dist.code = ViewHelper.readText(view, R.id.activity_payment_type_code);
		dist.paymentMethod = ViewHelper.getSelectedEnum(view, R.id.activity_payment_type_method_spinner,
				PaymentMethod.class);

		// The form has no discount field, so a stored value is kept and only a missing one is
		// set to zero.
		if (dist.discountFactor == null) dist.discountFactor = Money.ZERO;
	}

	@Override
	protected void bindView(PaymentType bookingNote, View rootView) {
		if (bookingNote == null) {
			return;
		}

		// Suspend the input watcher while the fields are filled in
		if (inputWatcher != null) inputWatcher.setEnabled(false);

		ViewHelper.setTextById(rootView, R.id.activity_payment_type_name, bookingNote.name);
		ViewHelper.setTextById(rootView, R.id.activity_payment_type_code, bookingNote.code);

		ViewHelper.fillSpinnerFromList(rootView, R.id.activity_payment_type_method_spinner, getActivity(),
				PaymentMethod.getPaymentMethodsByCountry(), bookingNote.paymentMethod);

		// Repeats the rule from onCreateView so that a rebound entity also locks its code once it
		// has a rowId.
		ViewHelper.setEnabledById(rootView, R.id.activity_payment_type_code, bookingNote.rowId == null);

		if (inputWatcher != null) inputWatcher.setEnabled(true);
	}
}
