/*
 * Accepts strings of the digits 0-9 whose length is within the bounds.
 */
package validation;

public class DigitValidator extends RegexLengthValidator {
    public DigitValidator(int minLength, int maxLength) {
        super(minLength, maxLength, "\\d");
    }
}
