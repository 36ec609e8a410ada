/*
 * Sends fiscalization messages over mutually authenticated TLS and returns the parsed replies. The
 * constructor builds one OkHttpClient from SslContextFactory, adds TlsSocketFactory and a
 * ProviderInstaller attempt on API levels 16 to 21, and fixes an environment flag from the key
 * store's first alias. Each register method asks RequestFactory for a signed request and sends it
 * through executeRequest. sendAndParse then unwraps the JWS reply into a FiscalizationResponse
 * that also records the unsigned request and the decoded reply. echo skips signing and JWS parsing
 * and returns the raw body.
 */
package app.zoi;

import android.os.Build;
import android.text.TextUtils;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import eu.ralsaren.fiscalization.si.entity.BusinessPremiseRequest;
import eu.ralsaren.fiscalization.si.entity.FiscalizationResponse;
import eu.ralsaren.fiscalization.si.entity.InvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.google.android.gms.security.ProviderInstaller;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import json.JsonParser;

public class FiscalizationClient {
    /**
     * Password of the client key store; it is reused to sign every outgoing message and is handed
     * to JwsMessage when replies are read.
     */
    private final String password;
    private final KeyStore keyStore;
    /**
     * Computed once from the first key store alias. When true, the register and echo methods pick
     * the RequestFactory methods without the Test prefix; when false, they pick the Test-prefixed
     * ones.
     */
    private final boolean isTestEnvironment;
    /**
     * Built once in the constructor with the client-certificate TLS setup and shared by every
     * request this instance sends.
     */
    private final OkHttpClient httpClient;

