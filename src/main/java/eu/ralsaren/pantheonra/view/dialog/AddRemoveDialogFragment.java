/*
 * Shows a quantity editor in an androidx dialog with plus and minus buttons, and reports OK or
 * Cancel to a host that implements IDialogYesNoListenerCompat. The starting quantity travels in
 * the arguments as text and is parsed back into the edit field on first creation. The host is
 * called before the keyboard is hidden and the dialog dismissed, so it can still read getQty
 * during the callback. Every button that closes the dialog goes through hideKbd.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.math.BigDecimal;

public class AddRemoveDialogFragment extends DialogFragment {

	private IDialogYesNoListenerCompat mListener;

	private EditText quantityText;

	private static final String STATE_TITLE = "title";
	private static final String STATE_QUANTITY = "quantity";

	/**
	 * Stores the quantity as its toPlainString text, so the Bundle carries a plain string that the
	 * BDecimal constructor parses again in onCreateView.
	 */
	public static AddRemoveDialogFragment getInstance(String title, BDecimal quantity) {
		AddRemoveDialogFragment fragment = new AddRemoveDialogFragment();
		Bundle arg = new Bundle();
		arg.putString(STATE_TITLE, title);
		arg.putString(STATE_QUANTITY, quantity.toPlainString());
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The target fragment wins over the activity; if neither implements the listener
		// interface, attaching fails with ClassCastException, so a host must provide one.
		if (getTargetFragment() instanceof IDialogYesNoListenerCompat) {
			mListener = (IDialogYesNoListenerCompat) getTargetFragment();
		} else {
			if (activity instanceof IDialogYesNoListenerCompat) {
				mListener = (IDialogYesNoListenerCompat) activity;
			} else {
				throw new ClassCastException(activity.toString()
						+ " must implement IDialogYesNoListener");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String title = getArguments().getString(STATE_TITLE);

		View rootView = inflater.inflate(R.layout.fragment_add_remove_dialog_fragment, container);

		// Requested before the dialog receives the inflated view as its content, since window
		// features can only be requested before content is set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		ViewUtil.setText(rootView, R.id.title, title);

		quantityText = (EditText) rootView.findViewById(R.id.edit_quantity);

		// The field is seeded only on first creation; after recreation it keeps whatever it
		// restored instead of being reset to the argument value.
		if (savedInstanceState == null) {
			ViewUtil.setBDecimal(rootView, R.id.edit_quantity, new BDecimal(getArguments().getString(STATE_QUANTITY)));
			setCurosorToEnd();
		}
		showKbd();
		Button btnOk = (Button) rootView.findViewById(R.id.buttonOk);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A negative entry shows an error toast and leaves the dialog open; zero is
				// accepted.
				if (getQty().below(BDecimal.ZERO)) {
					ViewUtil.toastError(R.string.error_quantity_below_zero);
				} else {
					if (mListener != null) {
						mListener.onDialogPositiveClick(AddRemoveDialogFragment.this);
					}
					hideKbd();
				}
			}
		});

		Button btnCancel = (Button) rootView.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDialogNegativeClick(AddRemoveDialogFragment.this);
				}
				hideKbd();
			}
		});

		Button addQty = (Button) rootView.findViewById(R.id.buttonAdd);
		addQty.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BDecimal qty = getQty();
				qty = qty.add(BigDecimal.ONE);
				setQuantity(qty);
				setCurosorToEnd();
			}
		});

		Button deductQty = (Button) rootView.findViewById(R.id.buttonDeduct);
		deductQty.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BDecimal qty = getQty();
				if (qty.above(BDecimal.ZERO)) {
					// Quantities above zero drop by one but never below zero: 2.5 becomes 1.5, 0.4
					// becomes 0, and a value already at or below zero is written back unchanged.
					if (qty.aboveOrEqual(BDecimal.ONE)) {
						qty = qty.add(new BDecimal(-1));
					} else {
						qty = BDecimal.ZERO;
					}
				}
				setQuantity(qty);
				setCurosorToEnd();
			}
		});

		return rootView;
	}

	/**
	 * Hides the keyboard for the quantity field's window and then dismisses, so each caller also
	 * closes the dialog.
	 */
	private void hideKbd() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(quantityText.getWindowToken(), 0);
		dismiss();
	}

	@SuppressWarnings("deprecation")
	private void showKbd() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void setCurosorToEnd() {
		quantityText.setSelection(quantityText.getText().length());
	}

	/**
	 * Reads through getView, so it works only while the fragment's view exists.
	 */
	public BDecimal getQty() {
		return ViewUtil.getBDecimal(getView(), R.id.edit_quantity);
	}

	public void setQuantity(BDecimal qty) {
		ViewUtil.setBDecimal(getView(), R.id.edit_quantity, qty);
	}
}
