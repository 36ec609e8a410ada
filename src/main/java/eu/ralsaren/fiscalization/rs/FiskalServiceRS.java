/*
 * Sends invoice and status calls to a JSON web service over OkHttp, as one implementation of a
 * service interface whose other request types it leaves as stubs. Each call follows the same
 * steps. It checks that the device has an active network, builds the request with RequestFactory,
 * and then executeRequestToString rebuilds the shared client field through initClient and runs the
 * call synchronously. Gson parses the reply text into Invoice or Status types. The client is
 * recreated for each request, either from the keystore and password in fiskalParams or without a
 * client certificate when AppSettings selects that mode, so a changed setting takes effect on the
 * next call.
 */
package eu.ralsaren.fiscalization.rs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.ralsaren.fiscalization.hr.Fiskal;
import eu.ralsaren.fiscalization.hr.FiskalCallError;
import eu.ralsaren.fiscalization.hr.FiskalError;
import eu.ralsaren.fiscalization.hr.FiskalParams;
import eu.ralsaren.fiscalization.hr.IFiskalService;
import eu.ralsaren.fiscalization.me.FiskalME;
import eu.ralsaren.fiscalization.si.KeyStoreLoader;
import eu.ralsaren.fiscalization.si.RequestWrapper;
import eu.ralsaren.fiscalization.si.SSLContextCreator;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.CrashReporter;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

public class FiskalServiceRS implements IFiskalService {
    private static final String LOG = "FiskalServiceRS";

    /**
     * Replaced by initClient on every request and read only in executeRequestToString, so it holds
     * the client of the latest call.
     */
    private OkHttpClient client;
    /**
     * Supplies the keystore stream, its password and the connect timeout used when the client is
     * built.
     */
    private FiskalParams fiskalParams;

    private static final DocumentBuilder DOCUMENT_BUILDER;
    static {
        DocumentBuilder db = null;
        try {
            db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
            // nothing to do
        }
        DOCUMENT_BUILDER = db;
    }

    public FiskalServiceRS(FiskalParams fiskalParams) {
        this.fiskalParams = fiskalParams;
    }

    /**
     * Whether any keystore is loaded into fiskal params
     */
    @Override
    public boolean hasCertificate() {
        // A RuntimeException while opening the stream counts as having no certificate instead of
        // propagating.
        try {
            return fiskalParams.getKeyStoreInputStream() != null;
        } catch (RuntimeException ex1) {
        }
        return false;
    }

