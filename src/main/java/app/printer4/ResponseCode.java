/*
 * Maps single printer response bytes to constants. A static block fills a byte-keyed table once
 * when the class loads, and fromValue returns null for any byte not listed, including a null
 * argument.
 */
package app.printer4;

import java.util.HashMap;

public enum ResponseCode {
    A((byte) 0xC0),
    G((byte) 0xC3),
    D((byte) 0xC4),
    DZ((byte) 0x80),
    E((byte) 0xC5),
    Z((byte) 0xC6),
    I((byte) 0xC8),
    J((byte) 0x4A),
    K((byte) 0xCA);

    public byte getValue() {
        return value;
    }

    private byte value;

    ResponseCode(byte value) {
        this.value = value;
    }

    private static HashMap<Byte, ResponseCode> lookup = new HashMap<>();

    static {
        for (int i = 0; i < values().length; i++) {
            ResponseCode code = values()[i];
            lookup.put(code.value, code);
        }
    }

    public static ResponseCode fromValue(Byte value) {
        return lookup.get(value);
    }
}
