package eu.ralsaren.hcpprinterp2ds;

/**
 * A printer answer frame is malformed or reports a failed command.
 */
public class ResponseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ResponseException() {
        super();
    }

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
