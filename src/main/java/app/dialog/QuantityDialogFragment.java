/*
 * Edits a quantity in a numeric text field with plus and minus buttons, starting from the value
 * passed to newInstance. The field's text is the only state: getQuantity parses it, setQuantity
 * writes it back through ViewHelper, and every button reads, adjusts and rewrites that text. OK
 * rejects a negative value with a toast; otherwise OK, like Cancel, notifies the
 * QuantityDialogListener chosen in onAttach, then hides the soft keyboard and dismisses.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import eu.ralsaren.pantheonra.R;

import java.math.BigDecimal;

import app.money.Money;
import app.util.ViewHelper;

public class QuantityDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Receives the confirm and cancel callbacks; it is set in onAttach.
     */
    private QuantityDialogListener listener;
    /**
     * Used for cursor moves and as the window token source when hiding the keyboard. It is
     * assigned in onCreateView before any of these run.
     */
    private EditText quantityField;

    public QuantityDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public static QuantityDialogFragment newInstance(
            String title,
            Money quantity
    ) {
        QuantityDialogFragment frag = new QuantityDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        // Stored as plain text without an exponent so onCreateView can rebuild it with new
        // Money(String). The quantity must not be null, since toPlainString is called on it.
        args.putString("quantity", quantity.toPlainString());

        frag.setArguments(args);
        return frag;
    }

    /**
     * The keyboard is hidden before dismiss, using the field's window token while the dialog
     * window still exists.
     */
    private void hideKeyboardAndDismiss() {
        InputMethodManager mgr = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(quantityField.getWindowToken(), 0);
        dismiss();
    }

    private void moveCursorToEnd() {
        // Move cursor to the end of input
        quantityField.setSelection(quantityField.getText().length());
    }

    /**
     * This toggles rather than shows, so a second call would hide the keyboard again; onCreateView
     * calls it once per view creation.
     */
    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onAttach(Activity activity) {   
        super.onAttach(activity);
        // The listener is what getTargetFragment() returns if it implements the interface, else the activity.
        // Otherwise attaching fails with ClassCastException.
        if(getTargetFragment() instanceof QuantityDialogListener){
            this.listener = (QuantityDialogListener) getTargetFragment();        
        } else if(activity instanceof QuantityDialogListener){
            this.listener = (QuantityDialogListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement IDialogYesNoListener");
        }
    }

    /**
     * Reads the field's text at call time, so it needs the view to exist.
     */
    public Money getQuantity(){
        return ViewHelper.readBigDecimal(getView(), R.id.edit_quantity);
    }

    /**
     * Replaces the field's text with the given value.
     */
    public void setQuantity(Money quantity){
        ViewHelper.setNumberText(getView(), R.id.edit_quantity, quantity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        // Inflate view from layout
        View view = inflater.inflate(R.layout.fragment_add_remove_dialog_fragment, container);
        Dialog dialog = getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ViewHelper.setTextById(view, R.id.title, title);
        // setup input field and open keyboard
        quantityField = (EditText) view.findViewById(R.id.edit_quantity);
        // The argument value is written only on first creation; after recreation the EditText
        // keeps its restored text, which this write would replace.
        if(savedInstanceState == null){
            ViewHelper.setNumberText(view, R.id.edit_quantity,
                    new Money(getArguments().getString("quantity")));
            moveCursorToEnd();
        }
        toggleKeyboard();

        Button ok = (Button) view.findViewById(R.id.buttonOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero is accepted; only a value below zero keeps the dialog open.
                if(getQuantity().lessThan(Money.ZERO)){
                    ViewHelper.showShortToastById(R.string.error_quantity_below_zero);
                } else {
                    if (listener != null) {
                        listener.onConfirmed(QuantityDialogFragment.this);
                    }
                    hideKeyboardAndDismiss();
                }
            }
        });

        Button cancel = (Button) view.findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancelled(QuantityDialogFragment.this);
                }
                hideKeyboardAndDismiss();
            }
        });

        Button plus = (Button) view.findViewById(R.id.buttonAdd);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds one to the typed value, e.g. 2.5 becomes 3.5.
                Money q = getQuantity().add(BigDecimal.ONE);
                setQuantity(q);
                moveCursorToEnd();
            }
        });

        Button minus = (Button) view.findViewById(R.id.buttonDeduct);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Money q = getQuantity();
                // A value of at least one drops by one (3.5 becomes 2.5), a value between zero and
                // one goes to zero (0.4 becomes 0), and zero or a negative value is left
                // unchanged.
                if(q.greaterThan(Money.ZERO) && q.greaterThanOrEqual(Money.ONE)){
                    q = q.add(new Money(-1));
                } else if(q.greaterThan(Money.ZERO)) {
                    q = Money.ZERO;
                }
                setQuantity(q);
                moveCursorToEnd();
            }
        });

        return view;
    }

}
