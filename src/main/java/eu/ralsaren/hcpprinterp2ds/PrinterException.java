package eu.ralsaren.hcpprinterp2ds;

/**
 * The fiscal printer refused a command or answered with an error status.
 */
public class PrinterException extends Exception {
    private static final long serialVersionUID = 1L;

    public PrinterException() {
        super();
    }

    public PrinterException(String message) {
        super(message);
    }

    public PrinterException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrinterException(Throwable cause) {
        super(cause);
    }
}
