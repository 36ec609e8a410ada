/*
 * Turns an invoice into JSON and pairs it with a ready HTTP request for the fiscal service.
 * createFiscalRequest serializes the invoice through toJson, then builds a POST to the configured
 * invoice URL that carries the PAC header, and keeps the JSON text next to the request.
 * createTestRequest builds a GET to the tax URL with the same header and no body.
 */
package fiscal;

import fiscal.InvoiceData.InvoiceRequest2;

import app.settings.AppSettings;
import app.zoi.FiscalizationRequest;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;

public class FiscalClient {

	public final static MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

	public static String toJson(InvoiceRequest2 request) {
	    // Dates are written without time zone or fractional seconds. Gson's defaults otherwise
	    // apply, so null fields are left out of the JSON.
	    GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = builder.create();
        return gson.toJsonTree(request).getAsJsonObject().toString();
	}

	public static FiscalizationRequest createFiscalRequest(InvoiceRequest2 invoice)
			throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
	    String json = toJson(invoice);
	    return new FiscalizationRequest(buildHttpRequest(
	            AppSettings.getFiscalInvoiceUrlRs(),
	            json), json);
	}

	private static Request buildHttpRequest(String url, String json) {
		return new Request.Builder()
			    .url(url)
			    .header("PAC", AppSettings.getFiscalPacRs())
			    .post(RequestBody.create(JSON_TYPE, json))
			    .build();
	}

	public static FiscalizationRequest createTestRequest() {

				return new FiscalizationRequest(
		            new Request.Builder()
			            .url(AppSettings.getFiscalTaxUrlRs())
			            .header("PAC", AppSettings.getFiscalPacRs())
			            .get()
			            .build(), null);

	}

}
