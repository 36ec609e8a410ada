/*
 * Raised when an address fails BluetoothAdapter.checkBluetoothAddress in the connector.
 */
package app.fiscal;

import error.AppException;

public class InvalidBluetoothAddressException extends AppException {
   public InvalidBluetoothAddressException(String msg) {
      super(msg);
   }
}
