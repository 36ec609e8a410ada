/*
 * Orders three positions, FIRST to THIRD, with the codes "1" to "3"; fromCode restores one from
 * its code. getName and getLabel both return the fixed label, while toString may return localized
 * text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum Sequence implements INamed {
    FIRST( "1", "Prva"),
    SECOND( "2", "Druga"),
    THIRD( "3", "Tre\u0107a");

    private String code;
    private String label;

    Sequence(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, Sequence> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < Sequence.values().length; i++)
            byCode.put(Sequence.values()[i].code, Sequence.values()[i]);
    }
    public static Sequence fromCode(String code) {
        return byCode.get(code);
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getName() {
        return label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.getContext().getResources();
        // THIRD is looked up as enum_third; when no resource exists, the stored label is returned
        // unchanged.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
