/*
 * Asks the cloud API for remote-support identifiers: a session id for a support user and a ticket
 * id for a new support request. Each method sends one request through ApiClient and accepts the
 * reply only when its message field says ok and it carries the expected id. JSON parse problems
 * are reported to the crash monitor and rethrown as a decode error.
 */
package api;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashMonitor;

import license.LoginManager;

import error.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSupportClient {
    /**
     * @return the support session id, or null when the server answers "wait"
     */
    public static String getSupportSessionId(String supportUserId) throws AppException {
        ApiClient apiClient = new ApiClient("support/getsessionid", true);
        apiClient.addQueryParam("supportUserId", supportUserId);
        try {
            JSONObject jsonObject = apiClient.getJsonObject();
            // There are three outcomes: ok with a sessionId returns the id, wait returns null, and
            // anything else throws, including ok without a sessionId. The message comparison
            // ignores case.
            if (jsonObject.has("message") && "ok".equalsIgnoreCase(jsonObject.getString("message")) &&
                    jsonObject.has("sessionId")) {
                return jsonObject.getString("sessionId");
            } else if (jsonObject.has("message") && "wait".equalsIgnoreCase(jsonObject.getString("message"))) {
                return null;
            } else {
                throw new AppException(R.string.error_remote_support_session_id);
            }
        } catch (JSONException e) {
            CrashMonitor.report(e);
            throw new AppException(R.string.error_cloud_json_decode, e);
        }
    }

    public static String openSupportTicket(String message) throws AppException {
        ApiClient apiClient = new ApiClient("support/getsupportid", true);
        apiClient.addQueryParam("description", message);
        // The ticket is tied to the current user's uid, which getOrRestoreUser has to provide
        // before the request is sent.
        apiClient.addQueryParam("user_uid", LoginManager.getOrRestoreUser().userUid);
        try {
            JSONObject jsonObject = apiClient.getJsonObject();
            if (jsonObject.has("message") && "ok".equalsIgnoreCase(jsonObject.getString("message")) &&
                    jsonObject.has("supportId")) {
                return jsonObject.getString("supportId");
            } else {
                throw new AppException(R.string.error_remote_support_opening_ticket);
            }
        } catch (JSONException e) {
            CrashMonitor.report(e);
            throw new AppException(R.string.error_cloud_json_decode, e);
        }
    }
}
