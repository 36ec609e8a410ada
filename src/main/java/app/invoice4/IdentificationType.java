/*
 * Lists six kinds of buyer identification, with codes 0 to 5 in declaration order.
 */
package app.invoice4;

public enum IdentificationType {
    TIN(0),
    ID(1),
    PASS(2),
    VAT(3),
    TAX(4),
    SOC(5);
    private int code;

    IdentificationType(int code){
        this.code = code;
    }
}
