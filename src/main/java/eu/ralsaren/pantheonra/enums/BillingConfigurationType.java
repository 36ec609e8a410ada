/*
 * Lists the billing configuration modes, each with a short code used for lookup and an English
 * fallback name. fromCode maps a code back to its constant, and toString shows a localized label
 * when one exists.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum BillingConfigurationType implements INamed{
	STANDARD("STANDARD","Standard"),
	SLSOLUCIJE("SL","Slsolucije - old"),
	PANTHEON("PANTHEON","Pantheon"),
	PANTHEON_RS("PANTHEON_RS","Pantheon Serbia"),
	PANTHEON_ME("PANTHEON_ME","Pantheon Montenegro"),
	PANTHEON_B2B("PANTHEON_B2B","Pantheon B2B mode");
	
	private static HashMap<String, BillingConfigurationType> map;
	static{
		// Filled once when the class loads, after all constants exist. Keys are codes, not
		// constant names, so SLSOLUCIJE is found by "SL".
		map = new HashMap<String, BillingConfigurationType>();
	      for (int i = 0; i < BillingConfigurationType.values().length; i++) {
	    	  BillingConfigurationType bct = BillingConfigurationType.values()[i];
	        map.put(bct.code, bct);
	      }
	}
	
	private String code;
	private String name;	
	BillingConfigurationType(String code,String name){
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
		// The resource key is the constant name lowercased with Locale.US, so PANTHEON_RS gives
		// enum_pantheon_rs. getIdentifier returns 0 when no such string exists, and the fallback
		// name is shown instead.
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
	
	public static BillingConfigurationType fromCode(String code){
		// Returns null for any code not in the table, including null.
		return map.get(code);
	}
}
