/*
 * Lists report kinds with the digit codes "0" to "2"; fromCode restores a kind from its code, and
 * toString returns localized text when a resource exists, otherwise the label.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ReportType implements INamed {
    CURRENT_STATE_REPORT("0", "Presjek stanja"),
    DAILY_REPORT("1", "Dnevni izvje\u0161taj"),
    PERIODICAL_REPORT("2", "Periodi\u010dki izvje\u0161taj");

    private String code;
    private String label;

    ReportType(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, ReportType> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < ReportType.values().length; i++)
            byCode.put(ReportType.values()[i].code, ReportType.values()[i]);
    }
    /**
     * Null is returned for codes outside the three defined ones, such as "3".
     */
    public static ReportType fromCode(String code) {
        return byCode.get(code);
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getName() {
        return label;
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.getContext().getResources();
        // DAILY_REPORT yields the key enum_daily_report; the zero check covers a missing resource,
        // in which case the label is used.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
