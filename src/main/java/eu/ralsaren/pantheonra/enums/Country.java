/*
 * Supported countries, keyed by two-letter codes such as "HR" or "XK". fromCode resolves a code,
 * and toString shows a localized country label when one is available.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum Country implements INamed{
	CROATIA("HR","Croatia"),
	SLOVENIA("SI","Slovenia"),
	SERBIA("RS","Serbia"),
	KOSOVO("XK","Kosovo"),
	MONTENEGRO("ME","Montenegro");
	
	private static HashMap<String, Country> map;
	static{
		// Built at class load, mapping each code to its country.
		map = new HashMap<String, Country>();
	      for (int i = 0; i < Country.values().length; i++) {
	    	  Country c = Country.values()[i];
	        map.put(c.code, c);
	      }
	}
	
	private String code;
	private String name;	
	Country(String code,String name){
		this.code = code;
		this.name = name;
	}
	
	public String getCode(){
		return code;
	}
	
	public String getName(){
		return name;
	}
	
	public String toString() {
		String id;
		Resources res = PantheonRAApplication.getContext().getResources();
		// MONTENEGRO looks up enum_montenegro; when getIdentifier finds nothing it returns 0 and
		// the English name is used.
		id = "enum_" + super.toString().toLowerCase(Locale.US);
		int reid = res.getIdentifier(id, "string", PantheonRAApplication.getContext().getPackageName());
		String res1 = "";
		if(reid != 0){
			res1 = res.getString(reid);
			return res1;
		}else{
			return name;
		}	
	}
	
	public static Country fromCode(String code){
		// Codes are matched exactly, so a lowercase "hr" gives null.
		return map.get(code);
	}
}
