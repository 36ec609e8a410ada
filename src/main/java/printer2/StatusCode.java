/*
 * Lists unit letters, each with a fixed integer code, and finds the constant for a code through a
 * map filled once when the class loads.
 */
package printer2;

import java.util.HashMap;

//(0 KOM 1 KG 2 G 3 T 4 L 5 DL 6 M 7 M2 8 M3 9 H )
public enum StatusCode {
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

    StatusCode(int code) {
        this.code = code;
    }

    private static HashMap<Integer, StatusCode> byCode = new HashMap<>();

    static {
        for (int i = 0; i < StatusCode.values().length; i++) {
            byCode.put(StatusCode.values()[i].code, StatusCode.values()[i]);
        }
    }

    /**
     * An unknown code or null gives null.
     */
    public static StatusCode fromCode(Integer code) {
        return byCode.get(code);
    }

    public int getCode() {
        return code;
    }
}
