/*
 * Defines three shifts with codes "1" to "3" and keeps a static code-to-constant map. toString
 * reads labels from resources named enum_first and so on, falling back to the constructor name.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum Shift implements INamed {
	FIRST("1", "Prva"), SECOND("2", "Druga"), THIRD("3", "Treća");
	
	private String code;
	private String name;
	
	private static HashMap<String, Shift> map = new HashMap<>();
	static{
		for(int i = 0; i<Shift.values().length; i++){
			map.put(Shift.values()[i].code, Shift.values()[i]);
		}
	}
	private Shift(String code, String name){
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString(){
		Resources res =  PantheonRAApplication.getContext().getResources();
		// SECOND is looked up as enum_second, and otherwise shown as "Druga".
		int resId = res.getIdentifier("enum_"+super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
		if(resId==0)
			return this.name;
		else return res.getString(resId);
	}
	
	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns null when the code matches no shift, e.g. "4" or "0".
	 */
	public static Shift fromCode(String code) {
		return map.get(code);
	}
}
