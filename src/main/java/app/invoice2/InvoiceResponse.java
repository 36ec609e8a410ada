/*
 * Response that adds a jir string; toString prints it before the inherited summary.
 */
package app.invoice2;

public class InvoiceResponse extends Response {
  public String jir;

  @Override
  public String toString() {
    return "Invoice Response(jir=" + jir + ", " + super.toString() + ")";
  }
}
