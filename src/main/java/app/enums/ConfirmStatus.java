/*
 * Represents the confirmation choices BLANK, YES and NO, with codes "1" to "3"; getName returns
 * the raw label, and toString resolves that label to localized text from the app resources.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum ConfirmStatus implements INamed {
    BLANK("1", "confirmed_and_unconfirmed"),
    YES("2", "confirmed"),
    NO("3", "unconfirmed");

    private String code;
    private String label;

    ConfirmStatus(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, ConfirmStatus> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < ConfirmStatus.values().length; i++)
            byCode.put(ConfirmStatus.values()[i].code, ConfirmStatus.values()[i]);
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
        // The label, not the constant name, forms the key: YES gives enum_confirmed and BLANK
        // gives enum_confirmed_and_unconfirmed; an identifier of 0 means not found, so the label
        // is returned.
        int stringId = res.getIdentifier("enum_" + label, "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
