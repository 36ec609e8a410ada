/*
 * Names the license kinds with one-letter codes and local-language labels, looked up by code
 * through fromCode and shown through toString.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum LicenseType implements INamed {

	FREE("F", "Besplatna"),	
	STANDARD("S", "Standardna"),
	DEMO("D", "Demo");

	private static HashMap<String, LicenseType> codeMap = new HashMap<>();
	
	static {
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}
	
	private String code;
	
	public static LicenseType fromCode(String code) {
	    return codeMap.get(code);
	}
	
	private String label;
	
	LicenseType(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return label;
	}

	/**
	 * Returns the same label as getName.
	 */
	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		Resources resources = PantheonRAApplication.getContext().getResources();
		// Keyed by the lowercased constant name, so STANDARD looks up enum_standard; Locale.US
		// keeps this stable under any device locale, and with no match Standardna is returned.
		int id = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US),
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}

}
