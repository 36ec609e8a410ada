/*
 * AppException built from a string resource id that also carries the terminal's PrintResponse, so
 * catchers can inspect the reply.
 */
package app.pay;

import app.printer.PrintResponse;
import error.AppException;

public class PaymentFailureException extends AppException {

    private final PrintResponse result;

    public PaymentFailureException(int resId, PrintResponse result) {
        super(resId);
        this.result = result;
    }

    public PrintResponse getResult() {
        return result;
    }
}
