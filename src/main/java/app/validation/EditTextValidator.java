/*
 * Runs the text and password validators on an EditText's current text and shows a localized error
 * on the field for the failures it handles. It returns the validator's result unchanged so callers
 * can combine field checks. An OK result sets no error and leaves any earlier error in place.
 */
package app.validation;

import android.widget.EditText;

import eu.ralsaren.pantheonra.R;

public class EditTextValidator {

    public static ValidationResult validateRequired(EditText editText) {
        ValidationResult result = TextValidator.validateTextRequired(editText.getText().toString());
        if (result == ValidationResult.TEXT_REQUIRED) {
            editText.setError(editText.getResources().getString(R.string.field_required));
        }
        else if (result == ValidationResult.TEXT_TOO_SHORT) {
            editText.setError(editText.getResources().getString(R.string.field_too_short));
        }
        return result;
    }

    /**
     * Empty text shows field_required, and unparsable text such as 12a shows
     * field_number_required.
     */
    public static ValidationResult validateNumber(EditText editText) {
        ValidationResult result = TextValidator.validateNumberText(editText.getText().toString());
        if (result == ValidationResult.TEXT_REQUIRED) {
            editText.setError(editText.getResources().getString(R.string.field_required));
        }
        else if (result == ValidationResult.NUMBER_REQUIRED) {
            editText.setError(editText.getResources().getString(R.string.field_number_required));
        }
        return result;
    }

    public static ValidationResult validatePassword(EditText editText) {
        ValidationResult result = PasswordValidator.validatePasswordPresent(editText.getText().toString());
        if (result == ValidationResult.PASSWORD_REQUIRED) {
            editText.setError(editText.getResources().getString(R.string.toast_password_required));
        }
        if (result == ValidationResult.PASSWORD_TOO_SHORT) {
            editText.setError(editText.getResources().getString(R.string.toast_password_too_short));
        }
        return result;
    }
}
