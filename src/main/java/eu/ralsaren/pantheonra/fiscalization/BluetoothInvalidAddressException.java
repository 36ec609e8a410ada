/*
 * Signals a Bluetooth address that BluetoothAdapter.checkBluetoothAddress rejects;
 * MirivoBluetoothPrinter throws it from changeAddress and connect. Each constructor forwards a
 * detail message or error code, optional format arguments and an optional cause to PantheonError.
 */
package eu.ralsaren.pantheonra.fiscalization;

import eu.ralsaren.pantheonra.PantheonError;

public class BluetoothInvalidAddressException extends PantheonError {

	private static final long serialVersionUID = -3598397392811961934L;

	public BluetoothInvalidAddressException(String detailMessage) {
		super(detailMessage);
	}

	public BluetoothInvalidAddressException(int errorCode) {
		super(errorCode);
	}

	/**
	 * The args travel with the error code to PantheonError.
	 */
	public BluetoothInvalidAddressException(int errorCode, Object... args) {
		super(errorCode, args);
	}

	public BluetoothInvalidAddressException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BluetoothInvalidAddressException(int errorCode, Throwable throwable) {
		super(errorCode, throwable);
	}

	public BluetoothInvalidAddressException(int errorCode, Throwable throwable, Object... args) {
		super(errorCode, throwable, args);
	}

}