    /**
     * Is the password of the certificate corresponding
     */
    @Override
    public boolean isValidPassword(String password) {
        // Both a null certificate and any exception give false; the exception is only printed.
        try {
            return fiskalParams.getCertificate(password) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Not supported for RS; always returns null.
     */
    @Override
    public String generateZKI(String oib, Date datumVrijeme, Fiskal.BrojRacuna brojRacuna, double iznosUkupno) throws FiskalError {
        return null;
    }

    /**
     * This stub and the ones below through registerCashDeposit take request types this class does
     * not serve and never contact the server: the echo call returns false and the rest return
     * null.
     */
    @Override
    public boolean invokeEcho(String echoText) throws FiskalError {
        return false;
    }

    @Override
    public Fiskal.PoslovniProstorOdgovor invoke(Fiskal.PoslovniProstorZahtjev zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.RacunZahtjev zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.PromijeniNacPlacZahtjev zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.PromijeniPodatkeRacunaZahtjev zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public FiskalME.InvoiceResponse invoke(FiskalME.InvoiceRequest zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public FiskalME.EnuReposnse registerEnu(FiskalME.EnuRequest enuRequest) throws FiskalError {
        return null;
    }

    @Override
    public FiskalME.CashDepositResponse registerCashDeposit(FiskalME.CashDepositRequest cashDepositRequest) throws FiskalError {
        return null;
    }

    /**
     * The network check runs first and throws FiskalCallError. Key and signature failures come
     * back as FiskalError, I/O failures as FiskalCallError, each with its cause.
     */
    @Override
    public Invoice.InvoiceResultWrapper invoke(Invoice.InvoiceRequest req) throws FiskalError {
        Log.debug(LOG, "invoke InvoiceRequest");
        // Fails with FiskalCallError before any signing or keystore work when no network is
        // active.
        checkNetworkAvailable();
        RequestWrapper request = null;

        try {
            // Builds the POST and keeps the JSON payload, so the wrapper can return it as
            // rawRequest.
            request = RequestFactory.getInvoiceRequest(req);
        } catch (UnrecoverableKeyException e) {
            throw new FiskalError(R.string.error_keystore_open, e, e.getMessage());
        } catch (SignatureException e) {
            throw new FiskalError(R.string.error_fiskal_invoke, e, e.getMessage());
        } catch (KeyStoreException e) {
            throw new FiskalError(R.string.error_keystore_open, e, e.getMessage());
        } catch (InvalidKeyException e) {
            throw new FiskalError(R.string.error_keystore_open, e, e.getMessage());
        }

        Invoice.InvoiceResultWrapper response = null;

        try {
            // Besides connection failures, IOException also covers any non-2xx status other than
            // 400, which executeRequestToString turns into an IOException.
            response = executeRequest(request);
        } catch (IOException e) {
            throw new FiskalCallError(R.string.error_fiskal_invoke, e, e.getMessage());
        }

        return response;
    }

    /**
     * Returns the raw body alongside its parsed form, so the text of any reply, including a 400,
     * stays available in rawResponse. Dates are parsed with the pattern yyyy-MM-dd'T'HH:mm:ss,
     * which has no fraction or zone part.
     */
    private Invoice.InvoiceResultWrapper executeRequest(RequestWrapper request) throws IOException, FiskalError {

        String response = executeRequestToString(request.request);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        JsonParser parser = new JsonParser();
        // A body that is not a JSON object makes getAsJsonObject throw an unchecked exception,
        // which reaches the caller unchanged rather than as FiskalError.
        JsonObject jsonObject = parser.parse(response).getAsJsonObject();

        Invoice.InvoiceResult result = gson.fromJson(jsonObject, Invoice.InvoiceResult.class);
        return new Invoice.InvoiceResultWrapper(request.rawRequest, result, response);
    }

    /**
     * Uses the same parsing as executeRequest but returns no wrapper, so the raw text ends up only
     * in the debug log.
     */
    private Status.StatusResponse executeStatusRequest(Request request) throws IOException, FiskalError {

        String response = executeRequestToString(request);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(response).getAsJsonObject();
        return gson.fromJson(jsonObject, Status.StatusResponse.class);
    }

    /**
     * Runs before every request, so the keystore is reloaded and the client rebuilt each time.
     * When AppSettings.isFiskalLpfr() is true, no client certificate is used.
     */
    private void initClient() throws FiskalError {
        // Keystore loading and client setup are kept apart. A keystore or password failure maps to
        // error_keystore_open, while SSL setup failures map to error_fiskal_invoke and are also
        // sent to CrashReporter.
        if (!AppSettings.isFiskalLpfr()) {
            KeyStore privateKeystore;
            try {
                // Opens the keystore as PKCS12 with the same password that configureClient then
                // uses for the private key.
                privateKeystore = KeyStoreLoader.loadKeystore(
                        fiskalParams.getKeyStoreInputStream(), "PKCS12", fiskalParams.getPassword());
            } catch (Exception e) {
                throw new FiskalError(R.string.error_keystore_open, e, e.getMessage());
            }
            try {
                // No separate trust store or trust store password is passed, so SSLContextCreator
                // receives null for both.
                configureClient(privateKeystore, fiskalParams.getPassword(), null, null, fiskalParams.getTimeoutSeconds());
            } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                CrashReporter.reportException(e);
                throw new FiskalError(R.string.error_fiskal_invoke, e, e.getMessage());
            }
        } else {
            // Builds a plain client with no custom socket factory, so the platform's default TLS
            // handling applies.
            configureClientNoSSL(fiskalParams.getTimeoutSeconds());
        }
    }

    private void configureClientNoSSL(int timeoutSeconds) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        // Limits the client to HTTP/1.1 so HTTP/2 is never negotiated.
        builder.protocols(Util.immutableList(Protocol.HTTP_1_1));
        client = builder.build();
    }

    private void configureClient(KeyStore privateKeyStore, String privateKeyStorePassword, KeyStore certificateKeyStore,
                                 String certificateKeyStorePassword, int timeoutSeconds) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
        builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        SSLContextCreator contextCreator = new SSLContextCreator(certificateKeyStore, privateKeyStore,
                certificateKeyStorePassword, privateKeyStorePassword);
        SSLContext sslContext = contextCreator.createSSLContext();
        // OkHttp needs the trust manager alongside the socket factory. The first trust manager
        // from the creator must be an X509TrustManager, or the cast throws ClassCastException.
        builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) contextCreator.getTrustManagers()[0]);
        builder.protocols(Util.immutableList(Protocol.HTTP_1_1));
        client = builder.build();
    }

    private String executeRequestToString(Request request) throws IOException, FiskalError {
        // Because the client is rebuilt before every call, a keystore or settings error surfaces
        // here as FiskalError before any network traffic.
        initClient();
        String responseString;
        // Runs synchronously and blocks the calling thread, so Android callers must stay off the
        // main thread.
        Response response = client.newCall(request).execute();
        // a 400 response is passed on to the caller with its body
        if (!response.isSuccessful() && response.code() != 400) {
          Log.debug(LOG, String.valueOf(response.code()));
          Log.debug(LOG, response.message());
          // The body is not read on this path, so the response is closed here. For a 2xx or 400
          // reply, string() below consumes and releases the body.
          response.close();
          throw new IOException("Connection not successful");
        }
        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
          // Writes every response header to the debug log.
          Log.debug(LOG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }
        // string() reads the whole body into memory and closes it.
        responseString = response.body().string();
        Log.debug(LOG, responseString);
        return responseString;
    }

    @Override
    public Status.StatusResponse invokeStatus() throws FiskalError {
        Log.debug(LOG, "invoke InvoiceRequest");
        checkNetworkAvailable();
        // The status request carries no signed payload, so unlike invoke it has no checked
        // exceptions to map while the request is built.
        RequestWrapper request = RequestFactory.getStatusRequest();
        Status.StatusResponse response = null;
        try {
            // On an I/O failure the stack trace is printed and null is returned, so callers must
            // handle a null status.
            response = executeStatusRequest(request.request);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    private void checkNetworkAvailable() throws FiskalCallError {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that an active network exists, not whether the service can be reached.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            throw new FiskalCallError(R.string.error_soap_internet);
        }
    }

}
