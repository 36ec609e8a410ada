/*
 * Printer connection kinds with a code and label, resolvable from their code, localized through
 * toString, and able to list which PrinterType values accept a given connection.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public enum PrinterType2 implements INamed {
    USB("USB","USB pisač"),
    BT("BT","Bluetooth pisač"),
    ETHERNET("ETHERNET","Ethernet pisač"),
    PDF("PDF","Pdf printer"),
    TERMINAL("TERMINAL","Terminal printer"),
    ;

    /**
     * Code lookup for fromCode; here the codes equal the constant names, and an unknown code gives
     * null.
     */
    private static HashMap<String, PrinterType2> byCode = new HashMap<>();
    private String code;
    private String label;

    static {
        for (int i = 0; i < values().length; i++)
            byCode.put(values()[i].code, values()[i]);
    }

    PrinterType2(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public static PrinterType2 fromCode(String code) {
        return byCode.get(code);
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getName() {
        return label;
    }

    /**
     * Scans every PrinterType and keeps those whose getSupportedConnections() contains this
     * constant; a new set is built on each call and is empty when no type supports the connection.
     */
    public HashSet<PrinterType> getSupportedDevices() {
        HashSet<PrinterType> result = new HashSet<>();
        for (PrinterType pt : Arrays.asList(PrinterType.values())) {
            if (pt.getSupportedConnections().contains(this))
                result.add(pt);
        }

        return result;
    }

    @Override
    public String toString() {
        Resources resources = PantheonRAApplication.getContext().getResources();
        // Looks up enum_ plus the lowercased constant name, e.g. enum_bt, and falls back to the
        // label.
        int resId = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string",
                PantheonRAApplication.getContext().getPackageName());
        if (resId != 0)
            return resources.getString(resId);

        return label;
    }
}
