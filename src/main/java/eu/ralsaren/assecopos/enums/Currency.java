/*
 * Pairs each region with an alphabetic and a numeric currency code. fromCode finds a constant by
 * its alphabetic code through a map filled at class load.
 */
package eu.ralsaren.assecopos.enums;

import java.util.HashMap;

public enum Currency {
	DEFAULT("EUR", "978"), CROATIA("EUR", "978"), SLOVENIA("EUR", "978"), 
	BOSNIA_AND_HERZEGOVINA("BAM", "977"), SERBIA("RSD", "941"), KOSOVO("EUR", "978");
	
	
	private static HashMap<String, Currency> map = new HashMap<String, Currency>();
	static{
		for(int i=0; i<Currency.values().length; i++) {
			Currency it = Currency.values()[i];
			map.put(it.code, it);
		}
	}
	
	private String code;
	private String numberCode;
	
	Currency(String code, String numberCode) {
		this.code = code;
		this.numberCode = numberCode;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getNumberCode() {
		return numberCode;
	}
	
	/**
	 * Four constants share "EUR", and each put replaces the last, so fromCode("EUR") returns
	 * KOSOVO, the last declared. Unknown codes give null.
	 */
	public static Currency fromCode(String code) {
		return map.get(code);
	}
}
