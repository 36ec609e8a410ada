/*
 * Defines document kinds, each with a one-letter code and a fallback label. A static map turns a
 * stored code back into its constant, and toString prefers a localized string resource. Two
 * helpers classify a kind: getPermission gives the permission it needs, and isNotIncomming sorts
 * the kinds into two groups.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import app.mode.Permission;

import java.util.HashMap;
import java.util.Locale;

public enum InvoiceType implements INamed {


    INVOICE("I", "Izlazni račun"),
    INCOMING_INVOICE("U", "Ulazni račun"),
    INCOMING_RETURN("P", "Povrat dobavljaču"),
    ISSUE_SLIP("Z", "Interna Izdatnica"),
    INTERNAL("D", "Izdatnica"),
    VKR("V", "Vkr"),
    CASH_RECEIPT("B", "Blagajniški prejemek"),
    TRAINING("T", "Obuka");

    private String code;
    private String name;
    /**
     * The static block below fills this once from each constant's code. It is declared first
     * because static initializers run in source order. If two constants shared a code, only the
     * later one would remain.
     */
    private static HashMap<String, InvoiceType> map = new HashMap<String, InvoiceType>();

    static {
        for (int i = 0; i < InvoiceType.values().length; i++) {
            InvoiceType it = InvoiceType.values()[i];
            map.put(it.code, it);
        }
    }


    InvoiceType(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // super.toString() gives the declared constant name without recursing into this method, so
        // INCOMING_INVOICE looks for enum_incoming_invoice. Locale.US keeps the lowercasing the
        // same whatever the device locale is.
        String mDrawableName = "enum_" + super.toString().toLowerCase(Locale.US);
        int resourceId = res.getIdentifier(mDrawableName , "string", PantheonRAApplication.getContext().getPackageName());
        // getIdentifier returns 0 when no such string resource exists, and then the built-in label
        // is shown.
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

    public static Permission getPermission(InvoiceType invoiceType){
        if (invoiceType == null)
            return null;

        // Every constant maps to Permission.INVOICE, including VKR and TRAINING through default;
        // only a null argument yields null.
        switch(invoiceType)
        {
            case INVOICE:
                return Permission.INVOICE;
            case INCOMING_RETURN:
                return Permission.INVOICE;
            case INCOMING_INVOICE:
                return Permission.INVOICE;
            case ISSUE_SLIP:
                return Permission.INVOICE;
            case INTERNAL:
                return Permission.INVOICE;
            case CASH_RECEIPT:
                return Permission.INVOICE;
            default:
                return Permission.INVOICE;
        }
    }

    public static boolean isNotIncomming(InvoiceType invoiceType)
    {
        if (invoiceType == null)
            return false;

        // True for INVOICE, INCOMING_RETURN, INTERNAL and VKR, and false for the other four. Null
        // is handled above, so the switch cannot throw.
        switch(invoiceType)
        {
            case INVOICE:
            case INCOMING_RETURN:
            case INTERNAL:
                return true;
            case INCOMING_INVOICE:
            case ISSUE_SLIP:
            case CASH_RECEIPT:
            case TRAINING:
                return false;
            case VKR:
                return true;
            // All eight constants have their own case, so only a constant added later without one
            // reaches here, and it counts as false.
            default:
                return false;
        }
    }

    public static InvoiceType fromCode(String pCode)
    {
        // Null for an unknown or null code.
        return map.get(pCode);
    }

    /**
     * Same as fromCode: the stored and passed-on form is the code.
     */
    public static InvoiceType fromString(String code) {
        return fromCode(code);
    }

}
