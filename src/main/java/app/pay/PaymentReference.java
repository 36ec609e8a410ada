/*
 * Pairs an invoice session with a reference string; both fields are public and mutable.
 */
package app.pay;

import app.entity.Invoice2;

public class PaymentReference {

    public String reference;
    public Invoice2 session;

    public PaymentReference(Invoice2 session, String reference) {
        this.session = session;
        this.reference = reference;
    }
}
