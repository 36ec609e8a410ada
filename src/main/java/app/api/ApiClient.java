/*
 * Calls the server API over OkHttp: a caller makes one instance per endpoint, adds query
 * parameters and headers, may pick a timeout profile, then calls one get, post, upload or download
 * method. Each public method builds a Request through a build helper that adds fixed headers,
 * optional device Basic credentials and an optional RSA signature over the SHA-256 digest of the
 * body. execute2 runs the request and stores response, responseCode and responseMessage in fields.
 * The execute helpers then read and close the body and turn a status outside 200–299 into an
 * ApiException.
 */
package app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;
import eu.ralsaren.pantheonra.monitor.Log;

import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;
import com.google.gson.Gson;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields are shared across calls: response, responseCode and responseMessage are
 * overwritten by each request, and clientBuilder keeps the authenticator, proxy and timeouts set
 * by earlier calls of the same instance.
 */
public class ApiClient {

    /**
     * Full endpoint URL, resolved once in the constructor; only buildApiRequest appends a query
     * string to it.
     */
    private String baseUrl;
    /**
     * A HashMap, so parameters appear in the URL in hash order, not insertion order, and a
     * repeated key replaces the earlier value.
     */
    private HashMap<String, String> queryParams = new HashMap<>();
    /**
     * Created lazily by addHeader; null means no extra headers.
     */
    private HashMap<String, String> headers;

    /**
     * One builder reused by every request of this instance; addAuthHeader and execute2 configure
     * it before each build().
     */
    private OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    /**
     * Last response received, kept so getHeader can read its headers after the body has been
     * closed.
     */
    private Response response;
    /**
     * Status of the last response, read by the execute helpers after execute2 returns; with a
     * redirect it belongs to the final hop.
     */
    private int responseCode;
    private String responseMessage;

    // advanced options
    private int timeoutProfile = 0;
    /**
     * Body source of the most recent POST built from bytes or a file; replaced by each
     * buildBytesRequest or buildFileRequest.
     */
    private RequestPayload payload;

    /**
     * Uses the versioned API URL.
     */
    public ApiClient(String uri) {
        this(uri, true);
    }

    /**
     * versioned chooses between the AppSettings versioned and plain URL forms of the same relative
     * uri.
     */
    public ApiClient(String uri, boolean versioned) {
        baseUrl = versioned ? AppSettings.getVersionedApiUrl(uri) : AppSettings.getApiUrl(uri);
    }

    /**
     * Headers are kept on the instance and sent with every later request it builds, not only the
     * next one.
     */
    public void addHeader(String key, String val) {
        if (headers == null)
            headers = new HashMap<>();
        headers.put(key, val);
    }

    /**
     * 0 selects long timeouts in execute2 (30 s connect, 600 s read and write); any other value
     * selects 15 s for all three.
     */
    public void setTimeoutProfile(int timeoutProfile) {
        this.timeoutProfile = timeoutProfile;
    }

    /**
     * Only buildApiRequest reads these, so POST and upload requests ignore them; a null or empty
     * value is sent as "key=" with nothing after.
     */
    public void addQueryParam(String key, String value) {
        queryParams.put(key, value);
    }

    /**
     * Encodes the JSON as UTF-8 and POSTs it through postBytes, returning the raw response bytes
     * rather than a parsed object.
     */
    public byte[] serializeJson(JSONObject json, boolean appendAuth, boolean signOutput) throws AppException {

        byte[] data;
        try {
            data = json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new AppException(R.string.error_serialize_json, ex);
        }

        return postBytes(data, appendAuth, signOutput, "application/json");
    }

    /**
     * Authenticated GET whose body executeJson parses into a JSONObject.
     */
    public JSONObject getJson() throws AppException {

        Request request = buildApiRequest(true);

        return executeJson(request);
    }

    /**
     * Same GET without the Authorization header or the retry authenticator.
     */
    public JSONObject getJsonPublic() throws AppException {

        Request request = buildApiRequest(false);

        return executeJson(request);
    }

    /**
     * POSTs the JSON with neither credentials nor a signature.
     */
    public byte[] serializeJsonDefault(JSONObject json) throws AppException {

        return serializeJson(json, false, false);
    }

