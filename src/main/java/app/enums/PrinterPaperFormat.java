/*
 * Describes the printer paper formats with short codes and labels, with fromCode turning a stored
 * code such as E80 into a constant and toString giving localized display text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PrinterPaperFormat implements INamed {

	POS_58("E58", "POS pisač 58mm", 32),
	POS_80("E80", "POS pisač 80mm", 42),
	A4("A4", "A4 pisač", 80);

	private static HashMap<String, PrinterPaperFormat> codeMap = new HashMap<String, PrinterPaperFormat>();

	static {
		// Runs after the three constants are built, so values() already holds POS_58, POS_80 and
		// A4.
		for (int i = 0; i < PrinterPaperFormat.values().length; ++i)
			PrinterPaperFormat.codeMap.put(PrinterPaperFormat.values()[i].code, PrinterPaperFormat.values()[i]);
	}
	
	private String code;
	
	private String label;
	
	private PrinterPaperFormat(String code, String label, int rowLimit) {
		this.code = code;
		this.label = label;
	}

	public static PrinterPaperFormat fromCode(String code) {
	    return codeMap.get(code);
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
		// Keyed by constant name, so POS_58 looks up enum_pos_58; with no match the label POS
		// pisač 58mm is shown.
		int id = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US),
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
