/*
 * UsbException subtype adding no behaviour; its constructors only pass message and cause to the
 * superclass.
 */
package eu.ralsaren.hcpprinterp2ds.usb;

public class UsbPermissionException extends UsbException {

	private static final long serialVersionUID = 4695833030112453229L;

	public UsbPermissionException() {
	}

	public UsbPermissionException(String message) {
		super(message);
	}

	public UsbPermissionException(String message, Throwable cause) {
		super(message, cause);
	}

	public UsbPermissionException(Throwable cause) {
		super(cause);
	}

}
