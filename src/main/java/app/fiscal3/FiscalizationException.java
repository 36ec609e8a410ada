/*
 * Error that FiscalPrinter operations declare, carrying a message and, optionally, the underlying
 * cause.
 */
package app.fiscal3;

import error.AppException;

public class FiscalizationException extends AppException {

    public FiscalizationException(String message) {
        super(message);
    }
    public FiscalizationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
