/*
 * Thrown when USB access permission is denied or not answered in time.
 */
package app.usb;

public class UsbPermissionException extends UsbException {

    public UsbPermissionException(String message) {
        super(message);
    }
}
