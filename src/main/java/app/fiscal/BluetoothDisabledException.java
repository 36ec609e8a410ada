package app.fiscal;

import error.AppException;

/**
 * Thrown during connect when bluetooth.b() returns false.
 */
public class BluetoothDisabledException extends AppException {
   public BluetoothDisabledException(String s) {
      super(s);
   }
}
