/*
 * Checks that a string's length is within inclusive bounds and that it matches a BCD-style pattern
 * of digit pairs with optional F padding. Either failure throws ElementValueException, and the
 * message names the context.
 */
package validation;

import validation.ElementValueException;

public class BcdLengthValidator extends PatternValidator {
    protected int minLength;
    protected int maxLength;

    /**
     * For example, "1234" and "123F" match, but "12F3" fails because an F may only be followed by
     * more F.
     */
    public BcdLengthValidator(int minLength, int maxLength) {
        // pairs of digits, optionally followed by a single digit or F and F padding
        super("(?:\\d\\d)*(?:[\\dF]F*)?");
        // A minLength of 0 is allowed, so an empty string passes both the length check and the
        // pattern.
        if (minLength < 0 || maxLength < 1 || minLength > maxLength)
            throw new IllegalArgumentException("Invalid values for minimum and maximum length");

        this.minLength = minLength;
        this.maxLength = maxLength;
    }


    @Override
    public void validate(Object context, String value) throws ElementValueException {
        if (value == null)
            throw new IllegalArgumentException("Null value specified");

        if ((value.length() < minLength) || (value.length() > maxLength)) {
            String message = String.format("Value length is not valid (%s, %s)", context != null ? context.toString() : "null", value);
            throw new ElementValueException(message);
        }

        if (!value.matches(pattern)) {
            String message = String.format("Value format is not valid (%s, %s)", context != null ? context.toString() : "null", value);
            throw new ElementValueException(message);
        }
    }
}
