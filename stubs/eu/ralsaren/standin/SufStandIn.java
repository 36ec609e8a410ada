/*
 * Stand-in for Serbia's fiscal service (SUF, an L-PFR/V-SDC over JSON and HTTP), for tests only: the calls
 * FiskalServiceRS makes (POST .../invoices, GET .../status), on 127.0.0.1 (free port); the program reaches it
 * through its settings fiscal_invoice_url_rs and fiscal_tax_url_rs.
 * - Every call needs a PAC header (else HTTP 401). Tax rates are state: labels with their rates and categories.
 * - An invoice is checked as the service checks it (type, transaction, items with known tax labels, payments
 *   covering the total, a refund referring to an invoice it signed); a failed check answers HTTP 400 with
 *   {"message", "modelState":[{"property","errors":[codes]}]}. A good one is counted and signed: a fresh
 *   invoice number requestedBy-signedBy-counter, sdcDateTime with its zone offset, counters, tax items, journal.
 */
package eu.ralsaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SufStandIn implements Closeable {

    private final HttpServer server;
    private final String uid;
    private final Map<String, BigDecimal> rates = new LinkedHashMap<>();
    private final Map<String, String> categories = new LinkedHashMap<>();
    private final Map<String, JSONObject> signed = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int totalCounter;
    private final Map<String, Integer> typeCounters = new LinkedHashMap<>();

    /** A service for the taxpayer with this UID (8 characters), knowing Serbia's VAT labels Ђ 20 %, Е 10 %, Г 0 %. */
    public SufStandIn(String uid) throws IOException {
        this.uid = uid;
        setRate("Ђ", "20", "VAT");
        setRate("Е", "10", "VAT");
        setRate("Г", "0", "VAT");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Sets a tax label's rate (percent) in a category; the status call reports it from then on. */
    public synchronized void setRate(String label, String rate, String category) {
        rates.put(label, new BigDecimal(rate));
        categories.put(label, category);
    }

    /** Base address, e.g. for fiscal_invoice_url_rs = url() + "/api/v3/invoices". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request as "METHOD path body". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The answer the service gave for the invoice number it issued, or null. */
    public JSONObject signedInvoice(String invoiceNumber) {
        return signed.get(invoiceNumber);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path + " " + body);
        int status;
        String text;
        try {
            String pac = ex.getRequestHeaders().getFirst("PAC");
            if (pac == null || pac.trim().isEmpty()) {
                status = 401;
                text = new JSONObject().put("message", "Authorization has been denied for this request.").toString();
            } else if (path.endsWith("/status") && ex.getRequestMethod().equals("GET")) {
                status = 200;
                text = status().toString();
            } else if (path.endsWith("/invoices") && ex.getRequestMethod().equals("POST")) {
                JSONArray errors = new JSONArray();
                JSONObject answer = invoice(new JSONObject(body), errors);
                status = answer == null ? 400 : 200;
                text = answer == null
                        ? new JSONObject().put("message", "The request is invalid.").put("modelState", errors).toString()
                        : answer.toString();
            } else {
                status = 404;
                text = new JSONObject().put("message", "No HTTP resource was found: " + path).toString();
            }
        } catch (Exception e) {
            status = 400;
            text = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + ",\"modelState\":[]}";
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject status() throws Exception {
        Map<String, JSONObject> byCategory = new LinkedHashMap<>();
        for (Map.Entry<String, BigDecimal> rate : rates.entrySet()) {
            String name = categories.get(rate.getKey());
            JSONObject category = byCategory.get(name);
            if (category == null) {
                category = new JSONObject().put("name", name).put("categoryType", "TaxOnTotal")
                        .put("orderId", byCategory.size() + 1).put("taxRates", new JSONArray());
                byCategory.put(name, category);
            }
            category.getJSONArray("taxRates").put(new JSONObject().put("rate", rate.getValue()).put("label", rate.getKey()));
        }
        JSONObject current = new JSONObject().put("groupId", 1).put("validFrom", "2020-01-01T00:00:00+01:00")
                .put("taxCategories", new JSONArray(byCategory.values()));
        return new JSONObject().put("isPinRequired", false).put("sdcDateTime", now()).put("uid", uid)
                .put("taxCoreApi", url()).put("supportedLanguages", new JSONArray().put("sr-Cyrl-RS").put("en-US"))
                .put("currentTaxRates", current).put("allTaxRates", new JSONArray().put(current));
    }

    /** Checks the invoice; null (with errors filled) when a check fails, else the signed answer. */
    private synchronized JSONObject invoice(JSONObject in, JSONArray errors) throws Exception {
        String invoiceType = in.optString("invoiceType");
        String transactionType = in.optString("transactionType");
        if (!Arrays.asList("Normal", "ProForma", "Copy", "Training", "Advance").contains(invoiceType)) {
            error(errors, "invoiceType", in.has("invoiceType") ? "2805" : "2800");
        }
        if (!transactionType.equals("Sale") && !transactionType.equals("Refund")) {
            error(errors, "transactionType", in.has("transactionType") ? "2805" : "2800");
        }
        if ((transactionType.equals("Refund") || invoiceType.equals("Copy"))
                && (in.optString("referentDocumentNumber").isEmpty() || !signed.containsKey(in.optString("referentDocumentNumber")))) {
            error(errors, "referentDocumentNumber", in.optString("referentDocumentNumber").isEmpty() ? "2800" : "2805");
        }
        if (in.optString("invoiceNumber").length() > 60) error(errors, "invoiceNumber", "2801");
        JSONArray items = in.optJSONArray("items");
        Map<String, BigDecimal> taxBase = new LinkedHashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        if (items == null || items.length() == 0) {
            error(errors, "items", items == null ? "2800" : "2807");
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.optString("name").isEmpty()) error(errors, "items[" + i + "].name", "2800");
                if (item.optDouble("quantity", 0) <= 0) error(errors, "items[" + i + "].quantity", "2804");
                BigDecimal amount = money(item.optDouble("totalAmount", 0));
                BigDecimal expected = money(item.optDouble("unitPrice", 0) * item.optDouble("quantity", 0));
                if (amount.compareTo(expected) != 0) error(errors, "items[" + i + "].totalAmount", "2805");
                JSONArray labels = item.optJSONArray("labels");
                if (labels == null || labels.length() == 0) error(errors, "items[" + i + "].labels", "2800");
                for (int l = 0; labels != null && l < labels.length(); l++) {
                    if (!rates.containsKey(labels.getString(l))) {
                        error(errors, "items[" + i + "].labels[" + l + "]", "2310");
                    } else {
                        BigDecimal base = taxBase.get(labels.getString(l));
                        taxBase.put(labels.getString(l), base == null ? amount : base.add(amount));
                    }
                }
                total = total.add(amount);
            }
        }
        JSONArray payments = in.optJSONArray("payment");
        BigDecimal paid = BigDecimal.ZERO;
        if (payments == null || payments.length() == 0) {
            error(errors, "payment", "2800");
        } else {
            for (int i = 0; i < payments.length(); i++) paid = paid.add(money(payments.getJSONObject(i).optDouble("amount", 0)));
            if (paid.compareTo(total) < 0) error(errors, "payment", "2805");
        }
        if (errors.length() > 0) return null;

        String counterKey = invoiceType + transactionType;
        Integer typeCounter = typeCounters.get(counterKey);
        typeCounter = typeCounter == null ? 1 : typeCounter + 1;
        typeCounters.put(counterKey, typeCounter);
        totalCounter++;
        String extension = extension(invoiceType) + (transactionType.equals("Sale") ? "П" : "Р");
        String number = uid + "-" + uid + "-" + totalCounter;
        JSONArray taxItems = new JSONArray();
        StringBuilder journal = new StringBuilder("============ ФИСКАЛНИ РАЧУН ============\n")
                .append("ПИБ: ").append(uid).append('\n');
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            journal.append(item.getString("name")).append(' ').append(money(item.getDouble("totalAmount"))).append('\n');
        }
        BigDecimal taxTotal = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> base : taxBase.entrySet()) {
            BigDecimal rate = rates.get(base.getKey());
            BigDecimal tax = base.getValue().multiply(rate).divide(rate.add(new BigDecimal(100)), 4, RoundingMode.HALF_UP);
            taxTotal = taxTotal.add(tax);
            taxItems.put(new JSONObject().put("categoryType", 0).put("label", base.getKey())
                    .put("amount", tax).put("rate", rate).put("categoryName", categories.get(base.getKey())));
        }
        journal.append("Укупан износ: ").append(total).append('\n').append("Укупан износ пореза: ")
                .append(taxTotal.setScale(2, RoundingMode.HALF_UP)).append('\n')
                .append("ПФР број рачуна: ").append(number).append('\n')
                .append("Бројач рачуна: ").append(typeCounter).append('/').append(totalCounter).append(extension).append('\n');
        // The verificationQRCode is always null here, whereas the real service returns the
        // receipt's QR code image in Base64; the signature is only a SHA-256 digest of the request
        // text, not a signature made with the service's key.
        JSONObject answer = new JSONObject()
                .put("requestedBy", uid).put("signedBy", uid).put("sdcDateTime", now())
                .put("invoiceCounter", typeCounter + "/" + totalCounter + extension)
                .put("invoiceCounterExtension", extension).put("invoiceNumber", number)
                .put("taxItems", taxItems).put("verificationUrl", url() + "/v/?vl="
                        + Base64.getUrlEncoder().encodeToString(number.getBytes(StandardCharsets.UTF_8)))
                .put("verificationQRCode", JSONObject.NULL).put("journal", journal.toString())
                .put("messages", "Успешно")
                .put("encryptedInternalData", Base64.getEncoder().encodeToString(
                        (number + "|" + total).getBytes(StandardCharsets.UTF_8)))
                .put("signature", Base64.getEncoder().encodeToString(
                        java.security.MessageDigest.getInstance("SHA-256").digest(in.toString().getBytes(StandardCharsets.UTF_8))))
                .put("totalCounter", totalCounter).put("transactionTypeCounter", typeCounter)
                .put("totalAmount", total).put("taxGroupRevision", 1)
                .put("businessName", "Stand-in taxpayer " + uid).put("tin", uid)
                .put("locationName", "Prodajno mesto 1").put("address", "Bulevar 1").put("district", "Beograd")
                .put("mrc", "01-0001-" + uid);
        signed.put(number, answer);
        return answer;
    }

    private static String extension(String invoiceType) {
        switch (invoiceType) {
            case "Copy": return "К";
            case "Training": return "О";
            case "ProForma": return "Р";
            case "Advance": return "А";
            default: return "П";
        }
    }

    private static void error(JSONArray errors, String property, String code) throws Exception {
        errors.put(new JSONObject().put("property", property).put("errors", new JSONArray().put(code)));
    }

    private static BigDecimal money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
