package eu.ralsaren.pantheonra.cloud;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;

import org.json.JSONObject;

/**
 * API processing error with the HTTP status code and the response received.
 */
public class ApiError extends PantheonError {
    private static final long serialVersionUID = 3669535037021033362L;
    private int responseCode;
    private JSONObject json;
    ServerResponse response;

    public ApiError(int responseCode, JSONObject json, String errorMessage) {
        super(errorMessage);
        this.responseCode = responseCode;
        this.json = json;
    }

    /**
     * Retrieves JSON object from the response.
     *
     * @return JSON object or null
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * Retrieves response code of the failed request.
     *
     * @return HTTP status code
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Creates an API error with message extracted from the JSONobject.
     *
     * @param responseCode http status code
     * @param json         response object
     */
    public static ApiError from(int responseCode, String httpMessage, JSONObject json) {
        String message;
        try {
            if (json != null && json.has("message") && !json.isNull("message")) {
                message = json.getString("message");
            } else if(httpMessage != null) {
                message = httpMessage;
            } else {
                message = PantheonRAApplication.getContext().getResources().getString(R.string.error_cloud_api_error);
            }
        } catch (Exception e) {
            message = (httpMessage != null) ? httpMessage : PantheonRAApplication.getContext().getResources().getString(R.string.error_cloud_api_error);
        }

        return new ApiError(responseCode, json, message);
    }

    /**
     * Creates an API error with the HTTP message and the parsed response attached.
     *
     * @param responseCode http status code
     * @param response     parsed response object
     */
    public static ApiError fromResponse(int responseCode, String httpMessage, ServerResponse response) {
        ApiError apiError = ApiError.from(responseCode, httpMessage, null);
        apiError.response = response;
        return apiError;
    }

    /**
     * Retrieves parsed server error response object.
     *
     * @return server response object
     */
    public ServerResponse getResponse() {
        return response;
    }
}
