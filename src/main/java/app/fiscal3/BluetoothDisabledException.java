/*
 * Error thrown by BluetoothConnection.connect when Bluetooth is switched off.
 */
package app.fiscal3;

import error.AppException;

public class BluetoothDisabledException extends AppException {

    public BluetoothDisabledException(String msg) {
        super(msg);
    }
}
