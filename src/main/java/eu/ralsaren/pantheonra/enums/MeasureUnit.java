/*
 * Defines measurement units keyed by short lowercase codes. fromCode and fromString turn a stored
 * code back into a unit through a static map, and toString prefers a localized string resource
 * over the built-in label.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum MeasureUnit implements INamed  {

    KOM("kom", "Komad"),
    L("l", "Litra"),
    KG("kg", "Kilogram"),
    M("m", "Metar"),
    M2("m2", "Metar kvadratni"),
    M3("m3", "Metar kubni"),
    H("h", "Sat");

    private String code;
    private String name;
    private static HashMap<String, MeasureUnit> map = new HashMap<String, MeasureUnit>();

    static {
        for (int i = 0; i < MeasureUnit.values().length; i++) {
            MeasureUnit it = MeasureUnit.values()[i];
            // Codes are stored exactly as written, so the key for M2 is m2 and lookups must match
            // case.
            map.put(it.code, it);
        }
    }


    MeasureUnit(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // M3 looks for enum_m3. Locale.US stops the device locale from changing how the letters
        // are lowercased.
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

    public static MeasureUnit fromCode(String pCode)
    {
        // Unknown codes return null, including ones in a different case such as KG.
        return map.get(pCode);
    }

    /**
     * Same as fromCode: the stored and passed-on form is the code.
     */
    public static MeasureUnit fromString(String code) {
        return fromCode(code);
    }
}
