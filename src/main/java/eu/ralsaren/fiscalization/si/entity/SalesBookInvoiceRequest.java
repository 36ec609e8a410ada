/*
 * Pairs a sales book invoice with the inherited header; the empty constructor leaves both unset
 * for later assignment.
 */
package eu.ralsaren.fiscalization.si.entity;

public class SalesBookInvoiceRequest extends FiscalizationRequest {

    public SalesBookInvoice SalesBookInvoice;

    public SalesBookInvoiceRequest() {}

    public SalesBookInvoiceRequest(SalesBookInvoice salesBookInvoice, Header header) {
        this.SalesBookInvoice = salesBookInvoice;
        this.Header = header;
    }
}
