/*
 * Checked exception for printing failures, carrying either a string-resource id or a message,
 * optionally with the underlying cause.
 */
package app.printing;

import error.AppException;

public class PrinterException extends AppException {

    public PrinterException(int message) {
        super(message);
    }

    public PrinterException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrinterException(int message, Throwable cause) {
        super(message, cause);
    }
}
