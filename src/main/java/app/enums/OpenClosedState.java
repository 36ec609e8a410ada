/*
 * Provides the open/closed filter choices with codes 1 to 3, where Blank's label covers both
 * states, and display text drawn from string resources.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum OpenClosedState implements INamed {

	Blank("1", "open_and_closed"),
	Yes("2", "Closed"),
	No("3", "Opened");
	
	private static HashMap<String, OpenClosedState> codeMap = new HashMap<>();
	
	static {
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}
	
	private String code;
	
	private String label;
	
	OpenClosedState(String code, String label) {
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
		// Uses the label exactly as written, so Yes looks up enum_Closed with a capital C; with no
		// match the label itself is shown.
		int id = resources.getIdentifier("enum_" + label,
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
