/*
 * Defines a three-way choice coded "1", "2" and "3", with a static code map that fromCode and
 * fromString share. toString takes labels from string resources or falls back to the constructor
 * name.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum YesNoBlank implements INamed {
	Blank("1", ""), Yes("2", "Da"), No("3", "Ne");

	private String code;
	private String name;

	private static HashMap<String, YesNoBlank> map = new HashMap<>();
	static {
		for (int i = 0; i < YesNoBlank.values().length; i++) {
			map.put(YesNoBlank.values()[i].code, YesNoBlank.values()[i]);
		}
	}

	private YesNoBlank(String code, String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString(){
		Resources res =  PantheonRAApplication.getContext().getResources();
		// Constant names are mixed case, so the lowercasing matters: Yes looks up enum_yes.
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
	 * fromCode("2") gives Yes, and a code outside "1" to "3" gives null.
	 */
	public static YesNoBlank fromCode(String code) {
		return map.get(code);
	}

	/**
	 * Same as fromCode: the stored and passed-on form is the code.
	 */
	public static YesNoBlank fromString(String code) {
		return fromCode(code);
	}
}
