/*
 * Checks password input: one form needs a non-empty value, the other also needs both entries
 * exactly equal.
 */
package eu.ralsaren.pantheonra.util.validation;

import eu.ralsaren.pantheonra.util.Format;

public class PasswordValidator
{
    public static ValidationResult validate(String pass1, String pass2)
    {
        if(Format.isEmpty(pass1))
        {
            return ValidationResult.PASSWORD_REQUIRED;
        }

        // Emptiness is tested first, so an empty pair gives PASSWORD_REQUIRED, and a null pass2
        // with a non-empty pass1 gives PASSWORD_MISMATCH.
        if (!pass1.equals(pass2))
        {
            return ValidationResult.PASSWORD_MISMATCH;
        }

        return ValidationResult.OK;
    }

    public static ValidationResult validate(String pass1)
    {
        if(Format.isEmpty(pass1))
        {
            return ValidationResult.PASSWORD_REQUIRED;
        }

        return ValidationResult.OK;
    }
}
