/*
 * Lists the print font styles by the one-digit code sent to the terminal, each with a description
 * of which terminals support it. fromCode maps a code back through a table built at class load.
 */
package eu.ralsaren.assecopos.enums;

import java.util.HashMap;

public enum FontType {
	NORMAL("1", " Normal (40 characters Hypercom, 48 characters Ingenico)"), 
	BOLD("2", "Bold (20 characters Hyperom, 24 characters Ingenico)"), 
	SMALL("3", "Small (48 characters at Ingenico, only)"), 
	BARCODE_1D("4", "1D barcode (Ingenico only)"), 
	QR_CODE("5", "QR code (Ingenico only)"); 
	
	
	private static HashMap<String, FontType> map = new HashMap<String, FontType>();
	static{
		for(int i=0; i<FontType.values().length; i++) {
			FontType it = FontType.values()[i];
			map.put(it.code, it);
		}
	}
	
	private String code;
	private String name;
	
	FontType(String code, String name) {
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
	 * Returns null for any code outside "1" to "5".
	 */
	public static FontType fromCode(String code) {
		return map.get(code);
	}
}
