/*
 * Builds OkHttp POST requests for the cash register web service: echo checks, business premise
 * registration and invoice submission. Each has a test and a production variant that differ only
 * in the URL constant. For premises and invoices, Gson serializes the entity into a JSON object
 * whose single root key names the request type. That payload goes with the key store and password
 * to JWSMessage, and the string create() returns becomes the JSON body. The returned
 * RequestWrapper pairs the built request with the unsigned payload, and all methods are static
 * with no shared mutable state.
 */
package eu.ralsaren.fiscalization.si;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import eu.ralsaren.fiscalization.si.entity.BusinessPremiseRequest;
import eu.ralsaren.fiscalization.si.entity.InvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.pantheonra.monitor.Log;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {
    /**
     * Production and TEST_ constants differ in host and port. Each public method is tied to one of
     * them, so switching environments means calling the other method rather than setting a flag.
     */
    private static final String BUSINESS_PREMISES_URL = "https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices/register";
    private static final String TEST_BUSINESS_PREMISES_URL = "https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices/register";
    private static final String SEND_INVOICE_URL = "https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices";
    private static final String TEST_SEND_INVOICE_URL = "https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices";
    private static final String TEST_CHECK_INVOICE_URL = " https://blagajne-test.fu.gov.si:9002/cash_registers/ui/check_invoice/index.html";
    private static final String ECHO_REQUEST_URL = "https://blagajne.fu.gov.si:9003/v1/cash_registers/echo";
    private static final String TEST_ECHO_REQUEST_URL = "https://blagajne-test.fu.gov.si:9002/v1/cash_registers/echo";
    private static final String LOG = "RequestFactory";

    /**
     * Marks the body as UTF-8 JSON; getRequest applies it to every request built here, including
     * the JWSMessage output.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Same flow as getBusinessPremisesRequest but posts to the test register URL. The payload is
     * built once and used both for the body and as the wrapper's raw copy, so the two always
     * match.
     */
    public static RequestWrapper getTestBusinessPremisesRequest(BusinessPremiseRequest businessPremisesRequest, KeyStore privateKeystore, String keystorePassword) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {

        String payload = getBusinessPremisesBodyPayload(businessPremisesRequest);

        return new RequestWrapper(
                getRequest(TEST_BUSINESS_PREMISES_URL, getBusinessPremisesBody(privateKeystore, keystorePassword, payload)),
                payload
        );
    }

    public static RequestWrapper getBusinessPremisesRequest(BusinessPremiseRequest businessPremisesRequest, KeyStore privateKeystore, String keystorePassword) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        String payload = getBusinessPremisesBodyPayload(businessPremisesRequest);

        return new RequestWrapper(
                getRequest(BUSINESS_PREMISES_URL, getBusinessPremisesBody(privateKeystore, keystorePassword, payload)),
                payload
        );
    }

    /**
     * The key store and password are handed to JWSMessage unchanged, and the string its create()
     * returns is logged at debug level and becomes the POST body. The code matches getInvoiceBody
     * and getSalesBookInvoiceBody.
     */
    private static String getBusinessPremisesBody(KeyStore privateKeystore, String keystorePassword, String payload) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {

        JWSMessage jwsMessage = new JWSMessage(payload, privateKeystore, keystorePassword, "application/json", "JOSE");

        String body = jwsMessage.create();

        Log.debug(LOG, body);

        return body;
    }

    private static String getBusinessPremisesBodyPayload(BusinessPremiseRequest businessPremisesRequest) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {

        // Dates are written with this pattern to whole seconds, with no zone offset or
        // milliseconds, as wall-clock time in the JVM's default zone.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        JsonObject jo = new JsonObject();

        // Wraps the entity under a key equal to the class's simple name, giving
        // {"BusinessPremiseRequest": {...}}, so renaming that class changes the key sent.
        jo.add(BusinessPremiseRequest.class.getSimpleName(), gson.toJsonTree(businessPremisesRequest));

        return jo.toString();
    }

    /**
     * Echo requests are posted unsigned and return a bare Request rather than a RequestWrapper.
     * The no-argument forms send the fixed echo JSON, and the String forms post the caller's text
     * as-is with the JSON media type.
     */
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
     * Produces {"EchoRequest":"Web services online"}. If put throws, the error is only logged and
     * the object is still returned as it stands, so callers never see the exception.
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

    /**
     * Invoice variant of the same pattern: the payload comes from getInvoiceBodyPayload, the body
     * from getInvoiceBody, and the request is posted to the test invoice URL.
     */
    public static RequestWrapper getTestInvoiceRequest(InvoiceRequest invoiceRequest, KeyStore privateKeystore, String keystorePassword) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        String payload = getInvoiceBodyPayload(invoiceRequest);

        return new RequestWrapper(
                getRequest(TEST_SEND_INVOICE_URL, getInvoiceBody(privateKeystore, keystorePassword, payload)),
                payload
        );
    }

    /**
     * Sales book invoices go to the same invoice URL as ordinary invoices; only the serialized
     * entity differs.
     */
    public static RequestWrapper getTestSalesBookInvoiceRequest(SalesBookInvoiceRequest salesBookInvoiceRequest, KeyStore privateKeystore, String keystorePassword) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        String payload = getSalesBookInvoiceBodyPayload(salesBookInvoiceRequest);

        return new RequestWrapper(
                getRequest(TEST_SEND_INVOICE_URL, getSalesBookInvoiceBody(privateKeystore, keystorePassword, payload)),
                payload
        );
    }

    public static RequestWrapper getInvoiceRequest(InvoiceRequest invoiceRequest, KeyStore privateKeystore, String keystorePassword) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        String payload = getInvoiceBodyPayload(invoiceRequest);

        return new RequestWrapper(
                getRequest(SEND_INVOICE_URL, getInvoiceBody(privateKeystore, keystorePassword, payload)),
                payload
        );
    }

    public static RequestWrapper getSalesBookInvoiceRequest(SalesBookInvoiceRequest salesBookInvoiceRequest, KeyStore privateKeystore, String keystorePassword) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        String payload = getSalesBookInvoiceBodyPayload(salesBookInvoiceRequest);

        return new RequestWrapper(
                getRequest(SEND_INVOICE_URL, getSalesBookInvoiceBody(privateKeystore, keystorePassword, payload)),
                payload
        );
    }

    private static String getInvoiceBody(KeyStore privateKeystore, String keystorePassword, String payload) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {

        JWSMessage jwsMessage = new JWSMessage(payload, privateKeystore, keystorePassword, "application/json", "JOSE");

        String body = jwsMessage.create();

        Log.debug(LOG, body);

        return body;
    }

    private static String getInvoiceBodyPayload(InvoiceRequest invoiceRequest) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        JsonObject jo = new JsonObject();

        jo.add(InvoiceRequest.class.getSimpleName(), gson.toJsonTree(invoiceRequest));

        return jo.toString();
    }

    private static String getSalesBookInvoiceBody(KeyStore privateKeystore, String keystorePassword, String payload) throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {

        JWSMessage jwsMessage = new JWSMessage(payload, privateKeystore, keystorePassword, "application/json", "JOSE");

        String body = jwsMessage.create();

        Log.debug(LOG, body);

        return body;
    }

    private static String getSalesBookInvoiceBodyPayload(SalesBookInvoiceRequest salesBookInvoiceRequest) {

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        JsonObject jo = new JsonObject();

        // Uses InvoiceRequest's simple name rather than the sales book class's, so this payload
        // carries the same "InvoiceRequest" root key as a regular invoice.
        jo.add(InvoiceRequest.class.getSimpleName(), gson.toJsonTree(salesBookInvoiceRequest));

        return jo.toString();
    }

    /**
     * Every request built here is a POST with the given string as its body. OkHttp's builder
     * throws when url() receives a string it cannot parse as an HTTP or HTTPS URL.
     */
    private static Request getRequest(String Url, String body) {
        return new Request.Builder()
                .url(Url)
                .post(RequestBody.create(MEDIA_TYPE_JSON, body))
                .build();
    }


}
