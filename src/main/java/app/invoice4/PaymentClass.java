/*
 * Splits payment methods into cash and non-cash, with codes 0 and 1.
 */
package app.invoice4;

public enum PaymentClass{
    CASH(0),
    NONCASH(1);

    private int code;

    PaymentClass(int code){
        this.code = code;
    }
}
