/*
 * Asks the cloud support endpoints for the identifiers a support session needs, and reads each
 * JSON reply by its message field. Both methods report JSON parsing failures to CrashReporter and
 * then rethrow them as AppException.
 */
package app.api;

import error.AppException;
import app.mode.SessionManager;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportService {

	/**
	 * There are three outcomes: "ok" with a sessionId returns that id, "wait" returns null, and
	 * anything else throws. For example, {"message":"ok"} without a sessionId matches neither case
	 * and throws.
	 */
	public static String getSessionId(String supportUserId) throws AppException {
		// Get current session from cloud
		ApiClient client = new ApiClient("support/getsessionid", true);
		client.addQueryParam("supportUserId", supportUserId);
		try {
			JSONObject jo = client.getJson();
			if (jo.has("message") && "ok".equalsIgnoreCase(jo.getString("message")) && jo.has("sessionId")) {
				return jo.getString("sessionId");
			}
			else if (jo.has("message") && "wait".equalsIgnoreCase(jo.getString("message"))) {
				return null;
			}
			else {
				throw new AppException(R.string.error_get_current_session_id);
			}
		} catch (JSONException e) {
			CrashReporter.reportException(e);
			throw new AppException(R.string.error_from_cloud_server, e);
		}
	}

	public static String getSupportId(String description) throws AppException {
		// Get supportId from cloud
		ApiClient client = new ApiClient("support/getsupportid", true);
		client.addQueryParam("description", description);
		// Needs a logged-in user, because the current user's userUid is read directly.
		client.addQueryParam("user_uid", SessionManager.getCurrentUser().userUid);
		try {
			JSONObject jo = client.getJson();
			if (!jo.has("message") || !"ok".equalsIgnoreCase(jo.getString("message")) || !jo.has("supportId")) {
				throw new AppException(R.string.error_get_session_id);
			}
			return jo.getString("supportId");
		} catch (JSONException e) {
			CrashReporter.reportException(e);
			throw new AppException(R.string.error_from_cloud_server, e);
		}
	}

}
