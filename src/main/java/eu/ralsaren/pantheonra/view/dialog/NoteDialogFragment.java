/*
 * Edits a note in a framework dialog, one-line or multi-line depending on an argument, and reports
 * the outcome to a host FullDialogListener found on the target fragment or the activity. OK and
 * the keyboard's Done or Enter confirm; Cancel and Back report the other choice. Each outcome
 * calls the host first and then hideKbd, which closes the keyboard and dismisses, so the host can
 * still read getNote during its callback.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.app.DialogFragment;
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

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.uicomponents.ListenerEditText;
import eu.ralsaren.pantheonra.uicomponents.ListenerEditText.KeyImeChangeListener;
import app.util.ViewHelper;

import app.dialog.FullDialogListener;

public class NoteDialogFragment extends DialogFragment {

	/**
	 * The app.dialog listener of the host: OK reports onConfirm, Cancel and Back report
	 * onOtherChosen.
	 */
	private FullDialogListener mFullListener;

	private ListenerEditText noteText;

	private static final String STATE_TITLE = "title";
	private static final String STATE_NOTE = "note";
	private static final String STATE_MULTILINE = "multiline";

	/**
	 * The multiline flag picks the layout: true inflates fragment_note_dialog, false inflates
	 * fragment_note_dialog2.
	 */
	public static NoteDialogFragment getInstance(String title, String note, boolean multiline) {
		NoteDialogFragment fragment = new NoteDialogFragment();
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
		// A target fragment implementing the listener is preferred over the activity; if neither
		// implements it, attaching throws ClassCastException.
		if (getTargetFragment() instanceof FullDialogListener) {
			mFullListener = (FullDialogListener) getTargetFragment();
		} else {
			if (activity instanceof FullDialogListener) {
				mFullListener = (FullDialogListener) activity;
			} else {
				throw new ClassCastException(activity.toString()
						+ " must implement FullDialogListener");
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String title = getArguments().getString(STATE_TITLE);

		getDialog().setTitle(title);

		View rootView;
		if (getArguments().getBoolean(STATE_MULTILINE)) {
			rootView = inflater.inflate(R.layout.fragment_note_dialog, container);
		} else {
			rootView = inflater.inflate(R.layout.fragment_note_dialog2, container);
		}
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		noteText = (ListenerEditText) rootView.findViewById(R.id.note);

		// The title also serves as the field's hint; with a null title the hint is left as the
		// layout sets it.
		if (title != null) {
			noteText.setHint(title);
		}

		// On first creation the argument note is shown with the cursor at its end; after
		// recreation the field's restored text is kept.
		if (savedInstanceState == null) {
			noteText.setText(getArguments().getString(STATE_NOTE));

			noteText.setSelection(noteText.getText().length());
		}
		showKbd();
		Button btnOk = (Button) rootView.findViewById(R.id.buttonOk);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFullListener != null) {
					mFullListener.onConfirm(NoteDialogFragment.this);
				}
				hideKbd();
			}
		});

		Button btnCancel = (Button) rootView.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFullListener != null) {
					mFullListener.onOtherChosen(NoteDialogFragment.this);
				}
				hideKbd();
			}
		});

		noteText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME action events can arrive without a KeyEvent, so the null check guards
				// getKeyCode. Either Done or Enter confirms and consumes the action; anything else
				// returns false for default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						event != null &&
								event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (mFullListener != null) {
						mFullListener.onConfirm(NoteDialogFragment.this);
					}
					hideKbd();
					return true;
				}
				return false;
			}
		});

		noteText.setKeyImeChangeListener(new KeyImeChangeListener() {
			@Override
			public void onKey(int keyCode, KeyEvent event) {
				// Back, reported by the field's own key listener, counts as a cancel: the host
				// gets onOtherChosen and the dialog closes.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mFullListener != null) {
						mFullListener.onOtherChosen(NoteDialogFragment.this);
					}
					hideKbd();
				}
			}
		}
		);

		return rootView;
	}

	private void hideKbd() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
		dismiss();
	}

	@SuppressWarnings("deprecation")
	private void showKbd() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Reads through getView, so it only works while the dialog's view exists.
	 */
	public String getNote() {
		return ViewHelper.readText(getView(), R.id.note);
	}
}
