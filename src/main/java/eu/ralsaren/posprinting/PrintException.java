package eu.ralsaren.posprinting;

/**
 * A print job could not be sent (connection, socket, timeout or stream error).
 */
public class PrintException extends Exception {

    public PrintException() {
        super();
    }

    public PrintException(String message) {
        super(message);
    }

    public PrintException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrintException(Throwable cause) {
        super(cause);
    }
}
