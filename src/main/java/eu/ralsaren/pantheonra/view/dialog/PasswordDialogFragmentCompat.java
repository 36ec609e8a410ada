/*
 * Shows a dialog with a single text field, prefilled from the arguments, and reports OK or cancel
 * to a listener chosen in onAttach. The soft keyboard is forced open when the view is created and
 * hidden on each close path: OK, Cancel, the editor's Done or Enter action, the back key in the
 * field, and a cancel of the dialog itself. The listener reads the entered text through
 * getPassword before the dialog is dismissed.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.app.Dialog;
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

public class PasswordDialogFragmentCompat extends DialogFragment {

    private static final String STATE_PASSWORD = "password";
    private static final String STATE_TITLE = "title";
    private IDialogYesNoListenerCompat mListener;
    private ListenerEditText passwordText;

    /**
     * The note becomes the field's initial text and the title its hint.
     */
    public static PasswordDialogFragmentCompat getInstance(String title, String note, boolean multiline) {
        PasswordDialogFragmentCompat fragment = new PasswordDialogFragmentCompat();
        Bundle arg = new Bundle();
        arg.putString(STATE_TITLE, title);
        arg.putString(STATE_PASSWORD, note);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Instantiate the IDialogYesNoListener so we can send events to the host
        if (getTargetFragment() instanceof IDialogYesNoListenerCompat) {
            mListener = (IDialogYesNoListenerCompat) getTargetFragment();
        } else if (activity instanceof IDialogYesNoListenerCompat) {
            mListener = (IDialogYesNoListenerCompat) activity;
        }
        else {
            mListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A cancel from the dialog itself (touch outside or back) hides the keyboard first.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void cancel() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // passwordText is set in onCreateView, so this cancel relies on the view having
                // been created.
                imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                super.cancel();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String title = getArguments().getString(STATE_TITLE);
        // The title is set and the title bar then removed, so it appears only as the field's hint;
        // requestFeature has to run before the window's content is set, which the fragment does
        // after this method returns.
        getDialog().setTitle(title);
        View rootView = inflater.inflate(R.layout.fragment_password_dialog, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        passwordText = (ListenerEditText) rootView.findViewById(R.id.password);
        if (title != null) {
            passwordText.setHint(title);
        }
        // Prefills only on first creation, with the cursor at the end; after recreation the field
        // keeps its restored text.
        if (savedInstanceState == null) {
            passwordText.setText(getArguments().getString(STATE_PASSWORD));
            passwordText.setSelection(passwordText.getText().length());
        }
        // Forces the keyboard open, since the field is the dialog's only input.
        showKbd();
        Button btnOk = (Button) rootView.findViewById(R.id.buttonOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before hideKbd dismisses, so getPassword still finds the view.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(PasswordDialogFragmentCompat.this);
                }

                hideKbd();
            }
        });


        Button btnCancel = (Button) rootView.findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(PasswordDialogFragmentCompat.this);
                }

                hideKbd();
            }
        });

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done from the keyboard or an Enter key event both confirm; returning true
                // consumes the action.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if (mListener != null) {
                        mListener.onDialogPositiveClick(PasswordDialogFragmentCompat.this);
                    }

                    hideKbd();
                    return true;
                }
                return false;
            }
        });

        ListenerEditText.KeyImeChangeListener ker = new ListenerEditText.KeyImeChangeListener() {
            @Override
            public void onKey(int keyCode, KeyEvent event) {
                // Back pressed while the field has focus counts as a cancel, the same as the
                // Cancel button.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mListener != null) {
                        mListener.onDialogNegativeClick(PasswordDialogFragmentCompat.this);
                    }
                    hideKbd();
                }
            }
        };
        passwordText.setKeyImeChangeListener(ker);

        return rootView;
    }

    /**
     * The button, editor and field back-key close paths go through here, so the keyboard is
     * hidden before the dialog is dismissed; a dialog cancel hides it in the dialog's cancel().
     */
    private void hideKbd(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
        dismiss();
    }

    /**
     * SHOW_FORCED opens the keyboard even though the field has not asked for it.
     */
    private void showKbd(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Reads the field through the fragment's view, so callers ask before the dialog is dismissed.
     */
    public String getPassword() {
        return ViewUtil.getText(getView(), R.id.password);
    }

}
