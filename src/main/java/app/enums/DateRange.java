/*
 * Maps each predefined date-range choice to a stored code and a label key, and back from code to
 * constant through a static map; toString turns the label into localized text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum DateRange implements INamed {
    BLANK("0", "predefined_date"),
    TODAY("1", "today"),
    YESTERDAY("2", "yesterday"),
    CURRENT_WEEK("3", "current_week"),
    CURRENT_MONTH("4", "current_month"),
    CURRENT_QUARTER("5", "current_quarter"),
    LAST_WEEK("6", "last_week"),
    LAST_MONTH("7", "last_month"),
    LAST_QUARTER("8", "last_quarter"),
    LAST_YEAR("9", "last_year"),
    ;

    private String code;
    private String label;
    /**
     * Filled once by the static block below, which must stay after this declaration so the map
     * exists when the block runs.
     */
    private static HashMap<String, DateRange> byCode = new HashMap<>();

    static {
        for (int i = 0; i < values().length; i++)
            byCode.put(values()[i].code, values()[i]);
    }

    DateRange(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Returns null for a code that no constant has, such as "10".
     */
    public static DateRange fromCode(String code) {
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
        // Looks up the string resource "enum_" + label, e.g. enum_today for TODAY; getIdentifier
        // returns 0 when none exists, and the raw label is returned instead.
        Resources resources = PantheonRAApplication.getContext().getResources();
        int resId = resources.getIdentifier("enum_" + label, "string",
                PantheonRAApplication.getContext().getPackageName());
        if (resId != 0)
            return resources.getString(resId);

        return label;
    }
}
