/*
 * Defines the group codes A to H, each with the same code and label, plus a code lookup and a
 * toString that reads a localized string resource.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum GroupCode implements INamed {

	A("A", "A"),
	B("B", "B"),
	C("C", "C"),
	D("D", "D"),
	E("E", "E"),
	F("F", "F"),
	G("G", "G"),
	H("H", "H");

	private static HashMap<String, GroupCode> codeMap = new HashMap<>();

	static {
		for (int i = 0; i < values().length; ++i) {
			codeMap.put(values()[i].code, values()[i]);
		}
	}

	private String code;

	/**
	 * Returns null for any code outside A to H, including lowercase letters, since the map keys
	 * are exact.
	 */
	public static GroupCode fromCode(String code) {
		return codeMap.get(code);
	}

	private String label;

	GroupCode(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	public String getName() {
		return label;
	}

	@Override
	public String toString() {
		Resources resources = PantheonRAApplication.getContext().getResources();
		// Keyed by the lowercased constant name, so C looks up enum_c; with no match the label C
		// is returned.
		int id = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US),
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
