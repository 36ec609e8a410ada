/*
 * Marks a refused USB permission as a distinct UsbException, so callers can catch it alone or with
 * other USB failures.
 */
package eu.ralsaren.galebprinter.usb;

public class UsbPermissionException extends UsbException {

    private static final long serialVersionUID = 4695833030112453229L;

    public UsbPermissionException() {}

    public UsbPermissionException(String msg) {
        super(msg);
    }

    public UsbPermissionException(String msg, Throwable t) {
        super(msg, t);
    }

    public UsbPermissionException(Throwable t) {
        super(t);
    }
}
