/*
 * Payment methods, each carrying a one-letter code exposed through getCode.
 */
package eu.ralsaren.galebprinter.model;

public enum PaidMode {

    CASH("P"),
    CHECK("C"),
    CARD("D");

    private String code;

    PaidMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
