/*
 * Defines tax kinds, each with a lookup code, a separate prescribed code and a fallback display
 * name. fromCode searches only by the lookup code, and toString prefers a string resource.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum TaxType implements INamed{
	PDV("V","PDV","PDV"),PNP("P", "PNP", "Porez na promet"),OSTALO("O","O","Ostali porez"), DDV_NON_TAXABLE("N","VS","DDV Non Taxable"),
	TAX_ON_NET("0","TON","Tax on Net"),TAX_ON_TOTAL("1","TOT","Tax on Total"), AMOUNT_PER_QUANTITY("2","APQ", "Amount per Quantity");

	private String code;
	private String name;
	private String prescribedCode;

	private static HashMap<String, TaxType> map = new HashMap<>();
	static {
		for (int i = 0; i < TaxType.values().length; i++) {
			map.put(TaxType.values()[i].code, TaxType.values()[i]);
		}
	}

	/**
	 * Arguments come as code, prescribed code, name, which differs from the field order: PNP("P",
	 * "PNP", "Porez na promet") stores code P and prescribed code PNP.
	 */
	private TaxType(String code, String prescribedCode, String name) {
		this.code = code;
		this.prescribedCode = prescribedCode;
		this.name = name;
	}

	@Override
	public String toString(){
		Resources res =  PantheonRAApplication.getContext().getResources();
		int resId = res.getIdentifier("enum_"+super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
		if(resId==0)
			return this.name;
		else return res.getString(resId);
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getPrescribedCode() {
		return prescribedCode;
	}

	/**
	 * Matches the lookup code only, so fromCode("P") gives PNP but fromCode("PNP") gives null.
	 */
	public static TaxType fromCode(String code) {
		return map.get(code);
	}
}