    /**
     * Reads from the last response, so a request must have run first; values() returns every value
     * for the name and only the first is returned, null when there is none.
     */
    public String getHeader(String name) {

        List<String> header = response.headers().values(name);

        if (header == null || header.size() <= 0)
            return null;

        return header.get(0);
    }

    /**
     * Authenticated GET whose raw body is decoded as UTF-8 and mapped by Gson onto objectClass; a
     * status outside 200–299 throws before any mapping.
     */
    public <T> T getObject(Class<T> objectClass) throws AppException {

        Request request = buildApiRequest(true);

        okio.ByteString out = okio.ByteString.of(executeBytes(request));

        Gson mapper = new Gson();

        return mapper.fromJson(out.utf8(), objectClass);
    }

    /**
     * POST of data with the given content type; returns the response body bytes, or throws
     * ApiException for a status outside 200–299.
     */
    public byte[] postBytes(byte[] data, boolean appendAuth, boolean signOutput, String mimeType) throws AppException {

        Request request = buildBytesRequest(data, appendAuth, signOutput, mimeType);

        return executeBytes(request);
    }

    /**
     * Sends the file itself as the request body, not as multipart; with signOutput the file is
     * read once to sign and again when sent.
     */
    public JSONObject uploadFile(File file, boolean appendAuth, boolean signOutput, String mimeType) throws AppException {

        return executeJson(buildFileRequest(file, appendAuth, signOutput, mimeType));
    }

    /**
     * Sends json as the form field "jsonData" and each file as a part named "file".
     */
    public JSONObject uploadMultipart(String json, ArrayList<File> files, boolean appendAuth, boolean signOutput) throws AppException {

        return executeJson(buildMultipartRequest(json, files, appendAuth, signOutput));
    }

    /**
     * Signature header of the last response, null when the server sent none.
     */
    public String getSignature() {

        return getHeader("X-Poskok-Signature");
    }

    /**
     * Authenticated GET whose body is saved to a temp file; its message field is used as the error
     * text on failure.
     */
    public void download() throws AppException {

        Request request = buildApiRequest(true);

        downloadFile(request);
    }

    /**
     * Authenticated GET whose body is streamed into out.
     */
    public void downloadTo(OutputStream out) throws AppException {

        Request request = buildApiRequest(true);

        executeToStream(request, out);
    }

    // internals

    private Request buildApiRequest(boolean appendAuth) throws AppException {

        // execute get
        String uri = "";

        // query
        if (!queryParams.isEmpty()) {
            // The query starts with ? only when at least one parameter exists; e.g. {a=1, b="x y"}
            // gives "?a=1&b=x+y" (order follows the HashMap).
            uri += "?";

            String query = "";
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                String part;
                try {
                    // Only values are URL-encoded; keys are used as given.
                    if (Format.isEmpty(entry.getValue()))
                        part = entry.getKey() + "=";
                    else
                        part = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new AppException(R.string.error_serialize_json, e);
                }

                // & goes only between parts, so there is no leading or trailing separator.
                if (query.length() > 0)
                    query += "&" + part;
                else
                    query += part;
            }

            uri += query;
        }

        Request.Builder builder = new Request.Builder();

        // With no parameters uri is empty and the URL is baseUrl unchanged.
        builder.url(baseUrl + uri);

        // Fixed headers sent on every request: timezone, language and an API version number.
        builder.addHeader("X-Poskok-Timezone", "Europe/Zagreb");
        builder.addHeader("Accept-Language", "hr-HR");
        builder.addHeader("X-Poskok-Version", String.valueOf(18));

        // Must run before build() so Authorization is part of this request; it also installs an
        // authenticator on the shared clientBuilder.
        if (appendAuth)
            addAuthHeader(builder);

        // Custom headers are appended after the fixed ones, so a repeated name results in two
        // values being sent.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    private Request buildMultipartRequest(String json, ArrayList<File> files, boolean appendAuth, boolean signOutput) throws AppException {

        // FORM gives multipart/form-data; the builder picks its boundary when created, so writing
        // the built body twice yields identical bytes.
        MultipartBody.Builder data = new MultipartBody.Builder().setType(MultipartBody.FORM);

        data.addFormDataPart("jsonData", json);

        // files must not be null; an empty list sends only the jsonData part.
        for (File file : files) {

            MediaType type = mediaTypeOf(file);

            data.addFormDataPart("file", file.getName(), RequestBody.create(type, file));
        }

