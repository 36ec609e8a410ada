/*
 * Choices for how often an automatic backup runs, each with a stored code and a display name.
 * fromCode resolves stored codes, toString looks for a localized label, and getCodes supplies the
 * display names in declaration order.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum CustomTimeAutoBackup implements INamed {
	EVERY1HOURS("1h", "Svaki sat"), EVERY12HOURS("12h", "Svakih 12 sati"), EVERY_24_HOURS(
			"24h", "Svaka 24 sata"), EVERY_48_HOURS("48h", "Svakih 48 sati"), WEEKLY(
			"Jednom sedmicno", "Sedmi\u010dno"), MONTHLY("Jednom mjesecno",
			"Mjese\u010dno"), OFF("Iskljuciti", "Iskljuceno");

	private static HashMap<String, CustomTimeAutoBackup> map;

	static {
		// Built once at class load, mapping each code to its constant.
		map = new HashMap<String, CustomTimeAutoBackup>();
		for (int i = 0; i < CustomTimeAutoBackup.values().length; i++) {
			CustomTimeAutoBackup ctAutoBackup = CustomTimeAutoBackup.values()[i];
			map.put(ctAutoBackup.code, ctAutoBackup);
		}
	}

	private String code;
	private String name;

	CustomTimeAutoBackup(String code, String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		String id;
		Resources res = PantheonRAApplication.getContext().getResources();
		// Keys follow the constant names, so EVERY1HOURS looks up enum_every1hours while
		// EVERY_24_HOURS looks up enum_every_24_hours. Without a resource, the built-in name is
		// returned.
		id = "enum_" + super.toString().toLowerCase(Locale.US);
		int reid = res.getIdentifier(id, "string",
				PantheonRAApplication.getContext().getPackageName());
		String res1 = "";
		if (reid != 0) {
			res1 = res.getString(reid);
			return res1;
		} else {
			return name;
		}
	}

	public static CustomTimeAutoBackup fromCode(String code) {
		// Codes are not uniform: the hourly choices use forms like "24h" while the others are
		// words. Any other string gives null.
		return map.get(code);
	}

	public static String[] getCodes() {
		// Collects each constant's name field, not its code, in declaration order, so index i
		// matches values()[i].
		String[] res = new String[CustomTimeAutoBackup.values().length];
		int i = 0;
		for (CustomTimeAutoBackup v : CustomTimeAutoBackup.values()) {
			res[i] = v.name;
			i++;
		}
		return res;
	}
}
