/*
 * Request message pairing one Invoice2 with the header inherited from RequestBase.
 */
package app.invoice4;

public class InvoiceRequest2 extends RequestBase {

    public Invoice2 invoice;

    public InvoiceRequest2(Invoice2 invoice) {
        this.invoice = invoice;
    }
}
