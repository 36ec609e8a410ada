/*
 * Talks to the fiscal service over HTTP for two operations: getSignedData posts an invoice and
 * returns the parsed receipt, and getKeyStore fetches a FiscalTarget with a GET. Each call first
 * checks for an active network and builds its request through FiscalRequests. It then goes through
 * executeRequest, which rebuilds the shared httpClient via initClient before sending, so client
 * settings are re-read on every call. initClient picks either a plain client or one that presents
 * a PKCS12 client certificate, depending on AppSettings. Response bodies are parsed with Gson, and
 * I/O failures surface as FiscalConnectionException.
 */
package app.fiscal2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.config.AppSettings;
import app.invoice4.CashDepositRequest;
import app.invoice4.CashDepositResponse;
import app.invoice4.EnuRequest;
import app.invoice4.EnuResponse;
import app.invoice4.InvoiceRequest2;
import app.invoice4.InvoiceResponse;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import fiscal.client.CertificateHelper;
import fiscal.client.FiscalRequest;
import fiscal.client.SslContextFactory;

import fiscal2.ChangePaymentRequest;
import fiscal2.ChangeReceiptRequest;
import fiscal2.FiscalConfig;
import fiscal2.FiscalConnectionException;
import fiscal2.FiscalException;
import fiscal2.FiscalService;
import fiscal2.PremisesRequest;
import fiscal2.PremisesResponse;
import fiscal2.ReceiptRequest;
import fiscal2.ReceiptResponse;
import fiscal2.ZkiInput;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

public class FiscalServiceRsClient implements FiscalService
{
    /**
     * Created once by the static initializer below; it holds null when the factory cannot build a
     * parser, so code using it must allow for that.
     */
    private static final DocumentBuilder documentBuilder;

    private FiscalConfig config;
    private OkHttpClient httpClient;

    public FiscalServiceRsClient(FiscalConfig config)
    {
        this.config = config;
    }

    /**
     * Catching every exception here keeps a parser setup failure from breaking class loading.
     */
    static
    {
        DocumentBuilder dBuilder;

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (Exception e) {
            dBuilder = null;
        }

        documentBuilder = dBuilder;
    }

    /**
     * Only the presence of an active network is checked, not whether it can reach the service;
     * with none, the call stops before any request is built.
     */
    private void checkNetwork() throws FiscalConnectionException {
        ConnectivityManager cm = (ConnectivityManager) PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nw = cm.getActiveNetworkInfo();
        if (nw == null) {
            throw new FiscalConnectionException(R.string.error_fiscal_no_network);
        }
    }

