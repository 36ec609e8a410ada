/*
 * Runs a validator on an EditText's current text, shows a localized error on the field for the
 * failing results it recognizes, and returns the result to the caller.
 */
package eu.ralsaren.pantheonra.util.validation;

import android.widget.EditText;

import eu.ralsaren.pantheonra.R;

public class EditTextValidationHelper
{
    public static ValidationResult validate(EditText editText)
    {
        String value = editText.getText().toString();

        ValidationResult result = TextValidator.validate(value);

        // setError is only called on failure, so after an OK result an earlier error message stays
        // on the field until it is cleared elsewhere.
        if (result == ValidationResult.TEXT_REQUIRED)
        {
            editText.setError(editText.getResources().getString(R.string.field_required));
        }
        else if (result == ValidationResult.TEXT_TOO_SHORT)
        {
            editText.setError(editText.getResources().getString(R.string.field_too_short));
        }

        return result;
    }

    public static ValidationResult validateNumerical(EditText editText)
    {
        String value = editText.getText().toString();

        ValidationResult result = TextValidator.validateNumerical(value);

        if (result == ValidationResult.TEXT_REQUIRED)
        {
            editText.setError(editText.getResources().getString(R.string.field_required));
        }
        else if (result == ValidationResult.NUMBER_REQUIRED)
        {
            // Non-empty text that Double.parseDouble rejects, such as "12a", gets this message.
            editText.setError(editText.getResources().getString(R.string.field_number_required));
        }

        return result;
    }

    public static ValidationResult validatePasswordField(EditText passwordEditText1)
    {
        String password = passwordEditText1.getText().toString();

        // The single-argument validator only checks that the password is not empty; this helper
        // does not compare it with a second entry.
        ValidationResult result = PasswordValidator.validate(password);

        if (result == ValidationResult.PASSWORD_REQUIRED)
        {
            passwordEditText1.setError(passwordEditText1.getResources().getString(R.string.toast_password_required));
        }

        if (result == ValidationResult.PASSWORD_TOO_SHORT)
        {
            passwordEditText1.setError(passwordEditText1.getResources().getString(R.string.toast_password_too_short));
        }

        return result;
    }
}
