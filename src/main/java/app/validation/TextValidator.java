/*
 * Checks raw strings for presence, for parsing as a number, or for being a numeric code of at
 * least four characters, and returns the first rule that fails.
 */
package app.validation;

import eu.ralsaren.pantheonra.util.Format;

public class TextValidator {

    public static ValidationResult validateTextRequired(String text) {

        if (Format.isEmpty(text)) {
            return ValidationResult.TEXT_REQUIRED;
        }

        return ValidationResult.OK;
    }

    public static ValidationResult validateNumberText(String text) {

        if (Format.isEmpty(text)) {
            return ValidationResult.TEXT_REQUIRED;
        }

        try {
            // Double.parseDouble accepts forms such as -2.5, 1e3 and values with surrounding
            // whitespace, but not 1,5.
            Double.parseDouble(text);
        }
        catch (NumberFormatException ex) {
            return ValidationResult.NUMBER_REQUIRED;
        }

        return ValidationResult.OK;
    }

    public static ValidationResult validateNumericCode(String code) {

        if (Format.isEmpty(code)) {
            return ValidationResult.TEXT_REQUIRED;
        }

        if (!Format.isNumeric(code)) {
            return ValidationResult.NUMBER_REQUIRED;
        }

        // The checks run in order: a code that fails Format.isNumeric yields NUMBER_REQUIRED
        // before its length is looked at, so only numeric codes such as 12 reach TEXT_TOO_SHORT.
        if (code.length() < 4) {
            return ValidationResult.TEXT_TOO_SHORT;
        }

        return ValidationResult.OK;
    }

}
