/*
 * Wraps two small cloud API calls: changing the user's PIN, whose outcome is reported as a
 * TaskResult rather than thrown, and reading the server clock as a Date.
 */
package api;

import eu.ralsaren.pantheonra.cloud.types.PinChange;
import eu.ralsaren.pantheonra.cloud.types.ServerDateTime;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;
import eu.ralsaren.pantheonra.monitor.Log;

import app.task.TaskResult;

import error.AppException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilCloudController {
    public TaskResult changePin(String oldPin, String newPin) {
        ApiClient client = new ApiClient("user/change_pin");
        try {
            ServerResponse response = client.sendObject(new PinChange(oldPin, newPin), ServerResponse.class);
            if (response.status != null && response.status.equalsIgnoreCase("ok")) {
                return new TaskResult(true, null, oldPin, response.message);
            } else {
                return new TaskResult(false, response.error_message, oldPin, newPin);
            }
        } catch (ApiException e) {
            Log.warnWithThrowable("UtilCloudController", "Error changing pin", e);
            return new TaskResult(false, e.getServerResponse() != null ? e.getServerResponse().error_message :
                    e.getMessage(), oldPin, newPin);
        } catch (AppException e) {
            Log.errorWithThrowable("UtilCloudController", "Error changing pin", e);
            return new TaskResult(false, null, oldPin, newPin);
        }
    }

    public Date getServerTime() throws AppException {
        ApiClient client = new ApiClient("info/server_time", false);
        ServerDateTime serverDateTime = client.getObject(ServerDateTime.class);
        // Locale.US keeps parsing independent of the device locale. The Z pattern expects a
        // numeric offset, so a trailing literal Z is rewritten first, turning "… 12:30:00Z" into
        // "… 12:30:00+0000". The date and time must be separated by a space.
        SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        try {
            return outputFormatter.parse(serverDateTime.server_datetime.replaceAll("Z$", "+0000"));
        } catch (ParseException e) {
            Log.errorWithThrowable("UtilCloudController", "Error parsing server datetime", e);
            throw new AppException("Error parsing server datetime", e);
        }
    }
}
