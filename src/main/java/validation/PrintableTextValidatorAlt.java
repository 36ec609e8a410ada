/*
 * Accepts the same strings as PrintableTextValidator, with an identical pattern and bounds.
 */
package validation;

public class PrintableTextValidatorAlt extends RegexLengthValidator {
    public PrintableTextValidatorAlt(int minLength, int maxLength) {
        super(minLength, maxLength, "[^\\p{Cntrl}]");
    }
}
