/*
 * Card entry methods, each tied to a one-letter code; a static table filled at class load lets
 * fromCode turn a received code back into its constant, and getCode gives the letter to send.
 */
package app.terminal;

import java.util.HashMap;

/*
    M - Magnetic stripe
    S - Smart Card
    K - Manual PAN entry
    C - Contactless
 */

public enum EntryMode {
    MAGNETIC_STRIPE("M", "Magnetic stripe"),
    SMART_CARDS("S", "Smart Card"),
    MANUAL("K", "Manual PAN entry"),
    CONTACTLESS("C", "Contactless");

    private String code;

    private static HashMap<String, EntryMode> byCode = new HashMap<>();

    static {
        for(int i=0; i<values().length; i++) {
            EntryMode entryMode = values()[i];
            byCode.put(entryMode.code, entryMode);
        }
    }

    /**
     * The description argument is dropped, so only the code is kept.
     */
    private EntryMode(String code, String description) {
        this.code = code;
    }

    /**
     * Returns null for any code other than M, S, K or C, null included.
     */
    public static EntryMode fromCode(String code) {
        return byCode.get(code);
    }

    public String getCode() {
        return code;
    }
}
