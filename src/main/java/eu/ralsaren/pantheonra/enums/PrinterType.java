/*
 * Lists printer kinds, each with a stored code, a fallback display name and the set of interfaces
 * it can connect through. A static map built from every constant lets fromCode turn a stored code
 * back into a constant. toString picks a localized label from string resources when one exists.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public enum PrinterType implements INamed {
	POS("POS", "POS pisač", new HashSet<>(Arrays.asList(PrinterInterface.BT,PrinterInterface.USB,PrinterInterface.ETHERNET))),
	PLAIN("PLAIN", "Plain", new HashSet<>(Arrays.asList(PrinterInterface.BT,PrinterInterface.ETHERNET))),
	HP("HP", "HP", new HashSet<>(Arrays.asList(PrinterInterface.BT,PrinterInterface.ETHERNET))),
	STAR_MICRONICS("StarUSB","Star Micronics",new HashSet<>(Collections.singletonList(PrinterInterface.USB))),
	ASSECO_ICT220("ICT220","POS Terminal ICT220",new HashSet<>(Collections.singletonList(PrinterInterface.ETHERNET))),
	OCPP_M05("OCPP_M05","OCPP-M05",new HashSet<>(Arrays.asList(PrinterInterface.BT,PrinterInterface.USB))),
	RONGTA("RONGTA","Rongta",new HashSet<>(Arrays.asList(PrinterInterface.BT,PrinterInterface.USB))),
	RONGTA_RPP02("RONGTA_RPP02","Rongta RPP02",new HashSet<>(Arrays.asList(PrinterInterface.BT,PrinterInterface.USB))),
	SUNMI("SUNMI","SUNMI",new HashSet<>(Arrays.asList(PrinterInterface.BT))),
	DORVOVAN("DORVOVAN","DORVOVAN",new HashSet<>(Arrays.asList(PrinterInterface.TERMINAL))),
	PDF_STANDARD("PDF_STANDARD","PDF",new HashSet<>(Collections.singletonList(PrinterInterface.PDF)))
	;

	private String code;
	private String name;
	private HashSet<PrinterInterface> interfaceType;

	/**
	 * Filled once by the static block below. A repeated code would leave only the later constant
	 * reachable, so codes must stay distinct.
	 */
	private static HashMap<String, PrinterType> map = new HashMap<>();
	static {
		for (int i = 0; i < PrinterType.values().length; i++) {
			map.put(PrinterType.values()[i].code, PrinterType.values()[i]);
		}
	}

	private PrinterType(String code, String name, HashSet<PrinterInterface> interfaceType) {
		this.code = code;
		this.name = name;
		this.interfaceType = interfaceType;
	}

	@Override
	public String toString(){
		Resources res =  PantheonRAApplication.getContext().getResources();
		// super.toString() yields the declared constant name, so STAR_MICRONICS looks up
		// enum_star_micronics; Locale.US keeps the lowercasing independent of the device language.
		int resId = res.getIdentifier("enum_"+super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
		// getIdentifier gives 0 when no such resource exists, and the constructor's name is then
		// the fallback.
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

	public HashSet<PrinterInterface> getInterfaceType() {
		return interfaceType;
	}

	/**
	 * Returns null for an unknown code, such as the display name "Star Micronics" passed instead
	 * of "StarUSB".
	 */
	public static PrinterType fromCode(String code) {
		return map.get(code);
	}
}
