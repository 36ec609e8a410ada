/*
 * Holds the document code letters, whose codes and labels are the same strings; fromCode resolves
 * a stored code, and toString prefers a localized string resource.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum DocumentCode implements INamed {
    A("A", "A"),
    G("G", "G"),
    D("D", "D"),
    DZ("DZ", "DZ"),
    E("E", "E"),
    ZZ("ZZ", "ZZ"),
    I("I", "I"),
    J("J", "J"),
    K("K", "K");

    private String   code;
    private String   label;

    DocumentCode(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, DocumentCode> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < DocumentCode.values().length; i++)
            byCode.put(DocumentCode.values()[i].code, DocumentCode.values()[i]);
    }
    /**
     * The lookup is exact and case-sensitive: "DZ" gives DZ, while "dz" or an unknown value gives
     * null.
     */
    public static DocumentCode fromCode(String code) {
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
        // The key uses the lowercased constant name, so ZZ becomes enum_zz; without such a
        // resource the label, which here is just the code, is returned.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
