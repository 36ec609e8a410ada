/*
 * Runs a dialog that collects a new user's login, display name, OIB, code and password, checks
 * them against the form and the database, and saves a new UserEntity. The activate button calls
 * submit, which validates, fills the entity, adds the REGISTER group, saves, posts a
 * UserCreatedEvent on the default EventBus and dismisses. The session user is read in onCreateView
 * and supplies the domain, so submit relies on that setup having run. While the dialog is resumed,
 * typing in the code field goes through charMapper.
 */
package app.newuser;

import app.model.UserEntity;
import app.model.UserGroup;

import app.util.ViewHelper;
import app.util.CharFormatWatcher;
import eu.ralsaren.pantheonra.util.Format;

import app.config.AppSettings;
import app.mode.SessionManager;

import app.validation.FieldValidator;
import app.validation.CountryValidator;
import app.validation.ValidationResult;

import eu.ralsaren.pantheonra.R;

import org.greenrobot.eventbus.EventBus;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Dialog for creating a new user.
 */
public class NewUserDialogFragment extends DialogFragment {

    /** Current session user. */
    private UserEntity editingUser;

    /**
     * Attached in onResume and detached in onPause, so a watcher exists for each resumed period
     * and none stays attached while paused.
     */
    private CharFormatWatcher inputWatcher;

    private CharFormatWatcher.CharConverter charMapper = new CharFormatWatcher.CharConverter() {
        @Override
        public String convert(char c) {

            // Each typed character is replaced by the string UserEntity.generateUid returns for
            // it.
            return UserEntity.generateUid(c);
        }
    };

    private void dismissDialog() {

        dismiss();
    }

    /**
     * @return true if all inputs are valid.
     */
    private boolean validateInputs() {
        // Before onCreateView has returned a view there are no fields to read, so the form counts
        // as invalid.
        View dlgLayout = getView();
        if (dlgLayout == null) {
            return false;
        }

        // Collect inputs, validate and show errors:
        String username = ViewHelper.readText(dlgLayout, R.id.user_id);
        EditText editUserName = (EditText) dlgLayout.findViewById(R.id.user_id);
        EditText editDisplayName = (EditText) dlgLayout.findViewById(R.id.display_name);
        EditText editOib = (EditText) dlgLayout.findViewById(R.id.oib);
        EditText editPassword1 = (EditText) dlgLayout.findViewById(R.id.password2);
        EditText editUserCode = (EditText) dlgLayout.findViewById(R.id.user_code);

        // Evaluate input fields:

        // Check if user exists in database
        UserEntity user = UserEntity.findByUsername(username);
        // Any existing user with this name blocks saving.
        boolean usernameIsOk = user == null;
        if (!usernameIsOk) {
            editUserName.setError(getString(R.string.text_login_exists));
        }

        // The country check and the uniqueness query run only after this required-field check
        // passes; for an empty OIB both are skipped, isOibOk stays false and the whole form fails.
        ValidationResult okWrong = FieldValidator.validateRequired(editOib);
        boolean isOibSyntaxOk = okWrong == ValidationResult.OK;

        // Validate OIB for the configured country:
        boolean isOibOk = false;

        if (isOibSyntaxOk) {
            isOibOk = (new CountryValidator(AppSettings.getCountry()))
                    .isValid(editOib.getText().toString());
            if (!isOibOk) {
                editOib.setError(getString(R.string.oib_invalid));
            }
        }

        // Check if OIB exists in database
        boolean isOibUnique = false;
        if (isOibSyntaxOk && isOibOk) {

            // Any stored user counted with the same OIB makes this false.
            isOibUnique = (UserEntity.countByOib(editOib.getText().toString(), null) == 0);
            if (!isOibUnique) {
                editOib.setError(getString(R.string.oib_exists));
            }
        }

        // The OIB error is cleared only when all three OIB checks pass, so an earlier message
        // stays until the input is corrected.
        if (isOibSyntaxOk && isOibOk && isOibUnique) {
            editOib.setError(null);
        }

        boolean isCodeOk = FieldValidator.validateRequired(editUserCode) == ValidationResult.OK;
        boolean isDisplayNameOk = FieldValidator.validateRequired(editDisplayName) == ValidationResult.OK;
        boolean isPasswordOk = FieldValidator.validatePassword(editPassword1) == ValidationResult.OK;

        // All checks run before this line instead of stopping at the first failure, so the
        // username and OIB errors can both be set in one pass; the OIB required-field check is
        // covered because isOibOk stays false when it fails.
        boolean allOk = usernameIsOk && isCodeOk && isDisplayNameOk && isPasswordOk
                && isOibOk && isOibUnique;

        if (!allOk) {
            ViewHelper.showShortToastById(R.string.user_registration_wrong_input);
        }

        return allOk;
    }

    /**
     * Read inputs and fill the fields of User object.
     */
    private void fillUser(UserEntity user, View dlg) {

        if (user == null) {
            return;
        }

        // Collect inputs:
        user.setUsername(ViewHelper.readText(dlg, R.id.user_id));
        user.code = ViewHelper.readText(dlg, R.id.user_code);
        user.displayName = ViewHelper.readText(dlg, R.id.display_name);
        user.oib = ViewHelper.readText(dlg, R.id.oib);

        String password = ViewHelper.readText(dlg, R.id.password2);
        // An empty password field leaves the entity's password unset instead of setting an empty
        // one.
        if (!Format.isEmpty(password)) {
            user.setPassword(password);
        }
    }

    private void submit() {

        if (!validateInputs()) {
            return;
        }

        UserEntity user = new UserEntity();

        fillUser(user, getView());

        user.userUid = Format.getNewUid();

        // newly created users will have the same domain as the current user
        user.domainName = editingUser.domainName;
        user.isActive = true;

        UserGroup ug = UserGroup.findByName("REGISTER");
        // The group is looked up by name on each submit and added before saving, so the membership
        // is saved with the user.
        user.getGroups().add(ug);
        user.saveInTransaction();

        // Send event to view controller:
        UserCreatedEvent newRecordEvent = new UserCreatedEvent(user);
        // Posted only after saveInTransaction, so a subscriber that reloads users from the
        // database sees the new record.
        EventBus.getDefault().post(newRecordEvent);

        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dlgLayout = inflater.inflate(R.layout.dlg_new_user, container);
        getDialog().setTitle(getString(R.string.title_new_user));

        dlgLayout.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        dlgLayout.findViewById(R.id.activate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        editingUser = SessionManager.getCurrentUser();
        return dlgLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (inputWatcher != null) {
            inputWatcher.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView is set here because onResume follows onCreateView; the new watcher takes the
        // place of the one detached in the last onPause.
        inputWatcher = CharFormatWatcher.attach((EditText) getView().findViewById(R.id.user_code), charMapper);
    }

    static public class UserCreatedEvent {

        public UserEntity user;

        public UserCreatedEvent(UserEntity a1) {
            user = a1;
        }
    }
}
