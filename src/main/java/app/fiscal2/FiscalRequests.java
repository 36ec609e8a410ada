/*
 * Builds the OkHttp requests sent to the fiscal service. buildInvoice serializes an invoice
 * request to JSON with Gson and posts it with a PAC header. buildReceiptQuery issues a GET to the
 * tax URL. Both read their URLs and header value from AppSettings and wrap the request in a
 * FiscalRequest together with the body text.
 */
package app.fiscal2;

import app.config.AppSettings;

import com.google.gson.GsonBuilder;

import fiscal.client.FiscalRequest;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class FiscalRequests
{
     public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    
     public static String toJson(FiscalTypes.FiscalInvoiceRequest invoiceRequest)
     {
         // Dates are written as local time with no zone, using the same pattern the client uses to
         // parse responses; null fields are left out because serializing nulls is not enabled.
         Object req = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().toJsonTree(invoiceRequest).getAsJsonObject();
         return req.toString();
     }
    
     public static FiscalRequest buildInvoice(FiscalTypes.FiscalInvoiceRequest invoiceRequest) {
         String json = toJson(invoiceRequest);
         // The same JSON string goes into the body and into the FiscalRequest, so the exact text
         // that was sent stays available.
         return new FiscalRequest(buildPost(AppSettings.getFiskalInvoiceUrlRs(), json), json);
     }

    private static Request buildPost(String url, String json)
    {
        return new Request.Builder()
                .url(url)
                .addHeader("PAC", AppSettings.getFiskalPacRs())
                .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                .build();
    }

    /**
     * The query has no body, so the text half of the FiscalRequest is null.
     */
    public static FiscalRequest buildReceiptQuery() {
        return new FiscalRequest(new Request.Builder()
                .url(AppSettings.getFiskalTaxUrlRs())
                .addHeader("PAC", AppSettings.getFiskalPacRs())
                .get()
                .build(), null);
    }
}
