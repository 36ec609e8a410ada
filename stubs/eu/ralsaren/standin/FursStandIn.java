/*
 * Stand-in for Slovenia's fiscalization service (FURS: JSON over TLS with client certificates, JWS RS256 signed
 * requests), for tests only: the calls eu/ralsaren/fiscalization/si/RequestFactory posts (invoices, premise
 * register, echo) on an HTTPS server on 127.0.0.1 (the tests map the FURS host names here).
 * - A signed request {"token":"h.p.s"} is checked as the service checks it: the RS256 signature with the client
 *   certificate of the TLS session, the header's serial against that certificate, the tax number against that
 *   certificate's subject, the required fields; a failure
 *   answers an Error element.
 * - A good invoice gets a fresh UniqueInvoiceID (EOR, kept per tax number and invoice number); a premise is kept;
 *   echo returns what it was sent. Answers are signed tokens {"token":"h.p.s"} with this stand-in's key.
 */
package eu.ralsaren.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.security.auth.x500.X500Principal;

public class FursStandIn implements Closeable {
    private final HttpsServer server;
    private final PrivateKey signer;
    private final Map<String, String> eors = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, JsonObject> premises = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Listens on 127.0.0.1 at this port with this TLS context (asking for a client certificate); signs answers with this key. */
    public FursStandIn(int port, SSLContext tls, PrivateKey signer) throws IOException {
        this.signer = signer;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = tls.getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", this::handle);
        server.start();
    }

    /** The payload of each signed request received. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The EOR issued for this tax number and invoice "BusinessPremiseID-ElectronicDeviceID-InvoiceNumber", or null. */
    public String eor(int taxNumber, String number) {
        return eors.get(taxNumber + " " + number);
    }

    /** The premises registered, as "TaxNumber BusinessPremiseID". */
    public List<String> premises() {
        synchronized (premises) {
            return new ArrayList<>(premises.keySet());
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            if (path.equals("/v1/cash_registers/echo")) {
                answer = body;
            } else if (path.equals("/v1/cash_registers/invoices") || path.equals("/v1/cash_registers/invoices/register")) {
                X509Certificate client = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
                answer = sign(answer(body, client, path.endsWith("/register")));
            } else {
                status = 404;
                answer = "{}";
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":" + new JsonPrimitive(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The payload of the answer to this signed request: InvoiceResponse or BusinessPremiseResponse. */
    private String answer(String body, X509Certificate client, boolean premise) throws Exception {
        String[] token = new JsonParser().parse(body).getAsJsonObject().get("token").getAsString().split("\\.");
        if (token.length != 3) throw new IllegalArgumentException("token must have three parts");
        JsonObject header = new JsonParser().parse(decode(token[0])).getAsJsonObject();
        String payload = decode(token[1]);
        requests.add(payload);
        JsonObject request = new JsonParser().parse(payload).getAsJsonObject();
        String name = premise ? "BusinessPremiseRequest" : "InvoiceRequest";
        JsonObject inner = request.getAsJsonObject(name);
        JsonObject requestHeader = inner == null ? null : inner.getAsJsonObject("Header");

        List<String> errors = new ArrayList<>();
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(client.getPublicKey());
        verify.update((token[0] + "." + token[1]).getBytes(StandardCharsets.US_ASCII));
        if (!"RS256".equals(string(header, "alg")) || !verify.verify(Base64.getUrlDecoder().decode(token[2]))) {
            errors.add("S001 Sporočilo ni podpisano s potrdilom odjemalca");
        } else if (header.get("serial") == null || !client.getSerialNumber().equals(new BigInteger(header.get("serial").getAsString()))) {
            errors.add("S002 Serijska številka potrdila v glavi ne ustreza potrdilu odjemalca");
        }
        if (errors.isEmpty() && (inner == null || requestHeader == null || empty(requestHeader, "MessageID") || empty(requestHeader, "DateTime"))) {
            errors.add("S003 Manjka glava zahtevka");
        }
        JsonObject subject = inner == null ? null : inner.getAsJsonObject(premise ? "BusinessPremise" : "Invoice");
        if (errors.isEmpty() && subject != null && taxNumber(subject)
                && !client.getSubjectX500Principal().getName(X500Principal.RFC2253,
                Collections.singletonMap("2.5.4.5", "SERIALNUMBER")).contains(string(subject, "TaxNumber"))) {
            errors.add("S005 Davčna številka zavezanca ni enaka davčni številki v potrdilu");
        }
        String key = null;
        if (errors.isEmpty() && premise) {
            JsonObject bp = inner.getAsJsonObject("BusinessPremise");
            if (bp == null || !taxNumber(bp) || empty(bp, "BusinessPremiseID") || bp.get("BPIdentifier") == null
                    || empty(bp, "ValidityDate") || bp.get("SoftwareSupplier") == null) {
                errors.add("S004 Manjkajo obvezni podatki o poslovnem prostoru");
            } else {
                premises.put(bp.get("TaxNumber").getAsInt() + " " + string(bp, "BusinessPremiseID"), bp);
            }
        } else if (errors.isEmpty()) {
            JsonObject invoice = inner.getAsJsonObject("Invoice");
            JsonObject id = invoice == null ? null : invoice.getAsJsonObject("InvoiceIdentifier");
            if (invoice == null || !taxNumber(invoice) || empty(invoice, "IssueDateTime") || empty(invoice, "NumberingStructure")
                    || id == null || empty(id, "BusinessPremiseID") || empty(id, "ElectronicDeviceID") || empty(id, "InvoiceNumber")
                    || empty(invoice, "InvoiceAmount") || empty(invoice, "PaymentAmount") || invoice.get("TaxesPerSeller") == null
                    || !string(invoice, "ProtectedID").matches("[0-9a-f]{32}")) {
                errors.add("S004 Manjkajo obvezni podatki o računu");
            } else {
                key = invoice.get("TaxNumber").getAsInt() + " " + string(id, "BusinessPremiseID") + "-"
                        + string(id, "ElectronicDeviceID") + "-" + string(id, "InvoiceNumber");
                eors.putIfAbsent(key, UUID.randomUUID().toString());
            }
        }

        JsonObject answerHeader = new JsonObject();
        answerHeader.addProperty("MessageID", UUID.randomUUID().toString());
        answerHeader.addProperty("DateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        JsonObject response = new JsonObject();
        response.add("Header", answerHeader);
        if (!errors.isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("ErrorCode", errors.get(0).substring(0, 4));
            error.addProperty("ErrorMessage", errors.get(0).substring(5));
            response.add("Error", error);
        } else if (key != null) {
            response.addProperty("UniqueInvoiceID", eors.get(key));
        }
        JsonObject result = new JsonObject();
        result.add(premise ? "BusinessPremiseResponse" : "InvoiceResponse", response);
        return result.toString();
    }

    private String sign(String payload) throws Exception {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String data = enc.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(signer);
        s.update(data.getBytes(StandardCharsets.US_ASCII));
        JsonObject token = new JsonObject();
        token.addProperty("token", data + "." + enc.encodeToString(s.sign()));
        return token.toString();
    }

    private static boolean taxNumber(JsonObject o) {
        return !empty(o, "TaxNumber") && string(o, "TaxNumber").matches("[1-9][0-9]{7}");
    }

    private static boolean empty(JsonObject o, String name) {
        return string(o, name).isEmpty();
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static String decode(String part) {
        return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
