package eu.ralsaren.fiscalization.si;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.ralsaren.fiscalization.si.entity.BusinessPremiseRequest;
import eu.ralsaren.fiscalization.si.entity.FiscalizationResponse;
import eu.ralsaren.fiscalization.si.entity.InvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FiscalizationClient {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private final String privateKeyStorePassword;
    private final KeyStore privateKeyStore;
    private final boolean isProduction;
    private final OkHttpClient client;

    private static final String LOG = "FiscalizationClient";

    public FiscalizationClient(
            KeyStore privateKeyStore,
            String privateKeyStorePassword,
            KeyStore certificateKeyStore,
            String certificateKeyStorePassword,
            int timeout) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeout, TimeUnit.SECONDS);

        this.privateKeyStorePassword = privateKeyStorePassword;
        this.privateKeyStore = privateKeyStore;

        // Create SSLContext
        SSLContextCreator contextCreator = new SSLContextCreator(
                certificateKeyStore,
                privateKeyStore,
                certificateKeyStorePassword,
                privateKeyStorePassword);

        SSLContext sslContext = contextCreator.createSSLContext();

        // Set the SSLSocketFactory
        builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)contextCreator.getTrustManagers()[0]);

        // Aliases starting with "testno " denote test certificates
        String alias = privateKeyStore.aliases().nextElement();
        isProduction = !(alias.startsWith("testno ") || alias.startsWith("TESTNO "));

        client = builder.build();

    }

    /**
     * Execute the invoice request
     * @param invoiceRequest the invoice request
     * @return fiscalization response (check for errors)
     * @throws IOException communication errors
     * @throws UnrecoverableKeyException no certificates to sign
     * @throws SignatureException cannot sign data
     * @throws KeyStoreException cannot sign data
     * @throws InvalidKeyException cannot sign data
     */
    public FiscalizationResponse execute(InvoiceRequest invoiceRequest) throws IOException, UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        RequestWrapper request;
        FiscalizationResponse response;

        // build request
        if(isProduction)
            request = RequestFactory.getInvoiceRequest(invoiceRequest, privateKeyStore, privateKeyStorePassword);
        else
            request = RequestFactory.getTestInvoiceRequest(invoiceRequest, privateKeyStore, privateKeyStorePassword);

        // execute
        response = executeRequest(request.request);

        // return raw request
        response.rawRequest = request.rawRequest;
        return response;
    }

    /**
     * Execute the sales ledger invoice request
     * @param salesBookInvoiceRequest the invoice request
     * @return fiscalization response (check for errors)
     * @throws IOException communication errors
     * @throws UnrecoverableKeyException no certificates to sign
     * @throws SignatureException cannot sign data
     * @throws KeyStoreException cannot sign data
     * @throws InvalidKeyException cannot sign data
     */
    public FiscalizationResponse execute(SalesBookInvoiceRequest salesBookInvoiceRequest) throws IOException, UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        RequestWrapper request;
        FiscalizationResponse response;

        // build request
        if(isProduction)
            request = RequestFactory.getSalesBookInvoiceRequest(salesBookInvoiceRequest, privateKeyStore, privateKeyStorePassword);
        else
            request = RequestFactory.getTestSalesBookInvoiceRequest(salesBookInvoiceRequest, privateKeyStore, privateKeyStorePassword);

        // execute
        response = executeRequest(request.request);

        // return raw request
        response.rawRequest = request.rawRequest;
        return response;
    }

    /**
     * Execute the business premise request
     * @param businessPremiseRequest the business premise request
     * @return fiscalization response (check for errors)
     * @throws IOException communication errors
     * @throws UnrecoverableKeyException no certificates to sign
     * @throws SignatureException cannot sign data
     * @throws KeyStoreException cannot sign data
     * @throws InvalidKeyException cannot sign data
     */
    public FiscalizationResponse execute(BusinessPremiseRequest businessPremiseRequest) throws IOException, UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        RequestWrapper request;
        FiscalizationResponse response;

        // build request
        if(isProduction)
            request = RequestFactory.getBusinessPremisesRequest(businessPremiseRequest, privateKeyStore, privateKeyStorePassword);
        else
            request = RequestFactory.getTestBusinessPremisesRequest(businessPremiseRequest, privateKeyStore, privateKeyStorePassword);

        // execute
        response = executeRequest(request.request);

        // return raw request
        response.rawRequest = request.rawRequest;
        return response;
    }

    /**
     * Execute echo request
     * @param echoMessage The request
     * @return respond on request with same text
     * @throws IOException communication errors
     * @throws UnrecoverableKeyException no certificates to sign
     * @throws SignatureException cannot sign data
     * @throws KeyStoreException cannot sign data
     * @throws InvalidKeyException cannot sign data
     */
    public String execute(String echoMessage) throws IOException, UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        Request request;

        if (TextUtils.isEmpty(echoMessage)) {
            if (isProduction)
                request = RequestFactory.getEchoRequest();
            else
                request = RequestFactory.getTestEchoRequest();
        } else {
            if (isProduction)
                request = RequestFactory.getEchoRequest(echoMessage);
            else
                request = RequestFactory.getTestEchoRequest(echoMessage);
        }

        return executeRequestToString(request);
    }

    /**
     * Create ZOI token
     * @return An encoded ZOI string-value
     */
    public String createZOI(String taxNumber,
                            String invoiceNumber,
                            String businessPremiseID,
                            String electronicDeviceID,
                            String invoiceAmount,
                            Date issueDateTime
    ) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, UnsupportedEncodingException, InvalidKeyException, SignatureException {
        PrivateKey privateKey = KeyStoreLoader.getPrivateKeyFromKeystore(privateKeyStore,privateKeyStorePassword);
        ZOICreator zoiCreator = new ZOICreator(
                taxNumber,
                invoiceNumber,
                businessPremiseID,
                electronicDeviceID,
                invoiceAmount,
                issueDateTime,
                privateKey
        );


        return zoiCreator.generate();
    }

    private String executeRequestToString(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        // raise exception if not successful
        if (!response.isSuccessful()) {
            Log.debug(LOG, String.valueOf(response.code()));
            Log.debug(LOG, response.message());

            response.close();
            throw new IOException("Connection not successful");
        }

        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            Log.debug(LOG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }

        String responseBody = response.body().string();
        Log.debug(LOG, responseBody);

        return responseBody;
    }

    private FiscalizationResponse executeRequest(Request request) throws IOException {

        String response = executeRequestToString(request);

        // get payload
        JWSMessage jwsMessage = new JWSMessage(response,privateKeyStore, privateKeyStorePassword);

        // TODO: verify signature

        // Parse message payload
        Gson gson =new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(jwsMessage.getPayload()).getAsJsonObject();
        if (jsonObject.has("BusinessPremiseResponse")) {
            // For business premise service
            jsonObject = jsonObject.getAsJsonObject("BusinessPremiseResponse");
        } else if (jsonObject.has("InvoiceResponse")) {
            // For invoices service
            jsonObject = jsonObject.getAsJsonObject("InvoiceResponse");
        }
        FiscalizationResponse result = gson.fromJson(jsonObject, FiscalizationResponse.class);

        // put raw response in place
        result.rawResponse = jwsMessage.getPayload();

        return result;
    }

}
