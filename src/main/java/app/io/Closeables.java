/*
 * Closes a resource after work that may have failed. With no prior failure, a close error
 * propagates. With one, the close error is handed to SuppressedExceptions.addSuppressed together
 * with that cause, and the method returns normally.
 */
package app.io;

import app.errors.SuppressedExceptions;

import java.io.Closeable;

public final class Closeables {
   public static final void closeFinally(Closeable closeable, Throwable cause) {
      try {
         if (closeable != null) {
            if (cause == null) {
               closeable.close();
            } else {
               try {
                  closeable.close();
               } catch (Throwable closeException) {
                  SuppressedExceptions.addSuppressed(cause, closeException);
               }
            }
         }
      } catch (Throwable thrown) {
         // Rethrows checked close errors unchanged, without wrapping them.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
