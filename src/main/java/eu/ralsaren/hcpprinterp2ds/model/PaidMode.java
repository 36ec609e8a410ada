package eu.ralsaren.hcpprinterp2ds.model;

/**
 * The declaration order differs from the codes: CARD has ordinal 2 but code 1, so use getCode
 * rather than ordinal().
 */
public enum PaidMode {
    CASH(0),
    CHECK(2),
    CARD(1);

    private int code;

    private PaidMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
