/*
 * Three premise types keyed by a one-letter code, with a code lookup and a toString that prefers a
 * localized resource over the English label.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PremiseType implements INamed {
    PREMISE_TYPE_A("A", "Movable object"),
    PREMISE_TYPE_B("B", "Object at a permanent location"),
    PREMISE_TYPE_C("C", "Electronic device or pre-numbered invoice book"),
    ;

    /**
     * Filled from every constant by the static block; fromCode returns null for any other code,
     * including lowercase "a".
     */
    private static HashMap<String, PremiseType> byCode = new HashMap<>();
    private String code, label;

    static {
        for (int i = 0; i < values().length; i++)
            byCode.put(values()[i].code, values()[i]);
    }

    PremiseType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public static PremiseType fromCode(String code) {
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
        Resources resources = PantheonRAApplication.getContext().getResources();
        // PREMISE_TYPE_B resolves to enum_premise_type_b; a missing resource makes getIdentifier
        // return 0, and the label is returned.
        int resId = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string",
                PantheonRAApplication.getContext().getPackageName());
        if (resId != 0)
            return resources.getString(resId);

        return label;
    }
}
