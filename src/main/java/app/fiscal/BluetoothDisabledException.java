package app.fiscal;

import error.AppException;

/**
 * Thrown during connect when bluetooth.checkIsBluetoothEnabled() returns false.
 */
public class BluetoothDisabledException extends AppException {
   public BluetoothDisabledException(String s) {
      super(s);
   }
}
