/*
 * Maps barcode kinds to a string code, and that code also serves as the name and the display text;
 * fromCode turns a stored code back into a constant.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import java.util.HashMap;

public enum BarcodeType implements INamed {
    EAN_13("EAN 13",      "EAN 13"),
    CUSTOM("Custom code", "Custom code");

    private String code;

    BarcodeType(String code, String label) {
        this.code  = code;
    }

    private static HashMap<String, BarcodeType> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < BarcodeType.values().length; i++)
            byCode.put(BarcodeType.values()[i].code, BarcodeType.values()[i]);
    }
    /**
     * Returns null for any code that is not one of the constants, for example "EAN13" without the
     * space.
     */
    public static BarcodeType fromCode(String code) {
        return byCode.get(code);
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getName() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
