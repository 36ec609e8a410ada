/*
 * Sends fiscalization requests over an OkHttp client whose TLS setup comes from two key stores,
 * and turns signed replies into FiscalizationResponse objects. The constructor decides once, from
 * the first alias of the TLS store, whether RequestFactory's production or test builders are used.
 * The three submit methods share one path: build the request, run it through executeRequest,
 * decode the JWS reply in parseFiscalizationResponse, then attach the raw request text.
 * queryStatus skips decoding and returns the reply body as text.
 */
package fiscal.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import app.json.JsonObjectNode;
import app.json.JsonParser;

import android.text.TextUtils;

import eu.ralsaren.fiscalization.si.entity.BusinessPremiseRequest;
import eu.ralsaren.fiscalization.si.entity.FiscalizationResponse;
import eu.ralsaren.fiscalization.si.entity.InvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FiscalizationClient {
    private final OkHttpClient client;
    /**
     * The same store and alias feed both the TLS setup and every request and reply token built
     * here.
     */
    private final KeyStore keyStore;
    private final String keyAlias;
    /**
     * Fixed at construction; it selects the production or test variant of every RequestFactory
     * call in this class.
     */
    private final boolean productionMode;

    public FiscalizationClient(KeyStore tlsStore, String tlsStoreKeyAlias, KeyStore appStore, String appStorePassword, int connectionTimeout) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only the connect timeout is set, in seconds; read and write timeouts keep OkHttp's
        // defaults.
        builder.connectTimeout(connectionTimeout, TimeUnit.SECONDS);
        
        this.keyAlias = tlsStoreKeyAlias;
        this.keyStore = tlsStore;
        SslContextFactory sslFactory = new SslContextFactory(appStore, tlsStore, appStorePassword, tlsStoreKeyAlias);
        // Only the first trust manager is used. It must be an X509TrustManager, or the cast throws
        // ClassCastException.
        builder.sslSocketFactory(sslFactory.getSslContext().getSocketFactory(), (X509TrustManager) sslFactory.getTrustManagers()[0]);

        // Test mode is chosen when the first alias that aliases() yields starts with "testno " or
        // "TESTNO "; any other casing counts as production. An empty store makes nextElement throw
        // NoSuchElementException.
        String alias = tlsStore.aliases().nextElement();
        this.productionMode = !alias.startsWith("testno ") && !alias.startsWith("TESTNO ");

        client = builder.build();
    }

    private FiscalizationResponse parseFiscalizationResponse(Request jwsRequest) throws IOException {

        String jwsResponse = executeRequest(jwsRequest);
        // The reply body must be a JSON object with a token field; this JwsToken constructor
        // splits it and Base64-decodes its parts.
        JwsToken token = new JwsToken(jwsResponse, keyStore, keyAlias);

        // Dates in the payload are parsed with this pattern, which has no zone or fraction part.
        Gson mapper = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        JsonObjectNode parser = new JsonParser().parse(token.getPayloadJson()).getAsObject();
        // Premise and invoice replies wrap their fields in one named object. That object is
        // unwrapped so Gson maps the inner fields; any other payload is mapped from the top level.
        if (parser.has("BusinessPremiseResponse")) {
            parser = parser.getObject("BusinessPremiseResponse");
        } else if (parser.has("InvoiceResponse")) {
            parser = parser.getObject("InvoiceResponse");
        }

        FiscalizationResponse fiscalizationResponse = mapper.fromJson(parser, FiscalizationResponse.class);
        // rawResponse keeps the decoded payload text, not the compact token.
        fiscalizationResponse.rawResponse = token.getPayloadJson();

        return fiscalizationResponse;
    }

    private String executeRequest(Request jwsRequest) throws IOException {
        Response response = client.newCall(jwsRequest).execute();
        // A non-2xx status closes the response and throws, so no body from a failed call reaches
        // the parser.
        if (!response.isSuccessful()) {
            Log.debug("FiscalizationClient", String.valueOf(response.code()));
            Log.debug("FiscalizationClient", response.message());
            response.close();
            throw new IOException("Connection not successful");
        }

        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            Log.debug("FiscalizationClient", headers.name(i) + ": " + headers.value(i));
        }

        // string() reads the whole body and closes it; the body is also written to the debug log.
        String body = response.body().string();
        Log.debug("FiscalizationClient", body);

        return body;
    }

    public FiscalizationResponse registerPremise(BusinessPremiseRequest businessPremise) throws IOException, InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        FiscalRequest fiscalRequest;
        if (productionMode) {
            fiscalRequest = RequestFactory.premiseRequest(businessPremise, keyStore, keyAlias);
        } else {
            fiscalRequest = RequestFactory.testPremiseRequest(businessPremise, keyStore, keyAlias);
        }

        // rawRequest is attached only after the reply has been parsed; a failing call throws and
        // returns no response object.
        FiscalizationResponse fiscalizationResponse = parseFiscalizationResponse(fiscalRequest.request);
        fiscalizationResponse.rawRequest = fiscalRequest.rawRequest;
        return fiscalizationResponse;
    }

    public FiscalizationResponse submitInvoice(InvoiceRequest invoice) throws IOException, InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {

        FiscalRequest fiscalRequest;
        if (productionMode) {
            fiscalRequest = RequestFactory.invoiceRequest(invoice, keyStore, keyAlias);
        } else {
            fiscalRequest = RequestFactory.testInvoiceRequest(invoice, keyStore, keyAlias);
        }

        FiscalizationResponse fiscalizationResponse = parseFiscalizationResponse(fiscalRequest.request);
        fiscalizationResponse.rawRequest = fiscalRequest.rawRequest;
        return fiscalizationResponse;
    }

    public FiscalizationResponse submitSalesBook(SalesBookInvoiceRequest salesInvoice) throws IOException, InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {

        FiscalRequest fiscalRequest;
        if (productionMode) {
            fiscalRequest = RequestFactory.salesBookRequest(salesInvoice, keyStore, keyAlias);
        } else {
            fiscalRequest = RequestFactory.testSalesBookRequest(salesInvoice, keyStore, keyAlias);
        }

        FiscalizationResponse fiscalizationResponse = parseFiscalizationResponse(fiscalRequest.request);
        fiscalizationResponse.rawRequest = fiscalRequest.rawRequest;
        return fiscalizationResponse;
    }

    public String queryStatus(String businessPremiseId) throws IOException {
        Request request;
        // A null or empty id asks for general status; otherwise the status of that premise is
        // requested.
        if (TextUtils.isEmpty(businessPremiseId)) {
            if (productionMode) {
                request = RequestFactory.statusRequest();
            } else {
                request = RequestFactory.testStatusRequest();
            }
        } else {
            if (productionMode) {
                request = RequestFactory.premiseStatusRequest(businessPremiseId);
            } else {
                request = RequestFactory.testPremiseStatusRequest(businessPremiseId);
            }
        }
        // The body is returned as raw text, not decoded as JWS.
        return executeRequest(request);
    }
}
