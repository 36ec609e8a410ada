/*
 * Error raised by BluetoothConnection when an address fails Android's format check.
 */
package app.fiscal3;

import error.AppException;

public class InvalidAddressException extends AppException {

    public InvalidAddressException(String msg) {
        super(msg);
    }

}
