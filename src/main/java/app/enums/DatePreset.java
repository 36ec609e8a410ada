/*
 * Maps predefined date-range choices to string codes, with fromCode turning a stored code back
 * into a constant and toString giving localized display text from an enum_ string resource, or
 * else the raw label.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum DatePreset implements INamed {
	BLANK("0", "predefined_date"),
	TODAY("1", "today"),
	YESTERDAY("2", "yesterday"),
	CURRENT_WEEK("3", "current_week"),
	CURRENT_MONTH("4", "current_month"),
	CURRENT_QUARTER("5", "current_quarter"),
	LAST_WEEK("6", "last_week"),
	LAST_MONTH("7", "last_month"),
	LAST_QUARTER("8", "last_quarter"),
	LAST_YEAR("9", "last_year");
	
	private static HashMap<String, DatePreset> codeMap = new HashMap<>();
	
	static {
		// Fills the lookup after all constants exist; codeMap must be declared above this block or
		// it would still be null here.
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}
	
	private String code;

	public static DatePreset fromCode(String code) {
	    return codeMap.get(code);
	}
	
	private String label;
	
	DatePreset(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return label;
	}
	
	public String toString() {
		Resources resources = PantheonRAApplication.getContext().getResources();
		// Keyed by label, so TODAY looks up enum_today; getIdentifier gives 0 when no resource
		// matches.
		int id = resources.getIdentifier("enum_" + label,
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}

}
