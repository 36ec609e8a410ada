/*
 * Application error that keeps the card terminal's response next to its message resource, so
 * callers can inspect a failed sale.
 */
package app.payment;

import error.AppException;
import eu.ralsaren.assecopos.PosResponse;

public class FiscalResponseException extends AppException {
    private final PosResponse result;

    public FiscalResponseException(int resId, PosResponse result) {
        super(resId);
        this.result = result;
    }

    public PosResponse getResult() {
        return result;
    }
}
