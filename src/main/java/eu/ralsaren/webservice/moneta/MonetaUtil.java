/*
 * Converts TransactionDetailsWs and LogInWs to and from org.json objects and names integer status
 * codes. The two TransactionDetailsWs methods mirror each other key for key. toJson writes every
 * key, with JSONObject.NULL for null values, and converts LastAccess through Format.sqlDate in
 * both directions. The LogInWs pair covers only Name, CustomName, Pid and Mid.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.pantheonra.util.Format;

import org.json.JSONException;
import org.json.JSONObject;

public class MonetaUtil {

    /**
     * The values 4, 5, 0xA and 0xC have no name here.
     */
    public static final int STATUS_InProgess                = 0x1;
    public static final int STATUS_WaitingForApproval       = 0x2;
    public static final int STATUS_Completed                = 0x3;
    
    public static final int STATUS_Problematic              = 0x6;
    public static final int STATUS_Cancelled                = 0x7;
    public static final int STATUS_Expired                  = 0x8;
    public static final int STATUS_ExpiredFailed            = 0x9;
    
    public static final int STATUS_Created                  = 0xB;
    public static final int STATUS_Failed                   = 0xD;
    public static final int STATUS_Reversed                 = 0xE;
    public static final int STATUS_Confirmed                = 0xF;

	/**
	 * Every key is required. A missing key makes getString or getInt throw JSONException.
	 * LastAccess is read with Format.sqlDate, the form toJson writes it in.
	 */
	public static TransactionDetailsWs fromJson(JSONObject obj) throws JSONException {
		TransactionDetailsWs det = new TransactionDetailsWs();
		det.TransactionId = obj.getString("TransactionId");
		det.Status = obj.getInt("Status");
		det.ReferenceId = obj.getString("ReferenceId");
		det.ExtReferenceId = obj.getString("ExtReferenceId");
		det.Amount = obj.getString("Amount");
		det.ErrorDescription = obj.getString("ErrorDescription");
		det.ErrorCode = obj.getInt("ErrorCode");
		det.LastAccess = Format.sqlDate(obj.getString("LastAccess"));
		det.VCN = obj.getString("VCN");
		det.MPCode = obj.getString("MPCode");
		det.CardType = obj.getString("CardType");
		det.SerialNumber = obj.getInt("SerialNumber");
		det.IssuerName = obj.getString("IssuerName");
		det.AcquirerName = obj.getString("AcquirerName");
		det.TID = obj.getInt("TID");
		det.TaxNumber = obj.getString("TaxNumber");
		det.LoyaltyMemberId = obj.getString("LoyaltyMemberId");		
		return det;
	}
	
	/**
	 * JSONObject.put with a null value removes the key, so null is swapped for JSONObject.NULL to
	 * keep every key present. For example, a null VCN is written as "VCN": null.
	 */
	@SuppressWarnings("unchecked")
	static private <E> void putJson(JSONObject obj, String key, E val) throws JSONException {
		if(val == null) val = (E) JSONObject.NULL;
		obj.put(key, val);
	}
	
	
	public static JSONObject toJson(TransactionDetailsWs det) throws JSONException {
		JSONObject obj = new JSONObject();
		putJson(obj, "TransactionId", det.TransactionId);
		putJson(obj, "Status", det.Status);
		putJson(obj, "ReferenceId", det.ReferenceId);
		putJson(obj, "ExtReferenceId", det.ExtReferenceId);
		putJson(obj, "Amount", det.Amount);
		putJson(obj, "ErrorDescription", det.ErrorDescription);
		putJson(obj, "ErrorCode", det.ErrorCode);
		// Format.sqlDate turns the date into the text form that fromJson parses back.
		putJson(obj, "LastAccess", Format.sqlDate(det.LastAccess));
		putJson(obj, "VCN", det.VCN);
		putJson(obj, "MPCode", det.MPCode);
		putJson(obj, "CardType", det.CardType);
		putJson(obj, "SerialNumber", det.SerialNumber);
		putJson(obj, "IssuerName", det.IssuerName);
		putJson(obj, "AcquirerName", det.AcquirerName);
		putJson(obj, "TID", det.TID);
		putJson(obj, "TaxNumber", det.TaxNumber);
		putJson(obj, "LoyaltyMemberId", det.LoyaltyMemberId);		
		return obj;
	}

	/**
	 * Fills four fields of the given instance and returns it; the other fields keep their values.
	 * A missing key throws JSONException midway, leaving the fields before it already set.
	 */
	public static LogInWs fromJson(JSONObject obj, LogInWs logInWs) throws JSONException {
		logInWs.Name = obj.getString("Name");
		logInWs.CustomName = obj.getString("CustomName");
		logInWs.Pid = obj.getInt("Pid");
		logInWs.Mid = obj.getString("Mid");
		return logInWs;
	}

	public static JSONObject toJson(LogInWs logInWs) throws JSONException {
		JSONObject obj = new JSONObject();
		// Plain put drops a key whose value is null, so a null Name gives an object without
		// "Name", and the matching fromJson then throws JSONException.
		obj.put("Name", logInWs.Name);
		obj.put("CustomName", logInWs.CustomName);
		obj.put("Pid", logInWs.Pid);
		obj.put("Mid", logInWs.Mid);
		return obj;
	}
}
