/*
 * Fixed set of license types, each pairing a short code with a display label. A lookup map is
 * filled from all constants when the class loads, so fromCode can turn a code string back into its
 * constant.
 */
package eu.ralsaren.pantheonra.security;


import eu.ralsaren.pantheonra.enums.INamed;
import java.util.HashMap;

public enum  LicenseType implements INamed {
	RA("PARA", "RA"), RC("PARC", "RC"), DEMO("DEMO", "Demo");
	
	private String code;
	private String label;
	
    /**
     * Filled only by the static block below and never changed afterwards.
     */
    private static HashMap<String, LicenseType> codeToType = new HashMap<String, LicenseType>();
    
    static {
        for (int i = 0; i < values().length; i++) {
        	LicenseType licenseType = values()[i];
            codeToType.put(licenseType.getCode(), licenseType);
        }
    }
	
	private LicenseType(String code, String label) {
		this.code = code;
		this.label = label;
	}
	
	/**
	 * Returns null for an unknown or null code: fromCode("PARC") gives RC, while fromCode("RC")
	 * gives null.
	 */
	public static LicenseType fromCode(String code) {
        return codeToType.get(code);
    }
	
	@Override
    public String getCode() {
        return code;
    }
	
	public String getName() {
		return label;
	}

	@Override
	public String toString() {
		// Returns the label, like getName, so DEMO prints as "Demo".
		return label;
	}
	
}
