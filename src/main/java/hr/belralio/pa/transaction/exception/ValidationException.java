package hr.belralio.pa.transaction.exception;

/**
 * Thrown when a transaction element value fails its validator (character class, numeric, date,
 * value set or pattern check).
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
