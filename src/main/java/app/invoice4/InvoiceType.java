/*
 * Lists invoice kinds, with codes 0 to 5 in declaration order.
 */
package app.invoice4;

public enum InvoiceType {
    INVOICE(0),
    CORRECTIVE(1),
    SUMMARY(2),
    PERIODICAL(3),
    ADVANCE(4),
    CREDIT_NOTE(5);

    private int code;

    InvoiceType(int code){
        this.code = code;
    }
}
