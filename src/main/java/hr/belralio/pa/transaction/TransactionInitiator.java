/*
 * Lists who started a transaction, each with a numeric code, and resolves constants from a code or
 * from the exact constant name through maps filled once at class load.
 */
package hr.belralio.pa.transaction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TransactionInitiator {
	CASHIER(0),

	ECR_INTERFACE(1);

	private static final Map<Integer, TransactionInitiator> lookupByCode = new HashMap<Integer, TransactionInitiator>();
	private static final Map<String, TransactionInitiator> lookupByName = new HashMap<String, TransactionInitiator>();

	static {
		for (TransactionInitiator transactionInitiator : EnumSet.allOf(TransactionInitiator.class)) {
			lookupByCode.put(transactionInitiator.code, transactionInitiator);
			lookupByName.put(transactionInitiator.name(), transactionInitiator);
		}
	}

	private final int code;

	TransactionInitiator(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getEncodedCode() {
		// Zero-pads to two digits, so CASHIER gives "00" and ECR_INTERFACE gives "01".
		return String.format("%02d", code);
	}

	public static TransactionInitiator getByName(String name) {
        return lookupByName.get(name);
    }

    /**
     * Returns null for a code no constant has, such as 2.
     */
    public static TransactionInitiator getByCode(int code) {
        return lookupByCode.get(code);
    }
}
