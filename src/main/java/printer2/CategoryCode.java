/*
 * Lists category letters, each with a fixed integer code, and looks them up by code through a map
 * filled once when the class loads.
 */
package printer2;

import java.util.HashMap;

//(0 A 1 G 2 D 3 DZ 4 E 5 Z 6 I 7 J 8 K )
public enum CategoryCode {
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

    CategoryCode(int code) {
        this.code = code;
    }

    private static HashMap<Integer, CategoryCode> byCode = new HashMap<>();

    static {
        for (int i = 0; i < CategoryCode.values().length; i++) {
            byCode.put(CategoryCode.values()[i].code, CategoryCode.values()[i]);
        }
    }

    /**
     * Returns null for a code with no constant, or for null.
     */
    public static CategoryCode fromCode(Integer code) {
        return byCode.get(code);
    }

    public int getCode() {
        return code;
    }
}
