/*
 * PrintException subtype that ETHPrinter.print throws when the address lacks a numeric port in 0
 * to 65535; each constructor only forwards message and cause.
 */
package eu.ralsaren.posprinting.drivers;

import eu.ralsaren.posprinting.PrintException;

public class NoPrinterException extends PrintException {
    private static final long serialVersionUID = -6532801794817117236L;

    public NoPrinterException() {
        super();
    }

    public NoPrinterException(String detailMessage) {
        super(detailMessage);
    }

    public NoPrinterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NoPrinterException(Throwable throwable) {
        super(throwable);
    }
}
