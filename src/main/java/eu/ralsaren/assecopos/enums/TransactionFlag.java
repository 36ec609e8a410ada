/*
 * Gives the outcome of a transaction as a two-digit code with a description. fromCode maps a code
 * to its constant through a map built when the class loads.
 */
package eu.ralsaren.assecopos.enums;

import java.util.HashMap;

public enum TransactionFlag {
	FORMAT_ERROR("00", "Error in the format of the request message"), 
	ACCEPTED_WITHOUT_AUTHORIZATION("01", "Transaction accepted without authorization code"), 
	ACCEPTED_WITH_AUTHORIZATION("02", "Transaction accepted with authorization"),
	REFUSED("04", "Transaction refused"),
	COMMUNICATION_ERROR("06", "Communication error");
	
	private static HashMap<String, TransactionFlag> map = new HashMap<String, TransactionFlag>();
	static{
		for(int i=0; i<TransactionFlag.values().length; i++) {
			TransactionFlag it = TransactionFlag.values()[i];
			map.put(it.code, it);
		}
	}
	
	private String code;
	private String name;
	
	TransactionFlag(String code, String name) {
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
	 * The codes are not consecutive: "03" and "05" have no constant, so like any unknown code they
	 * give null.
	 */
	public static TransactionFlag fromCode(String code) {
		return map.get(code);
	}
}
