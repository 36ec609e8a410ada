package fiscal2;

/**
 * A FiscalException that carries a message resource ID and a cause.
 */
public class FiscalTimeoutException extends FiscalException {
    /**
     * @param messageResourceId The ID of the exception message.
     * @param cause The cause of this exception.
     */
    public FiscalTimeoutException(int messageResourceId, Throwable cause) {
        super(messageResourceId, cause);
    }
}
