/*
 * Shows a text-entry dialog whose title and starting text come from its arguments, and reports the
 * user's choice to a listener taken from the target fragment or the host activity. OK, Done or
 * Enter counts as the positive answer, and Cancel or Back counts as the negative one. Every path
 * calls the listener first and then hideKbd, which closes the keyboard and dismisses the dialog. A
 * listener reads the entered text through getTextInput.
 */
package eu.ralsaren.pantheonra.view.dialog;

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

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.uicomponents.ListenerEditText;
import eu.ralsaren.pantheonra.util.ViewUtil;

public class TextInputDialogFragmentCompat extends DialogFragment {

    /**
     * Keys for the arguments bundle written in getInstance and read in onCreateView; no code here
     * puts them into saved instance state.
     */
    private static final String STATE_TEXT_INPUT = "text_input";
    private static final String STATE_TITLE = "title";

    // Use this instance of the interface to deliver action events
    private IDialogYesNoListenerCompat mListener;

    /**
     * Kept so hideKbd can use this field's window token and the listeners below can be attached to
     * it.
     */
    private ListenerEditText textInputText;

    /**
     * A null title leaves the field's hint unset, because onCreateView checks it before calling
     * setHint.
     */
    public static TextInputDialogFragmentCompat getInstance(String title, String note) {
        TextInputDialogFragmentCompat dialog = new TextInputDialogFragmentCompat();
        Bundle arg = new Bundle();
        arg.putString(STATE_TITLE, title);
        arg.putString(STATE_TEXT_INPUT, note);
        dialog.setArguments(arg);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment takes priority over the host activity. If neither implements the
        // interface, attaching fails with ClassCastException.
        if (getTargetFragment() instanceof IDialogYesNoListenerCompat) {
            mListener = (IDialogYesNoListenerCompat) getTargetFragment();
        } else {
            // Verify that the host activity implements the callback interface
            if (activity instanceof IDialogYesNoListenerCompat) {
                // Use the host activity as the listener
                mListener = (IDialogYesNoListenerCompat) activity;
            } else {
                // Throw an exception cause the host activity does not implement the interface
                throw new ClassCastException(activity.toString() + " must implement IDialogYesNoListenerCompat");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same title is also set as the field's hint below, so it stays visible after the
        // system title bar is turned off.
        String title = getArguments().getString(STATE_TITLE);
        getDialog().setTitle(title);

        View rootView = inflater.inflate(R.layout.fragment_text_input_dialog, container);

        /** Turning off title of system Dialog */
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        textInputText = (ListenerEditText) rootView.findViewById(R.id.text_input);

        if (title != null) {
            textInputText.setHint(title);
        }

        // This runs only on first creation: it fills in the note and places the cursor after its
        // last character, so a 5-character note gets selection 5. On recreation the step is
        // skipped, and the field keeps the text that state restoration gave it.
        if (savedInstanceState == null) {
            textInputText.setText(getArguments().getString(STATE_TEXT_INPUT));
            textInputText.setSelection(textInputText.getText().length());
        }

        showKbd();

        // Set up buttons' click listeners
        Button btnOk = (Button) rootView.findViewById(R.id.buttonOk);
        // The listener is called before hideKbd dismisses the dialog, so the view still exists and
        // getTextInput can read it during the callback.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Send the positive button event back to the listener
                    mListener.onDialogPositiveClick(TextInputDialogFragmentCompat.this);
                }
                hideKbd();
            }
        });

        Button btnCancel = (Button) rootView.findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Send the negative button event back to the listener
                    mListener.onDialogNegativeClick(TextInputDialogFragmentCompat.this);
                }
                hideKbd();
            }
        });

        textInputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // This handles the IME Done action and a hardware Enter key. Enter arrives as a
                // down event and then an up event, and only the down event (or a null event)
                // confirms, so one press confirms once. The up event is still reported as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (mListener != null) {
                            // Send the positive button event back to the listener
                            mListener.onDialogPositiveClick(TextInputDialogFragmentCompat.this);
                        }
                        hideKbd();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // The custom field reports Back through its key listener, and Back is treated like Cancel.
        textInputText.setKeyImeChangeListener(new ListenerEditText.KeyImeChangeListener() {
            @Override
            public void onKey(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mListener != null) {
                        // Send the negative button event back to the listener
                        mListener.onDialogNegativeClick(TextInputDialogFragmentCompat.this);
                    }
                    hideKbd();
                }
            }
        });

        return rootView;
    }

    /**
     * Hides the soft keyboard using the field's window token and then dismisses the dialog. It
     * needs an attached activity, because it calls getActivity.
     */
    private void hideKbd() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textInputText.getWindowToken(), 0);
        dismiss();
    }

    private void showKbd() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Works from the fragment's current view, which is why each callback above runs before hideKbd
     * dismisses the dialog.
     */
    public String getTextInput() {
        return ViewUtil.getText(getView(), R.id.text_input);
    }

}
