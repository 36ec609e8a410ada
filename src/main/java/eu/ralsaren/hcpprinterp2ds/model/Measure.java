/*
 * Maps measure units to integer codes and back; a static map filled from values() backs the
 * reverse lookup in fromCode.
 */
package eu.ralsaren.hcpprinterp2ds.model;

import java.util.HashMap;

public enum Measure {
    KOM(0),
    KG(1),
    G(2),
    T(3),
    L(4),
    DL(5),
    M(6),
    M2(7),
    M3(8),
    H(9);

    private int code;
    private static HashMap<Integer, Measure> map = new HashMap<Integer, Measure>();

    static {
        // The static block runs after every constant exists, so each code maps to its unit.
        for (int i = 0; i < Measure.values().length; i++) {
            Measure unit = Measure.values()[i];
            map.put(unit.code, unit);
        }
    }

    private Measure(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for an unknown code, for example fromCode(10), and also for a null argument.
     */
    public static Measure fromCode(Integer code) {
        return map.get(code);
    }
}
