/*
 * Printer error that BluetoothConnection and BluetoothPrinter throw when the link is unusable.
 */
package app.printer8;

public class BluetoothBusyException extends app.printer7.PrinterException {
    public BluetoothBusyException(String msg)
    {
        super(msg);
    }
}
