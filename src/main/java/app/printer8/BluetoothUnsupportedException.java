/*
 * Printer error that checkStatus throws when there is no default Bluetooth adapter.
 */
package app.printer8;

public class BluetoothUnsupportedException extends app.printer7.PrinterException {
    public BluetoothUnsupportedException(String msg)
    {
        super(msg);
    }
}
