/*
 * Package-level printer error that passes a message and an optional cause to
 * app.printer7.PrinterException.
 */
package app.printer8;

public class PrinterException extends app.printer7.PrinterException
{
  public PrinterException(String msg)
  {
    super(msg);
  }
  public PrinterException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
