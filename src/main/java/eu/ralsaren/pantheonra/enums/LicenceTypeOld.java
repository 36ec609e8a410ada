/*
 * Defines licence kinds with one-letter codes and fallback labels. A static code-to-constant map
 * serves fromCode, and toString is localized through string resources keyed by the lowercased
 * constant name.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum LicenceTypeOld implements INamed {


    FREE("F", "Besplatna"),
    STANDARD("S", "Standardna"),
    DEMO("D","Demo");

    private String code;
    private String name;
    /**
     * The static block fills this once from each constant's code; the distinct codes F, S and D
     * give three entries.
     */
    private static HashMap<String, LicenceTypeOld> map = new HashMap<String, LicenceTypeOld>();

    static {
        for (int i = 0; i < LicenceTypeOld.values().length; i++) {
            LicenceTypeOld it = LicenceTypeOld.values()[i];
            map.put(it.code, it);
        }
    }


    LicenceTypeOld(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        String mDrawableName = "enum_" + super.toString().toLowerCase(Locale.US);
        // DEMO resolves the key enum_demo. When getIdentifier returns 0, the fallback label is
        // used.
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

    public static LicenceTypeOld fromCode(String pCode)
    {
        // Returns null for a code that no constant carries.
        return map.get(pCode);
    }

}
