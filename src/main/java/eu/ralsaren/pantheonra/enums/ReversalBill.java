/*
 * Holds three constants with codes "1" to "3" and English fallback names. A static map lets
 * fromCode and fromString turn a code back into a constant, and toString prefers a string resource
 * named after the constant.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ReversalBill implements INamed {
	REVERSAL_BLANK("1", "All bills"), REVERSAL_CANCELED("2", "Reversal bill"), REVERSAL_NOT_CANCELED("3", "Issued bill");

	private String code;
	private String name;

	private static HashMap<String, ReversalBill> map = new HashMap<>();

	static {
		for (int i = 0; i < ReversalBill.values().length; i++) {
			map.put(ReversalBill.values()[i].code, ReversalBill.values()[i]);
		}
	}

	private ReversalBill(String code, String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString(){
		Resources res =  PantheonRAApplication.getContext().getResources();
		// REVERSAL_CANCELED looks up enum_reversal_canceled; if that resource is missing, the
		// label is "Reversal bill".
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
	 * Returns null for unknown codes, so fromString("Issued bill") gives null.
	 */
	public static ReversalBill fromCode(String code) {
		return map.get(code);
	}

	/**
	 * Same as fromCode: the stored and passed-on form is the code.
	 */
	public static ReversalBill fromString(String code) {
		return fromCode(code);
	}
}
