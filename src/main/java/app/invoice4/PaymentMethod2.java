/*
 * Lists fiscal payment methods, each with a code, a label and a cash or non-cash class. CARD is
 * classed as CASH here, and only BANKNOTE, CARD and OTHER_CASH carry that class. toString returns
 * the label rather than the constant name.
 */
package app.invoice4;

public enum PaymentMethod2 {
    BANKNOTE(0, "BANKNOTE", PaymentClass.CASH),
    CARD(1, "CARD", PaymentClass.CASH),
    BUSINESSCARD(2, "BUSINESSCARD",PaymentClass.NONCASH),
    SVOUCHER(3, "SVOUCHER", PaymentClass.NONCASH),
    COMPANY(4, "COMPANY", PaymentClass.NONCASH),
    ORDER(5, "ORDER", PaymentClass.NONCASH),
    ADVANCE(6, "ADVANCE", PaymentClass.NONCASH),
    ACCOUNT(7, "ACCOUNT", PaymentClass.NONCASH),
    FACTORING(8, "FACTORING", PaymentClass.NONCASH),
    OTHER(9, "OTHER", PaymentClass.NONCASH),
    OTHER_CASH(10, "OTHER-CASH", PaymentClass.CASH);

    private int code;
    private PaymentClass paymentClass;
    private String label;

    PaymentMethod2(int code, String label, PaymentClass paymentClass){
        this.code = code;
        this.label = label;
        this.paymentClass = paymentClass;
    }

    /**
     * Maps the application's payment enum onto these values. CHECK and OTHER_CASH both become
     * OTHER_CASH, and any value not listed falls back to OTHER. A null argument throws
     * NullPointerException from the enum switch.
     */
    public static PaymentMethod2 fromPaymentType(app.enums.PaymentMethod2 paymentMethod){
        switch (paymentMethod){
            case CASH:
                return BANKNOTE;
            case CARD:
                return CARD;
            case CHECK:
                return OTHER_CASH;
            case OTHER_CASH:
                return OTHER_CASH;
            case ACCOUNT:
                return ACCOUNT;
            case OTHER:
                return OTHER;
            case BUSINESSCARD:
                return BUSINESSCARD;
            case SVOUCHER:
                return SVOUCHER;
            case COMPANY_PAYMENT:
                return COMPANY;
        }
        return OTHER;
    }

    public PaymentClass getPaymentClass() {
        return paymentClass;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Gives the label, which can differ from the constant name: OTHER_CASH prints as "OTHER-CASH".
     */
    @Override
    public String toString() {
        return label;
    }
}
