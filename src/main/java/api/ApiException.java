/*
 * Carries an API error's message, the JSON error body if any and, for object requests, the parsed
 * ServerResponse; create chooses the message, and createWithResponse attaches the ServerResponse.
 */
package api;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;

import error.AppException;

import org.json.JSONObject;

public class ApiException extends AppException {
    private org.json.JSONObject json;
    ServerResponse serverResponse;

    public ApiException(int code, org.json.JSONObject json, String message) {
        super(message);
        this.json = json;
    }

    /**
     * Message priority is a non-null message field in json, then the given message, then
     * error_cloud_api_error. Example: json {"message":"Denied"} with message Forbidden gives
     * Denied.
     */
    public static ApiException create(int code, String message, org.json.JSONObject json) {
        try {
            if (json != null && json.has("message") && !json.isNull("message")) {
                message = json.getString("message");
            } else if (message == null) {
                message = PantheonRAApplication.getContext().getResources().getString(R.string.error_cloud_api_error);
            }
        } catch (Exception ex) {
            if (message == null) {
                message = PantheonRAApplication.getContext().getResources().getString(R.string.error_cloud_api_error);
            }
        }

        return new ApiException(code, json, message);
    }

    public static ApiException createWithResponse(int code, String message, ServerResponse serverResponse) {
        ApiException ex = ApiException.create(code, message, null);
        ex.serverResponse = serverResponse;

        return ex;
    }

    public org.json.JSONObject getJson() {
        return json;
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }
}
