/*
 * Lists invoice kinds with string codes 1 to 3 and resource-style labels; toString turns the label
 * into display text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum InvoiceType implements INamed {

	REDOVNI_RACUN("1", "redovni_racun"),	
	KOREKTIVNI_RACUN("2", "korektivni_racun"),
	NEPOTVRDENI("3", "nepotvrdeni_racun");

	private static HashMap<String, InvoiceType> codeMap = new HashMap<>();
	
	static {
		// Indexes each constant by code; a repeated code would leave only the later constant in
		// the map.
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}
	
	private String code;
	
	private String label;
	
	InvoiceType(String code, String label) {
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
		// Keyed by label, so NEPOTVRDENI looks up enum_nepotvrdeni_racun, not its constant name.
		int id = resources.getIdentifier("enum_" + label,
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
