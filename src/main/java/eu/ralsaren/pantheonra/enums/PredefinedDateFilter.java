/*
 * Defines preset date ranges plus a blank choice, coded "0" through "9". A static map restores a
 * preset from its code, and toString is localized with a resource named after each label.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum PredefinedDateFilter implements INamed{

    BLANK("0", "predefined_date"),
    TODAY("1", "today"),  //Danas
    YESTERDAY("2", "yesterday"),  //Juce
    CURRENT_WEEK("3", "current_week"),  //Trenutna sedmica
    CURRENT_MONTH("4", "current_month"),  //Trenutni mesec
    CURRENT_QUARTER("5", "current_quarter"),  //Trenutni kvartal
    LAST_WEEK("6", "last_week"),  //Prosla sedmica
    LAST_MONTH("7", "last_month"),  //Prosli mesec
    LAST_QUARTER("8", "last_quarter"),  //Prosli kvartal
    LAST_YEAR("9", "last_year");  //Prosla godina


    private String code;
    private String name;
    /**
     * Keys are single-digit strings, so fromCode("5") gives CURRENT_QUARTER and fromCode("10")
     * gives null.
     */
    private static HashMap<String, PredefinedDateFilter> map = new HashMap<String, PredefinedDateFilter>();

    static {
        for (int i = 0; i < PredefinedDateFilter.values().length; i++) {
            PredefinedDateFilter it = PredefinedDateFilter.values()[i];
            map.put(it.code, it);
        }
    }


    PredefinedDateFilter(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // The key comes from the label, so LAST_MONTH looks for enum_last_month and BLANK for
        // enum_predefined_date. A 0 identifier returns the label.
        String mDrawableName = "enum_" + name;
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

    public static PredefinedDateFilter fromCode(String pCode)
    {
        // Null for null or unknown codes.
        return map.get(pCode);
    }
}
