/*
 * Defines three printer sync states coded P, R and S. A static map restores a state from its code,
 * and toString prefers a localized string resource over the fallback label.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PrinterSyncStatus implements INamed{

    WORK("P", "Price change"),  //Only price changed
    READY("R", "Replace whole item"),
    SENT("S", "Sent to printer");


    private String code;
    private String name;
    /**
     * The static block fills this once; the three distinct codes give three entries.
     */
    private static HashMap<String, PrinterSyncStatus> map = new HashMap<>();

    static {
        for (int i = 0; i < PrinterSyncStatus.values().length; i++) {
            PrinterSyncStatus it = PrinterSyncStatus.values()[i];
            map.put(it.code, it);
        }
    }

        PrinterSyncStatus(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        String mDrawableName = "enum_" + super.toString().toLowerCase(Locale.US);
        // SENT looks for enum_sent; a 0 identifier returns the fallback label.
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

    public static PrinterSyncStatus fromCode(String pCode)
    {
        // Null for any code other than P, R or S.
        return map.get(pCode);
    }

}
