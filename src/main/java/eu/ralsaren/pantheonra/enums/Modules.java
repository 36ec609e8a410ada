/*
 * Defines optional application modules, currently only one, each with a code and a fallback label.
 * A static map restores a module from its code, and toString returns a localized label when one
 * exists.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum Modules implements INamed {



    TABLE_MANAGEMENT("TM", "Is table management module activated");

    private String code;
    private String name;

    /**
     * Keyed by code, so fromCode("TM") returns TABLE_MANAGEMENT and any other code returns null.
     */
    private static HashMap<String, Modules> map = new HashMap<String, Modules>();

    static {
        for (int i = 0; i < Modules.values().length; i++) {
            Modules it = Modules.values()[i];
            map.put(it.code, it);
        }
    }

    Modules(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    public static Modules fromCode(String pCode) {
        return map.get(pCode);
    }
    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // The key, enum_table_management, is derived from the constant name; without that resource
        // the fallback label is returned.
        String mDrawableName = "enum_" + super.toString().toLowerCase(Locale.US);
        int resourceId = res.getIdentifier(mDrawableName , "string", PantheonRAApplication.getContext().getPackageName());
        if(resourceId != 0)
            return   res.getString(resourceId);
        else
            return name;
    }
}
