/*
 * Represents the three R1/R2 choices with the digit codes "0" to "2"; fromCode turns a stored
 * digit back into a constant, and toString yields a localized name.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum R1R2Option implements INamed {
    NO_R1R2("0", "Bez R1/R2"),
    R1("1", "R1"),
    R2("2", "R2");

    private String code;
    private String label;

    R1R2Option(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, R1R2Option> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < R1R2Option.values().length; i++)
            byCode.put(R1R2Option.values()[i].code, R1R2Option.values()[i]);
    }
    /**
     * Keys are strings, so a caller holding a number must pass its text form: fromCode("0")
     * returns NO_R1R2, and any other string gives null.
     */
    public static R1R2Option fromCode(String code) {
        return byCode.get(code);
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getName() {
        return label;
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.getContext().getResources();
        // NO_R1R2 is looked up as enum_no_r1r2.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
