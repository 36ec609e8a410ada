/*
 * Defines three table states coded by the letters O, P and F. It keeps a static map for code
 * lookup, and toString gives labels from resources or the English fallback names.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum TableStatus implements INamed {
	TABLE_OPEN("O", "Open"), TABLE_PARTIAL("P", "Partial"), TABLE_FINISHED("F", "Finished");

	private String code;
	private String name;

	private static HashMap<String, TableStatus> map = new HashMap<>();

	static {
		for (int i = 0; i < TableStatus.values().length; i++) {
			map.put(TableStatus.values()[i].code, TableStatus.values()[i]);
		}
	}

	private TableStatus(String code, String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString(){
		Resources res =  PantheonRAApplication.getContext().getResources();
		// TABLE_PARTIAL looks up enum_table_partial, and the fallback is "Partial".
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
	 * Returns null for a code with no constant, such as the name "Open" passed instead of "O".
	 */
	public static TableStatus fromCode(String code) {
		return map.get(code);
	}
}
