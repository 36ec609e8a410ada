/*
 * Thrown by UsbDeviceManager.transfer when the permission broadcast does not grant access.
 */
package usb;

public class PermissionDeniedException extends UsbException {

    public PermissionDeniedException(String message) {
        super(message);
    }
}
