/*
 * Signals a fiscal call that timed out, keeping message resource and cause.
 */
package app.fiscal4;

public class FiscalTimeoutException extends FiscalException {

    public FiscalTimeoutException(int errorStringId, Throwable throwable) {
        super(errorStringId, throwable);
    }
}
