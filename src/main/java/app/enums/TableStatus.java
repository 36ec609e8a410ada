/*
 * Describes a status of Open, Partial or Finished with the one-letter codes O, P and F, and shows
 * it through a localized resource string; the enum has no fromCode method.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum TableStatus implements INamed {
    TABLE_OPEN("O", "Open"),
    TABLE_PARTIAL("P", "Partial"),
    TABLE_FINISHED("F", "Finished");

    private String code;
    private String label;

    TableStatus(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, TableStatus> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < TableStatus.values().length; i++)
            byCode.put(TableStatus.values()[i].code, TableStatus.values()[i]);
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
        // TABLE_PARTIAL becomes enum_table_partial; the label is the fallback when getIdentifier
        // finds nothing and returns 0.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
