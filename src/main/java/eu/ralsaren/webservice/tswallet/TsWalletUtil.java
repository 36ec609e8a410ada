/*
 * Converts StartPaymentResponse objects to and from org.json objects under seven fixed keys, and
 * names a set of integer status codes as constants. toJson always writes all seven keys, using
 * JSONObject.NULL for null values, and fromJson reads them back, turning JSONObject.NULL into null
 * for the string fields.
 */
package eu.ralsaren.webservice.tswallet;

import org.json.JSONObject;

public class TsWalletUtil
{
	public static final int STATUS_Created = 2;
	public static final int STATUS_SuccessfulTransaction = 1;
	public static final int STATUS_TokenReady = 0;
	public static final int STATUS_TokenTimeoutNoConfirmation = 3;
	public static final int STATUS_TokenUserNoConfirmation = 51;
	public static final int STATUS_CanceledByCustomer = 52;
	public static final int STATUS_UnsuccessfulUserLimitsReached = 32;
	public static final int STATUS_UnsuccessfulWrongPin = 33;

	public static StartPaymentResponse fromJson(JSONObject jObj)
	{
		StartPaymentResponse spr = new StartPaymentResponse();
		
		// getLong and getInt throw JSONException when a key is missing or isn't a number; the
		// string keys must also be present, even if their value is null.
		spr.lTransactionId		= jObj.getLong("lTransactionId");
		spr.sTransactionReference = getJsonString(jObj, "sTransactionReference");
		spr.sToken = getJsonString(jObj, "sToken");
		spr.iTokenValidity = jObj.getInt("iTokenValidity");
		spr.iResultCode = jObj.getInt("iResultCode");
		spr.sResultDescription = getJsonString(jObj, "sResultDescription");
		spr.sRedirecturl = getJsonString(jObj, "sRedirecturl");
		
		return spr;
	}
	
	private static String getJsonString(JSONObject jObj, String key)
	{
		Object value = jObj.get(key);
		// A missing key makes get throw before the NULL check; a JSON null becomes a Java null
		// instead of being passed to getString.
		return (value == JSONObject.NULL ? null : jObj.getString(key));
	}

	private static <E> void putJson(JSONObject jObj, String key, E value)
	{
		// Writing JSONObject.NULL rather than null keeps the key in the object, since put with a
		// null value removes it.
		jObj.put(key, (value == null ? JSONObject.NULL : value));
	}

	public static JSONObject toJson(StartPaymentResponse spr)
	{
		JSONObject jObj = new JSONObject();
		
		putJson(jObj, "lTransactionId", spr.lTransactionId);
		putJson(jObj, "sTransactionReference", spr.sTransactionReference);
		putJson(jObj, "sToken", spr.sToken);
		putJson(jObj, "iTokenValidity", spr.iTokenValidity);
		putJson(jObj, "iResultCode", spr.iResultCode);
		putJson(jObj, "sResultDescription", spr.sResultDescription);
		putJson(jObj, "sRedirecturl", spr.sRedirecturl);
		
		return jObj;
	}
}
