/*
 * PrintException subtype that BTPrinter.print throws when the device has no Bluetooth adapter, so
 * callers can tell it apart from a busy printer; each constructor only forwards its arguments.
 */
package eu.ralsaren.posprinting.drivers;

import eu.ralsaren.posprinting.PrintException;

public class NotSupportedPrinterException extends PrintException {
    private static final long serialVersionUID = 874546603762012062L;

    public NotSupportedPrinterException() {
        super();
    }

    public NotSupportedPrinterException(String detailMessage) {
        super(detailMessage);
    }

    public NotSupportedPrinterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotSupportedPrinterException(Throwable throwable) {
        super(throwable);
    }

}
