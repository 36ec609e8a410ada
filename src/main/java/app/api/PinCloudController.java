/*
 * Wraps two cloud calls: a PIN change that reports its outcome as a PinChangeResult instead of
 * throwing, and a server clock query that parses the server's timestamp into a Date.
 */
package app.api;

import error.AppException;
import eu.ralsaren.pantheonra.cloud.services.PinChangeResult;

import eu.ralsaren.pantheonra.cloud.types.PinChange;
import eu.ralsaren.pantheonra.cloud.types.ServerDateTime;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;
import eu.ralsaren.pantheonra.monitor.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PinCloudController {

	/**
	 * Success needs a status of "ok" in any letter case; a null status counts as failure. For an
	 * ApiException, the result carries the server's error_message when a response exists and the
	 * exception message otherwise. Any other AppException yields a null message.
	 */
	public PinChangeResult changePin(String oldPin, String newPin) {
		String url = "user/change_pin";
		try {
			ApiClient client = new ApiClient(url);
			ServerResponse resp = client.postForObject(new PinChange(oldPin, newPin), ServerResponse.class);			
			return (resp.status != null && resp.status.equalsIgnoreCase("ok")) ?
					new PinChangeResult(true, null, oldPin, resp.message) :
					new PinChangeResult(false, resp.error_message, oldPin, newPin);
		}
		catch (ApiException axe) {
			Log.warnWithThrowable("UtilCloudController", "Error changing pin", axe);
			return new PinChangeResult(false,
					axe.getServerResponse() != null ? axe.getServerResponse().error_message : axe.getMessage(),
							oldPin, newPin);
		}
		catch (AppException ae) {
			Log.errorWithThrowable("UtilCloudController", "Error changing pin", ae);
			return new PinChangeResult(false, null, oldPin, newPin);
		}
	}
	
	public Date getServerTime() throws AppException {
		ApiClient client = new ApiClient("info/server_time", false);
		ServerDateTime dt = client.getObject(ServerDateTime.class);
		SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
	    try {
			// A trailing Z is rewritten to +0000 because the Z pattern letter parses numeric RFC
			// 822 offsets. Values that already end in an offset such as +0100 pass through
			// unchanged.
			return sdt.parse(dt.server_datetime.replaceAll("Z$", "+0000"));
		} catch (ParseException e) {
			Log.errorWithThrowable("UtilCloudController", "Error parsing server datetime", e);
			throw new AppException("Error parsing server datetime", e);
		}		
	}		

}
