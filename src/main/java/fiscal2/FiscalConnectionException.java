package fiscal2;

/**
 * The tax authority could not be reached (no network, bad address, call failed); the request can
 * be repeated later.
 */
public class FiscalConnectionException extends FiscalException {

    public FiscalConnectionException(int messageResourceId) {
        super(messageResourceId);
    }

    public FiscalConnectionException(int messageResourceId, Throwable cause) {
        super(messageResourceId, cause);
    }
}
