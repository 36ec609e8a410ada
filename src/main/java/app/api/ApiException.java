/*
 * Reports a failed API call with its HTTP status and either the parsed JSON error body or a
 * ServerResponse. create picks the message: the body's message field first, then the HTTP reason
 * phrase, then a generic localized text. ApiClient raises it through create or createWithResponse.
 */
package app.api;

import error.AppException;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;

import org.json.JSONObject;

public class ApiException extends AppException {

    private int statusCode;
    private JSONObject body;
    ServerResponse serverResponse;

    public ApiException(int statusCode, JSONObject body, String extraMessage) {

        super(extraMessage);

        this.statusCode = statusCode;
        this.body = body;
    }

    public static ApiException create(int statusCode, String msg, JSONObject body) {

        String message = null;
        try {

            // has and isNull are both checked, so {"message":null} falls back to msg like a
            // missing field does.
            if (body != null && body.has("message") && !body.isNull("message")) {
                message = body.getString("message");
            } else {
                if (msg != null) {
                    message = msg;
                } else {
                    message = PantheonRAApplication.getContext().getResources().getString(R.string.error_generic);
                }
            }
        } catch (Exception ex) {

            // Any failure while reading the body falls back the same way as a missing message.
            if (msg != null) {
                message = msg;
            } else {
                message = PantheonRAApplication.getContext().getResources().getString(R.string.error_generic);
            }
        }

        return new ApiException(statusCode, body, message);
    }

    public static ApiException createWithResponse(int statusCode, String msg, ServerResponse serverResponse) {
        // The message never comes from serverResponse; it is msg or the generic text.
        ApiException apiException = create(statusCode, msg, null);
        apiException.serverResponse = serverResponse;

        return apiException;
    }

    public JSONObject getBody() {
        return body;
    }

    public ServerResponse getServerResponse() {
        return this.serverResponse;
    }
}
