/*
 * Distinguishes customer orders from supplier orders by one-letter code, with fromCode for reverse
 * lookup and toString for localized display text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum OrderType implements INamed {

	ORDER_CUSTOMER("N", "Narudžba"),
	ORDER_SUPPLIER("S", "Narudžba dobavljaču");

	private static HashMap<String, OrderType> codeMap = new HashMap<>();

	static {
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}

	private String code;

	/**
	 * Gives ORDER_CUSTOMER for N and ORDER_SUPPLIER for S; any other code, or null, yields null.
	 */
	public static OrderType fromCode(String code) {
	    return codeMap.get(code);
	}

	private String label;

	OrderType(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return label;
	}

	@Override
	public String toString() {
		Resources resources = PantheonRAApplication.getContext().getResources();
		// Keyed by constant name, so ORDER_SUPPLIER looks up enum_order_supplier; with no match
		// the label Narudžba dobavljaču is shown.
		int id = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US),
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
