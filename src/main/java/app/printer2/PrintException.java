/*
 * Checked printing error, built from a string resource id or a debug message with its cause.
 */
package app.printer2;

import error.AppException;

public class PrintException extends AppException {
    public PrintException(int resourceId) {
        super(resourceId);
    }

    public PrintException(String descriptionDebug, Throwable t) {
        super(descriptionDebug, t);
    }
}
