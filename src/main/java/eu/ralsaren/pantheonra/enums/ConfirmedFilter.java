/*
 * Three-way filter on confirmation state, stored as codes "1" to "3". fromCode restores a constant
 * from a stored code, and toString shows a localized label.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum ConfirmedFilter implements INamed{
	BLANK("1","confirmed_and_unconfirmed"),
	YES("2","confirmed"),
	NO("3","unconfirmed");
	
	private static HashMap<String, ConfirmedFilter> map;
	static{
		map = new HashMap<String, ConfirmedFilter>();
	      for (int i = 0; i < ConfirmedFilter.values().length; i++) {
	    	  ConfirmedFilter cf = ConfirmedFilter.values()[i];
	        map.put(cf.code, cf);
	      }
	}
	
	private String code;
	private String name;	
	ConfirmedFilter(String code,String name){
		this.code = code;
		this.name = name; 
	}
	
	@Override
	public String toString() {
		String id;
		Resources res = PantheonRAApplication.getContext().getResources();
		// The key comes from the name field, so NO gives enum_unconfirmed. That name is also the
		// fallback when no such resource exists.
		id = "enum_" + name;
		int reid = res.getIdentifier(id, "string", PantheonRAApplication.getContext().getPackageName());
		String res1 = "";
		if(reid != 0){
			res1 = res.getString(reid);
			return res1;
		}else{
			return name;
		}	
	}
	
	public String getCode(){
		return code;
	}
	
	public String getName(){
		return name;
	}
	
	public static ConfirmedFilter fromCode(String code){
		// Codes outside "1" to "3" give null.
		return map.get(code);
	}
	
}
