/*
 * Document type categories with one-letter codes. fromCode resolves a stored letter, and toString
 * shows a localized label or the built-in name.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum DocTypeType implements INamed {
	INTERNA_IZDATNICA("I", "Interna izdatnica"), IZLAZNI_POS("M",
			"Izlazni POS"), ULAZNI("P", "Ulazni, storno ulazni"), ORDER("N",
			"Order"), PRIJEM("B", "Blagajni\u010dki prijem"), IZDATNICA("F",
			"Interna izdatnica");

	private static HashMap<String, DocTypeType> map;

	static {
		map = new HashMap<String, DocTypeType>();
		// INTERNA_IZDATNICA and IZDATNICA share a display name but have the codes "I" and "F", so
		// both stay reachable here.
		for (int i = 0; i < DocTypeType.values().length; i++) {
			DocTypeType dt = DocTypeType.values()[i];
			map.put(dt.code, dt);
		}
	}

	private String code;
	private String name;

	DocTypeType(String code, String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString() {
		String id;
		Resources res = PantheonRAApplication.getContext().getResources();
		// Keys come from the constant names, so IZLAZNI_POS gives enum_izlazni_pos, and the two
		// constants with the same name can still get different labels.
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

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public static DocTypeType fromCode(String code) {
		// Returns null for any letter not listed.
		return map.get(code);
	}
}
