/*
 * Marks a FiskalCallError that post raises when the service does not answer within the timeout, so
 * callers can tell it apart from other call failures.
 */
package eu.ralsaren.fiscalization.hr;

/**
 * The tax authority did not answer in time.
 */
public class FiskalTimeoutError extends FiskalCallError {
    private static final long serialVersionUID = 1L;

    public FiskalTimeoutError(int id) {
        super(id);
    }

    public FiskalTimeoutError(int id, Throwable throwable) {
        super(id, throwable);
    }

    public FiskalTimeoutError(int id, Throwable throwable, Object... arguments) {
        super(id, throwable, arguments);
    }
}
