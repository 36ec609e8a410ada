/*
 * Result codes returned by the terminal, each with readable text. fromCode maps a received
 * two-digit code to its constant, and getDescription gives the text to show.
 */
package app.terminal;

import java.util.HashMap;

public enum ResponseCode {

    /**
     * Code 00 reports a badly formed request, not success; acceptance is 01 or 02.
     */
    FORMAT_ERROR                    ("00", "Error in the format of the request message"),
    ACCEPTED_WITHOUT_AUTHORIZATION  ("01", "Transaction accepted without authorization code"),
    ACCEPTED_WITH_AUTHORIZATION     ("02", "Transaction accepted with authorization"),
    /**
     * Codes 03 and 05 have no constant, so fromCode returns null for them, as it does for any
     * unlisted code.
     */
    REFUSED                         ("04", "Transaction refused"),
    COMMUNICATION_ERROR             ("06", "Communication error");

        private String code;
        private String description;

        private static HashMap<String, ResponseCode> byCode = new HashMap<>();

        static {
            for(int i=0; i<values().length; i++) {
                ResponseCode responseCode = values()[i];
                byCode.put(responseCode.code, responseCode);
            }
        }

    private ResponseCode(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public static ResponseCode fromCode(String code) {
        return byCode.get(code);
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the text given to the constructor; unlike most enums in this package, this one keeps
     * its description.
     */
    public String getDescription() {
        return description;
    }
}
