/*
 * Defines printer models, each with a code, a fallback label and a pageWidth value. A static map
 * restores a model from its code, and toString is localized from string resources keyed by
 * constant name.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PrinterModel implements INamed {

    POS_58("E58", "POS pisač 58mm", 32),
    POS_80("E80", "POS pisač 80mm", 42),
    A4("A4", "A4 pisač", 80);

    private String code;
    private String name;
    /**
     * Fixed per constant and read through getPageWidth: 32 for POS_58, 42 for POS_80 and 80 for
     * A4.
     */
    private int pageWidth;
    private static HashMap<String, PrinterModel> map = new HashMap<String, PrinterModel>();

    static {
        for (int i = 0; i < PrinterModel.values().length; i++) {
            PrinterModel it = PrinterModel.values()[i];
            map.put(it.code, it);
        }
    }


    PrinterModel(String pCode, String pName, int pPageWidth) {
        this.code = pCode;
        this.name = pName;
        this.pageWidth = pPageWidth;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Null for an unknown code, such as the constant name POS_58 instead of its code E58.
     */
    public static PrinterModel fromCode(String pCode){ return map.get(pCode);}

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // A4 looks for enum_a4; a 0 identifier falls back to the label.
        String mDrawableName = "enum_" + super.toString().toLowerCase(Locale.US);
        int resourceId = res.getIdentifier(mDrawableName , "string", PantheonRAApplication.getContext().getPackageName());
        if(resourceId != 0)
            return   res.getString(resourceId);
        else
            return name;
    }



}
