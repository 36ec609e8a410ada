/*
 * Holds the regime types, at present only STANDARD with code "S"; getName and getLabel both return
 * the same label, and toString prefers a localized resource string.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum RegimeType implements INamed {
    STANDARD("S", "REGULAR");

    private String code;
    private String label;

    RegimeType(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, RegimeType> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < RegimeType.values().length; i++)
            byCode.put(RegimeType.values()[i].code, RegimeType.values()[i]);
    }
    /**
     * Any code other than "S", including null, returns null.
     */
    public static RegimeType fromCode(String code) {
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
        // The key is enum_standard, taken from the constant name; without that resource the label
        // REGULAR is shown.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
