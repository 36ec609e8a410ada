/*
 * Names the supported card payment devices with short codes ("M", "AP") that fromCode maps back to
 * constants. toString shows a localized label when a matching string resource exists.
 */
package eu.ralsaren.pantheonra.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum CardProcessorDevice implements INamed {
	
	MONETA("M", "Moneta"),
	ASSECO_POS("AP", "Asseco POS terminal");
	
	private static HashMap<String,CardProcessorDevice> map;
	 static {
	      // Built once at class load from all constants, keyed by code.
	      map = new HashMap<String, CardProcessorDevice>();
	      for (int i = 0; i < CardProcessorDevice.values().length; i++) {
	      CardProcessorDevice pt = CardProcessorDevice.values()[i];
	        map.put(pt.code, pt);
	      }
	  }
	
	 private String code;
	 private String name;
	 
	 CardProcessorDevice(String code, String name) {
		 this.code = code;
		 this.name = name;
	 }
	 
	 @Override
	 public String getCode(){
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
		 // ASSECO_POS looks up enum_asseco_pos, and Locale.US keeps the lowercasing the same under
		 // every device locale. Without that resource, the fallback name is returned.
		 id = "enum_" + super.toString().toLowerCase(Locale.US);
		 int reid = res.getIdentifier(id, "string", PantheonRAApplication.getContext().getPackageName());
		 String res1 = "";
		 if(reid != 0){
			 res1 = res.getString(reid);
			 return res1;
		 } else {
			 return name;
		 }
	}

	 public static CardProcessorDevice fromCode(String code) {
		 // Returns null when no constant has the given code.
		 return map.get(code);
	 }
}
