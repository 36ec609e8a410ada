/*
 * Defines three premise kinds lettered A to C with English fallback descriptions. A static map
 * from letter to constant serves fromCode, and toString returns a localized string resource when
 * one exists.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PremiseType implements INamed {

    PREMISE_TYPE_A("A", "Movable object"),
    PREMISE_TYPE_B("B", "Object at a permanent location"),
    PREMISE_TYPE_C("C", "Electronic device or pre-numbered invoice book");

    private String code;
    private String name;
    private static HashMap<String, PremiseType> map = new HashMap<String, PremiseType>();

    static {
        for (int i = 0; i < PremiseType.values().length; i++) {
            PremiseType it = PremiseType.values()[i];
            map.put(it.code, it);
        }
    }


    PremiseType(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // PREMISE_TYPE_B looks for enum_premise_type_b; without it, the full English description
        // is returned.
        String mDrawableName = "enum_" + super.toString().toLowerCase(Locale.US);
        int resourceId = res.getIdentifier(mDrawableName , "string", PantheonRAApplication.getContext().getPackageName());
        if(resourceId != 0)
            return   res.getString(resourceId);
        else
            return name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    public static PremiseType fromCode(String pCode)
    {
        // Returns null for a lowercase letter or any code other than A, B or C.
        return map.get(pCode);
    }

}
