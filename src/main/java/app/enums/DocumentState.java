/*
 * Tracks a document's state, stored as a one-letter code (W, R or S); fromCode converts the code
 * back and gives null for anything else. getName returns the fixed label, while toString returns a
 * localized resource string when one exists.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum DocumentState implements INamed {
    WORK("W", "Radno"),
    READY("R", "Spremljeno"),
    SENT("S", "Poslano");

    private String code;
    private String label;
    DocumentState(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, DocumentState> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < DocumentState.values().length; i++)
            byCode.put(DocumentState.values()[i].code, DocumentState.values()[i]);
    }
    public static DocumentState fromCode(String code) {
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
        // For READY the resource key is enum_ready; a zero identifier means there is no such
        // resource, and the label is returned.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
