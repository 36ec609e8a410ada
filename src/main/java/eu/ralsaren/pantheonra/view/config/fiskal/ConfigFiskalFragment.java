package eu.ralsaren.pantheonra.view.config.fiskal;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.dialog.PasswordDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.TextInputDialogFragmentCompat;

public class ConfigFiskalFragment extends ConfigFiskalFragmentBase implements
        TimePickerDialog.OnTimeSetListener,
        IDialogYesNoListenerCompat {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_fiskal_detail, container, false);
        applyBottomSystemPadding(rootView);

        // The controller comes from the base class and lives as long as the fragment, so it is
        // re-rendered into every newly inflated view.
        _c.render(this, rootView);

        return rootView;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        _c.onTimeSet(view, hourOfDay, minute);
    }

    /**
     * Positive clicks are routed by dialog type. A password dialog sets the password, a text input
     * dialog sets the PAC, and any other dialog is ignored.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (dialog instanceof PasswordDialogFragmentCompat) {
            String pass = ((PasswordDialogFragmentCompat) dialog).getPassword();
            _c.onPasswordSet(pass);
        } else if (dialog instanceof TextInputDialogFragmentCompat) {
            String pac = ((TextInputDialogFragmentCompat) dialog).getTextInput();
            _c.onPacSet(pac);
        }
    }

    /**
     * Dismissing a dialog leaves the stored values unchanged.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // NOOP
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
        // NOOP
    }
}
