/*
 * Enumerates product editions by a string code and a label; fromCode resolves a stored code and
 * returns null for an unknown one, and toString gives localized text from the resources, falling
 * back to the label.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum Edition implements INamed {
    STANDARD(   "STANDARD", "Standard"),
    /**
     * This code differs from the constant name: fromCode("SL") returns SLSOLUCIJE, while
     * fromCode("SLSOLUCIJE") returns null.
     */
    SLSOLUCIJE( "SL",       "Slsolucije - old"),
    PANTHEON(   "PANTHEON", "Pantheon"),
    PANTHEON_RS("PANTHEON_RS", "Pantheon Serbia"),
    PANTHEON_ME("PANTHEON_ME", "Pantheon Montenegro"),
    PANTHEON_B2B("PANTHEON_B2B", "Pantheon B2B mode");

    private String   code;
    private String   label;

    Edition(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, Edition> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < Edition.values().length; i++)
            byCode.put(Edition.values()[i].code, Edition.values()[i]);
    }
    public static Edition fromCode(String code) {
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
        // The key uses the constant name, not the code, so PANTHEON_B2B looks up enum_pantheon_b2b
        // and SLSOLUCIJE looks up enum_slsolucije.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