    /**
     * keyPassword serves both TLS client authentication and payload signing; trustStore and
     * trustPassword are handed on to SslContextFactory. Any failure while building the SSL context
     * propagates out of the constructor.
     */
    public FiscalizationClient(KeyStore keyStore, String keyPassword, KeyStore trustStore, String trustPassword, int readTimeout) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.c(readTimeout, TimeUnit.SECONDS);
        this.password = keyPassword;
        this.keyStore = keyStore;
        SslContextFactory contextFactory = new SslContextFactory(trustStore, keyStore, trustPassword, keyPassword);
        SSLContext sslContext = contextFactory.getSslContext();
        // On API levels 16 through 21 inclusive, a newer security provider is requested through
        // Google Play services, and the socket factory is wrapped so that every socket is limited
        // to TLSv1.2; other levels use the context's factory directly.
        if (Build.VERSION.SDK_INT < 22 && Build.VERSION.SDK_INT >= 16) {
            try {
                Log.debug("FiscalizationClient", "Installing Provider if needed");
                //noinspection ConstantConditions
                ProviderInstaller.installIfNeeded(PantheonRAApplication.getContext());
            } catch (GooglePlayServicesRepairableException e) {
                // Neither catch rethrows, so construction continues to the TlsSocketFactory setup
                // below whether or not the provider install succeeded.
                Log.debug("FiscalizationClient", "Indicates that Google Play services is out of date, disabled, etc.");
                GoogleApiAvailability availabilityApi = GoogleApiAvailability.getInstance();
                //noinspection ConstantConditions
                int resultCode = availabilityApi.f(PantheonRAApplication.getContext());
                if (resultCode != ConnectionResult.SUCCESS) {
                    // Only errors the user can resolve are passed on.
                    if (availabilityApi.isUserResolvableError(resultCode)) {
                        //noinspection ConstantConditions
                        availabilityApi.n(
                                PantheonRAApplication.getContext(),
                                resultCode);
                    }
                }
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.error("FiscalizationClient", "ProviderInstaller is not able to install an up-to-date Provider");
            }
            // Only the first trust manager from SslContextFactory is used, and it must be an
            // X509TrustManager or the cast throws ClassCastException.
            builder.sslSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()), (X509TrustManager) contextFactory.getTrustManagers()[0]);
        } else {
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) contextFactory.getTrustManagers()[0]);
        }
        // nextElement throws NoSuchElementException when the key store has no aliases. Only the
        // first alias is inspected, and the prefix match covers just the two spellings shown:
        // "testno x" and "TESTNO x" give false, while "Testno x" gives true.
        String keyStoreId = keyStore.aliases().nextElement();
        // true unless the certificate alias marks a test certificate; selects the production endpoints
        isTestEnvironment = !keyStoreId.startsWith("testno ") && !keyStoreId.startsWith("TESTNO ");
        httpClient = builder.build();
    }

    /**
     * Expects the response body to be a {"token": ...} JWS envelope; JwsMessage splits and decodes
     * it, and the decoded payload JSON is then mapped to FiscalizationResponse.
     */
    private FiscalizationResponse sendAndParse(Request request) throws IOException {
        // Execute the request and retrieve the response
        String response = executeRequest(request);
        // Parse response
        JwsMessage jwsMessage = new JwsMessage(response, keyStore, password);
        // Reply dates are read in the same yyyy-MM-dd'T'HH:mm:ss form that RequestFactory writes
        // into requests.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        JsonParser parser = new JsonParser();
        JsonElement jsonPayload = parser.parse(jwsMessage.getPayload());
        // getAsJsonObject throws IllegalStateException if the decoded payload is not a JSON
        // object.
        JsonObject jsonRootObjectWrapper = jsonPayload.getAsJsonObject();
        // Unwraps a known root key, so for {"InvoiceResponse":{...}} only the inner object is
        // mapped. BusinessPremiseResponse is checked first if both keys exist, and a payload with
        // neither key is mapped from its root as is.
        if (jsonRootObjectWrapper.has("BusinessPremiseResponse")) {
            jsonPayload = jsonRootObjectWrapper.getAsJsonObject("BusinessPremiseResponse");
        } else if (jsonRootObjectWrapper.has("InvoiceResponse")) {
            jsonPayload = jsonRootObjectWrapper.getAsJsonObject("InvoiceResponse");
        }
        FiscalizationResponse fiscalizationResponse = gson.fromJson(jsonPayload, FiscalizationResponse.class);
        // rawResponse holds the decoded payload JSON, not the token string as received.
        fiscalizationResponse.rawResponse = jwsMessage.getPayload();
        return fiscalizationResponse;
    }

    /**
     * Blocks the calling thread until the call completes. Callers get either the full body string
     * or an IOException, never a partly read response.
     */
    private String executeRequest(Request request) throws IOException {
        Response response = httpClient.newCall(request).execute();
        ResponseBody body;
        // Check return code and parse response
        if (response.E()) {
            Headers headers = response.headers();
            for(int headerIndex=0; headerIndex<headers.f(); headerIndex++) {
                Log.debug("FiscalizationClient", headers.c(headerIndex) + ": " + headers.g(headerIndex));
            }
            body = response.body();
            String bodyString = body.string();
            Log.debug("FiscalizationClient", bodyString);
            return bodyString;
        } else {
            // On the other branch the body is closed before throwing, so the connection is
            // released even though nothing is returned.
            Log.debug("FiscalizationClient", String.valueOf(response.g()));
            Log.debug("FiscalizationClient", response.message());
            response.body().close();
            throw new IOException("Connection not successful");
        }
    }

    /**
     * rawRequest is copied from the factory result after the call, so the returned object pairs
     * the unsigned request JSON with the decoded reply. Signing errors and IOException propagate
     * unchanged.
     */
    public FiscalizationResponse registerBusinessPremise(BusinessPremiseRequest businessPremiseRequest) throws IOException, InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        FiscalizationRequest fiscalizationRequest;
        // A true flag selects the factory methods without the Test prefix and false selects the
        // Test-prefixed ones; registerInvoice, registerSalesBookInvoice and echo use the same
        // mapping.
        if (isTestEnvironment) {
            fiscalizationRequest = RequestFactory.createBusinessPremiseRequest(businessPremiseRequest, keyStore, password);
        } else {
            fiscalizationRequest = RequestFactory.createTestBusinessPremiseRequest(businessPremiseRequest, keyStore, password);
        }
        FiscalizationResponse fiscalizationResponse = sendAndParse(fiscalizationRequest.request);
        fiscalizationResponse.rawRequest = fiscalizationRequest.rawRequest;
        return fiscalizationResponse;
    }

    /**
     * Same flow as registerBusinessPremise, using the invoice factory methods.
     */
    public FiscalizationResponse registerInvoice(InvoiceRequest invoiceRequest) throws IOException, InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        FiscalizationRequest fiscalizationRequest;
        if (isTestEnvironment) {
            fiscalizationRequest = RequestFactory.createInvoiceRequest(invoiceRequest, keyStore, password);
        } else {
            fiscalizationRequest = RequestFactory.createTestInvoiceRequest(invoiceRequest, keyStore, password);
        }
        FiscalizationResponse fiscalizationResponse = sendAndParse(fiscalizationRequest.request);
        fiscalizationResponse.rawRequest = fiscalizationRequest.rawRequest;
        return fiscalizationResponse;
    }

    /**
     * Same flow again; the sales-book body is wrapped and addressed like a regular invoice by
     * RequestFactory.
     */
    public FiscalizationResponse registerSalesBookInvoice(SalesBookInvoiceRequest salesBookInvoiceRequest) throws IOException, InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        FiscalizationRequest fiscalizationRequest;
        if (isTestEnvironment) {
            fiscalizationRequest = RequestFactory.createSalesBookRequest(salesBookInvoiceRequest, keyStore, password);
        } else {
            fiscalizationRequest = RequestFactory.createTestSalesBookRequest(salesBookInvoiceRequest, keyStore, password);
        }
        FiscalizationResponse fiscalizationResponse = sendAndParse(fiscalizationRequest.request);
        fiscalizationResponse.rawRequest = fiscalizationRequest.rawRequest;
        return fiscalizationResponse;
    }

    /**
     * Returns the raw response body with no JWS parsing. A null or empty argument sends
     * RequestFactory's built-in echo JSON; any other string is sent verbatim and unsigned.
     */
    public String echo(String soapBodyString) throws IOException {
        Request request;
        if (TextUtils.isEmpty(soapBodyString)) {
            if (isTestEnvironment) {
                request = RequestFactory.echoRequest();
            } else {
                request = RequestFactory.testEchoRequest();
            }
        } else {
            if (isTestEnvironment) {
                request = RequestFactory.echoRequestWithBody(soapBodyString);
            } else {
                request = RequestFactory.testEchoRequestWithBody(soapBodyString);
            }
        }
        return executeRequest(request);
    }
}
