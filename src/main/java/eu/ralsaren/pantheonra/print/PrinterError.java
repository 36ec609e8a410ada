/*
 * Printer-module exception with no behaviour of its own. Each constructor passes its arguments
 * unchanged to the matching PantheonError constructor, which takes either a literal message or a
 * string resource id, with optional format arguments and an optional cause.
 */
package eu.ralsaren.pantheonra.print;

import eu.ralsaren.pantheonra.PantheonError;

/**
 * Exception for the printer module
 */
public class PrinterError extends PantheonError {

    private static final long serialVersionUID = -9085704714231920545L;

    public PrinterError(String detailMessage) {
        super(detailMessage);
    }

    public PrinterError(int errorStringId) {
        super(errorStringId);
    }

    public PrinterError(int errorStringId, Object... args) {
        super(errorStringId, args);
    }

    public PrinterError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PrinterError(int errorStringId, Throwable throwable) {
        super(errorStringId, throwable);
    }

    public PrinterError(int errorStringId, Throwable throwable,
                        Object... args) {
        super(errorStringId, throwable, args);
    }
}
