/*
 * Holds one constant, STANDARD with code "S", and follows the same code lookup and localized label
 * pattern as the other enums here.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum EnuType implements INamed {
	STANDARD("S", "REGULAR");

	private static HashMap<String, EnuType> map;
	static {
		map = new HashMap<String, EnuType>();
		for (int i = 0; i < EnuType.values().length; i++) {
			EnuType st = EnuType.values()[i];
			map.put(st.code, st);
		}
	}

	private String code;
	private String name;

	EnuType(String code, String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString() {
		String id;
		Resources res = PantheonRAApplication.getContext().getResources();
		// Looks up enum_standard and returns the name REGULAR if that resource is missing.
		id = "enum_" + super.toString().toLowerCase(Locale.US);
		int reid = res.getIdentifier(id, "string",
				PantheonRAApplication.getContext().getPackageName());
		String res1 = "";
		if (reid != 0) {
			res1 = res.getString(reid);
			return res1;
		} else {
			return name;
		}
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getName() {
		return name;
	}

	public static EnuType fromCode(String code) {
		// Only "S" resolves; every other code gives null.
		return map.get(code);
	}
}
