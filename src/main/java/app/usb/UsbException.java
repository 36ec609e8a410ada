/*
 * Checked exception for failures in USB device access and exchanges.
 */
package app.usb;

/**
 * General USB exception
 */
public class UsbException extends Exception {

    public UsbException(String message) {
        super(message);
    }
}
