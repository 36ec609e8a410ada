/*
 * Pairs a built request with the unsigned JSON payload it was made from.
 */
package eu.ralsaren.fiscalization.si;

import okhttp3.Request;

public class RequestWrapper {
    public Request request;
    public String rawRequest;

    public RequestWrapper(Request request, String rawRequest) {
        this.request = request;
        this.rawRequest = rawRequest;
    }
}
