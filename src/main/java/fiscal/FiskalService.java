/*
 * Talks to the fiscal service over HTTP with OkHttp. Each send first checks that Android reports
 * an active network and builds the request through FiscalClient. executeRequest then rebuilds the
 * shared client before every call: with a PKCS12 client certificate over TLS, or plain when
 * isFiscalLpfr is set. Response bodies are read as JSON objects with Gson into an invoice result
 * or a fiscal context. Key store and certificate access goes through the CertificateProvider given
 * to the constructor.
 */
package fiscal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashMonitor;
import eu.ralsaren.pantheonra.monitor.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import fiscal.InvoiceData.InvoiceHeader;
import fiscal.InvoiceData.InvoiceRequest2;
import fiscal.InvoiceData.InvoiceResult;

import fiscalization.BusinessPremisesRequest;
import app.fiscal4.BusinessPremisesResponse;
import app.fiscal4.CertificateProvider;
import app.fiscal4.FiscalException;
import fiscalization.FiscalService;
import app.fiscal4.FiscalSimpleException;
import app.fiscal4.ReceiptData;
import app.fiscal4.ReceiptRequest;
import app.fiscal4.ReceiptResponse;

import app.invoice2.CashDepositRequest;
import app.invoice2.CashDepositResponse;
import app.invoice2.EnuRequest;
import app.invoice2.EnuResponse;
import invoicing.InvoiceRequest;
import app.invoice2.InvoiceResponse;

import app.settings.AppSettings;
import app.zoi.FiscalizationRequest;
import app.zoi.KeyStoreUtils;
import app.zoi.SslContextFactory;
import app.zoi.TlsSocketFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import json.JsonParser;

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

public class FiskalService implements FiscalService {
	/**
	 * Supplies the key store stream, its password and certificates. Its getKeyIndex value is
	 * passed on as the connect timeout in seconds.
	 */
	private CertificateProvider settings;
	
	static {
		// Initialize the XML parser backend once; failures are ignored
	    try {
	    	
	        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = builderFactory.newDocumentBuilder();
	    }
	    catch (Exception e) {
	    }
	}
	
	
	
	public FiskalService(CertificateProvider settings)
	{
		this.settings = settings;
	}

	/**
	 * Replaced by initClient before each request, so every call picks up the current isFiscalLpfr
	 * setting and key store contents.
	 */
	private OkHttpClient client;
	
	/**
	 * Checks only that some active network exists, not that it is connected or can reach the
	 * server. A null active network throws error_soap_internet.
	 */
	private void checkInternet() throws FiscalSimpleException {
		ConnectivityManager cm =
		        (ConnectivityManager)PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null;
		if (!isConnected)
			throw new FiscalSimpleException(R.string.error_soap_internet);
	}
	
		
	/**
	 * Builds a client that authenticates with the key store's key and takes its trust managers
	 * from SslContextFactory. initClient passes null for the trust store and its password.
	 */
	private void configureSslClient(
			KeyStore keyStore, 
			String keyStorePassword,
			KeyStore trustStore, 
			String trustStorePassword, 
			int connectTimeout)
	
			throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException
	{

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);

		SslContextFactory contextFactory = new SslContextFactory(trustStore, keyStore, trustStorePassword, keyStorePassword);
		SSLContext sslContext = contextFactory.getSslContext();

