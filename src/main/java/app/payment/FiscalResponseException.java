package app.payment;

import error.AppException;
import app.message.TerminalResponse;

/**
 * An AppException that also carries the terminal response that caused the failure.
 */
public class FiscalResponseException extends AppException {
    private final TerminalResponse result;

    public FiscalResponseException(int resId, TerminalResponse result) {
        super(resId);
        this.result = result;
    }

    public TerminalResponse getResult() {
        return result;
    }
}
