/*
 * Dialog that creates a new cashier-style user and announces it on the default EventBus.
 * onCreateView wires the buttons and captures the logged-in user, whose domain_name the new user
 * inherits. While resumed, a CodeTextWatcher on the code field asks the listener for the next code
 * for a first letter, using User.getNextCode. onPause removes that watcher, so each resume adds
 * exactly one. Add runs isValid, builds a User from the fields, fills in the uid, domain, active
 * flag and the REGISTER group, and commits it. It then posts NewUserCreatedEvent and dismisses the
 * dialog.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz.steps.users;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Group;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.CodeTextWatcher;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.validation.EditTextValidationHelper;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;
import eu.ralsaren.pantheonra.util.validation.ValidationResult;

import org.greenrobot.eventbus.EventBus;

public class NewUserDialogFragment extends DialogFragment {

    private User _m;
    private CodeTextWatcher mWatcher;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fiscalwizz_new_user, container);
        getDialog().setTitle(getString(R.string.title_add_new_user));
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               cancel();
           }
       });

        view.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        // The logged-in user supplies the domain for new users.
        _m = Login.getCurrentUser();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        EditText code = (EditText) getView().findViewById(R.id.code);
        // Added here and removed in onPause, so returning to the dialog does not stack a second
        // watcher on the field.
        mWatcher = CodeTextWatcher.addWatcher(code, listener);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWatcher != null) {
            mWatcher.removeTextWatcher();
        }
    }


    private void cancel() {
        this.dismiss();
    }

    private void save() {
        // On invalid input the dialog stays open with the field errors and the toast from isValid
        // showing.
        if(!isValid()) return;

        User user = new User();
        readFromView(user, getView());
        // These are set after readFromView, so form input never decides the uid, domain or active
        // flag.
        user.user_uid = Format.getNewUid();
        user.domain_name = _m.domain_name;
        user.is_active = true;
        // Each new user is placed in the group looked up by the name REGISTER.
        Group cashiersGroup = Group.queryByName("REGISTER");
        user.getGroups().add(cashiersGroup);
        user.saveAndCommit();

        // Posted only after saveAndCommit returns, and before the dialog is dismissed.
        EventBus.getDefault().post(new NewUserCreatedEvent(user));
        this.dismiss();
    }


    /**
     * Given the first letter typed into the code field, returns the code that User.getNextCode
     * proposes for it.
     */
    private CodeTextWatcher.ITextChangedListener listener = new CodeTextWatcher.ITextChangedListener() {
        @Override
        public String textChanged(char firstLetter) {
            return User.getNextCode(firstLetter);
        }
    };

    private boolean isValid() {
        View _v = getView();
        // Without a view there is nothing to check, so this returns false without a toast.
        if(_v == null) return false;

        // result flags
        boolean usernameValid;
        boolean vatValid = false;
        boolean vatDuplicationValid;
        boolean codeValid;
        boolean displaynameValid;
        boolean passwordValid;

        // controls
        String userName = ViewUtil.getText(_v, R.id.user_name);
        EditText userNameText = (EditText) _v.findViewById(R.id.user_name);
        EditText displayNameText = (EditText) _v.findViewById(R.id.display_name);
        EditText oibText = (EditText) _v.findViewById(R.id.oib);
        EditText passwordText = (EditText) _v.findViewById(R.id.password);
        EditText codeText = (EditText) _v.findViewById(R.id.code);

        //region Username dup test
        usernameValid = true;
        // Any existing user with the same normalized username is rejected.
        User existingUser = User.getByUsernameNormalized(userName);
        // Only a taken name fails here; an empty name is not rejected by this check.
        if (existingUser != null) {
            userNameText.setError(getString(R.string.toast_username_already_used));
            usernameValid = false;
        }
        //endregion

        //region vat validation
        boolean vatRequiredCheck = EditTextValidationHelper.validate(oibText) == ValidationResult.OK;
        vatValid = false;
        vatDuplicationValid = false;

        if (vatRequiredCheck) {
            // TaxValidator gets the country code from AppSettings and the flag true.
            TaxValidator taxValidator = new TaxValidator(AppSettings.getCountry().getCode(), true);
            vatValid = taxValidator.validate(oibText.getText().toString());
            if (!vatValid) {
                oibText.setError(getString(R.string.toast_tax_number_not_valid));
            }
        }

        if(vatRequiredCheck && vatValid)
        {
            // The number counts as unused only when queryOibCount returns exactly 0.
            vatDuplicationValid = User.queryOibCount(oibText.getText().toString(), null) == 0L;
            if (!vatDuplicationValid) {
                oibText.setError(getString(R.string.toast_tax_number_duplicate_warning));
            }
        }

        // The error is cleared only when all three stages pass, so a message from an earlier
        // attempt stays until the number is fully accepted.
        if(vatRequiredCheck && vatValid && vatDuplicationValid)
        {
            oibText.setError(null);
        }
        //endregion

        //region code tests
        {
            // Only whether the helper returns OK is kept; this method sets no message for code,
            // display name or password.
            ValidationResult result = EditTextValidationHelper.validate(codeText);
            codeValid = result == ValidationResult.OK;
        }
        //endregion

        //region display name tests
        {
            ValidationResult result = EditTextValidationHelper.validate(displayNameText);
            displaynameValid = result == ValidationResult.OK;
        }
        //endregion

        //region password test
        {
            ValidationResult resultPass = EditTextValidationHelper.validatePasswordField(passwordText);
            passwordValid = resultPass == ValidationResult.OK;
        }
        //endregion

        boolean valid = usernameValid && codeValid && displaynameValid && passwordValid && vatValid && vatDuplicationValid;
        if (!valid) {
            ViewUtil.toastError(R.string.toast_error_fix_errors_before_continue);
        }
        return valid;
    }

    private void readFromView(User user, View view) {
        // A null user is ignored and nothing is read.
        if(user == null) return;
        user.setUserName(ViewUtil.getText(view, R.id.user_name));
        user.code = ViewUtil.getText(view, R.id.code);
        user.display_name = ViewUtil.getText(view, R.id.display_name);
        user.oib = ViewUtil.getText(view, R.id.oib);
        String password = ViewUtil.getText(view, R.id.password);
        // An empty password is not set, so the User keeps whatever password it had on
        // construction.
        if(!Format.isEmpty(password)) {
            user.setPassword(password);
        }
    }

    /**
     * Posted on the default EventBus carrying the user that was just committed.
     */
    public static class NewUserCreatedEvent
    {
        public User user;

        public NewUserCreatedEvent(User user) {
            this.user = user;
        }
    }
}
