/*
 * Checked exception that signals a failed encode, with an optional message or wrapped cause.
 */
package barcode;

/**
 * <p>Thrown when encoding fails.</p>
 */
public final class EncodeException extends Exception {
  
  public EncodeException() {
    super();
  }
  public EncodeException(String message) {
    super(message);
  }
  /**
   * Keeps the lower-level error as the cause for callers to inspect.
   */
  public EncodeException(Throwable cause) {
    super(cause);
  }

}
