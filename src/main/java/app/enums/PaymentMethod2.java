/*
 * Lists payment methods with a one-letter code and a fallback display name, resolves codes back to
 * constants, and builds the list of methods offered for the configured country.
 * getMethodsForCountry starts from getCommonMethods and appends country-specific entries, so the
 * common methods always come first.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import app.config.AppSettings;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public enum PaymentMethod2 implements INamed {
    CASH("G", "Novčanice"),
    CARD("K", "Kartica"),
    CHECK("C", "Ček"),
    ACCOUNT("T", "Transakcijski račun"),
    OTHER("O", "Ostalo"),
    MOBILE_MONEY("M", "Mobile Money"),
    BUSINESSCARD("B", "Kartica poreznog obveznika"),
    SVOUCHER("V", "Vaučer"),
    COMPANY_PAYMENT("F", "Company"),
    OTHER_CASH("R", "Ostala gotovina"),
    ;

    /**
     * Code-to-constant index filled by the static block; fromCode returns null for codes not in
     * it.
     */
    private static HashMap<String, PaymentMethod2> byCode = new HashMap<>();
    private String code, label;

    static {
        for (int i = 0; i < values().length; i++)
            byCode.put(values()[i].code, values()[i]);
    }

    PaymentMethod2(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public static PaymentMethod2 fromCode(String code) {
        return byCode.get(code);
    }

    /**
     * Returns a new list on each call, so getMethodsForCountry can append to it without changing
     * later results.
     */
    public static ArrayList<PaymentMethod2> getCommonMethods() {
        ArrayList<PaymentMethod2> result = new ArrayList<PaymentMethod2>();
        result.add(CASH);
        result.add(CARD);
        result.add(ACCOUNT);
        result.add(OTHER);
        return result;
    }

    /**
     * For SERBIA the result is CASH, CARD, ACCOUNT, OTHER, SVOUCHER, MOBILE_MONEY, CHECK; a
     * country other than SERBIA or MONTENEGRO gets the four common methods plus CHECK.
     */
    public static ArrayList<PaymentMethod2> getMethodsForCountry() {
        ArrayList<PaymentMethod2> result = getCommonMethods();
        switch (AppSettings.getCountry()) {
            case SERBIA:
                result.add(SVOUCHER);
                result.add(MOBILE_MONEY);
                result.add(CHECK);
                break;
            case MONTENEGRO:
                result.add(BUSINESSCARD);
                result.add(SVOUCHER);
                result.add(COMPANY_PAYMENT);
                result.add(OTHER_CASH);
                break;
            default:
                result.add(CHECK);
                break;
        }

        return result;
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
        Resources resources = PantheonRAApplication.getContext().getResources();
        // Unlike DateRange, the key comes from the constant name, lowercased with Locale.US so it
        // does not depend on the device locale: MOBILE_MONEY looks up enum_mobile_money, and the
        // label is used only when that resource is missing.
        int resId = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string",
                PantheonRAApplication.getContext().getPackageName());
        if (resId != 0)
            return resources.getString(resId);

        return label;
    }
}
