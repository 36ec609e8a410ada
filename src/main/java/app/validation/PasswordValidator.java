/*
 * Checks a password only for presence, using Format.isEmpty, and for equality with its
 * confirmation.
 */
package app.validation;

import eu.ralsaren.pantheonra.util.Format;

public class PasswordValidator {

    public static ValidationResult validatePasswordPresent(String pass) {

        if (Format.isEmpty(pass)) {
            return ValidationResult.PASSWORD_REQUIRED;
        }

        return ValidationResult.OK;
    }

    public static ValidationResult validatePasswordMatch(String pass, String confirmPass) {

        if (Format.isEmpty(pass)) {
            return ValidationResult.PASSWORD_REQUIRED;
        }
        else if (!pass.equals(confirmPass)) {
            return ValidationResult.PASSWORD_MISMATCH;
        }

        return ValidationResult.OK;
    }

}
