package eu.ralsaren.pantheonra.fiscalization;

import eu.ralsaren.pantheonra.PantheonError;

/**
 * Thrown when the Bluetooth adapter is off. MirivoBluetoothPrinter.connect rethrows it unchanged
 * from the connect thread instead of wrapping it in an IOException.
 */
public class BluetoothDisabledException extends PantheonError {

	private static final long serialVersionUID = -5793357537738985299L;

	public BluetoothDisabledException(String detailMessage) {
		super(detailMessage);
	}

	public BluetoothDisabledException(int errorCode) {
		super(errorCode);
	}

	public BluetoothDisabledException(int errorCode, Object... args) {
		super(errorCode, args);
	}

	public BluetoothDisabledException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BluetoothDisabledException(int errorCode, Throwable throwable) {
		super(errorCode, throwable);
	}

	public BluetoothDisabledException(int errorCode, Throwable throwable, Object... args) {
		super(errorCode, throwable, args);
	}

}
