package eu.ralsaren.hcpprinterp2ds.usb;

/**
 * The printer's USB device is missing, not permitted or a transfer failed.
 */
public class UsbException extends Exception {
    private static final long serialVersionUID = 1L;

    public UsbException() {
        super();
    }

    public UsbException(String message) {
        super(message);
    }

    public UsbException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsbException(Throwable cause) {
        super(cause);
    }
}
