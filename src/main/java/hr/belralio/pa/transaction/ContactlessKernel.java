package hr.belralio.pa.transaction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Contactless kernel identifiers should be assigned to each combination of the following:
 * • For MasterCard-branded payment transactions: contactless kernel and chip card profile
 * • For non-MasterCard-branded payment transactions: Payment System, contactless kernel and
 * chip card profile
 */
public enum ContactlessKernel {
	/**
	 * Numeric kernel identifiers. They are unique, so each id resolves to at most one constant.
	 */
	PAYPASS			(2),
	PAYWAVE			(3),	
	EXPRESS_PAY		(4),
	DISCOVER_DPAS	(6),
    DISCOVER_ZIP	(22);

    private static final Map<Integer, ContactlessKernel> lookupById = new HashMap<Integer, ContactlessKernel>();
    private static final Map<String, ContactlessKernel> lookupByName = new HashMap<String, ContactlessKernel>();
    private final int id;

    ContactlessKernel(int id) {
        this.id = id;
    }

    public int getIdentifier() {
        return id;
    }

    public static ContactlessKernel getByName(String name) {
        return lookupByName.get(name);
    }
    
    /**
     * Returns null for ids with no constant, for example 5.
     */
    public static ContactlessKernel getById(int id) {
        return lookupById.get(id);
    }
    
    static {
    	// Both lookup maps are built once during class initialization.
    	for (ContactlessKernel contactlessKernel : EnumSet.allOf(ContactlessKernel.class)) {
    		lookupById.put(contactlessKernel.id, contactlessKernel);
    		lookupByName.put(contactlessKernel.name(), contactlessKernel);
    	}
    }
}
