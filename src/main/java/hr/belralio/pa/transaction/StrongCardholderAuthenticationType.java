/*
 * Lists strong cardholder authentication types with one-byte codes, and finds one by constant
 * name, numeric code or hex text. The static block fills both maps from every constant, and an
 * unknown name or code gives null.
 */
package hr.belralio.pa.transaction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StrongCardholderAuthenticationType {
	NONE					(0x00),
	USE_ANOTHER_INTERFACE	(0x01),
	SINGLE_TAP_PIN			(0x02),
    ANOTHER_FORM_OF_SCA		(0x03);
    
    private static final Map<Integer, StrongCardholderAuthenticationType> lookupByCode = new HashMap<Integer, StrongCardholderAuthenticationType>();
    private static final Map<String, StrongCardholderAuthenticationType> lookupByName = new HashMap<String, StrongCardholderAuthenticationType>();
    private final int code;

    StrongCardholderAuthenticationType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Gives two uppercase hex digits, so SINGLE_TAP_PIN gives 02; getByEncodedCode reverses this.
     */
    public String getEncodedCode() {
    	return String.format("%02X", code);
    }
    
    public static StrongCardholderAuthenticationType getByName(String name) {
        return lookupByName.get(name);
    }
    
    public static StrongCardholderAuthenticationType getByCode(int code) {
        return lookupByCode.get(code);
    }
    
    public static StrongCardholderAuthenticationType getByEncodedCode(String encodedCode) {
    	// Parsed as hex, so 03 gives ANOTHER_FORM_OF_SCA, while 0A gives 10, which has no constant
    	// and returns null. Text that is not hex throws NumberFormatException.
    	int code = Integer.parseInt(encodedCode, 16);
        return lookupByCode.get(code);
    }
    
    static {
    	for (StrongCardholderAuthenticationType scaType : EnumSet.allOf(StrongCardholderAuthenticationType.class)) {
    		lookupByCode.put(scaType.code, scaType);
    		lookupByName.put(scaType.name(), scaType);
    	}
    }
	
}
