/*
 * Maps payment networks to registered application provider identifiers, the ten-hex-digit prefix
 * of an application identifier. toString returns that prefix. find scans the constants in
 * declaration order for the first whose prefix starts the given AID, so A0000000031010 gives VISA.
 * Null input or no match gives null.
 */
package hr.belralio.pa.transaction;

public enum RegisteredApplicationProviderIdentifier {
	VISA			("A000000003"),
	MASTERCARD		("A000000004"),
	AMEX			("A000000025"),
	DINERS			("A000000152"),
	DISCOVER		("A000000324"),
	CHINA_UNION_PAY	("A000000333"),
	JCB				("A000000065");
	
	private final String rid;
	
	RegisteredApplicationProviderIdentifier(String rid) {
		this.rid = rid;
	}

	/**
	 * find compares AIDs against this output, so changing it changes which AIDs match.
	 */
	@Override
	public String toString() {
		return this.rid;
	}
	
	public boolean matches(String aid) {
		
		if (aid == null) {
			return false;
		}
		
		for (RegisteredApplicationProviderIdentifier aRid : RegisteredApplicationProviderIdentifier.values()) {			
			if (aRid != null) {
				if (aid.startsWith(rid)) {
					return true;
				}
			}
		}
		
		return false;
		
	}
	
    /**
     * Finds a RID by a specified AID.
     * @param aid Aid for which to find RID.
     * @return RID which matches specified AID.
     */
    public static RegisteredApplicationProviderIdentifier find(String aid) {

        if (aid == null) {
        	return null;
        }

        for (RegisteredApplicationProviderIdentifier aRid : RegisteredApplicationProviderIdentifier.values()) {
            if (aRid != null) {
                if (aid.startsWith(aRid.toString())) {
                    return aRid;
                }
            }
        }
        
        return null;
        
    }
}
