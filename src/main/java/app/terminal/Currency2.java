/*
 * Ties each region entry to an alphabetic currency code and its numeric code, and indexes the
 * entries by alphabetic code in a static table at class load.
 */
package app.terminal;

import java.util.HashMap;

public enum Currency2 {

    DEFAULT             ("EUR", "978"),
    CROATIA             ("HRK", "191"),
    SLOVENIA            ("EUR", "978"),
    BOSNIA_AND_HERZEGOVINA  ("BAM", "977"),
    SERBIA              ("RSD", "941"),
    KOSOVO              ("EUR", "978");

    private String code;
    private String numericCode;

    private static HashMap<String, Currency2> byCode = new HashMap<>();

    static {
        for(int i=0; i<values().length; i++) {
            // DEFAULT, SLOVENIA and KOSOVO all use EUR, so each later put replaces the earlier one
            // and EUR ends up mapped to KOSOVO.
            byCode.put(values()[i].code, values()[i]);
        }
    }

    private Currency2(String code, String numericCode) {
        this.code = code;
        this.numericCode = numericCode;
    }

    public String getNumericCode() {
        return numericCode;
    }
}
