/*
 * Lists units of measure with short lowercase codes and local-language names, with fromCode for
 * reverse lookup and toString for display text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum UnitOfMeasure implements INamed{

	KOM("kom", "Komad"),
	L("l", "Litra"),
	KG("kg", "Kilogram"),
	M("m", "Metar"),
	M2("m2", "Metar kvadratni"),
	M3("m3", "Metar kubni"),
	H("h", "Sat");	;
	
private static HashMap<String, UnitOfMeasure> codeMap = new HashMap<>();
	
	static {
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}
	
	private String code;
	
	/**
	 * Codes are case-sensitive: kg gives KG, while KG or an unknown code gives null.
	 */
	public static UnitOfMeasure fromCode(String code) {
	    return codeMap.get(code);
	}
	
	private String label;
	
	UnitOfMeasure(String code, String label) {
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
		// Keyed by constant name, so M2 looks up enum_m2; getIdentifier returns 0 when that
		// resource is missing, and then the label Metar kvadratni is shown.
		int id = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US),
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
