package hr.belralio.pa.transaction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Processing type codes. Reversal variants occupy 0x14 to 0x17, and lookups return null for codes
 * outside the listed set.
 */
public enum ProcessingType {
	/** Regular (Full) Processing for Online transactions (pre-authorization, closure or with Force Processing) */
	ONLINE					(0x00),
	/** SAF Request transaction (standard or forced acceptance) */
	STORE_AND_FORWARD		(0x0A),
	/** Force Posting for manual processing (e.g. voice) */
	FORCE_POST				(0x0B),
	/** Customer Reversal, (triggered by the Cardholder) */
    CUSTOMER_REVERSAL		(0x14),
    /** Terminal Reversal (triggered by the Terminal) */
    TERMINAL_REVERSAL		(0x15),
	/** Timeout Reversal (triggered by the Terminal) */
    TIMEOUT_REVERSAL		(0x16),
	/** MAC Reversal (any combination) */
    MAC_REVERSAL			(0x17);

    private static final Map<Integer, ProcessingType> lookupByCode = new HashMap<Integer, ProcessingType>();
    private static final Map<String, ProcessingType> lookupByName = new HashMap<String, ProcessingType>();
    private final int code;
    
    ProcessingType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ProcessingType getByName(String name) {
        return lookupByName.get(name);
    }
    
    /**
     * Looks up by numeric value, so 0x0A and 10 both resolve to STORE_AND_FORWARD.
     */
    public static ProcessingType getByCode(int code) {
        return lookupByCode.get(code);
    }
    
    static {
    	// Both lookup maps are built once during class initialization.
    	for (ProcessingType processingType : EnumSet.allOf(ProcessingType.class)) {
    		lookupByCode.put(processingType.code, processingType);
    		lookupByName.put(processingType.name(), processingType);
    	}
    }
}
