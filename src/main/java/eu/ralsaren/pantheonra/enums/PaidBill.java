/*
 * Defines a three-way paid-state choice coded "1" to "3". fromCode or fromString restores it from
 * a stored code through a static map, and toString is localized from string resources keyed by
 * constant name.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PaidBill implements INamed {

    PAID_BILL_BLANK("1", "All"),
    PAID_BILL_PAID("2", "Paid"),
    PAID_BILL_NON_PAID("3", "Non paid");

    private String code;
    private String name;
    /**
     * Built once when the class initializes; the three distinct codes give three entries.
     */
    private static HashMap<String, PaidBill> map = new HashMap<String, PaidBill>();

    static {
        for (int i = 0; i < PaidBill.values().length; i++) {
            PaidBill it = PaidBill.values()[i];
            map.put(it.code, it);
        }
    }


    PaidBill(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // PAID_BILL_NON_PAID looks for enum_paid_bill_non_paid. If getIdentifier returns 0, the
        // fallback label, such as Non paid, is shown.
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

    public static PaidBill fromCode(String pCode)
    {
        // Null for an unknown or null code.
        return map.get(pCode);
    }

    /**
     * Same as fromCode: the stored and passed-on form is the code.
     */
    public static PaidBill fromString(String code) {
        return fromCode(code);
    }
}
