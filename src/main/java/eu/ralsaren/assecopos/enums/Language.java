/*
 * Lists the terminal display languages by a two-digit code and a name. Unlike the other enums
 * here, it keeps no lookup map, so turning a code into a constant needs a scan of values().
 */
package eu.ralsaren.assecopos.enums;

public enum Language {
		DEFAULT("00", "Default Terminal Language"), 
		MACEDONIAN("01", "Macedonian"),
		SERBIAN("02", "Serbian"),
		ENGLISH("03", "English"),
		ROMANIAN("04", "Romanian"),
		MONTENGRO("05", "Montengro"),
		BOSNIA_HERZEGOVINA("06", "Bosnia&Herzegovina"),
		CROATIAN("07", "Croatian"),
		SLOVENE("08", "Slovene"),
		ALBANIAN("09", "Albanian"),
		BULGARIAN("10", "Bulgarian"),
		FRENCH("11", "French"),
		SLOVAK("12", "Slovak"),
		GERMAN("13", "German"),
		ITALIAN("14", "Italian"),
		SPANISH("15", "Spanish");
		
	/**
	 * Two digits with zero padding, where "00" selects the terminal's own default.
	 */
	private String code;
	private String name;
			
	Language(String code, String name) {
		this.code = code;
		this.name = name;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
}
