/*
 * Lists the operations by a two-digit code and a readable name. The codes come in groups: SALE
 * through OFFLINE_SALE run from "01" to "06", VOID_TRANSACTION and CANCEL_PREVIOUS_TRANSACTION are
 * "10" and "11", the batch operations run from "30" to "32", the PIN pair is "80" and "81", and
 * PRINT_DATA through INPUT_DATA run from "97" to "99". fromCode maps a code back through a map
 * built at class load.
 */
package eu.ralsaren.assecopos.enums;

import java.util.HashMap;

public enum TransactionType {
	INITIALIZATION("00", "Initialization"),
	SALE("01", "Sale"), PREAUTHORISATION("02", "Preauthorisation"), CASH_ADVANCE("03", "Cash Advance"),
	PREAUTHORISATION_COMPLETION("04", "Preauthorisation Completion"), REFUND("05", "Refund"),
	OFFLINE_SALE("06", "Offline Sale"), VOID_TRANSACTION("10", "Void Transaction"),
	CANCEL_PREVIOUS_TRANSACTION("11", "Cancel Previous Transaction"), SALE_WITH_INSTALLMENTS("20", "Sale With Installments"),
	SETTLEMENT("30", "Settlement"), BATCH_STATUS("31", "Batch Status"), CURRENT_TOTALS("32", "Current Totals"),
	PIN_VERIFY_BEGIN("80", "Pin Verify Begin"), PIN_VERIFY_END("81", "Pin Verify End"),
	PRINT_DATA("97", "Print Data"), CARD_READ("98", "Card Read"), INPUT_DATA("99", "Input Data"); 
	
	private static HashMap<String, TransactionType> map = new HashMap<String, TransactionType>();
	static{
		for(int i=0; i<TransactionType.values().length; i++) {
			TransactionType it = TransactionType.values()[i];
			map.put(it.code, it);
		}
	}
	
	private String code;
	private String name;
	
	TransactionType(String code, String name) {
		this.code = code;
		this.name = name;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns null for a code with no constant, such as "07" or "33".
	 */
	public static TransactionType fromCode(String code) {
		return map.get(code);
	}
}
