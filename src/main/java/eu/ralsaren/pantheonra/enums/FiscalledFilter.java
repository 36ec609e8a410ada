/*
 * Three-way filter on fiscalisation state, stored as codes "1" to "3". fromCode restores the
 * constant, and toString shows a localized label.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum FiscalledFilter implements INamed{
	Blank("1","fiscalled_and_unfiscalled"),
	Yes("2","fiscalled"),
	No("3","unfiscalled");
	
	private static HashMap<String, FiscalledFilter> map;
	static{
		map = new HashMap<String, FiscalledFilter>();
	      for (int i = 0; i < FiscalledFilter.values().length; i++) {
	    	  FiscalledFilter ff = FiscalledFilter.values()[i];
	        map.put(ff.code, ff);
	      }
	}
	
	private String code;
	private String name;	
	FiscalledFilter(String code,String name){
		this.code = code;
		this.name = name; 
	}
	
	@Override
	public String toString() {
		String id;
		Resources res = PantheonRAApplication.getContext().getResources();
		// The key uses the name field, so Blank gives enum_fiscalled_and_unfiscalled, and that
		// name is the fallback when no resource exists.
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
	
	public static FiscalledFilter fromCode(String code){
		// Unknown codes give null.
		return map.get(code);
	}
	
}
