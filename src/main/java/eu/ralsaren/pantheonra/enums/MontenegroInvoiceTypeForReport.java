/*
 * Defines three invoice categories coded "1" to "3". A static map turns a code back into its
 * constant, and toString looks up a string resource named after the label.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum MontenegroInvoiceTypeForReport implements INamed {

    REDOVNI_RACUN("1", "redovni_racun"),
    KOREKTIVNI_RACUN("2", "korektivni_racun"),
    NEPOTVRDENI("3", "nepotvrdeni_racun");


    private String code;
    private String name;
    /**
     * Keys are the numeric strings, so fromCode("2") yields KOREKTIVNI_RACUN.
     */
    private static HashMap<String, MontenegroInvoiceTypeForReport> map = new HashMap<String, MontenegroInvoiceTypeForReport>();

    static {
        for (int i = 0; i < MontenegroInvoiceTypeForReport.values().length; i++) {
            MontenegroInvoiceTypeForReport it = MontenegroInvoiceTypeForReport.values()[i];
            map.put(it.code, it);
        }
    }

    MontenegroInvoiceTypeForReport(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // The key is built from the label, not the constant name, so NEPOTVRDENI looks for
        // enum_nepotvrdeni_racun. With no such resource, the raw label is returned.
        String mDrawableName = "enum_" + name;
        int resourceId = res.getIdentifier(mDrawableName , "string", PantheonRAApplication.getContext().getPackageName());
        if(resourceId != 0)
            return   res.getString(resourceId);
        else
            return name;
    }

    public static MontenegroInvoiceTypeForReport fromCode(String pCode)
    {
        return map.get(pCode);
    }

}
