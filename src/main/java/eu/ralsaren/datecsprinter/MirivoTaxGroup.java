package eu.ralsaren.datecsprinter;

/**
 * Tax group letter of an article on the Mirivo (Datecs FMP-10 KOS) fiscal printer, matching the
 * Kosovo tax types A..H. The code sent to the printer equals the constant name, so
 * valueOf(reply field) reads a group back.
 */
public enum MirivoTaxGroup {
    A("A"),
    B("B"),
    C("C"),
    D("D"),
    E("E"),
    F("F"),
    G("G"),
    H("H");

    private final String code;

    MirivoTaxGroup(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
