/*
 * Ways a fiscal counter can be numbered, stored as one-letter codes. fromCode resolves a stored
 * letter, and toString picks a localized label.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum FiscalCounterType implements INamed{
	YEARLY("Y","Yearly"),
	CONTINUE("C","Continue"),
	START_NUMBER("S","StartNumber");
	
	private static HashMap<String, FiscalCounterType> map;
	static {
		map = new HashMap<String, FiscalCounterType>();
	      for (int i = 0; i < FiscalCounterType.values().length; i++) {
	    	  FiscalCounterType fct = FiscalCounterType.values()[i];
	        map.put(fct.code, fct);
	      }
	  }
	
	private String code;
	private String name;
	 
	 FiscalCounterType(String code, String name) {
		 this.code = code;
		 this.name = name;
	 }
	 
	 @Override
	 public String toString() {
		 String id;
		 Resources res = PantheonRAApplication.getContext().getResources();
		 // Resource keys are listed per constant instead of being built from the name, so
		 // START_NUMBER uses enum_fiscalcountertype_startnumber. A constant added without a case
		 // returns its name with no lookup.
		 switch(this) {
		 case YEARLY: id = "enum_fiscalcountertype_yearly"; break;
		 case CONTINUE: id = "enum_fiscalcountertype_continue"; break;
		 case START_NUMBER: id = "enum_fiscalcountertype_startnumber"; break;
		 default: return name;
		 }
		 int reid = res.getIdentifier(id, "string", PantheonRAApplication.getContext().getPackageName());
		 String res1 = "";
		 // A listed key with no matching resource still falls back to the name.
		 if(reid != 0){
			 res1 = res.getString(reid);
			 return res1;
		 } else {
			 return name;
		 }
	}
	 
	 public String getCode(){
		 return code;
	 }
	 
	 public String getName() {
		 return name;
	 }
	 
	 public static FiscalCounterType fromCode(String code) {
		 // Unknown codes give null.
		 return map.get(code);
	 }
	
}
