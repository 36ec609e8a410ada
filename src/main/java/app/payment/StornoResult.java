/*
 * Outcome of a storno, built by StornoTask and handed to TaskListener.onFinished. invoice switches
 * to the storno invoice once one exists, and back to the original when a later step fails.
 */
package app.payment;

import error.AppException;
import app.model.Invoice2;
import app.money.BillingException;
import fiscal2.FiscalException;

public class StornoResult {
    public boolean success = true;
    public boolean warned = false;
    public boolean keepOpen;
    public boolean checkOnly;
    public AppException rollback;
    public AppException error;
    public Invoice2 invoice;
    public BillingException fiscalError;
    public FiscalException paymentInfo;

    public StornoResult(Invoice2 invoice, boolean keepOpen) {
        this.invoice = invoice;
        this.keepOpen = keepOpen;
    }

    /**
     * Sets error and returns this, so a failing step can return in one statement; success stays
     * true.
     */
    public StornoResult withError(AppException error) {
        this.error = error;
        return this;
    }

    public StornoResult(Invoice2 invoice, boolean keepOpen, boolean warned) {
        this.invoice = invoice;
        this.keepOpen = keepOpen;
        this.warned = warned;
    }
}
