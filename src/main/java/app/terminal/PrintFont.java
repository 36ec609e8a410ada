package app.terminal;

import java.util.HashMap;

/*
Print font to use for the data provided
    1   Normal (40 characters Hypercom, 48 characters Ingenico)
  2   Bold (20 characters Hyperom, 24 characters Ingenico)
  3   Small (48 characters at Ingenico, only)
  4   1D barcode (Ingenico only)
  5   QR code (Ingenico only)
 */

public enum PrintFont {
    NORMAL("1", " Normal (40 characters Hypercom, 48 characters Ingenico)"),
    BOLD("2", "Bold (20 characters Hyperom, 24 characters Ingenico)"),
    SMALL("3", "Small (48 characters at Ingenico, only)"),
    BARCODE_1D("4", "1D barcode (Ingenico only)"),
    QR_CODE("5", "QR code (Ingenico only)");

    private String code;

    /**
     * Keyed by the one-digit code string, for example "2" gives BOLD.
     */
    private static HashMap<String, PrintFont> byCode = new HashMap<>();

    static {
        for(int i=0; i<values().length; i++) {
            PrintFont printFont = values()[i];
            byCode.put(printFont.code, printFont);
        }
    }

    /**
     * Only the code is kept. The description text, including the leading space on NORMAL, is
     * dropped.
     */
    private PrintFont(String code, String description) {
        this.code = code;
    }

}
