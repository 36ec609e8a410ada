/*
 * Barcode formats for composite codes, keyed by codes that match their display names.
 */
package eu.ralsaren.pantheonra.enums;

import java.util.HashMap;

public enum CompositeBarCodeType implements INamed {
	
	EAN_13("EAN 13", "EAN 13"),
	CUSTOM("Custom code", "Custom code");
	
	private static HashMap<String,CompositeBarCodeType> map;
	 static {
	      // Maps each code to its constant when the class loads.
	      map = new HashMap<String, CompositeBarCodeType>();
	      for (int i = 0; i < CompositeBarCodeType.values().length; i++) {
	    	  CompositeBarCodeType sct = CompositeBarCodeType.values()[i];
	        map.put(sct.code, sct);
	      }
	  }
	
	 private String code;
	 private String name;
	 
	 CompositeBarCodeType(String code, String name) {
		 this.code = code;
		 this.name = name;
	 }
	 
	 @Override
	 public String getCode(){
		 return code;
	 }
	 
	 @Override
	 public String getName() {
		 return name;
	 }
	 
	 @Override
	 public String toString() {
		 // Returns the code itself, such as "EAN 13", with no resource lookup, so this label is
		 // never localized.
		 return code;
	}

	 public static CompositeBarCodeType fromCode(String code) {
		 // Needs the exact code, including spaces and case; anything else gives null.
		 return map.get(code);
	 }
}
