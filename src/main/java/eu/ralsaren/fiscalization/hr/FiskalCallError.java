package eu.ralsaren.fiscalization.hr;

/**
 * The tax authority could not be reached or its answer could not be read (no network, bad URL,
 * call or parse error); the invoice may be fiscalized again later.
 */
public class FiskalCallError extends FiskalError {
    private static final long serialVersionUID = 1L;

    public FiskalCallError(int id) {
        super(id);
    }

    public FiskalCallError(int id, Throwable throwable) {
        super(id, throwable);
    }

    public FiskalCallError(int id, Throwable throwable, Object... arguments) {
        super(id, throwable, arguments);
    }
}
