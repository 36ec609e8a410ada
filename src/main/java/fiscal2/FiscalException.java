package fiscal2;

import eu.ralsaren.pantheonra.PantheonError;

/**
 * A fiscalization request could not be built, signed, sent or was refused (message is a string
 * resource id with optional format arguments, or a plain text).
 */
public class FiscalException extends PantheonError {

    public FiscalException(String message) {
        super(message);
    }

    public FiscalException(int messageResourceId) {
        super(messageResourceId);
    }

    public FiscalException(int messageResourceId, Throwable cause) {
        super(messageResourceId, cause);
    }

    public FiscalException(int messageResourceId, Throwable cause, Object... args) {
        super(messageResourceId, cause, args);
    }
}
