/*
 * PrintException subtype that BTPrinter.print and BluetoothDriver.print throw when the Bluetooth
 * printer cannot be reached or a send fails; each constructor only forwards its arguments.
 */
package eu.ralsaren.posprinting.drivers;

import eu.ralsaren.posprinting.PrintException;

public class BusyPrinterException extends PrintException {
    private static final long serialVersionUID = 9046830552560013177L;

    public BusyPrinterException() {
        super();
    }

    public BusyPrinterException(String detailMessage) {
        super(detailMessage);
    }

    public BusyPrinterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BusyPrinterException(Throwable throwable) {
        super(throwable);
    }
}
