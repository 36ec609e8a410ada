/*
 * Defines eight tax categories whose code and fallback label both equal the constant's own letter.
 * A static map turns a stored code back into its constant, and toString gives a localized label
 * when a matching string resource exists.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum KOTaxType implements INamed {

    A("A", "A"),
    B("B", "B"),
    C("C", "C"),
    D("D", "D"),
    E("E", "E"),
    F("F", "F"),
    G("G", "G"),
    H("H", "H");

    private String code;
    private String name;
    private static HashMap<String, KOTaxType> map = new HashMap<String, KOTaxType>();

    static {
        for (int i = 0; i < KOTaxType.values().length; i++) {
            KOTaxType it = KOTaxType.values()[i];
            map.put(it.code, it);
        }
    }


    KOTaxType(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        String mDrawableName = "enum_" + super.toString().toLowerCase(Locale.US);
        // For C the key is enum_c. A result of 0 means there is no such resource, so the letter
        // itself is returned.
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

    public static KOTaxType fromCode(String pCode)
    {
        // The lookup is case-sensitive, so "a" finds nothing and returns null, as does null.
        return map.get(pCode);
    }

}
