/*
 * Names document types by a one-letter code and a label, with localized display text taken from
 * the resources; the enum has no fromCode method.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum DocumentType implements INamed {
    /**
     * INTERNA_IZDATNICA and IZDATNICA share the same label but have different codes, so only the
     * code or the constant name tells them apart.
     */
    INTERNA_IZDATNICA("I", "Interna izdatnica"),
    IZLAZNI_POS(      "M", "Izlazni POS"),
    ULAZNI(           "P", "Ulazni, storno ulazni"),
    ORDER(            "N", "Order"),
    PRIJEM(           "B", "Blagajni\u010dki prijem"),
    IZDATNICA(        "F", "Interna izdatnica");

    private String code;
    private String label;
    DocumentType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    private static HashMap<String, DocumentType> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < DocumentType.values().length; i++)
            byCode.put(DocumentType.values()[i].code, DocumentType.values()[i]);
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
        // Because the key comes from the constant name, the two types with the same label resolve
        // to different resources: enum_interna_izdatnica and enum_izdatnica.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
