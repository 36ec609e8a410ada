/*
 * Three-way filter on cancelled state, stored as codes "1" to "3". fromCode turns a stored code
 * back into a constant, and toString shows a localized label.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum CancelledFilter implements INamed{
	Blank("1","cancelled_and_uncancelled"),
	Yes("2","cancelled"),
	No("3","uncancelled");
	
	private static HashMap<String, CancelledFilter> map;
	static{
		map = new HashMap<String, CancelledFilter>();
	      for (int i = 0; i < CancelledFilter.values().length; i++) {
	    	  CancelledFilter cf = CancelledFilter.values()[i];
	        map.put(cf.code, cf);
	      }
	}
	
	private String code;
	private String name;	
	CancelledFilter(String code,String name){
		this.code = code;
		this.name = name; 
	}
	
	@Override
	public String toString() {
		String id;
		Resources res = PantheonRAApplication.getContext().getResources();
		// The key is built from the name field, not the constant name, so Yes gives
		// enum_cancelled. When that string resource is absent, the raw name is returned.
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
	
	public static CancelledFilter fromCode(String code){
		// Unknown codes give null.
		return map.get(code);
	}
	
}
