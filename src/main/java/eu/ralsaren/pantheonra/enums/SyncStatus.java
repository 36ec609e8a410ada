/*
 * Defines three sync states coded by the single letters W, R and S. A static map turns a stored
 * letter back into a constant through fromCode or fromString. toString shows a resource label or
 * the constructor name.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum SyncStatus implements INamed {
	WORK("W", "Radno"), READY("R", "Spremljeno"), SENT("S", "Poslano");
	
	private String code;
	private String name;
	
	private static HashMap<String, SyncStatus> map = new HashMap<>();
	static{
		for(int i = 0; i<SyncStatus.values().length; i++){
			map.put(SyncStatus.values()[i].code, SyncStatus.values()[i]);
		}
	}
	private SyncStatus(String code, String name){
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString(){
		Resources res =  PantheonRAApplication.getContext().getResources();
		// READY looks up enum_ready and falls back to "Spremljeno".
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

	/**
	 * Lookup is case-sensitive: fromCode("w") returns null, while fromCode("W") returns WORK.
	 */
	public static SyncStatus fromCode(String code) {
		return map.get(code);
	}

	/**
	 * Same as fromCode: the stored and passed-on form is the code.
	 */
	public static SyncStatus fromString(String code) {
		return fromCode(code);
	}
}
