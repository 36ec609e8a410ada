/*
 * Lists the supported countries with two-letter codes and English labels; fromCode maps a stored
 * code back to a constant and returns null when the code is unknown. Display text comes from a
 * string resource named after the constant, with the label as the fallback.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum Country implements INamed {
    CROATIA( "HR", "Croatia"),
    SLOVENIA("SI", "Slovenia"),
    SERBIA(  "RS", "Serbia"),
    KOSOVO(  "XK", "Kosovo"),
    MONTENEGRO("ME", "Montenegro");

    private String code;
    private String label;

    Country(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, Country> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < Country.values().length; i++)
            byCode.put(Country.values()[i].code, Country.values()[i]);
    }
    public static Country fromCode(String code) {
        return byCode.get(code);
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getName() {
        return label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.getContext().getResources();
        // super.toString() gives the constant name instead of recursing into this method;
        // lowercasing with Locale.US keeps the key the same under any device locale, so KOSOVO
        // becomes enum_kosovo.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
