/*
 * Stand-in for the program's cloud API (not served; MAP 5.1), for tests only. A small JSON-over-HTTP
 * server on 127.0.0.1 (free port) on the JDK's com.sun.net.httpserver. The program reaches it through
 * the "server_url" preference that overrides AppSettings.getServerUrl().
 * - Registration and licence endpoints ("registration", "license/...") always REFUSE: HTTP 403 with
 *   {"message":"error","license_valid":false,"error_message":...}; no licence is ever granted.
 * - Other endpoints the start flow calls answer from the request: support/passwordreset (needs Basic
 *   auth, user_name and email), info/server_time (the current time), lead/postlead and error_report ("ok").
 * - Anything else: HTTP 404 with an error_message. Every request is kept in requests() as "METHOD endpoint body".
 */
package eu.ralsaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CloudStandIn implements Closeable {

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base address for the "server_url" preference (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** "/api/1.1/license/activate" and "/api/license/activate" (also "/api/api/..." of ME) give "license/activate". */
    static String endpoint(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        while (p.startsWith("api/")) p = p.substring(4);
        if (p.startsWith("1.1/")) p = p.substring(4);
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String endpoint = endpoint(ex.getRequestURI().getPath());
        requests.add(ex.getRequestMethod() + " " + endpoint + " " + body);
        JSONObject reply = new JSONObject();
        int status = 200;
        String text;
        try {
            if (endpoint.equals("registration") || endpoint.startsWith("license/")) {
                status = 403;
                reply.put("message", "error").put("license_valid", false)
                        .put("error_message", "Refused by the cloud stand-in: " + endpoint);
            } else if (endpoint.equals("support/passwordreset")) {
                JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Basic ")) {
                    status = 401;
                    reply.put("message", "error").put("error_message", "Device not authorised");
                } else if (in.optString("user_name").isEmpty() || !in.optString("email").contains("@")) {
                    status = 400;
                    reply.put("message", "error").put("error_message", "user_name and email required");
                } else {
                    reply.put("message", "ok").put("email", in.getString("email"));
                }
            } else if (endpoint.equals("info/server_time")) {
                reply.put("message", "ok").put("server_datetime",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(new Date()));
            } else if (endpoint.equals("lead/postlead") || endpoint.startsWith("error_report")) {
                reply.put("message", "ok");
            } else {
                status = 404;
                reply.put("message", "error").put("error_message", "No such endpoint: " + endpoint);
            }
            text = reply.toString();
        } catch (Exception e) {
            status = 400;
            text = "{\"message\":\"error\",\"error_message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
