/*
 * Checked exception for a fiscal printer that gave no answer in time; as a PrinterException it is
 * caught by any handler for printer errors.
 */
package eu.ralsaren.hcpprinterp2ds;

/**
 * The fiscal printer did not answer in time.
 */
public class TimeoutException extends PrinterException {
    private static final long serialVersionUID = 1L;

    public TimeoutException() {
        super();
    }

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }
}
