/*
 * Three paid-filter choices, each with a code and a label key; a static map indexes them by code,
 * and toString looks up the localized text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum PaidStatus implements INamed {
    Blank("1", "paid_and_unpaid"),
    Yes("2", "paid"),
    No("3", "unpaid"),

    ;

    private String code;
    private String label;
    /**
     * Built by the static block from each constant's code; a later duplicate code would replace
     * the earlier entry.
     */
    private static HashMap<String, PaidStatus> byCode = new HashMap<>();

    static {
        for (int i = 0; i < values().length; i++)
            byCode.put(values()[i].code, values()[i]);
    }

    PaidStatus(String code, String label) {
        this.code = code;
        this.label = label;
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
        // The resource name is "enum_" + label, e.g. enum_unpaid for No; when it is missing, the
        // label itself is shown.
        Resources resources = PantheonRAApplication.getContext().getResources();
        int resId = resources.getIdentifier("enum_" + label, "string",
                PantheonRAApplication.getContext().getPackageName());
        if (resId != 0)
            return resources.getString(resId);

        return label;
    }

}
