/*
 * Settings fragment that inflates the fiscal layout, binds the inherited controller to it, and
 * serves as target for the password, PAC and time dialogs, forwarding their results to the
 * controller.
 */
package app.fiscal.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import app.dialog.PasswordDialogFragment;
import app.dialog.QuantityDialogListener;
import app.dialog.TextInputDialogFragment;

import eu.ralsaren.pantheonra.R;

public class FiscalConfigFragment extends BaseFiscalConfigFragment implements TimePickerDialog.OnTimeSetListener, QuantityDialogListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_fiskal_detail, parent, false);
        controller.bind(this, view);
        return view;
    }
    
    @Override
    public void onConfirmed(DialogFragment dialog) {
        // Dialogs are told apart by class, not by request code: a password dialog goes to
        // onPasswordEntered, and a text input dialog is taken as the PAC.
        if (dialog instanceof PasswordDialogFragment) {
            PasswordDialogFragment passwordDialog = (PasswordDialogFragment)dialog;
            String password = passwordDialog.getPassword();
            controller.onPasswordEntered(password);
        } else if (dialog instanceof TextInputDialogFragment) {
            TextInputDialogFragment textDialog = (TextInputDialogFragment)dialog;
            String pac = textDialog.getInputText();
            controller.setPac(pac);
        }
    }
    
    /**
     * Cancel and dismiss change nothing, leaving the fields and settings as they were.
     */
    @Override
    public void onCancelled(DialogFragment dialog) {
        
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
        
    }
    
     /**
      * Forwards the picked time to the controller, which shows and saves it.
      */
     @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        controller.onTimeChanged(view, hourOfDay, minute);
    }
}
