/*
 * Defines the three reversal choices with the codes "1" to "3"; fromCode resolves a stored code,
 * and toString gives localized text, falling back to the label.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ReversalType implements INamed {
    REVERSAL_BLANK("1", "All bills"),
    REVERSAL_CANCELED("2", "Reversal bill"),
    REVERSAL_NOT_CANCELED("3", "Issued bill");

    private String code;
    private String label;

    ReversalType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    private static HashMap<String, ReversalType> byCode;
    static {
        byCode = new HashMap<>();
        for (int i = 0; i < ReversalType.values().length; i++)
            byCode.put(ReversalType.values()[i].code, ReversalType.values()[i]);
    }

    /**
     * Returns null for any code outside "1" to "3".
     */
    public static ReversalType fromCode(String code) {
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
        // The key comes from the constant name, not the label: REVERSAL_CANCELED looks up
        // enum_reversal_canceled, and the label Reversal bill is only the fallback.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
