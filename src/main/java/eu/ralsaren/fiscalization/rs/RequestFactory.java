/*
 * Builds OkHttp requests for the service: JSON POSTs for invoices and echo messages, and a GET for
 * status, each carrying the PAC header from AppSettings. Invoice bodies come from Gson
 * serialization of Invoice.InvoiceRequest. The body text is returned with the request in a
 * RequestWrapper so the raw payload can be kept.
 */
package eu.ralsaren.fiscalization.rs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import eu.ralsaren.fiscalization.si.RequestWrapper;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.monitor.Log;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {
    private static final String LOG = "RequestFactory";
    /**
     * Sets the Content-Type, with a UTF-8 charset, on every POST body.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Invoice and status calls take their URLs from AppSettings rather than from these constants.
     */
    private static final String SEND_INVOICE_URL = "https://vsdc.sandbox.suf.purs.gov.rs/api/v3/invoices";
    private static final String STATUS_REQUEST_URL = "https://vsdc.sandbox.suf.purs.gov.rs/api/v3/status";
    private static final String ECHO_REQUEST_URL = "https://vsdc.sandbox.suf.purs.gov.rs/api/v3/attention";
    private static final String TEST_ECHO_REQUEST_URL = "https://vsdc.sandbox.suf.purs.gov.rs/api/v3/attention";

    public static Request getTestEchoRequest() {
        return getRequest(TEST_ECHO_REQUEST_URL, getEchoMessage());
    }

    public static Request getTestEchoRequest(String message) {
        return getRequest(TEST_ECHO_REQUEST_URL, message);
    }

    public static Request getEchoRequest() {
        return getRequest(ECHO_REQUEST_URL, getEchoMessage());
    }

    public static Request getEchoRequest(String message) {
        return getRequest(ECHO_REQUEST_URL, message);
    }

    /**
     * Builds {"EchoRequest":"Web services online"}. If put fails, the error is logged and the
     * object is returned as built so far, {} when nothing was added.
     */
    private static String getEchoMessage() {
        JSONObject echoJson = new JSONObject();
        try {
            echoJson.put("EchoRequest", "Web services online");
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, "Error creating echo json", e);
        }
        return echoJson.toString();
    }

    public static RequestWrapper getInvoiceRequest(Invoice.InvoiceRequest invoiceRequest) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {

        String payload = getInvoiceBodyPayload(invoiceRequest);
        return new RequestWrapper(getRequest(AppSettings.getFiskalInvoiceUrlRs(), payload), payload);
    }

    /**
     * Gson leaves out null fields by default, so an unset optional field such as
     * referentDocumentNumber is absent from the body instead of being sent as null.
     */
    public static String getInvoiceBodyPayload(Invoice.InvoiceRequest invoiceRequest) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        JsonObject jo = gson.toJsonTree(invoiceRequest).getAsJsonObject();


        return jo.toString();
    }

    /**
     * The PAC value is read from AppSettings on each call, so a changed setting applies to the
     * next request.
     */
    private static Request getRequest(String Url, String body) {
        return new Request.Builder()
                .url(Url)
                .addHeader("PAC", AppSettings.getFiskalPacRs())
                .post(RequestBody.create(MEDIA_TYPE_JSON, body))
                .build();
    }

    /**
     * Uses AppSettings.getFiskalTaxUrlRs() as the URL. It is a GET with no body, so the raw request in
     * the wrapper is null.
     */
    public static RequestWrapper getStatusRequest() {
        return new RequestWrapper(new Request.Builder()
                .url(AppSettings.getFiskalTaxUrlRs())
                .addHeader("PAC", AppSettings.getFiskalPacRs())
                .get()
                .build(), null);
    }

}
