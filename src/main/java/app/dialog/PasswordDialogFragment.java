/*
 * Asks for a password in a dialog whose field is prefilled from the arguments and uses the title
 * as hint, and raises the soft keyboard on creation. OK, the IME done action or Enter confirm; the
 * cancel button or back key cancel. Each of these paths reports to a QuantityDialogListener when
 * the target fragment or activity implements one, then hides the keyboard and dismisses.
 * getPassword reads the field's current text.
 */
package app.dialog;

import eu.ralsaren.pantheonra.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.uicomponents.ListenerEditText;
import eu.ralsaren.pantheonra.uicomponents.ListenerEditText.KeyImeChangeListener;
import app.util.ViewHelper;

/**
 * Dialog to read a password.
 */
public class PasswordDialogFragment extends DialogFragment {
	
	/**
	 * Null when neither the target fragment nor the activity implements QuantityDialogListener, so
	 * every callback is guarded.
	 */
	private QuantityDialogListener listener;
	private ListenerEditText passwordField;

	/**
	 * Creates a new instance of this class
	 * 
	 * @param title
	 * @param password
	 * @param cancelable
	 * @return
	 */
	public static PasswordDialogFragment newInstance(String title, String password, boolean cancelable) {
		PasswordDialogFragment frag = new PasswordDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("password", password);
		frag.setArguments(args);
		// The fragment's cancelable flag decides whether back or an outside touch may close the
		// dialog.
		frag.setCancelable(cancelable);
		return frag;
	}

	private void hideKeyboardAndDismiss() {
		InputMethodManager imm = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the field's window token, so it has to run before dismiss while the field is still
		// attached.
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		dismiss();
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)
		getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard without the user first touching the field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getTargetFragment() instanceof QuantityDialogListener)
			listener = (QuantityDialogListener) getTargetFragment();
		else if (activity instanceof QuantityDialogListener)
			listener = (QuantityDialogListener) activity;
		else
			listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		getDialog().setTitle(title);
		View view = inflater.inflate(R.layout.dialog_password, container);
		// request a window without the title
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		passwordField = (ListenerEditText) view.findViewById(R.id.passwordField);
		if (title != null) passwordField.setHint(title);
		// On recreation the field restores its own text, so the argument password is applied only
		// on first creation, with the cursor placed at its end.
		if (savedInstanceState == null) {
			passwordField.setText(getArguments().getString("password"));
			passwordField.setSelection(passwordField.getText().length());
		}
		showKeyboard();

		// OK listener
		Button okButton = (Button) view.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onConfirmed(PasswordDialogFragment.this);
				hideKeyboardAndDismiss();
			}
		});
		// Cancel listener
		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancelled(PasswordDialogFragment.this);
				hideKeyboardAndDismiss();
			}
		});
		passwordField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The event is null for plain IME actions, so Enter is checked only when an event
				// is present.
				if (actionId == EditorInfo.IME_ACTION_DONE || event != null &&
						(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (listener != null)
						listener.onConfirmed(PasswordDialogFragment.this);
					hideKeyboardAndDismiss();
					return true; // consume.
				}
				return false; 
			}
		});
		passwordField.setKeyImeChangeListener(new KeyImeChangeListener() {

			@Override
			public void onKey(int keyCode, KeyEvent event) {
				// Back pressed while the field has focus cancels the same way as the cancel
				// button.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (listener != null)
						listener.onCancelled(PasswordDialogFragment.this);
					hideKeyboardAndDismiss();
				}
			}
		});
		
		return view;
	}

	public String getPassword() {
		return ViewHelper.readText(getView(), R.id.passwordField);
	}
	
}
