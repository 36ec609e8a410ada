/*
 * Names three view modes, LIST, THUMB and ICONS, with the codes L, T and I; fromCode restores a
 * mode from its stored code, and toString returns a localized name when one is available.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ViewMode implements INamed {
    LIST("L", "Lista"),
    THUMB("T", "Lista sa slikama"),
    ICONS("I", "Slike");

    private String   code;
    private String   label;

    ViewMode(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, ViewMode> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < ViewMode.values().length; i++)
            byCode.put(ViewMode.values()[i].code, ViewMode.values()[i]);
    }
    /**
     * Returns null for an unknown code; the lookup is case-sensitive, so "l" does not match LIST.
     */
    public static ViewMode fromCode(String code) {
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
        // THUMB looks up enum_thumb; the label is used when that resource is absent.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
