/*
 * Mutable holder passed to PaymentListener.onPaymentResult, with public fields for the errors,
 * billing cause, fiscal exception, session and the finished, manual and retryable flags.
 */
package app.pay;

import app.entity.Invoice2;
import app.fiscal4.FiscalException;
import app.money.BillingException;
import error.AppException;

/**
 * State of one payment attempt for an invoice session; retryable starts true unless the caller
 * passes false.
 */
public class PaymentContext {
    public AppException error;
    public BillingException cause;
    public AppException payError;
    public FiscalException card;
    public Invoice2 session;
    public boolean finished;
    public boolean manual;
    public boolean retryable;

    public PaymentContext(Invoice2 session, boolean manual) {
        this.retryable = true;
        this.session = session;
        this.manual = manual;
    }

    public PaymentContext(final Invoice2 session, final boolean manual, boolean retryable) {
        this.retryable = retryable;
        this.session = session;
        this.manual = manual;
    }

    /**
     * Stores the argument in error and returns this, so a new context can be built and given an
     * error in one expression.
     */
    public PaymentContext setError(AppException payError) {
        this.error = payError;
        return this;
    }
}
