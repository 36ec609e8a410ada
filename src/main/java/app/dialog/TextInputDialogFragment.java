/*
 * Collects one line of text in a dialog with OK and Cancel buttons and reports the outcome to a
 * QuantityDialogListener. newInstance keeps a title and the starting text in the arguments.
 * onAttach picks the listener, and onCreateView fills the field, opens the keyboard and wires four
 * exits: OK, Cancel, the editor's Done or Enter action, and the back key reported by the field.
 * Each exit calls the listener first and only then hides the keyboard and dismisses.
 */
package app.dialog;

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

import app.util.ViewHelper;

public class TextInputDialogFragment extends DialogFragment {
    private ListenerEditText inputField;
    private QuantityDialogListener listener;


    public static TextInputDialogFragment newInstance(String title, String text) {
        TextInputDialogFragment frag = new TextInputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text_input", text);
        frag.setArguments(args);
        return frag;
    }

    private void hideKeyboardAndDismiss() {
        // This uses inputField's window token, so it works only after onCreateView has set the
        // field.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        dismiss();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard straight away, without waiting for the field to take
        // focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public String getInputText() {
        // This reads from the current view. The listeners are called before the dismiss, so they
        // can still read the text here.
        return ViewHelper.readText(getView(), R.id.text_input);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The order is parent fragment, then target fragment, then activity. When none of them
        // implements the interface, attaching throws.
        if(getParentFragment() instanceof QuantityDialogListener)
            listener = (QuantityDialogListener) getParentFragment();
        else if (getTargetFragment() instanceof QuantityDialogListener)
            listener = (QuantityDialogListener) getTargetFragment();
        else if (activity instanceof QuantityDialogListener)
            listener = (QuantityDialogListener) activity;
        else
            throw new ClassCastException(activity.toString() + " must implement IDialogYesNoListenerCompat");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        getDialog().setTitle(title);
        View view = inflater.inflate(R.layout.fragment_text_input_dialog, container);
        // With the title bar removed, the title set above is not shown; the title appears instead
        // as the field's hint.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        inputField = view.findViewById(R.id.text_input);
        if(title != null)
            inputField.setHint(title);
        // The starting text is set only on first creation, so restored text is not overwritten.
        // The cursor goes to the end: for "abc" the selection is 3.
        if(savedInstanceState == null) {
            inputField.setText(getArguments().getString("text_input"));
            inputField.setSelection(inputField.getText().length());
        }
        showKeyboard();

        Button okBtn = view.findViewById(R.id.buttonOk);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onConfirmed(TextInputDialogFragment.this);
                }
                // The keyboard is hidden before the dismiss, because hiding needs the field's
                // window token.
                hideKeyboardAndDismiss();
            }
        });
        Button cancelBtn = view.findViewById(R.id.buttonCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancelled(TextInputDialogFragment.this);
                }
                hideKeyboardAndDismiss();
            }
        });

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (listener != null) {
                        listener.onConfirmed(TextInputDialogFragment.this);
                    }
                    hideKeyboardAndDismiss();
                    // Returning true consumes the action. Other actions return false and keep
                    // their default handling.
                    return true;
                }
                return false;
            }
        });

        inputField.setKeyImeChangeListener(new ListenerEditText.KeyImeChangeListener() {
            @Override
            public void onKey(int keyCode, KeyEvent event) {
                // The back key counts as Cancel, so the listener learns of it and the keyboard is
                // closed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listener != null) {
                        listener.onCancelled(TextInputDialogFragment.this);
                    }
                    hideKeyboardAndDismiss();
                }
            }
        });


        return view;
    }
}
