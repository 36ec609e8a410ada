/*
 * Checked exception for a failed write, with an optional message or an underlying cause.
 */
package app.barcode;

public final class WriterException extends Exception {

    public WriterException() {
    }

    public WriterException(String message) {
        super(message);
    }

    public WriterException(Throwable cause) {
        super(cause);
    }
}
