/*
 * Maps each card data source to the one-letter code used in messages and to a readable name. A
 * static map filled at class load lets fromCode turn a received code back into its constant.
 */
package eu.ralsaren.assecopos.enums;

import java.util.HashMap;

public enum CardDataSource {
	MAGNETIC_STRIPE("M", "Magnetic stripe"), SMART_CARDS("S", "Smart Card"), 
	MANUAL("K", "Manual PAN entry"), CONTACTLESS("C", "Contactless");
	
	
	private static HashMap<String, CardDataSource> map = new HashMap<String, CardDataSource>();
	static{
		for(int i=0; i<CardDataSource.values().length; i++) {
			CardDataSource it = CardDataSource.values()[i];
			map.put(it.code, it);
		}
	}
	
	private String code;
	private String name;
	
	CardDataSource(String code, String name) {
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
	 * Returns null for a null or unknown code. Codes are case sensitive, so "m" finds nothing.
	 */
	public static CardDataSource fromCode(String code) {
		return map.get(code);
	}
}
