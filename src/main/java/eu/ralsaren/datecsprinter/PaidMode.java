package eu.ralsaren.datecsprinter;

public enum PaidMode {
    /*• ‘P’ – Payment in cash;
     • ‘N’ – Payment with coupons;
     • ‘C’ – Payment with cards/checks;*/
    PAYMENT_IN_CASH("P"),
    PAYMENT_WITH_COUPON("N"),
    PAYMENT_WITH_CHECKS("C"),
    /**
     * Cards and checks share "C", the printer's single cards/checks mode, so replies cannot tell
     * them apart.
     */
    PAYMENT_WITH_CARD("C");

    String code;

   PaidMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
