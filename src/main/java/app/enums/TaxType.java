/*
 * Lists tax kinds, each with a one-character code and a label; fromCode resolves a stored code,
 * and toString returns a localized resource string or the label.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum TaxType implements INamed {
    PDV(                "V", "PDV",  "PDV"),
    PNP(                "P", "PNP",  "Porez na promet"),
    OSTALO(             "O", "O",    "Ostali porez"),
    DDV_NON_TAXABLE(    "N", "VS",   "DDV Non Taxable"),
    /**
     * The codes mix letters and digits; "0", "1" and "2" belong to these three constants, so
     * fromCode("1") returns TAX_ON_TOTAL.
     */
    TAX_ON_NET(         "0", "TON",  "Tax on Net"),
    TAX_ON_TOTAL(       "1", "TOT",  "Tax on Total"),
    AMOUNT_PER_QUANTITY("2", "APQ",  "Amount per Quantity");

    private String code;
    private String label;

    TaxType(String code, String shortCode, String label) {
        this.code  = code;
        this.label = label;
    }

    private static HashMap<String, TaxType> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < TaxType.values().length; i++)
            byCode.put(TaxType.values()[i].code, TaxType.values()[i]);
    }
    /**
     * Each code is distinct, so no constant overwrites another in the map; an unknown code gives
     * null.
     */
    public static TaxType fromCode(String code) {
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
        // TAX_ON_NET looks up enum_tax_on_net.
        int stringId = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
        return stringId != 0 ? res.getString(stringId) : label;
    }
}
