/*
 * Converts a StartPaymentResponse to and from a JSONObject that uses the same seven keys, so
 * toJson output reads back through fromJson. A null string field is written as JSON null and read
 * back as null. The class also holds named integer status codes.
 */
package eu.ralsaren.webservice.valu;

import org.json.JSONException;
import org.json.JSONObject;

public class ValuUtil {
	public static final int STATUS_TokenReady=0;  
	public static final int STATUS_SuccessfulTransaction=1;
	
	public static final int STATUS_Created=2;  
	public static final int STATUS_TokenTimeoutNoConfirmation=3;  

	public static final int STATUS_UnsuccessfulUserLimitsReached = 32;
	public static final int STATUS_UnsuccessfulWrongPin=33; 
	  
	public static final int STATUS_TokenUserNoConfirmation =51;  
	public static final int STATUS_CanceledByCustomer =52; 
	
	
	/**
	 * getLong and getInt throw JSONException when a key is missing or not numeric. String keys
	 * must also be present, because getJsonString calls get, but their value may be null.
	 */
	public static StartPaymentResponse fromJson(JSONObject jsonObj) throws JSONException {
		StartPaymentResponse ret = new StartPaymentResponse();
		ret.lTransactionId=jsonObj.getLong("lTransactionId");
		ret.sTransactionReference=getJsonString(jsonObj, "sTransactionReference");
		ret.sToken=getJsonString(jsonObj, "sToken");
		ret.iTokenValidity=jsonObj.getInt("iTokenValidity");
		ret.iResultCode=jsonObj.getInt("iResultCode");
		ret.sResultDescription=getJsonString(jsonObj, "sResultDescription");
		ret.sRedirecturl=getJsonString(jsonObj, "sRedirecturl");
		
		return ret;
	}
	
	// A JSON null, as putJson writes for a null value, is read back as null.
	private static String getJsonString(JSONObject jsonObj, String key) throws JSONException {
		return (jsonObj.get(key) == JSONObject.NULL ? null : jsonObj.getString(key));
	}
	
    /**
     * org.json drops a key when put is given null, so null is replaced with JSONObject.NULL to
     * keep the key. The generic cast is erased and never checked at runtime.
     */
    private static <E> void putJson(JSONObject jsonObj,
            String key, E value) throws JSONException {
        if (value == null) {
            value = (E) JSONObject.NULL;
        }
        jsonObj.put(key, value);
    }
	
	/**
	 * Numeric fields go through putJson as boxed values and are never null.
	 */
	public static JSONObject toJson(StartPaymentResponse pResult) throws JSONException {
		JSONObject ret = new JSONObject();
		
		 putJson(ret,"lTransactionId",pResult.lTransactionId);
		 putJson(ret,"sTransactionReference",pResult.sTransactionReference);
		 putJson(ret,"sToken",pResult.sToken);
		 putJson(ret,"iTokenValidity",pResult.iTokenValidity);
		 putJson(ret,"iResultCode",pResult.iResultCode);
		 putJson(ret,"sResultDescription",pResult.sResultDescription);
		 putJson(ret,"sRedirecturl",pResult.sRedirecturl);
		
		return ret;
	}
	

}
