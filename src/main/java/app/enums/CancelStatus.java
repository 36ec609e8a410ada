/*
 * Represents the cancellation choices Blank, Yes and No, with codes "1" to "3"; getName returns
 * the raw label, and toString turns that label into localized text from the app resources each
 * time it is called.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum CancelStatus implements INamed {
    Blank("1", "cancelled_and_uncancelled"),
    Yes("2", "cancelled"),
    No("3", "uncancelled");

    private String code;
    private String label;

    CancelStatus(String code, String label) {
        this.code = code;
        this.label = label;
    }

    private static HashMap<String, CancelStatus> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < CancelStatus.values().length; i++)
            byCode.put(CancelStatus.values()[i].code, CancelStatus.values()[i]);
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
        // The resource key is built from the label, not the constant name, so Yes looks up
        // enum_cancelled; getIdentifier returns 0 when no such string exists, and the raw label is
        // shown instead.
        int stringId = res.getIdentifier("enum_" + label, "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
