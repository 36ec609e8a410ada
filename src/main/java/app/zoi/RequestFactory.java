/*
 * Turns fiscalization entities into OkHttp requests. Each create method serializes its entity with
 * Gson under a one-key wrapper object and signs that JSON into a {"token": ...} envelope through
 * JwsMessage. It returns a FiscalizationRequest that holds the request built from the signed
 * envelope together with the unsigned JSON. The methods without the Test prefix and the
 * Test-prefixed ones build identical bodies and differ only in host and port. Echo requests carry
 * plain JSON with no signing.
 */
package app.zoi;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import eu.ralsaren.fiscalization.si.entity.BusinessPremiseRequest;
import eu.ralsaren.fiscalization.si.entity.InvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.pantheonra.monitor.Log;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class RequestFactory {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.c("application/json; charset=utf-8");

    /**
     * Signs with content type application/json and type JOSE; the result is the whole {"token":
     * ...} envelope, not the bare token.
     */
    private static String signRequestJson(KeyStore keyStore, String keyStorePassword, String bodyJson) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        // Sign body and create token/jws
        JwsMessage jwsMessage = new JwsMessage(bodyJson, keyStore, keyStorePassword, "application/json", "JOSE");
        String requestJson = jwsMessage.toToken();
        Log.debug("RequestFactory", requestJson);
        return requestJson;
    }

    private static String businessPremiseToJson(BusinessPremiseRequest businessPremiseRequest) {
        // Serialize to json
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates are written as yyyy-MM-dd'T'HH:mm:ss, the form FiscalizationClient expects when it
        // parses replies.
        Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        JsonElement businessPremiseJson = gson.toJsonTree(businessPremiseRequest);
        JsonObject requestObject = new JsonObject();
        // The root key is the class's simple name, giving {"BusinessPremiseRequest":{...}};
        // renaming the entity class changes the wire format.
        requestObject.add(BusinessPremiseRequest.class.getSimpleName(), businessPremiseJson);
        return requestObject.toString();
    }

    public static FiscalizationRequest createBusinessPremiseRequest(BusinessPremiseRequest businessPremiseRequest, KeyStore keyStore, String keyStorePassword) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        final String requestJson = businessPremiseToJson(businessPremiseRequest);
        final String signedRequestJson = signRequestJson(keyStore, keyStorePassword, requestJson);
        // Business premise registration uses the invoices/register path. The request body carries
        // the signed envelope, while rawRequest keeps the unsigned JSON.
        return new FiscalizationRequest(buildPost("https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices/register", signedRequestJson), requestJson);
    }

    private static String buildEchoJson() {
        JSONObject jsonObjectBody = new JSONObject();
        try {
            // On JSONException the error is only logged, and the object is still serialized as it
            // stands.
            jsonObjectBody.put("EchoRequest", "Web services online");
        } catch (JSONException e) {
            Log.errorWithThrowable("RequestFactory", "Error creating echo json", e);
        }
        return jsonObjectBody.toString();
    }

    public static Request echoRequest() {
        String requestBodyString = buildEchoJson();
        return buildPost("https://blagajne.fu.gov.si:9003/v1/cash_registers/echo", requestBodyString);
    }

    /**
     * The caller's string is sent verbatim: it is neither wrapped nor signed.
     */
    public static Request echoRequestWithBody(String requestBodyString) {
        return buildPost("https://blagajne.fu.gov.si:9003/v1/cash_registers/echo", requestBodyString);
    }

    private static String signInvoiceRequestJson(KeyStore keyStore, String keyStorePassword, String bodyJson) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        // Sign body and create token/jws
        JwsMessage jwsMessage = new JwsMessage(bodyJson, keyStore, keyStorePassword, "application/json", "JOSE");
        String requestJson = jwsMessage.toToken();
        Log.debug("RequestFactory", requestJson);
        return requestJson;
    }

    private static String invoiceToJson(InvoiceRequest invoiceRequest) {
        // Serialize to json
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        JsonElement invoiceJson = gson.toJsonTree(invoiceRequest);
        JsonObject requestObject = new JsonObject();
        // Gives {"InvoiceRequest":{...}}, with dates in the same format as the other bodies.
        requestObject.add(InvoiceRequest.class.getSimpleName(), invoiceJson);
        return requestObject.toString();
    }

    public static FiscalizationRequest createInvoiceRequest(InvoiceRequest invoiceRequest, KeyStore keyStore, String keyStorePassword) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        final String requestJson = invoiceToJson(invoiceRequest);
        final String signedRequestJson =signInvoiceRequestJson(keyStore, keyStorePassword, requestJson);
        return new FiscalizationRequest(buildPost("https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices", signedRequestJson), requestJson);
    }

    /**
     * Every request built here sends its body with JSON_MEDIA_TYPE, including echo bodies supplied
     * by callers.
     */
    private static Request buildPost(String url, String requestBodyString) {
        return new Request.Builder().j(url).g(RequestBody.create(RequestFactory.JSON_MEDIA_TYPE, requestBodyString)).build();
    }

    private static String signSalesBookJson(KeyStore keyStore, String keyStorePassword, String bodyJson) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        // Sign body and create token/jws
        JwsMessage jwsMessage = new JwsMessage(bodyJson, keyStore, keyStorePassword, "application/json", "JOSE");
        String requestJson = jwsMessage.toToken();
        Log.debug("RequestFactory", requestJson);
        return requestJson;
    }

    private static String salesBookToJson(SalesBookInvoiceRequest salesBookInvoiceRequest) {
        // Serialize to json
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        JsonElement salesBookJson = gson.toJsonTree(salesBookInvoiceRequest);
        JsonObject requestObject = new JsonObject();
        // Sales-book entries are wrapped under InvoiceRequest's simple name, not
        // SalesBookInvoiceRequest's, so their body has the same root key as a regular invoice.
        requestObject.add(InvoiceRequest.class.getSimpleName(), salesBookJson);
        return requestObject.toString();
    }

    public static FiscalizationRequest createSalesBookRequest(SalesBookInvoiceRequest salesBookInvoiceRequest, KeyStore keyStore, String keyStorePassword) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        final String requestJson = salesBookToJson(salesBookInvoiceRequest);
        final String signedRequestJson =signSalesBookJson(keyStore, keyStorePassword, requestJson);
        // Sent to the same invoices path as createInvoiceRequest.
        return new FiscalizationRequest(buildPost("https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices", signedRequestJson), requestJson);
    }

    /**
     * Identical body and signing to createBusinessPremiseRequest; only the URL differs.
     */
    public static FiscalizationRequest createTestBusinessPremiseRequest(BusinessPremiseRequest businessPremiseRequest, KeyStore keyStore, String keyStorePassword) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        final String requestJson = businessPremiseToJson(businessPremiseRequest);
        final String signedRequestJson =signRequestJson(keyStore, keyStorePassword, requestJson);
        return new FiscalizationRequest(buildPost("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices/register", signedRequestJson), requestJson);
    }

    public static Request testEchoRequest() {
        String requestBodyString = buildEchoJson();
        return buildPost("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/echo", requestBodyString);
    }

    public static Request testEchoRequestWithBody(String requestBodyString) {
        return buildPost("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/echo", requestBodyString);
    }

    /**
     * Identical to createInvoiceRequest apart from the URL.
     */
    public static FiscalizationRequest createTestInvoiceRequest(InvoiceRequest invoiceRequest, KeyStore keyStore, String keyStorePassword) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        final String requestJson = invoiceToJson(invoiceRequest);
        final String signedRequestJson =signInvoiceRequestJson(keyStore, keyStorePassword, requestJson);
        return new FiscalizationRequest(buildPost("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices", signedRequestJson), requestJson);
    }

    /**
     * Identical to createSalesBookRequest apart from the URL.
     */
    public static FiscalizationRequest createTestSalesBookRequest(SalesBookInvoiceRequest salesBookInvoiceRequest, KeyStore keyStore, String keyStorePassword) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        final String requestJson = salesBookToJson(salesBookInvoiceRequest);
        final String signedRequestJson =signSalesBookJson(keyStore, keyStorePassword, requestJson);
        return new FiscalizationRequest(buildPost("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices", signedRequestJson), requestJson);
    }
}
