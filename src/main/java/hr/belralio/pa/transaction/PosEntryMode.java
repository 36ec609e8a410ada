/*
 * Lists point-of-sale entry modes with their one-byte codes, and finds a mode by constant name, by
 * numeric code or by two-digit hex text. The static block fills both lookup maps once from every
 * constant. Lookups return null for an unknown name or code.
 */
package hr.belralio.pa.transaction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PosEntryMode {
    UNSPECIFIED					(0x00),
    MANUAL						(0x01),
    PARTIAL_MAGNETIC_STRIPE		(0x02),
	BARCODE						(0x03),
	OCR							(0x04),
	CONTACT_CARD				(0x05),
    CONTACTLESS_CHIP			(0x07),
    FALLBACK_TO_MAGSTRIPE		(0x80),
    PAN_AUTO_ENTRY				(0x81),
    MAGNETIC_STRIPE				(0x90),
    CONTACTLESS_MAGNETIC_STRIPE	(0x91),
    VOUCHER						(0x99),
    CONTACT_CARD_NON_EMV		(0x50);

    /**
     * Declared before the static block so it exists when the block runs, because enum static
     * fields initialize in textual order after the constants.
     */
    private static final Map<Integer, PosEntryMode> lookupByCode = new HashMap<Integer, PosEntryMode>();
    private static final Map<String, PosEntryMode> lookupByName = new HashMap<String, PosEntryMode>();
    private final int code;

    PosEntryMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getEncodedCode() {
    	// Gives two uppercase hex digits: 0x07 gives 07 and 0x91 gives 91. getByCode(String)
    	// reverses this.
    	return String.format("%02X", code);
    }

    public static PosEntryMode getByName(String name) {
        return lookupByName.get(name);
    }
    
    public static PosEntryMode getByCode(int code) {
        return lookupByCode.get(code);
    }
    
    public static PosEntryMode getByCode(String encodedCode) {
        // Parses the text as hex, so 90 gives 144 and then MAGNETIC_STRIPE; text that is not hex
        // throws NumberFormatException.
        return lookupByCode.get(Integer.parseInt(encodedCode, 16));
    }
    
    static {
    	for (PosEntryMode posEntryMode : EnumSet.allOf(PosEntryMode.class)) {
    		lookupByCode.put(posEntryMode.code, posEntryMode);
    		lookupByName.put(posEntryMode.name(), posEntryMode);
    	}
    }
}