		// On API 16 through 21 (JELLY_BEAN up to but not including LOLLIPOP_MR1), the Play
		// services security provider is updated first and sockets are wrapped in TlsSocketFactory.
		// Newer versions use the context's socket factory directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				// Update security provider if needed
				 Log.debug("FiskalServiceRS", "Installing Provider if needed");
				ProviderInstaller.installIfNeeded(PantheonRAApplication.getContext());
			} catch (GooglePlayServicesRepairableException e) {
				// Indicates that Google Play services is out of date,
				// disabled, etc.
				 Log.debug("FiskalServiceRS", "Indicates that Google Play services is out of date, disabled, etc.");

				// A notification is shown only for a non-success code the user can resolve.
				// Whichever install failure occurs, the TLS setup continues.
				GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
				int errorCode = checker.isGooglePlayServicesAvailable(PantheonRAApplication.getContext());
        		if (errorCode != ConnectionResult.SUCCESS && checker.isUserResolvableError(errorCode)) {
        			checker.showErrorNotification(PantheonRAApplication.getContext(), errorCode);
        		}
			} catch (GooglePlayServicesNotAvailableException e) {
				// Log an error
				Log.error("FiskalServiceRS", "ProviderInstaller is not able to install an up-to-date Provider");
			}
			// The first trust manager is cast to X509TrustManager, so any other type at index 0
			// throws ClassCastException.
			builder.sslSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()), (X509TrustManager) contextFactory.getTrustManagers()[0]);
		}
		else {
			builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) contextFactory.getTrustManagers()[0]);
		}

		// Limits the client to HTTP/1.1, so HTTP/2 is never negotiated.
		builder.protocols(Util.immutableList(Protocol.HTTP_1_1));
		
		client = builder.build();
	}
	
    
	/**
	 * Uses the same timeout and protocol as the TLS client but keeps OkHttp's default socket
	 * factory and trust. It is used when isFiscalLpfr is set.
	 */
	private void configurePlainClient(int connectTimeout)	
	{
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
		builder.protocols(Util.immutableList(Protocol.HTTP_1_1));
		
		client = builder.build();
	}
	
	/**
	 * Parses the response body as a JSON object into InvoiceHeader; a body that is not an object
	 * makes getAsJsonObject throw. The result's uid slot receives the sent request JSON and its
	 * signature slot the raw response text.
	 */
	private InvoiceResult sendInvoice(FiscalizationRequest request) throws IOException, FiscalException
	{
		String jsonString = executeRequest(request.request);

        GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = builder.create();
        JsonParser parser = new JsonParser();

        JsonElement element = parser.parse(jsonString).getAsJsonObject();
        InvoiceHeader invoiceHeader = gson.fromJson(element, InvoiceHeader.class);

		InvoiceResult result = new InvoiceResult(request.rawRequest, invoiceHeader, jsonString);

		return result;
	}
	
	/**
	 * A 400 is treated like success so that the server's error body still comes back for parsing.
	 * Any other non-2xx status closes the response and throws IOException: 200 or 400 returns the
	 * body text, while 500 throws. Every header and the full body are logged at debug level.
	 */
	private String executeRequest(Request request) throws IOException, FiscalException
	{
		initClient();

		Response response = client.newCall(request).execute();
		if(!response.isSuccessful() && response.code() != 400) {
			Log.debug("FiskalServiceRS", String.valueOf(response.code()));
			Log.debug("FiskalServiceRS", response.message());
			response.close();
			throw new IOException("Connection not successful");
		}
		Headers headers = response.headers();
		for (int i = 0; i < headers.size(); i++) { 
		  Log.debug("FiskalServiceRS", headers.name(i) + ": " + headers.value(i));
		}
		String responseBody = response.body().string();
		Log.debug("FiskalServiceRS", responseBody);
		return responseBody;
	}
	
	/**
	 * Follows the same flow as sendInvoice but maps the JSON object into FiscalContext, whose only
	 * field is result.
	 */
	private FiscalContext executeAndParse(Request call) throws IOException, FiscalException
	{
		String jsonString = executeRequest(call);

        GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = builder.create();
        JsonParser parser = new JsonParser();

        JsonElement element = parser.parse(jsonString).getAsJsonObject();
        FiscalContext fiscalContext = gson.fromJson(element, FiscalContext.class);

		return fiscalContext;
	}
	
	/**
	 * Unless isFiscalLpfr is set, the PKCS12 key store is reloaded on every call. Any load error
	 * becomes FiscalException with error_keystore_open, and TLS setup errors are reported to
	 * CrashMonitor and then wrapped as error_fiskal_invoke.
	 */
	private void initClient() throws FiscalException{
		if(!AppSettings.isFiscalLpfr()) {
			KeyStore keyStore;
			try {
				keyStore = KeyStoreUtils.loadKeyStore(
						settings.openKeyStore(),
						"PKCS12",
						settings.getStorePassword());
			} catch (Exception e) {
				throw new FiscalException(R.string.error_keystore_open, e, e.getMessage());
			}
			try {
				configureSslClient(
						keyStore,
						settings.getStorePassword(),
						null, null,
						settings.getKeyIndex());
			} catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException
					| KeyManagementException e) {
				CrashMonitor.report(e);
				throw new FiscalException(R.string.error_fiskal_invoke, e, e.getMessage());
			}
		}else{
			configurePlainClient(settings.getKeyIndex());
		}
	}
	
	/**
	 * A missing network or a client setup failure propagates as FiscalException. An IOException is
	 * only printed, and null is returned, so callers must handle a null context.
	 */
	@Override
	public FiscalContext sendTestRequest()
			throws FiscalException
	{
        Log.debug("FiskalServiceRS", "invoke InvoiceRequest");
        FiscalContext fiscalContent = null;
		//guard
		checkInternet();
		
		FiscalizationRequest request = FiscalClient.createTestRequest();

		try {
			fiscalContent = executeAndParse(request.request);
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		return fiscalContent;
	}


    @Override
    public BusinessPremisesResponse registerPremises(BusinessPremisesRequest request) {

        return null;

    }

    @Override
    public InvoiceResponse sendInvoiceRequest(InvoiceRequest request) {

        return null;
    }


    @Override
    public ReceiptResponse sendReceipt(ReceiptRequest request) {

        return null;
    }

    /**
     * Any exception from loading the alias counts as no certificate.
     */
    @Override
    public boolean hasCertificate(String alias)
	{
		try {
			return settings.loadCertificate(alias) != null;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only runtime exceptions are caught. A caught one or a null stream both give false.
	 */
	@Override
	public boolean isKeyStoreAvailable()
	{
		try {
			return settings.openKeyStore() != null;
		}
		catch (RuntimeException ex)
		{
			// do nothing
		}
		return false;
	}

	/**
	 * The invoice is serialized before any network call. An IOException while sending is printed
	 * and null is returned, while a missing network or a client setup error propagates as
	 * FiscalException.
	 */
	@Override
	public InvoiceResult submitInvoice(InvoiceRequest2 invoice) throws FiscalException {
        Log.debug("FiskalServiceRS", "invoke InvoiceRequest");
		InvoiceResult result = null;
		
		//guard
		checkInternet();
		
		FiscalizationRequest request = null;
		try {
			//build invoice request
			request = FiscalClient.createFiscalRequest(invoice);

		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		// send invoice
		try {
			result = sendInvoice(request);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        return result;
	}

	@Override
	public EnuResponse sendEnu(EnuRequest message) {

		return null;
	}
	@Override
	public boolean isInvoiceValid(String invoiceValue)
	{
		return false;
	}


	@Override
	public CashDepositResponse cashDeposit(CashDepositRequest cashDepositRequest) {



        return null;
    }

    @Override
	public String formatReceipt(String printerName, Date printTime, ReceiptData receiptData, double amount)
	{
		return null;
	}

}
