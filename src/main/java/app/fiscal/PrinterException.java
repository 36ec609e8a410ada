/*
 * Printer failure with a message and, optionally, the underlying cause.
 */
package app.fiscal;

import error.AppException;

public class PrinterException extends AppException {
   public PrinterException(String text) {
      super(text);
   }

   public PrinterException(String text, Throwable e) {
      super(text, e);
   }
}
