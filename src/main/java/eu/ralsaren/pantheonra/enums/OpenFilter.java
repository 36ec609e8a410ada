/*
 * Defines a three-way open and closed filter coded "1" to "3". A static map restores a choice from
 * its code, and toString reads a resource named after the label.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum OpenFilter implements INamed {

    Blank("1", "open_and_closed"),
    Yes("2", "Closed"),
    No("3", "Opened");

    private String code;
    private String name;

    private static HashMap<String, OpenFilter> map = new HashMap<String, OpenFilter>();

    static {
        for (int i = 0; i < OpenFilter.values().length; i++) {
            OpenFilter it = OpenFilter.values()[i];
            map.put(it.code, it);
        }
    }

    OpenFilter(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    @Override
    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // The label is used as written, so Yes looks for enum_Closed with its capital letter kept,
        // and Blank looks for enum_open_and_closed.
        String mDrawableName = "enum_" + name;
        int resourceId = res.getIdentifier(mDrawableName , "string", PantheonRAApplication.getContext().getPackageName());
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

    public static OpenFilter fromCode(String pCode)
    {
        // Null for codes outside "1" to "3".
        return map.get(pCode);
    }



}
