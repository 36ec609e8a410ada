/*
 * Billing error type that only forwards a resource id or a message, with an optional cause and
 * format arguments, to the matching AppException constructor.
 */
package app.money;

import error.AppException;

public class BillingException extends AppException {

	public BillingException(int resId) {
		super(resId);
	}

	public BillingException(String message) {
		super(message);
	}

	public BillingException(int resId, Throwable th) {
		super(resId, th);
	}

    public BillingException(int resId, Object... formatArgs) {
        super(resId, formatArgs);
    }
    public BillingException(int resId, Throwable th, Object... formatArgs) {
        super(resId, th, formatArgs);
    }

}
