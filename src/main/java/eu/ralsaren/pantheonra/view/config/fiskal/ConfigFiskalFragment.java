/*
 * Shows the fiscal settings screen and routes user input to the controller held by the base class.
 * After inflating and rendering the layout, it forwards picked times and confirmed dialog values
 * to that controller. The base class handles the password check on resume and saving on pause.
 */
package eu.ralsaren.pantheonra.view.config.fiskal;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import app.dialog.PasswordDialogFragment;
import app.dialog.QuantityDialogListener;
import app.dialog.TextInputDialogFragment;

public class ConfigFiskalFragment extends ConfigFiskalFragmentBase implements
        TimePickerDialog.OnTimeSetListener,
        QuantityDialogListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_fiskal_detail, container, false);
        applyBottomSystemPadding(rootView);

        _c.render(this, rootView);

        return rootView;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        _c.onTimeSet(view, hourOfDay, minute);
    }

    /**
     * The concrete dialog type decides which value was confirmed: a password dialog's password
     * goes to onPasswordSet, and a text-input dialog's text goes to onPacSet. Confirmations from
     * any other dialog are ignored.
     */
    @Override
    public void onConfirmed(DialogFragment dialog) {
        if (dialog instanceof PasswordDialogFragment) {
            String pass = ((PasswordDialogFragment) dialog).getPassword();
            _c.onPasswordSet(pass);
        } else if (dialog instanceof TextInputDialogFragment) {
            String pac = ((TextInputDialogFragment) dialog).getInputText();
            _c.onPacSet(pac);
        }
    }

    /**
     * Cancelling or dismissing makes no controller call, so an abandoned dialog leaves the value
     * unchanged.
     */
    @Override
    public void onCancelled(DialogFragment dialog) {
        // NOOP
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
        // NOOP
    }
}