    /**
     * Replaces httpClient with one whose TLS uses the given key store for the client certificate;
     * initClient passes null for the trust store and its password, leaving that part to
     * SslContextFactory.
     */
    private void initSecureClient(KeyStore keyStore, String keyStorePassword,
                                  KeyStore trustStore, String trustStorePassword, int timeoutInSeconds)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeoutInSeconds, TimeUnit.SECONDS);

        SSLContext sslContext;

        SslContextFactory sslContextFactory = new SslContextFactory(trustStore, keyStore, trustStorePassword, keyStorePassword);
        sslContext = sslContextFactory.getSslContext();
        TrustManager[] trustManagers = sslContextFactory.getTrustManagers();
        // Only the first trust manager is used, and the cast below throws ClassCastException if it
        // is not an X509TrustManager.
        TrustManager tm = trustManagers[0];

        builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tm);

        // Listing only HTTP/1.1 keeps OkHttp from negotiating HTTP/2.
        List<Protocol> protocols = Util.immutableList(Protocol.HTTP_1_1);
        builder.protocols(protocols);
        httpClient = builder.build();
    }

    /**
     * Used when AppSettings selects the plain mode: it has the same timeout and protocol as the
     * secure client, but keeps OkHttp's default TLS settings.
     */
    private void initPlainClient(int timeoutInSeconds) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        List<Protocol> protocols = Util.immutableList(Protocol.HTTP_1_1);
        builder.protocols(protocols);
        httpClient = builder.build();
    }

    private FiscalTypes.ReceiptResult postInvoice(FiscalRequest fiscalRequest) throws IOException, FiscalException {
        String responseContent;

        responseContent = executeRequest(fiscalRequest.request);


        FiscalTypes.ReceiptData receipt;
        // A body that is not a JSON object raises a runtime Gson exception, which the IOException
        // handler in getSignedData does not catch.
        receipt = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(JsonParser.parseString(responseContent).getAsJsonObject(), FiscalTypes.ReceiptData.class);
        // Following the constructor's parameter order, the request JSON is stored as receiptId and
        // the raw response body as requestJson.
        return new FiscalTypes.ReceiptResult(fiscalRequest.text, receipt, responseContent);
    }

    /**
     * Sends synchronously on the caller's thread after re-creating the client, and returns the
     * whole body as a string.
     */
    private String executeRequest(Request request) throws IOException, FiscalException {
        initClient();
        Response response = httpClient.newCall(request).execute();

        // Status 400 is let through along with success codes, so the service's error body is
        // returned for parsing; any other failure closes the response and becomes an IOException.
        String responseContent;

        // Informacije o Http Header-u
        if (!response.isSuccessful() && response.code() != 400) { // bad request?
            Log.debug("FiskalServiceRS", String.valueOf(response.code()));
            Log.debug("FiskalServiceRS", response.message());
            response.close();
            throw new IOException("Connection not successful");
        } else {
            // Headers are logged only for responses that pass the status check, including 400.
            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                Log.debug("FiskalServiceRS", headers.name(i) + ": " + headers.value(i));
            }
        }

        // Reading the body as a string consumes it and closes the response.
        responseContent = response.body().string();
        Log.debug("FiskalServiceRS", responseContent);
        return responseContent;
    }

    /**
     * FiscalTarget declares no fields, so Gson yields an empty object; the parse only checks that
     * the body is a JSON object.
     */
    private FiscalTarget fetchReceipt(Request request) throws IOException, FiscalException {
        FiscalTarget target;
        String responseContent;

        responseContent = executeRequest(request);
        target = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                .fromJson(JsonParser.parseString(responseContent).getAsJsonObject(), FiscalTarget.class);
        return target;
    }

    /**
     * Called before every request, so a change to the mode setting or to the configured key store
     * takes effect on the next call.
     */
    private void initClient() throws FiscalException {
        if (AppSettings.isFiskalLpfr()) {
            initPlainClient(config.getConnectTimeout());
        }
        else {
            KeyStore keyStore;
            try {
                // Any failure to load the key store becomes an invalid-certificate FiscalException
                // carrying the cause and its message.
                keyStore = CertificateHelper.loadKeyStore(config.getKeyStorePath(), "PKCS12", config.getKeyStorePassword());
            } catch (Exception e) {
                throw new FiscalException(R.string.error_fiscal_invalid_certificate, e, e.getMessage());
            }
            try {
                initSecureClient(keyStore, config.getKeyStorePassword(), null, null, config.getConnectTimeout());
            } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // SSL setup failures are sent to the crash reporter before being turned into a
                // secure-connection error.
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiscal_secure_connection, e, e.getMessage());
            }
        }
    }

    @Override
    public PremisesResponse sendBusinessPremises(PremisesRequest request) {
        return null;
    }

    @Override
    public CashDepositResponse queryStatus(CashDepositRequest request) {
        return null;
    }

    @Override
    public boolean isOibRegistered(String oib) {
        // Any exception from the lookup, including a runtime one, is printed and reported as not
        // registered.
        try {
            return config.lookupOib(oib) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public InvoiceResponse sendRequest(InvoiceRequest2 invoice) {
        return null;
    }

    @Override
    public boolean isOibValid(String oib) {
        return false;
    }

    @Override
    public FiscalTypes.ReceiptResult getSignedData(FiscalTypes.FiscalInvoiceRequest invoiceRequest) throws FiscalException {
        Log.debug("FiskalServiceRS", "invoke InvoiceRequest");
        // The network check runs before the request is built, so no JSON is serialized when
        // offline.
        checkNetwork();

        FiscalRequest fiscalRequest = FiscalRequests.buildInvoice(invoiceRequest);

        FiscalTypes.ReceiptResult receipt = null;
        // Transport errors, including non-400 error statuses from executeRequest, become a
        // connection FiscalException; a FiscalException from initClient passes through unchanged.
        try {
            receipt = postInvoice(fiscalRequest);
        } catch (IOException e) {
            e.printStackTrace();
            throw new FiscalConnectionException(R.string.fiscal_error_connection_error, e);
        }

        return receipt;
    }

    @Override
    public FiscalTarget getKeyStore() throws FiscalException {
        Log.debug("FiskalServiceRS", "invoke InvoiceRequest");
        checkNetwork();

        FiscalTarget target = null;
        FiscalRequest fiscalRequest = FiscalRequests.buildReceiptQuery();
        try {
            target = fetchReceipt(fiscalRequest.request);
        } catch (IOException e) {
            e.printStackTrace();
            throw new FiscalConnectionException(R.string.fiscal_error_connection_error, e);
        }

        return target;
    }

    @Override
    public ReceiptResponse sendInvoice(ReceiptRequest request) {
        return null;
    }

    @Override
    public String computeProtectiveCode(String uid, Date invoiceDate, ZkiInput input, double amountDue) {
        return null;
    }

    @Override
    public ReceiptResponse changeInvoiceData(ChangeReceiptRequest request) {
        return null;
    }

    @Override
    public ReceiptResponse changePaymentMethod(ChangePaymentRequest request) {
        return null;
    }

    @Override
    public boolean isOnline() {
        try {
            // Counts as online when a key store path is configured, without checking the network;
            // a RuntimeException from the config counts as offline.
            return config.getKeyStorePath() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
    
    @Override
    public EnuResponse registerBusinessPremises(EnuRequest request) {
        return null;
    }
}
