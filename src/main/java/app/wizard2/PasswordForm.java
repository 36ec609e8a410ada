/*
 * Manages the password and confirmation fields of a wizard page for the logged-in user. bind must
 * be called first: it captures the host activity, the current user and the two fields. isValid
 * checks the pair through PasswordValidator and marks the failing field with an error message.
 * submitPassword stores the password on the user, marks the user active, persists the user and
 * shows a toast.
 */
package app.wizard2;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.entity.User;
import license.LoginManager;
import app.util.UiUtil;
import app.validation.PasswordValidator;
import app.validation.ValidationResult;

import eu.ralsaren.pantheonra.R;

public class PasswordForm {

   
    /**
     * These fields are assigned in bind, so clearFields, isValid and submitPassword must only be
     * called after bind.
     */
    private TextView passwordField, passwordConfirmField;
  
    protected User account;
    private View rootView;
    private Activity activity;
    private Fragment fragment;

    protected void clearFields() {
        passwordField.setText("");
        passwordConfirmField.setText("");
    }

    public void bind(Fragment fragment, View view) {

        this.rootView = view;
        this.fragment = fragment;
        // The activity is captured at bind time and later used to look up the error strings in
        // isValid.
        activity = this.fragment.getActivity();
        this.account = LoginManager.getCurrentUser();
        passwordField = (EditText) rootView.findViewById(R.id.password);
        passwordConfirmField = (EditText) rootView.findViewById(R.id.password2);

        EditText oib = (EditText) rootView.findViewById(R.id.oib);
        EditText name = (EditText) rootView.findViewById(R.id.display_name);
        EditText code = (EditText) rootView.findViewById(R.id.code);
    }


    protected void submitPassword() {
        // Takes the field's current text as is, without validating it.
        account.setPassword(passwordField.getText().toString());
        account.isActive = true;
        account.persist();
        UiUtil.showShortToast(R.string.password_changed);
    }


    protected boolean isValid() {
        ValidationResult result = PasswordValidator.validatePasswordMatch(UiUtil.readNonEmptyTextFromView(rootView, R.id.password),
                UiUtil.readNonEmptyTextFromView(rootView, R.id.password2));

        // Each failure result puts one message on one field. On a mismatch the confirmation field
        // is also emptied so it has to be retyped. Any other result clears both error marks and
        // returns true.
        if (result == ValidationResult.PASSWORD_TOO_SHORT) {
            passwordField.setError(activity.getResources().getString(R.string.toast_password_required));
                    return false;
        } else if (result == ValidationResult.PASSWORD_MISMATCH) {
            passwordConfirmField.setError(activity.getResources().getString(R.string.toast_passwords_do_not_match));
            passwordConfirmField.setText("");
            return false;
        } else if (result == ValidationResult.PASSWORD_REQUIRED) {
            passwordField.setError(activity.getResources().getString(R.string.toast_passwords_is_required));
            return false;
        } else {
            passwordField.setError(null);
            passwordConfirmField.setError(null);
            return true;
        }
    }
}
