/*
 * Request that carries one Invoice2 alongside the header created by Request.
 */
package app.invoice2;

public class InvoiceRequest2 extends Request {

  public Invoice2 invoice;

  public InvoiceRequest2(Invoice2 invoice) {
    this.invoice = invoice;
  }
}
