/*
 * Enumerates document kinds with one-letter codes and descriptive labels, plus two static helpers
 * that classify a kind: one maps it to a permission, and the other tells whether it counts as an
 * issued document. fromCode restores a kind from its stored code, and toString resolves a
 * localized name from the resources.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import app.mode.Permission;

import java.util.HashMap;
import java.util.Locale;

public enum DocumentKind implements INamed {
    INVOICE(         "I", "Izlazni ra\u010dun"),
    INCOMING_INVOICE("U", "Ulazni ra\u010dun"),
    INCOMING_RETURN( "P", "Povrat dobavlja\u010du"),
    ISSUE_SLIP(      "Z", "Interna Izdatnica"),
    INTERNAL(        "D", "Izdatnica"),
    VKR(             "V", "Vkr"),
    CASH_RECEIPT(    "B", "Blagajniški prejemek"),
    TRAINING(        "T", "Obuka");

    private String   code;
    private String   label;

    DocumentKind(String code, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, DocumentKind> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < DocumentKind.values().length; i++)
            byCode.put(DocumentKind.values()[i].code, DocumentKind.values()[i]);
    }
    public static DocumentKind fromCode(String code) {
        return byCode.get(code);
    }

    /**
     * Returns null for a null kind; every non-null kind, whatever its value, maps to
     * Permission.INVOICE.
     */
    public static Permission toSecurityType(DocumentKind documentKind) {
        if (null == documentKind) {
            return null;
        }

        return Permission.INVOICE;
    }

    public static boolean isIssuedDocument(DocumentKind documentKind) {
        if (null == documentKind) {
            return false;
        }

        // Only INVOICE, INCOMING_RETURN, INTERNAL and VKR reach the true branch; any other kind,
        // such as CASH_RECEIPT, leaves the switch without a match and reaches return false.
        switch (documentKind) {
            case INVOICE:
            case INCOMING_RETURN:
            case INTERNAL:
            case VKR:
                return true;
        }

        return false;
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
        // TRAINING looks up enum_training; the label is the fallback.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
