/*
 * Two independent cloud calls: reading the server clock and changing a user's PIN. getServerTime
 * parses the server's timestamp into a Date and throws PantheonError when parsing fails.
 * changeUserPin never throws PantheonError; it turns success, a rejected request and any failure
 * into a PinChangeResult.
 */
package eu.ralsaren.pantheonra.cloud;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.cloud.services.PinChangeResult;
import eu.ralsaren.pantheonra.cloud.types.PinChange;
import eu.ralsaren.pantheonra.cloud.types.ServerDateTime;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;
import eu.ralsaren.pantheonra.monitor.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilCloudController {

    private static final String LOG = "UtilCloudController";
    public UtilCloudController() {
        super();
    }

    public Date getServerTime() throws PantheonError {
        ApiClient request = new ApiClient("info/server_time", false);
        ServerDateTime response = request.getParsedObject(ServerDateTime.class);

        // The pattern's Z letter accepts numeric offsets such as +0000, not a literal "Z".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        try {
            // A trailing "Z" is rewritten to "+0000" so the pattern can parse it, e.g. "12:00:00Z"
            // becomes "12:00:00+0000"; values already ending in an offset pass through unchanged.
            return sdf.parse(response.server_datetime.replaceAll("Z$", "+0000"));
        } catch (ParseException pe) {
            Log.errorWithThrowable(LOG, "Error parsing server datetime", pe);
            throw new PantheonError("Error parsing server datetime", pe);
        }
    }

    public PinChangeResult changeUserPin(String user_uid, String pin) {
        ApiClient request = new ApiClient("user/change_pin");
        try {
            ServerResponse response = request.postParsedObject(new PinChange(user_uid, pin), ServerResponse.class);
            // Success needs a non-null status equal to "ok" ignoring case; any other status
            // reports the server's error_message.
            if (response.status!=null && response.status.equalsIgnoreCase("ok")) {
                return new PinChangeResult(true, null, user_uid, response.message);
            } else {
                return new PinChangeResult(false, response.error_message, user_uid, pin);
            }
        } catch (ApiError ae) {
            Log.warnWithThrowable(LOG, "Error changing pin", ae);
            // Uses the error_message from the server response carried by the ApiError, and falls
            // back to the exception's own message when no response is attached.
            return new PinChangeResult(false, ae.getResponse()!=null?ae.getResponse().error_message:ae.getMessage(), user_uid, pin);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, "Error changing pin", e);
            // Any other PantheonError gives a failed result with no message.
            return new PinChangeResult(false, null, user_uid, pin);
        }
    }

}
