/*
 * Maps single-byte codes to enum constants through a lookup table filled once when the enum class
 * loads.
 */
package printer2;

import java.util.HashMap;

public enum ResponseCode {
    /**
     * Codes above 0x7F become negative Java bytes, so 0xC0 is stored as -64 and lookups need the
     * same cast.
     */
    A((byte) 0xC0),
    G((byte) 0xC3),
    D((byte) 0xC4),
    DZ((byte) 0x80),
    E((byte) 0xC5),
    Z((byte) 0xC6),
    I((byte) 0xC8),
    J((byte) 0x4A),
    K((byte) 0xCA);

    private static HashMap<Byte, ResponseCode> byCode = new HashMap<Byte, ResponseCode>();

    static {
        for(int i=0; i<ResponseCode.values().length; ++i) {
            ResponseCode responseCode = ResponseCode.values()[i];
            byCode.put(responseCode.getCode(), responseCode);
        }
    }

    private byte code;

    ResponseCode(byte code) {
        this.code = code;
    }

    /**
     * Returns null for any byte not in the table; fromCode((byte) 0xC0) returns A.
     */
    public static ResponseCode fromCode(Byte code) {
        return byCode.get(code);
    }

    public byte getCode() {
        return code;
    }
}
