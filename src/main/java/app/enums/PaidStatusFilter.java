/*
 * Provides the paid/unpaid filter choices with codes 1 to 3, Blank covering both, and display text
 * from string resources.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum PaidStatusFilter implements INamed {

	Blank("1", "paid_and_unpaid"),
	Yes("2", "paid"),
	No("3", "unpaid");

	
	private static HashMap<String, PaidStatusFilter> codeMap = new HashMap<>();
	
	static {
		// Indexes every constant by code once, when the enum is first initialized.
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}
	
	private String code;
	
	private String label;
	
	PaidStatusFilter(String code, String label) {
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
		// Keyed by label, so No looks up enum_unpaid and falls back to unpaid.
		int id = resources.getIdentifier("enum_" + label,
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
