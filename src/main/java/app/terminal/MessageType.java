/*
 * Message kinds exchanged between cash register and terminal, each keyed by a two-digit code, with
 * fromCode giving the reverse lookup.
 */
package app.terminal;

import java.util.HashMap;

public enum MessageType {

    REQUEST	("ECR Request"	,"00"),
    RESPONSE("POS Response"	,"10"),
    HOLD	("POS Hold"		,"20"),
    ERROR	("POS Error"	,"22");

    private String code;

    private static HashMap<String, MessageType> byCode = new HashMap<>();

    static {
        for(int i=0; i<values().length; i++) {
            MessageType messageType = values()[i];
            byCode.put(messageType.code, messageType);
        }
    }

    /**
     * Arguments are description first and code second, the reverse of the other enums in this
     * package.
     */
    private MessageType(String description, String code) {
        this.code = code;
    }

    /**
     * Returns null for any code other than 00, 10, 20 or 22.
     */
    public static MessageType fromCode(String code) {
        return byCode.get(code);
    }

    public String getCode() {
        return code;
    }
}
