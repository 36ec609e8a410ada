/*
 * A dialog for editing one text note, in a multi-line or a single-line layout picked by a creation
 * argument. getInstance packs the title, the starting note and the layout flag into the arguments,
 * and onCreateView reads them back, fills the field and opens the soft keyboard. OK, Cancel, the
 * IME Done/Enter action and Back each notify the listener chosen in onAttach, then hide the
 * keyboard and dismiss. The listener is called before hideKbd dismisses, so a positive-click
 * handler can still read the entered text through getNote.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.uicomponents.ListenerEditText;
import eu.ralsaren.pantheonra.uicomponents.ListenerEditText.KeyImeChange;
import eu.ralsaren.pantheonra.util.ViewUtil;

public class NoteDialogFragmentCompat extends DialogFragment {
	private static final String STATE_TITLE = "title";
	private static final String STATE_NOTE = "note";
	private static final String STATE_MULTILINE = "multiline";
	/**
	 * Set in onAttach, preferring the target fragment over the host activity.
	 */
	private IDialogYesNoListenerCompat mListener;
	private ListenerEditText noteText;

	/**
	 * Values go into the arguments bundle rather than fields, so they are still there when the
	 * system recreates the fragment; the title is also used as the field hint.
	 */
	public static NoteDialogFragmentCompat getInstance(String title, String note,
			boolean multiline) {
		NoteDialogFragmentCompat fragment = new NoteDialogFragmentCompat();
		Bundle arg = new Bundle();
		arg.putString(STATE_TITLE, title);
		arg.putString(STATE_NOTE, note);
		arg.putBoolean(STATE_MULTILINE, multiline);
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		if (getTargetFragment() instanceof IDialogYesNoListenerCompat) {
			mListener = (IDialogYesNoListenerCompat) getTargetFragment();
		} else if (activity instanceof IDialogYesNoListenerCompat) {
			mListener = (IDialogYesNoListenerCompat) activity;
		} else {
			// Activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement IDialogYesNoListenerCompat");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String title = getArguments().getString(NoteDialogFragmentCompat.STATE_TITLE);
		getDialog().setTitle(title);
		View rootView;
		if (getArguments().getBoolean(STATE_MULTILINE)) {
			rootView = inflater.inflate(R.layout.fragment_note_dialog,
					container);
		} else {
			rootView = inflater.inflate(R.layout.fragment_note_dialog2,
					container);
		}
		// Removes the dialog's title bar; the title text is reused as the field hint below.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		noteText = (ListenerEditText) rootView.findViewById(R.id.note);
		if (title != null) {
			noteText.setHint(title);
		}
		// Only on first creation: after recreation the field restores its own text, which setting
		// the argument again would overwrite. The cursor goes to the end, so for "abc" the
		// selection is 3.
		if (savedInstanceState == null) {
			noteText.setText(getArguments().getString(STATE_NOTE));
			noteText.setSelection(noteText.getText().length());
		}
		showKbd();

		Button btnOk = (Button) rootView.findViewById(R.id.buttonOk);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDialogPositiveClick(NoteDialogFragmentCompat.this);
				}
				hideKbd();
			}
		});
		Button btnCancel = (Button) rootView.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDialogNegativeClick(NoteDialogFragmentCompat.this);
				}
				hideKbd();
			}
		});
		noteText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The event is null for plain IME actions, hence the check; Done and a hardware
				// Enter both confirm, and returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (mListener != null) {
						mListener.onDialogPositiveClick(NoteDialogFragmentCompat.this);
					}
					hideKbd();
					return true;
				}
				return false;
			}
		});
		noteText.setKeyImeChangeListener(new KeyImeChange() {
			@Override
			public void onKeyIme(int keyCode, KeyEvent event) {
				// Back pressed while the keyboard is up is treated like Cancel.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mListener != null) {
						mListener.onDialogNegativeClick(NoteDialogFragmentCompat.this);
					}
					hideKbd();
				}
			}
		});
		return rootView;
	}

	/**
	 * Every close path ends here: the keyboard is hidden using the note field's window token, then
	 * the dialog is dismissed.
	 */
	private void hideKbd() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
		dismiss();
	}

	/**
	 * toggleSoftInput flips the keyboard's current state, so it opens only if the keyboard is
	 * hidden at that moment.
	 */
	private void showKbd() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
	}

	/**
	 * Reads through getView, so it returns the text only while the dialog's view still exists.
	 */
	public String getNote() {
		return ViewUtil.getText(getView(), R.id.note);
	}
}
