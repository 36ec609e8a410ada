/*
 * Builds an anchored regex that repeats a one-character pattern minLength to maxLength times. A
 * single matches() call then checks both the characters and the length.
 */
package validation;

import validation.ElementValueException;

public class RegexLengthValidator implements Validator {
    private final String regex;

    public RegexLengthValidator(int minLength, int maxLength, String pattern) {
        if (minLength < 0 || maxLength <= 0 || minLength > maxLength)
            throw new IllegalArgumentException("Invalid values for minimum and maximum length");

        // For example, \d with bounds 2 and 4 gives ^\d{2,4}$, which accepts "12" through "1234".
        // The pattern must be a single unit for the count to apply to all of it.
        regex = String.format("^%s{%d,%d}$", pattern, minLength, maxLength);
    }

    @Override
    public void validate(Object context, String value) throws ElementValueException {
        if (value == null)
            throw new IllegalArgumentException("Null value specified");

        if (!value.matches(regex)) {
            String message = String.format("Value format is not valid (%s, %s)", (context == null ? "null" : context.toString()), value);
            throw new ElementValueException(message);
        }
    }
}
