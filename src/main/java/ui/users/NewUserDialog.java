/*
 * A dialog collects username, display name, tax number, password and code, validates them, then
 * saves a new user in the session user's domain, adds it to the "REGISTER" group and posts a
 * UserCreatedEvent on the default EventBus. onCreateView wires the Cancel and Add buttons and
 * keeps the session user. onResume attaches a character converter to the code field and onPause
 * detaches it, so conversion runs only while the dialog is resumed. The Add button runs submit,
 * which calls validate, then fillUser, then saves.
 */
package ui.users;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.config.AppSettings;
import app.model.UserEntity;
import app.model.UserGroup;
import app.util.CharFormatWatcher;
import app.util.ViewHelper;
import app.validation.EditTextValidator;
import app.validation.ValidationResult;
import app.validation.VatNumberValidator;

import eu.ralsaren.pantheonra.R;

import org.greenrobot.eventbus.EventBus;

import app.mode.SessionManager;
import eu.ralsaren.pantheonra.util.Format;

public class NewUserDialog extends DialogFragment {

    /**
     * Assigned in onResume and detached in onPause; it stays null until the first resume.
     */
    private CharFormatWatcher codeFilter;
    private UserEntity currentUser;
    /**
     * Every character typed into the code field is passed through UserEntity.generateUid before it is
     * shown.
     */
    private CharFormatWatcher.CharConverter charFilter = new CharFormatWatcher.CharConverter() {
        @Override
        public String convert(char ch) {
            return UserEntity.generateUid(ch);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_fiscalwizz_new_user, container);
        getDialog().setTitle(getString(R.string.title_add_new_user));

        root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        root.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });


        // Kept for the whole dialog: submit copies its domainName to the new user.
        currentUser = SessionManager.getCurrentUser();

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause that arrives before any resume has attached a watcher.
        if (codeFilter != null)
            codeFilter.detach();
    }

    @Override
    public void onResume() {
        super.onResume();
        View root = getView();
        EditText editCode = root.findViewById(R.id.code);
        // A new watcher is attached on every resume, because the previous one was detached in
        // onPause.
        codeFilter = CharFormatWatcher.attach(editCode, charFilter);
    }

    private void close() {
        this.dismiss();
    }

    /**
     * Every check runs even after an earlier one fails, so each bad field gets its own error; it
     * returns false when the view is gone.
     */
    private boolean validate() {
        View view = getView();
        boolean success = true;
        if (view == null) return false;

        // The username is read as text for the lookup, and the same field is fetched as an
        // EditText so an error can be shown on it.
        String userName = ViewHelper.readText(view, R.id.user_name);
        EditText userNameInput = view.findViewById(R.id.user_name);
        EditText displayName = view.findViewById(R.id.display_name);
        EditText oib = view.findViewById(R.id.oib);
        EditText password = view.findViewById(R.id.password);
        EditText code = view.findViewById(R.id.code);

        UserEntity otherUser = UserEntity.findByUsername(userName);
        // The name is taken when any existing user owns it.
        boolean isUniqueUserName = otherUser == null;

        if (!isUniqueUserName) {
            userNameInput.setError(getString(R.string.toast_username_already_used));
            success = false;
        }

        // validation
        boolean hasValidTaxNumber = false;

        // An empty tax number skips the format and uniqueness checks, but hasValidTaxNumber stays
        // false, so the final result is still false.
        boolean hasTaxNumber = EditTextValidator.validateRequired(oib) == ValidationResult.OK;

        if (hasTaxNumber) {
            // The validator is built on each call from AppSettings.getCountry(), so the accepted
            // format follows the configured country.
            VatNumberValidator validator = new VatNumberValidator(AppSettings.getCountry());
            hasValidTaxNumber = validator.isValidVatNumber(oib.getText().toString());
            if (!hasValidTaxNumber) {
                success = false;
                oib.setError(getString(R.string.toast_tax_number_not_valid));
            }
        }

        boolean isTaxNumberUnique = false;
        if (hasTaxNumber && hasValidTaxNumber) {
            // Uniqueness is checked only for a well-formed number, so a malformed number shows
            // only the format error; a count of 0 is required.
            long numberOfWithOib = UserEntity.countByOib(oib.getText().toString(), null);
            isTaxNumberUnique = numberOfWithOib == 0L;

            if (!isTaxNumberUnique) {
                success = false;
                oib.setError(getString(R.string.toast_tax_number_duplicate_warning));
            }
        }

        // clear an earlier error once the tax number passes all checks
        if (hasTaxNumber && hasValidTaxNumber && isTaxNumberUnique) {
            oib.setError(null);
        }

        // These results only enter the final conjunction below; any field errors for them come
        // from EditTextValidator.
        boolean isValidCode = EditTextValidator.validateRequired(code) == ValidationResult.OK;
        boolean isValidDisplayName = EditTextValidator.validateRequired(displayName) == ValidationResult.OK;
        boolean isValidPassword = EditTextValidator.validatePassword(password) == ValidationResult.OK;

        // For example, a unique username with a valid, unique tax number but an empty code still
        // gives false here.
        success = success
                && isUniqueUserName
                && isValidCode
                && isValidDisplayName
                && isValidPassword
                && hasValidTaxNumber
                && isTaxNumberUnique;

        // One toast is shown per failed attempt, whatever the number of bad fields.
        if (!success) {
            ViewHelper.showShortToastById(R.string.toast_error_fix_errors_before_continue);
        }

        return success;
    }

    /**
     * A null user is left alone and nothing is read. A blank password is not passed to
     * setPassword, so the user keeps whatever password it already has.
     */
    private void fillUser(UserEntity user, View view) {
        if (user == null) return;
        user.setUsername(ViewHelper.readText(view, R.id.user_name));

        user.code = ViewHelper.readText(view, R.id.code);
        user.displayName = ViewHelper.readText(view, R.id.display_name);
        user.oib = ViewHelper.readText(view, R.id.oib);

        String password = ViewHelper.readText(view, R.id.password);
        if (!Format.isEmpty(password)) {
            user.setPassword(password);
        }


    }

    /**
     * Nothing is created unless validate passes; the dialog closes only after the user is saved
     * and the event is posted.
     */
    private void submit() {

        if (!validate()) {
            return;
        }

        UserEntity user = new UserEntity();
        fillUser(user, getView());
        // The uid and domain are set after fillUser, so the form cannot override them.
        user.userUid = Format.getNewUid();
        // Relies on currentUser having been set in onCreateView.
        user.domainName = currentUser.domainName;
        user.isActive = true;

        // The group is looked up by name on each submit and linked before the save.
        UserGroup register = UserGroup.findByName("REGISTER");
        user.getGroups().add(register);


        // The user is saved and its groups synced before the event is posted, so a listener that
        // re-queries the store finds the new user.
        user.saveInTransaction();
        user.syncGroups();
        EventBus.getDefault().post(new UserCreatedEvent(user));

        dismiss();
    }

    /**
     * Works only as a signal: the constructor keeps nothing from the user, so UsersFragment
     * reloads the list instead of reading data from the event.
     */
    public static class UserCreatedEvent {
        public UserCreatedEvent(UserEntity user) {

        }
    }
}
