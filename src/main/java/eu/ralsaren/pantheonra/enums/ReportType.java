/*
 * Defines the report kinds with numeric string codes starting at "0". It also keeps a
 * code-to-constant map and gives display labels read from string resources, with the constructor
 * name as fallback.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ReportType implements INamed {
    CURRENT_STATE_REPORT("0", "Presjek stanja"), DAILY_REPORT("1", "Dnevni izvještaj"), PERIODICAL_REPORT("2", "Periodički izvještaj");

    private String code;
    private String name;

    private static HashMap<String, ReportType> map = new HashMap<>();

    static {
        for (int i = 0; i < ReportType.values().length; i++) {
            map.put(ReportType.values()[i].code, ReportType.values()[i]);
        }
    }

    private ReportType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Example: fromCode("2") gives PERIODICAL_REPORT, and a code outside "0" to "2" gives null.
     */
    public static ReportType fromCode(String code) {
        return map.get(code);
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.getContext().getResources();
        int resId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        if (resId == 0)
            return this.name;
        else return res.getString(resId);
    }
}
