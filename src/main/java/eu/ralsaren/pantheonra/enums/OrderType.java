/*
 * Defines the two order kinds, coded N and S. A static map restores a kind from its code, and
 * toString prefers a localized string resource.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum OrderType implements INamed {


    ORDER_CUSTOMER("N", "Narudžba"),
    ORDER_SUPPLIER("S", "Narudžba dobavljaču");

    private String code;
    private String name;
    private static HashMap<String, OrderType> map = new HashMap<String, OrderType>();

    static {
        for (int i = 0; i < OrderType.values().length; i++) {
            OrderType it = OrderType.values()[i];
            map.put(it.code, it);
        }
    }


    OrderType(String pCode, String pName) {
        this.code = pCode;
        this.name = pName;
    }

    public String toString()
    {
        Resources res = PantheonRAApplication.getContext().getResources();
        // ORDER_SUPPLIER looks for enum_order_supplier. Lowercasing with Locale.US keeps the key
        // independent of the device language.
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

    public static OrderType fromCode(String pCode)
    {
        // Returns null for any code other than N or S.
        return map.get(pCode);
    }

}
