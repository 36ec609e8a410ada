/*
 * Defines a three-way paid and unpaid filter coded "1" to "3". A static map serves fromCode, and
 * toString looks up a string resource named after the label rather than the constant.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum PaidFilter implements INamed {

    Blank("1", "paid_and_unpaid"),
    Yes("2", "paid"),
    No("3", "unpaid");

    private String code;
    private String name;

    private static HashMap<String, PaidFilter> map = new HashMap<String, PaidFilter>();

    static {
        for (int i = 0; i < PaidFilter.values().length; i++) {
            PaidFilter it = PaidFilter.values()[i];
            map.put(it.code, it);
        }
    }

    PaidFilter(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    @Override
    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // Yes looks for enum_paid and No for enum_unpaid. A 0 identifier means there is no such
        // resource, so the label itself is returned.
        String mDrawableName = "enum_" + name;
        int resourceId = res.getIdentifier(mDrawableName , "string",         PantheonRAApplication.getContext().getPackageName());
        if(resourceId != 0)
            return   res.getString(resourceId);
        else
            return name;
    }

    @Override
    public String getCode() { return code; }

    @Override
    public String getName() {
        return name;
    }

    public static PaidFilter fromCode(String pCode)
    {
        // Null for codes outside "1" to "3".
        return map.get(pCode);
    }

}
