/*
 * Accepts strings without control characters whose length is within the bounds.
 */
package validation;

public class PrintableTextValidator extends RegexLengthValidator {
    public PrintableTextValidator(int minLength, int maxLength) {
        super(minLength, maxLength, "[^\\p{Cntrl}]");
    }
}
