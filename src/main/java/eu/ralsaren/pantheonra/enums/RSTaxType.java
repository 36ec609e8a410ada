/*
 * Maps each tax letter code to a constant whose code and fallback name both equal its declared
 * name. It also keeps a code lookup map and gives resource-based display labels.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum RSTaxType implements INamed {
	A("A", "A"), G("G", "G"), D("D", "D"), DZ("DZ", "DZ"), E("E","E"), ZZ("ZZ", "ZZ"), I("I", "I"), J("J", "J"), K("K", "K");

	private String code;
	private String name;

	private static HashMap<String, RSTaxType> map = new HashMap<>();
	static {
		for (int i = 0; i < RSTaxType.values().length; i++) {
			map.put(RSTaxType.values()[i].code, RSTaxType.values()[i]);
		}
	}

	private RSTaxType(String code, String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString(){
		Resources res =  PantheonRAApplication.getContext().getResources();
		// For DZ the resource looked up is enum_dz, and without it toString returns "DZ".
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
	 * Lookup is exact and case-sensitive: fromCode("dz") returns null.
	 */
	public static RSTaxType fromCode(String code) {
		return map.get(code);
	}
}
