/*
 * Defines printer connection kinds whose codes equal their constant names. A static map turns a
 * code back into its constant, toString is localized from string resources, and one method
 * collects the printer types that list a given interface.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public enum PrinterInterface implements INamed {

    USB("USB", "USB pisač" ),
    BT("BT","Bluetooth pisač"),
    ETHERNET("ETHERNET", "Ethernet pisač"),
    PDF("PDF", "Pdf printer"),
    TERMINAL("TERMINAL", "Terminal printer");

    private String code;
    private String name;
    private static HashMap<String, PrinterInterface> map = new HashMap<String, PrinterInterface>();

    static {
        for (int i = 0; i < PrinterInterface.values().length; i++) {
            PrinterInterface it = PrinterInterface.values()[i];
            map.put(it.code, it);
        }
    }


    PrinterInterface(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // ETHERNET looks for enum_ethernet; a 0 identifier falls back to the built-in label.
        String mDrawableName = "enum_" + super.toString().toLowerCase(Locale.US);
        int resourceId = res.getIdentifier(mDrawableName , "string", PantheonRAApplication.getContext().getPackageName());
        if(resourceId != 0)
            return   res.getString(resourceId);
        else
            return name;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Scans every PrinterType and keeps those whose getInterfaceType() contains this constant. A
     * new set is built on each call, and it is empty when none match.
     */
    public HashSet<PrinterType> getPrinterTypesForInterface() {
        HashSet<PrinterType> result = new HashSet<>();
        for(PrinterType t : Arrays.asList(PrinterType.values())) {
            if(t.getInterfaceType().contains(this)) result.add(t);
        }
        return result;
    }

    /**
     * Null for an unknown code; the match is case-sensitive, so usb finds nothing.
     */
    public static PrinterInterface fromCode(String pCode){ return map.get(pCode);}
}
