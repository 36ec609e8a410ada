/*
 * Checked exception that adds nothing beyond the four standard Exception constructors.
 */
package eu.ralsaren.pantheonra.util;

public class StreamException extends Exception {

    private static final long serialVersionUID = -3599833018255972142L;

    public StreamException() {
        super();
    }

    public StreamException(String detailMessage) {
        super(detailMessage);
    }

    public StreamException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public StreamException(Throwable throwable) {
        super(throwable);
    }
}
