/*
 * Describes label models, here the single G30, with code lookup through fromCode; it reads no
 * Android resources.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import java.util.HashMap;

public enum LabelModel implements INamed {
    G30("G30", "Libela G30", 0);
    private String code;
    private String label;

    LabelModel(String code, String label, int value) {
        this.code = code;
        this.label = label;
    }

    private static HashMap<String, LabelModel> byCode;
    static {
        byCode = new HashMap<>();
        for(int i = 0; i < LabelModel.values().length; i++)
            byCode.put(LabelModel.values()[i].code, LabelModel.values()[i]);
    }
    public static LabelModel fromCode(String code) {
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
        // Display text is the fixed label with no resource lookup, so it is not localized.
        return label;
    }
}
