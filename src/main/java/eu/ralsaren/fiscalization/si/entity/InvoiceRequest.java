/*
 * Pairs an invoice with the inherited header as one request object.
 */
package eu.ralsaren.fiscalization.si.entity;

public class InvoiceRequest extends FiscalizationRequest {

    public Invoice Invoice;

    public InvoiceRequest() {}

    public InvoiceRequest(Invoice invoice, Header header) {
        this.Invoice = invoice;
        this.Header = header;
    }
}
