package eu.ralsaren.fiscalization.hr;

import fiscal2.FiscalException;

/**
 * A fiscalization request could not be built, signed or was refused (message is a string
 * resource id with optional format arguments).
 */
public class FiskalError extends FiscalException {
    private static final long serialVersionUID = 1L;

    public FiskalError(int id) {
        super(id);
    }

    public FiskalError(int id, Throwable throwable) {
        super(id, throwable);
    }

    public FiskalError(int id, Throwable throwable, Object... arguments) {
        super(id, throwable, arguments);
    }
}
