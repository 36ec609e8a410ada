/*
 * Maps tax groups to integer codes 0 to 8 and back, using a static map that the class fills from
 * values().
 */
package eu.ralsaren.hcpprinterp2ds.model;

import java.util.HashMap;

public enum TaxGroup {
    A(0),
    G(1),
    D(2),
    DZ(3),
    E(4),
    Z(5),
    I(6),
    J(7),
    K(8);

    private int code;
    private static HashMap<Integer, TaxGroup> map = new HashMap<Integer, TaxGroup>();

    static {
        for (int i = 0; i < TaxGroup.values().length; i++) {
            TaxGroup group = TaxGroup.values()[i];
            map.put(group.code, group);
        }
    }

    private TaxGroup(int _code) {
        code = _code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes outside 0 to 8, for example 9, return null.
     */
    public static TaxGroup fromCode(Integer code) {
        return map.get(code);
    }
}
