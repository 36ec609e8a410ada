package validation;

/**
 * Thrown when a TLV data element is given a value its validator refuses (wrong length, wrong
 * characters, not a BCD or hex digit string).
 */
public class ElementValueException extends Exception {

    public ElementValueException(String message) {
        super(message);
    }

    public ElementValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
