/*
 * Holds the single table management option with its code TM and a descriptive label, and gives
 * display text from a string resource when one exists.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum TableManagementOption implements INamed{

	TABLE_MANAGEMENT("TM", "Is table management module activated");	

private static HashMap<String, TableManagementOption> codeMap = new HashMap<>();
	
	static {
		// Indexes the one constant under TM.
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}
		
	private String code;
	
	private String label;
	
	TableManagementOption(String code, String label) {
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
		// Looks up enum_table_management, with Locale.US keeping the lowercased name stable; with
		// no match the label sentence itself is returned.
		int id = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US),
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
