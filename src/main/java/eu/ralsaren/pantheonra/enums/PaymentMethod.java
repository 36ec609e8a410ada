/*
 * Defines payment methods with one-letter codes and fallback labels. A static map restores a
 * method from its code, and toString is localized from string resources.
 * getPaymentMethodsByCountry starts from the four default methods and appends extras for the
 * configured country, so the list depends on AppSettings.getCountry() at call time.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import app.config.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public enum PaymentMethod implements INamed {

    CASH("G", "Novčanice"),
    CARD("K", "Kartica"),
    CHECK("C", "Ček"),
    ACCOUNT("T", "Transakcijski račun"),
    OTHER("O", "Ostalo"),
    MOBILE_MONEY("M", "Mobile Money"),  //Only for serbia
    BUSINESSCARD("B", "Kartica poreznog obveznika"), //Only for montenegro
    SVOUCHER("V", "Vaučer"),
    COMPANY_PAYMENT("F", "Company"), //Only for montenegro
    OTHER_CASH("R", "Ostala gotovina"); //Only for montenegro

    private String code;
    private String name;

    /**
     * The static block below fills this and must stay after this declaration, because static
     * initializers run in source order. The ten distinct codes give ten entries.
     */
    private static HashMap<String, PaymentMethod> map = new HashMap<>();

    PaymentMethod(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    static {
        for (int i = 0; i < PaymentMethod.values().length; i++) {
            PaymentMethod it = PaymentMethod.values()[i];
            map.put(it.code, it);
        }
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // MOBILE_MONEY looks for enum_mobile_money; with no such resource, the fallback label is
        // used.
        String mDrawableName = "enum_" + super.toString().toLowerCase(Locale.US);
        int resourceId = res.getIdentifier(mDrawableName , "string", PantheonRAApplication.getContext().getPackageName());
        if(resourceId != 0)
            return   res.getString(resourceId);
        else
            return name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    public static PaymentMethod fromCode (String pCode)
    {
        return map.get(pCode);
    }

    /**
     * Builds a new list on each call, so a caller can add to it without affecting later calls. The
     * order is CASH, CARD, ACCOUNT, OTHER.
     */
    public static ArrayList<PaymentMethod> getDefaultPaymentMethods()
    {
        ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
        paymentMethods.add(PaymentMethod.CASH);
        paymentMethods.add(PaymentMethod.CARD);
        paymentMethods.add(PaymentMethod.ACCOUNT);
        paymentMethods.add(PaymentMethod.OTHER);
        return paymentMethods;
    }

    public static ArrayList<PaymentMethod> getPaymentMethodsByCountry()
    {
        ArrayList<PaymentMethod> paymentMethods = getDefaultPaymentMethods();
        // Serbia ends with seven methods and Montenegro with eight. Any other country gets five:
        // the four defaults plus CHECK.
        switch (AppSettings.getCountry())
        {
            case SERBIA:
                paymentMethods.add(PaymentMethod.SVOUCHER);
                paymentMethods.add(PaymentMethod.MOBILE_MONEY);
                paymentMethods.add(PaymentMethod.CHECK);
                break;
            case MONTENEGRO:
                paymentMethods.add(PaymentMethod.BUSINESSCARD);
                paymentMethods.add(PaymentMethod.SVOUCHER);
                paymentMethods.add(PaymentMethod.COMPANY_PAYMENT);
                paymentMethods.add(PaymentMethod.OTHER_CASH);
                break;
            default:
                paymentMethods.add(PaymentMethod.CHECK);
                break;
        }
        return paymentMethods;
    }
}
