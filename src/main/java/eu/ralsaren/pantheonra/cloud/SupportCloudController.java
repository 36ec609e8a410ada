/*
 * Opens remote-support requests against the cloud API and polls for the session they lead to.
 * requestSupport sends a description with the current user's uid and returns the support id the
 * server hands back. checkForSupport takes an id and returns a session id, or null while the
 * server still answers "wait". Any other reply becomes a PantheonError, and JSON decoding failures
 * are reported to Monitor before being rethrown as a decode error.
 */
package eu.ralsaren.pantheonra.cloud;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Monitor;
import eu.ralsaren.pantheonra.security.Login;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportCloudController {
    public static String requestSupport(String description) throws PantheonError {
        ApiClient request = new ApiClient("support/getsupportid", true);
        request.addParam("description", description);
        request.addParam("user_uid", Login.getCurrentUser().user_uid);

        try {
            JSONObject response = request.get();
            // Succeeds only when message equals "ok" ignoring case and supportId is present; a
            // missing field or any other message raises the ticket error rather than returning
            // null.
            if (response.has("message") && "ok".equalsIgnoreCase(response.getString("message")) && response.has("supportId")) {
                return response.getString("supportId");
            } else {
                throw new PantheonError(R.string.error_remote_support_opening_ticket);
            }
        } catch (JSONException e) {
            Monitor.signal(e);
            throw new PantheonError(R.string.error_cloud_json_decode, e);
        }
    }

    public static String checkForSupport(String id) throws PantheonError {
        ApiClient request = new ApiClient("support/getsessionid", true);
        request.addParam("supportUserId", id);

        try {
            JSONObject response = request.get();
            if (response.has("message") && "ok".equalsIgnoreCase(response.getString("message")) && response.has("sessionId")) {
                return response.getString("sessionId");
            } else if (response.has("message") && "wait".equalsIgnoreCase(response.getString("message"))) {
                return null;
            } else {
                throw new PantheonError(R.string.error_remote_support_session_id);
            }
        } catch (JSONException e) {
            Monitor.signal(e);
            throw new PantheonError(R.string.error_cloud_json_decode, e);
        }
    }
}
