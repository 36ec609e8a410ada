/*
 * Identifies the payment terminal types by short code; fromCode restores a stored code and returns
 * null for an unknown one, and toString gives localized text with the label as the fallback.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PaymentTerminal implements INamed {
    MONETA("M", "Moneta"),
    ASSECO_POS("AP", "Asseco POS terminal");

    private String code;
    private String label;

    /**
     * The first argument is stored as code, so getCode and fromCode work with "M" and "AP".
     */
    PaymentTerminal(String key, String label) {
        this.code = key;
        this.label = label;
    }

    private static HashMap<String, PaymentTerminal> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < PaymentTerminal.values().length; i++)
            byCode.put(PaymentTerminal.values()[i].code, PaymentTerminal.values()[i]);
    }
    public static PaymentTerminal fromCode(String code) {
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
        // ASSECO_POS becomes the key enum_asseco_pos; the code AP plays no part in the lookup.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
