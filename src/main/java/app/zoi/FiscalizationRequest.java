/*
 * Pairs an OkHttp request carrying the signed envelope with the unsigned JSON it was built from.
 */
package app.zoi;

import okhttp3.Request;

public class FiscalizationRequest {
    public Request request;
    public String rawRequest;

    public FiscalizationRequest(Request request, String rawRequest) {
        this.request = request;
        this.rawRequest = rawRequest;
    }
}
