/*
 * Accepts hexadecimal digit strings in either case, within the length bounds.
 */
package validation;

public class HexDigitValidator extends RegexLengthValidator {
    public HexDigitValidator(int minLength, int maxLength) {
        super(minLength, maxLength, "[a-fA-F0-9]");
    }
}
