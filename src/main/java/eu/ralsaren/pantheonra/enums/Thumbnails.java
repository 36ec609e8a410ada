/*
 * Defines three constants coded L, T and I. It keeps a static map from code to constant, and
 * toString gives labels from resources or the constructor name.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum Thumbnails implements INamed {
	LIST("L", "Lista"),THUMB("T","Lista sa slikama"),ICONS("I","Slike");
	
	/**
	 * Both fields are set only in the constructor.
	 */
	private String code, name;
	
	private static HashMap<String, Thumbnails> map = new HashMap<>();
	static{
		for(int i = 0; i<Thumbnails.values().length; i++){
			map.put(Thumbnails.values()[i].code, Thumbnails.values()[i]);
		}
	}
	private Thumbnails(String code, String name){
		this.code = code;
		this.name = name;
	}
        
        @Override
	public String toString(){
		Resources res =  PantheonRAApplication.getContext().getResources();
		// THUMB looks up enum_thumb and otherwise shows its constructor name.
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
	 * Unknown codes, including null, give null.
	 */
	public static Thumbnails fromCode(String code) {
		return map.get(code);
	}
}