        MultipartBody body = data.build();

        Request.Builder builder = new Request.Builder();

        // Multipart requests go to baseUrl without the query parameters.
        builder.url(baseUrl);

        if (appendAuth)
            addAuthHeader(builder);

        // the signature covers the body as sent: every part with its boundaries
        String signature = null;
        if (signOutput) {
            // Serializing into a buffer reads every file fully into memory, so the signed bytes
            // are exactly the ones later sent, boundaries included.
            okio.Buffer bytes = new okio.Buffer();
            try {
                body.writeTo(bytes);
            } catch (IOException e) {
                throw new AppException(R.string.error_signing_failed, e);
            }
            signature = signBytes(bytes.readByteArray());
        }

        builder.addHeader("X-Poskok-Timezone", "Europe/Zagreb");
        builder.addHeader("Accept-Language", "hr-HR");
        builder.addHeader("X-Poskok-Version", String.valueOf(18));

        // The signature header is sent only when signOutput was set.
        if (signature != null)
            builder.addHeader("X-Poskok-Signature", signature);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        builder.post(body);

        return builder.build();
    }

    private Request buildFileRequest(File file, boolean appendAuth, boolean signOutput, String mimeType) throws AppException {

        Request.Builder builder = new Request.Builder();

        builder.url(baseUrl);

        if (appendAuth)
            addAuthHeader(builder);

        String signature;
        if (signOutput) {
            // The file is hashed here and read again when the body is sent, so it must not change
            // in between or the signature no longer matches the body.
            try (FileInputStream stream = new FileInputStream(file)) {
                signature = signStream(stream);
            } catch (IOException e) {
                throw new AppException(R.string.error_signing_failed, e);
            }
        } else
            signature = null;

        builder.addHeader("X-Poskok-Timezone", "Europe/Zagreb");
        builder.addHeader("Accept-Language", "hr-HR");
        builder.addHeader("X-Poskok-Version", String.valueOf(18));

        if (signature != null)
            builder.addHeader("X-Poskok-Signature", signature);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Stored in the payload field; the file is read only when the request body is written.
        payload = new RequestPayload(file, mimeType);

        builder.post(payload.toRequestBody());

        return builder.build();
    }

    private Request buildBytesRequest(byte[] data, boolean appendAuth, boolean signOutput, String mimeType) throws AppException {

        Request.Builder builder = new Request.Builder();

        builder.url(baseUrl);

        if (appendAuth)
            addAuthHeader(builder);

        String signature = null;
        if (signOutput) {
            // Signs exactly the bytes that become the body.
            signature = signBytes(data);
        }

        builder.addHeader("X-Poskok-Timezone", "Europe/Zagreb");
        builder.addHeader("Accept-Language", "hr-HR");
        builder.addHeader("X-Poskok-Version", String.valueOf(18));

        if (signature != null)
            builder.addHeader("X-Poskok-Signature", signature);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Kept in the payload field, replacing any earlier request's payload.
        payload = new RequestPayload(data, mimeType);

        builder.post(payload.toRequestBody());

        return builder.build();
    }

    /**
     * Adds Basic credentials only when both device uid and code are set; otherwise the request
     * goes without Authorization and no authenticator is installed.
     */
    private void addAuthHeader(Request.Builder builder) {

        // add auth header
        if (eu.ralsaren.pantheonra.Settings.getDeviceUid() != null && eu.ralsaren.pantheonra.Settings.getDeviceCode() != null) {
            String credentials = Credentials.basic(eu.ralsaren.pantheonra.Settings.getDeviceUid(), eu.ralsaren.pantheonra.Settings.getDeviceCode());
            builder.addHeader("Authorization", credentials);
            // OkHttp calls the authenticator on a 401 answer; it retries with the currently stored
            // credentials, which may have changed since the request was built.
            clientBuilder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) {
                    String credentials = Credentials.basic(eu.ralsaren.pantheonra.Settings.getDeviceUid(), eu.ralsaren.pantheonra.Settings.getDeviceCode());
                    // the server already refused these credentials: its answer goes back to the caller
                    if (credentials.equals(response.request().header("Authorization")))
                        return null;
                    // header() replaces the previous Authorization value rather than adding a
                    // second one.
                    return response.request().newBuilder().header("Authorization", credentials).build();
                }
            });
        }
    }

    /**
     * Fails before any socket is opened when the device reports no active network.
     */
    private void checkNetwork() throws AppException {

        if (!isNetworkAvailable())
            throw new AppException(R.string.error_no_network);
    }

    /**
     * Returns the open body of the final response; callers must close it. response, responseCode
     * and responseMessage are set as a side effect.
     */
    private ResponseBody execute2(Request request) throws AppException {

        ResponseBody body = null;

        checkNetwork();

        // check proxy
        String host = "";
        int port = 0;
        // Reads the system-wide HTTP proxy setting, given as host or host:port.
        String proxyVar = Settings.Secure.getString(PantheonRAApplication.getContext().getContentResolver(), "http_proxy");
        if (!Format.isEmpty(proxyVar)) {
            // "host" alone (no ":port") uses the default HTTP port
            String[] proxyParts = proxyVar.split(":");
            host = proxyParts[0];
            // e.g. "proxy:8080" gives host "proxy" and port 8080; spaces around the port are
            // trimmed.
            port = proxyParts.length > 1 ? Integer.parseInt(proxyParts[1].trim()) : 80;

            Proxy proxy;

            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            // Set on the shared builder, so it stays in effect for later requests of this
            // instance.
            clientBuilder.proxy(proxy);
        }

        // Both profiles are reapplied on every call, so a change through setTimeoutProfile takes
        // effect on the next request.
        if (timeoutProfile == 0) {
            clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(600, TimeUnit.SECONDS);
            clientBuilder.readTimeout(600, TimeUnit.SECONDS);
        } else {
            clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(15, TimeUnit.SECONDS);
            clientBuilder.readTimeout(15, TimeUnit.SECONDS);
        }

        // network
        boolean redir = false;
        do {

            // OkHttp is told to follow redirects itself; the loop also handles a 301, 302 or 307
            // answer that still reaches this code.
            clientBuilder.followRedirects(true);

            try {
                // fetch response
                response = clientBuilder.build().newCall(request).execute();
            } catch (IOException ex) {
                throw new AppException(R.string.error_cant_execute_request, ex);
            }

            responseCode = response.code();
            responseMessage = response.message();

            // body
            body = response.body();

            // iterate
            redir = false;
            // 307 has no named constant in HttpURLConnection, so it is written as a number.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == 307) {
                String location = response.header("Location");
                if (location != null) {
                    // Only the URL changes; the method, headers and body of the previous request
                    // are kept.
                    request = request.newBuilder().url(location).build();
                    redir = true;
                    // The redirect body is closed before the next attempt, so only the final body
                    // is returned open.
                    body.close();
                }
            }
        } while (redir);

        return body;
    }

    /**
     * The body is closed in finally on every path; returns the parsed object, or throws
     * ApiException carrying the parsed error JSON (or null).
     */
    private JSONObject executeJson(Request request) throws AppException {

        JSONObject json = null;

        ResponseBody body = null;
        try {

            httpStart:
            {
                try {

                    // execute and fetch
                    body = execute2(request);
                    // Reads the whole body into memory.
                    byte[] data = body.bytes();

                    // parse
                    if (data != null) {
                        try {
                            json = parseJson(data);
                        } catch (AppException ex) {
                            // an error answer need not be JSON (e.g. an HTML error page); its status is reported below
                            if (responseCode >= 200 && responseCode < 300)
                                throw ex;
                        }
                    }

                    // handle status code & response message

                    if (responseCode < 200 || responseCode >= 300) {
                        Log.error(ApiClient.class.getSimpleName(), "Api error: " + json);
                        // ApiException.create prefers the message field of json over the HTTP
                        // reason phrase.
                        throw ApiException.create(responseCode, responseMessage, json);
                    }
                } catch (IOException ex) {
                    throw new AppException(R.string.error_cant_getstream, ex);
                }
            }

        } finally {
            if (body != null)
                body.close();
        }

        return json;
    }

    /**
     * Saves the body to a temp file before checking the status, then reads its message field back
     * so an error answer can report it.
     */
    private void downloadFile(Request request) throws AppException {

        JSONObject json = null;

        ResponseBody body = null;
        try {

            httpStart:
            {
                try {

                    // execute and fetch
                    body = execute2(request);
                    InputStream in = body.byteStream();

                    // The fixed file name means each download replaces the previous one.
                    FileUtil.saveTempFile("download_data.json", in);
                } catch (IOException ex) {
                    throw new AppException(R.string.error_cant_getstream, ex);
                }
            }

        } finally {
            if (body != null)
                body.close();
        }

        // Built even on success, but used only when the status is outside 200–299.
        json = new JSONObject();
        try {
            json.put("message", JsonHelper.findValue("message", FileUtil.readTempFile("download_data.json")));
        } catch (FileNotFoundException ex) {
            throw new AppException(R.string.error_cant_getstream, ex);
        } catch (JSONException ex) {
            throw new AppException(R.string.error_parse_json, ex);
        }

        if (responseCode < 200 || responseCode >= 300) {
            throw ApiException.create(responseCode, responseMessage, json);
        }
    }

    /**
     * Reads the whole body, closes it, then checks the status; an error body is dropped and the
     * exception carries only the reason phrase.
     */
    private byte[] executeBytes(Request request) throws AppException {

        byte[] data;
        ResponseBody body = null;
        try {

            httpStart:
            {
                try {

                    // execute and fetch
                    body = execute2(request);
                    data = body.bytes();
                } catch (IOException ex) {
                    throw new AppException(R.string.error_cant_getstream, ex);
                }
            }

        } finally {

            if (body != null)
                body.close();
        }

        // handle status code & response message

        if (responseCode < 200 || responseCode >= 300) {
            throw ApiException.create(responseCode, responseMessage, null);
        }

        return data;
    }

    /**
     * Same flow as executeBytes, but the body is copied into out instead of being returned.
     */
    private void executeToStream(Request request, OutputStream out) throws AppException {

        ResponseBody body = null;
        try {

            httpStart:
            {
                try {

                    // execute and fetch
                    body = execute2(request);
                    // The copy runs before the status check, so an error body is also written to
                    // out.
                    FileUtil.copy(body.byteStream(), out);
                } catch (IOException ex) {
                    throw new AppException(R.string.error_cant_getstream, ex);
                }
            }

        } finally {

            if (body != null)
                body.close();
        }

        // handle status code & response message

        if (responseCode < 200 || responseCode >= 300) {
            throw ApiException.create(responseCode, responseMessage, null);
        }
    }

    /**
     * null data gives null; invalid JSON, including an empty body, throws AppException.
     */
    public JSONObject parseJson(byte[] data) throws AppException {

        JSONObject json = null;

        if (data != null) {
            try {

                String json_data = new String(data, "UTF-8");

                json = new JSONObject(json_data);
            } catch (UnsupportedEncodingException ex) {

                throw new AppException(R.string.error_unsupported_charset, ex);
            } catch (JSONException ex) {

                throw new AppException(R.string.error_parse_json, ex);
            }
        }

        return json;
    }

    private MediaType mediaTypeOf(File file) {

        String filetype = mimeTypeOf(file);
        if (filetype == null) {
            filetype = "image/*";
        }

        return MediaType.parse(filetype);
    }

    /**
     * Looks up the MIME type for the extension in the file name through the platform MimeTypeMap;
     * null when it is unknown.
     */
    private String mimeTypeOf(File file) {

        Uri uri = Uri.fromFile(file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * True when any active network exists; says nothing about whether the server is reachable.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }


    /**
     * Hashes the stream with SHA-256, applies the RSA private key in encrypt mode to the digest,
     * and returns the result as Base64.
     */
    private String signStream(InputStream stream) throws AppException {

        String signature = null;
        try {

            // stats
            long start = System.nanoTime();

            // get key
            PrivateKey prk = eu.ralsaren.pantheonra.Settings.getApiKey();

            // Reads the stream to its end to compute the digest.
            byte[] signable = CryptoUtils.sha256Digest(stream);

            // now sign
            Cipher c = Cipher.getInstance("RSA");
            c.init(Cipher.ENCRYPT_MODE, prk);
            byte[] encrypted = c.doFinal(signable);

            // NO_WRAP keeps the value on one line, as needed for a header value.
            signature = Base64.encodeToString(encrypted, Base64.NO_WRAP);

            // stats
            long diff = System.nanoTime() - start;

            // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 2,500,000 ns logs
            // "2ms".
            Log.debug(ApiClient.class.getSimpleName(), "Signed in " + diff / (1000 * 1000) + "ms");

            stream.close();

        } catch (AppException aex) {

            // An AppException passes through unchanged; any other failure is wrapped as a signing
            // error.
            throw aex;
        } catch (Exception ex) {

            throw new AppException(R.string.error_signing_failed, ex);
        }

        return signature;
    }

    /**
     * Same signing as signStream, over an in-memory array.
     */
    private String signBytes(byte[] data) throws AppException {

        String signature = null;
        try {

            // stats
            long start = System.nanoTime();

            // get key
            PrivateKey prk = eu.ralsaren.pantheonra.Settings.getApiKey();

            byte[] signable = CryptoUtils.sha256Digest(data);

            // now sign
            Cipher c = Cipher.getInstance("RSA");
            c.init(Cipher.ENCRYPT_MODE, prk);
            byte[] encrypted = c.doFinal(signable);

            signature = Base64.encodeToString(encrypted, Base64.NO_WRAP);

            // stats
            long diff = System.nanoTime() - start;

            Log.debug(ApiClient.class.getSimpleName(), "Signed " + data.length + " bytes in " + diff / (1000 * 1000) + "ms");

        } catch (AppException aex) {

            throw aex;
        } catch (Exception ex) {

            throw new AppException(R.string.error_signing_failed, ex);
        }

        return signature;
    }

    /**
     * POSTs an already serialized JSON string and parses the JSON answer.
     */
    public JSONObject postJsonString(String json, boolean auth, boolean signed) throws AppException {

        byte[] bytes;
        try {
            bytes = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new AppException(R.string.error_serialize_json, ex);
        }

        return postBytesForJson(bytes, auth, signed, "application/json");
    }

    /**
     * Maps req to JSON with Gson, posts it with credentials and signature, and maps a 2xx body
     * onto respClass; on any other status the body is parsed as ServerResponse where possible and
     * attached to the ApiException.
     */
    public <Req, Resp> Resp postForObject(Req req, Class<Resp> respClass) throws AppException {

        Gson mapper = new Gson();

        String json = mapper.toJson(req);

        ResponseBody body = null;

        try {
            // encodeUtf8 gives the exact body bytes that buildBytesRequest signs.
            Request request = buildBytesRequest(okio.ByteString.encodeUtf8(json).toByteArray(), true, true, "application/json");

            // execute and fetch
            body = execute2(request);

            // Read right after execute2, which has just set the field.
            int rs = responseCode;
            if (rs < 200 || rs >= 300) {
                ServerResponse serverResponse = null;
                try {
                    // A body can be read only once; each branch reads it a single time because the
                    // error branch always throws.
                    serverResponse = mapper.fromJson(body.string(), ServerResponse.class);
                } catch (com.google.gson.JsonSyntaxException ex) {
                    // an error answer need not be JSON (e.g. an HTML error page); the status is reported
                }
                throw ApiException.createWithResponse(rs, responseMessage, serverResponse);
            }

            // parse response as require by caller
            return mapper.fromJson(body.string(), respClass);

        } catch (IOException ex) {

            throw new AppException(R.string.error_cant_getstream, ex);
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Authenticated and signed.
     */
    public JSONObject postJson(JSONObject json) throws AppException {

        return postJsonWithFlags(json, true, true);
    }


    public JSONObject postJsonWithFlags(JSONObject json, boolean auth, boolean signed) throws AppException {

        byte[] bytes;
        try {
            bytes = json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new AppException(R.string.error_serialize_json, ex);
        }

        return postBytesForJson(bytes, auth, signed, "application/json");
    }

    /**
     * Builds with buildBytesRequest and parses the answer through executeJson.
     */
    public JSONObject postBytesForJson(byte[] data, boolean auth, boolean signed, String mimeType) throws AppException {

        return executeJson(buildBytesRequest(data, auth, signed, mimeType));
    }

    /**
     * Holds either a file or a byte array with its content type; toRequestBody prefers the file
     * and returns null when neither is set.
     */
    private class RequestPayload {
        File file;
        byte[] bytes;
        String contentType;

        public RequestPayload(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }

        public RequestPayload(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }

        public RequestBody toRequestBody() {
            if (file != null) {
                return RequestBody.create(MediaType.parse(contentType), file);
            } else if (bytes != null) {
                return RequestBody.create(MediaType.parse(contentType), bytes);
            }

            return null;
        }
    }
}
