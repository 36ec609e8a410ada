/*
 * Offers the paid-bill filter choices with codes 1 to 3, where the first means all bills, plus
 * reverse lookup by code and localized display text.
 */
package app.enums;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PaidBillFilter implements INamed {

	PAID_BILL_BLANK("1", "All"),
	PAID_BILL_PAID("2", "Paid"),
	PAID_BILL_NON_PAID("3", "Non paid");

	
	private static HashMap<String, PaidBillFilter> codeMap = new HashMap<>();
	
	static {
		for (int i = 0; i < values().length; ++i)
			codeMap.put(values()[i].code, values()[i]);
	}
	
	private String code;
	
	/**
	 * Codes are strings, so 2 gives PAID_BILL_PAID but a differently formatted value such as 02
	 * gives null.
	 */
	public static PaidBillFilter fromCode(String code) {
	    return codeMap.get(code);
	}
	
	private String label;
	
	PaidBillFilter(String code, String label) {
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
		// Keyed by constant name, so PAID_BILL_NON_PAID looks up enum_paid_bill_non_paid, falling
		// back to Non paid.
		int id = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US),
				"string", PantheonRAApplication.getContext().getPackageName());
		if (id != 0) {
			return resources.getString(id);
		} else {
			return label;
		}
	}
}
