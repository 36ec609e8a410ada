/*
 * Binds the user wizard page to the session's current user, checks the two password entries and
 * stores the new password. render must run before any other method, since it sets the view,
 * activity, model and field references they all use. validatePass turns a PasswordValidator result
 * into an error on one field. save writes the password and active flag and persists them.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz.steps.user;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import app.mode.SessionManager;
import app.model.UserEntity;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.validation.PasswordValidator;
import eu.ralsaren.pantheonra.util.validation.ValidationResult;
import eu.ralsaren.pantheonra.view.IfragmentController;

public class UserPageFragmentController implements IfragmentController {
    protected UserEntity _m;
    private View _v;
    private Fragment _f;
    private Activity _a;
    private TextView password;
    private TextView password2;
    private TextView vat;
    private TextView name;
    private TextView code;

    @Override
    public void render(Fragment frag, View view) {
        _v = view;
        _f = frag;
        _a = _f.getActivity();
        // The model is read once, at render time; save writes to this same object.
        _m = SessionManager.getCurrentUser();

        // The fields are cast to EditText but kept as TextView. Of vat, name and code, only code
        // is used, in validateCode.
        password = (EditText) _v.findViewById(R.id.password);
        password2 = (EditText) _v.findViewById(R.id.password2);
        vat = (EditText) _v.findViewById(R.id.oib);
        name = (EditText) _v.findViewById(R.id.display_name);
        code = (EditText) _v.findViewById(R.id.code);

    }

    protected void clearFields() {
        password.setText("");
        password2.setText("");
    }

    protected void save() {
        // save does not check the passwords itself; it stores whatever the first field holds.
        _m.setPassword(password.getText().toString());

        // Set before saveInTransaction so the active flag and the password are stored in the same
        // save.
        _m.isActive = true;
        _m.saveInTransaction();

        ViewHelper.showShortToast(R.string.password_changed);
    }

        protected boolean validatePass()
    {
        // Text is read from the view by id through ViewHelper, not from the cached fields.
        String pass = ViewHelper.readText(_v, R.id.password);
        String pass2 = ViewHelper.readText(_v, R.id.password2);
        ValidationResult result = PasswordValidator.validate(pass, pass2);
        // Results are checked in order and each failure marks one field and returns false. Any
        // other result, OK included, falls through to clearing both errors and returning true.
        if(result == ValidationResult.PASSWORD_TOO_SHORT) {
            password.setError(_a.getResources().getString(R.string.toast_password_required));
            return false;
        }
        if(result == ValidationResult.PASSWORD_MISMATCH) {
            password2.setError(_a.getResources().getString(R.string.toast_passwords_do_not_match));
            // Emptying the confirmation box makes the user type it again after a mismatch.
            password2.setText("");
            return false;
        }
        if(result == ValidationResult.PASSWORD_REQUIRED) {
            password.setError(_a.getResources().getString(R.string.toast_passwords_is_required));
            return false;
        }
        // Clearing errors on success removes messages left from an earlier failed attempt.
        password.setError(null);
        password2.setError(null);
        return true;
    }

    protected boolean validateCode()
    {
        String text = ViewHelper.readText(_v, R.id.code);
        // An empty code marks the code field and fails; any non-empty text passes.
        if (Format.isEmpty(text))
        {
            code.setError(_a.getResources().getString(R.string.toast_code_required));
            return false;
        }
        return true;
    }

}
