/*
 * Gives item change statuses one-letter codes and English labels, with fromCode for lookup and
 * toString for localized display text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ItemChangeStatus implements INamed {

	WORK("P", "Price change"),
	READY("R", "Replace whole item"),
	SENT("S", "Sent to printer");
	
	private static HashMap<String, ItemChangeStatus> codeMap = new HashMap<>();
	
	static {
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}
	
	private String code;
	
	/**
	 * Case-sensitive: P gives WORK, while p or an unknown code gives null.
	 */
	public static ItemChangeStatus fromCode(String code) {
	    return codeMap.get(code);
	}
	
	private String label;
	
	ItemChangeStatus(String code, String label) {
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
		// Keyed by constant name, so READY looks up enum_ready; Locale.US keeps the lowercase name
		// the same under any device locale, and with no match the English label Replace whole item
		// is shown.
		int id = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string",
				PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
