/*
 * Defines the three fiscalization choices, keyed by the codes "1" to "3"; fromCode restores a
 * constant or returns null, and toString shows localized text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum FiscalStatus implements INamed {
    Blank("1", "fiscalled_and_unfiscalled"),
    Yes("2", "fiscalled"),
    No("3", "unfiscalled");

    private String code;
    private String label;

    FiscalStatus(String code, String label) {
        this.code = code;
        this.label = label;
    }

    private static HashMap<String, FiscalStatus> byCode;
    static {
        byCode = new HashMap<>();
        for (int i = 0; i < FiscalStatus.values().length; i++)
            byCode.put(FiscalStatus.values()[i].code, FiscalStatus.values()[i]);
    }

    public static FiscalStatus fromCode(String code) {
        return byCode.get(code);
    }

    @Override
    public String getCode() {
        return this.code;
    }

    public String getName() {
        return label;
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.getContext().getResources();
        // Here the resource key comes from the label, not the constant name: No gives
        // enum_unfiscalled, whereas a key based on the name would be enum_no. A missing resource
        // yields identifier 0, and the label itself is returned.
        int stringId = res.getIdentifier("enum_" + label, "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
