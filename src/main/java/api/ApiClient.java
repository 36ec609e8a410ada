/*
 * Builds HTTP requests against one API URL, sends them and turns the answers into JSON objects,
 * byte arrays, mapped objects, a cached download or a copied stream. Each sending method builds a
 * request with one of the build*Request methods, which add fixed timezone, language and version
 * headers, optional authorization, an optional body signature and the headers from addHeader. The
 * request then goes to executeWithRedirects, directly or through an execute method. That single
 * send path checks connectivity, applies proxy and timeouts, follows same-origin redirects and
 * stores the status, message and response in fields read afterwards. Added headers stay for every
 * later request; query parameters apply to the GET-building path only.
 */
package api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import d8.a0_2;
import d8.b0_2;
import d8.c0_2;
import d8.d0_2;
import d8.m_2;
import d8.u_2;
import d8.v_2;
import d8.w_2;
import d8.z_2;

import app.settings.AppSettings;
import app.crypto.DigestUtil;
import app.util.FileUtil;
import app.util.FormatUtil;

import error.AppException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Produced once in the constructor by AppSettings; requests are sent to it, and Location
     * headers are resolved against it when redirects are checked.
     */
    private String baseUrl;
    /**
     * 0 selects the long timeouts in executeWithRedirects; any other value selects 15 seconds for
     * all three.
     */
    private int timeoutMode = 0;

    /**
     * Shared by every request of this instance: executeWithRedirects reconfigures it before each
     * send, and addAuthHeaders registers its retry callback on it.
     */
    private w_2.b_2 httpClient;
    /**
     * Created lazily by addHeader; null means no extra headers, and every builder checks for that.
     */
    private HashMap<String, String> headers;
    /**
     * Read only by buildGetRequest, so these parameters are appended to each later request built
     * there.
     */
    private HashMap<String, String> queryParams = new HashMap<>();

    /**
     * Overwritten by each file or byte request; it holds the body source of the most recent one.
     */
    private Payload payload;

    /**
     * Set on every pass of the redirect loop, so after a followed redirect it holds the final
     * hop's status.
     */
    private int responseCode;
    private String responseMessage;
    /**
     * Last raw response; getHeader reads it, so it is null until a request has been sent.
     */
    private b0_2 response;

    /**
     * Body source for a request: either a file or a byte array, each with its media type string.
     */
    private class Payload {
        byte[] bytes;
        File file;
        String mediaType;

        public Payload(byte[] bytes, String mediaType) {
            this.bytes = bytes;
            this.mediaType = mediaType;
        }

        public Payload(File file, String mediaType) {
            this.file = file;
            this.mediaType = mediaType;
        }

        /**
         * Each constructor sets only one of file or bytes; a null argument leaves neither set, and
         * then null is returned.
         */
        public a0_2 toRequestBody() {
            if (file != null) {
                return a0_2.c(
                        u_2.c(mediaType),
                        file
                );
            } else if (bytes != null) {
                return a0_2.e(
                        u_2.c(mediaType),
                        bytes
                );
            }
            return null;
        }
    }

    /**
     * Uses the versioned API URL.
     */
    public ApiClient(String baseUrl) {
        this(baseUrl, true);
    }

    /**
     * v2 chooses between AppSettings.buildVersionedApiUrl and AppSettings.buildApiUrl for the
     * relative path given.
     */
    public ApiClient(String baseUrl, boolean v2) {
        httpClient = new w_2.b_2();

        this.baseUrl = v2 ? AppSettings.buildVersionedApiUrl(baseUrl) : AppSettings.buildApiUrl(baseUrl);
    }

    /**
     * Builds the request used by the get and download methods: baseUrl plus a query string from
     * queryParams, the fixed headers, authorization only when signed is true, then the custom
     * headers; no body is attached and nothing is signed.
     */
    private z_2 buildGetRequest(boolean signed) throws AppException {
        String query = "";

        // Example: params a="x y" and b empty give "?a=x+y&b="; pairs follow HashMap iteration
        // order, and keys are not encoded.
        if (!queryParams.isEmpty()) {
            query += "?";
            for (Map.Entry<String, String> e : queryParams.entrySet()) {
                String q;
                try {
                    if (FormatUtil.isEmpty(e.getValue())) {
                        q = e.getKey() + "=";
                    } else {
                        q = e.getKey() + "=" + URLEncoder.encode(e.getValue(), "UTF-8");
                    }
                } catch (UnsupportedEncodingException ex) {
                    // UTF-8 support is guaranteed on the Java platform, so this branch only maps
                    // the checked exception to error_cloud_json_encode.
                    throw new AppException(
                            R.string.error_cloud_json_encode,
                            ex
                    );
                }
                // After the leading "?" the length is 1, so only the first pair is added without
                // the "&" separator.
                if (query.length() > 1) {
                    query += "&" + q;
                } else {
                    query += q;
                }
            }
        }

        z_2.a_2 builder = new z_2.a_2();
        builder.j(baseUrl + query);

        // The same timezone, language and client version headers are sent on every request this
        // class builds.
        builder.a("X-Poskok-Timezone", "Europe/Zagreb");
        builder.a("Accept-Language", "hr-HR");
        builder.a("X-Poskok-Version", String.valueOf(86));

        if (signed) {
            addAuthHeaders(builder);
        }

        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.a(e.getKey(), e.getValue());
            }
        }

        return builder.b();
    }

    /**
     * Multipart body with the text part jsonData followed by one part named file per entry of
     * files, each typed by fileBody; an empty list sends only jsonData. Here authorization is
     * added before the fixed headers.
     */
    private z_2 buildMultipartRequest(String jsonData, ArrayList<File> files, boolean includeAuth, boolean sign) {
        v_2.a_2 bodyBuilder = new v_2.a_2()
                .e(v_2.f)
                .a("jsonData", jsonData);

        for (File file : files) {
            u_2 mediaType = fileBody(file);
            bodyBuilder.b(
                    "file", file.getName(),
                    a0_2.c(
                            mediaType,
                            file
                    )
            );
        }

        z_2.a_2 builder = new z_2.a_2();
        builder.j(baseUrl);

        if (includeAuth) {
            addAuthHeaders(builder);
        }

        builder.a("X-Poskok-Timezone", "Europe/Zagreb");
        builder.a("Accept-Language", "hr-HR");
        builder.a("X-Poskok-Version", String.valueOf(86));

        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.a(e.getKey(), e.getValue());
            }
        }

        builder.g(bodyBuilder.d());
        return builder.b();
    }

    /**
     * When sign is true, it reads the whole file through signStream to build the signature header,
     * separately from the body later created from the same file.
     */
    private z_2 buildFileRequest(File file, boolean includeAuth, boolean sign, String mediaType) throws AppException {
        z_2.a_2 builder = new z_2.a_2();
        builder.j(baseUrl);

        if (includeAuth) {
            addAuthHeaders(builder);
        }

        String signature = null;

        // A read failure while signing is reported as error_cloud_sign rather than as a
        // communication error.
        if (sign) {
            try (FileInputStream stream = new FileInputStream(file)) {
                signature = signStream(
                        stream
                );
            } catch (IOException ex) {
                throw new AppException(
                        R.string.error_cloud_sign,
                        ex
                );
            }
        }

        builder.a("X-Poskok-Timezone", "Europe/Zagreb");
        builder.a("Accept-Language", "hr-HR");
        builder.a("X-Poskok-Version", String.valueOf(86));

        // The signature header is only present when sign was requested.
        if (signature != null) {
            builder.a("X-Poskok-Signature", signature);
        }

        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.a(e.getKey(), e.getValue());
            }
        }

        payload = new Payload(file, mediaType);

        builder.g(payload.toRequestBody());
        return builder.b();
    }

    /**
     * Same layout as buildFileRequest, but the signature is computed over the given array, the
     * same bytes that form the body.
     */
    private z_2 buildBytesRequest(byte[] bytes, boolean includeAuth, boolean sign, String mediaType) {
        z_2.a_2 builder = new z_2.a_2();
        builder.j(baseUrl);

        if (includeAuth) {
            addAuthHeaders(builder);
        }

        String signature = null;

        if (sign) {
            signature = signBytes(bytes);
        }

        builder.a("X-Poskok-Timezone", "Europe/Zagreb");
        builder.a("Accept-Language", "hr-HR");
        builder.a("X-Poskok-Version", String.valueOf(86));

        if (signature != null) {
            builder.a("X-Poskok-Signature", signature);
        }

        if (headers != null) {
            for (Map.Entry<String, String> ex : headers.entrySet()) {
                builder.a(ex.getKey(), ex.getValue());
            }
        }

        payload = new Payload(bytes, mediaType);

        builder.g(payload.toRequestBody());
        return builder.b();
    }

    /**
     * Acts only when both the device uid and the device code are set; otherwise the request goes
     * out without Authorization, and no retry callback is registered.
     */
    private void addAuthHeaders(z_2.a_2 builder) {
        if (eu.ralsaren.pantheonra.Settings.getDeviceUid() != null
                && eu.ralsaren.pantheonra.Settings.getDeviceCode() != null) {

            // The header value is whatever m_2.a returns for the device uid and code.
            builder.a(
                    "Authorization",
                    m_2.a(
                            eu.ralsaren.pantheonra.Settings.getDeviceUid(),
                            eu.ralsaren.pantheonra.Settings.getDeviceCode()
                    )
            );

            // Re-sends the request with credentials when the server asks for authentication
            httpClient.a(new d8.b_2() {
                // Reads uid and code again each time it runs, so values changed since the first
                // request are the ones sent on the retry.
                @Override
                public z_2 a(d0_2 route, b0_2 response) {

                    String credential = m_2.a(
                            eu.ralsaren.pantheonra.Settings.getDeviceUid(),
                            eu.ralsaren.pantheonra.Settings.getDeviceCode()
                    );

                    return response.R().g()
                            .d("Authorization", credential)
                            .b();
                }
            });
        }
    }

    /**
     * Fails fast with error_soap_internet before any network work when isNetworkAvailable reports
     * no active network.
     */
    private void ensureNetwork() throws AppException {
        if (!isNetworkAvailable()) {
            throw new AppException(
                    R.string.error_soap_internet
            );
        }
    }

    /**
     * Follows 301, 302 and 307 only while the target keeps the current scheme, host and effective
     * port; any other status, including 303 and 308, ends the loop. Each hop overwrites response,
     * responseCode and responseMessage. The returned body belongs to the last response, and
     * callers close it.
     */
    private c0_2 executeWithRedirects(z_2 request) throws AppException {
        ensureNetwork();

        String proxyHost;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            proxyHost = Settings.Secure.getString(PantheonRAApplication.getContext().getContentResolver(), "http_proxy");
        } else {
            proxyHost = Settings.Secure.getString(PantheonRAApplication.getContext().getContentResolver(), "http_proxy");
        }

        // The proxy setting has the form "host:port"
        if (!FormatUtil.isEmpty(proxyHost)) {

            // Example: "proxyhost:8080" gives host proxyhost and port 8080. A value without a
            // colon, or with a non-numeric port, throws here before anything is sent.
            String host = proxyHost.split(":")[0];
            int port = Integer.parseInt(proxyHost.split(":")[1]);

            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            httpClient.f(proxy);
        }

        // Mode 0 sets 30 seconds for the first setting and 600 for the other two; every other mode
        // sets 15 seconds for all three.
        if (timeoutMode == 0) {
            httpClient.c(30, TimeUnit.SECONDS);
            httpClient.i(600, TimeUnit.SECONDS);
            httpClient.g(600, TimeUnit.SECONDS);
        } else {
            httpClient.c(15, TimeUnit.SECONDS);
            httpClient.i(15, TimeUnit.SECONDS);
            httpClient.g(15, TimeUnit.SECONDS);
        }

        httpClient.d(true);

        boolean isRedirect = true;
        c0_2 resp = null;
        // The starting origin is baseUrl; if it cannot be parsed, currentUri is null and no
        // redirect is followed.
        URI currentUri = resolveUri(null, baseUrl);

        while (isRedirect) {
            try {
                // An IOException on any hop, including a redirect, becomes
                // error_cloud_comm_execute.
                this.response = httpClient.b().q(request).f();
            } catch (IOException ex) {
                throw new AppException(
                        R.string.error_cloud_comm_execute,
                        ex
                );
            }

            this.responseCode = response.g();
            this.responseMessage = response.I();
            resp = response.b();

            if (responseCode == 301 || responseCode == 302 || responseCode == 307) {
                String redirectUrl = response.u("Location");
                if (redirectUrl != null) {
                    URI target = resolveUri(currentUri, redirectUrl);
                    if (currentUri != null && target != null && isSameOrigin(currentUri, target)) {
                        // The current request is rebuilt through the same j call the builders use
                        // for baseUrl, now with the redirect target. The redirect's own body is
                        // closed before the next send.
                        request = request.g().j(target.toString()).b();
                        currentUri = target;
                        resp.close();
                        continue;
                    }
                }
            }
            isRedirect = false;
        }

        return resp;
    }

    /**
     * Resolves a relative Location against base, or parses location alone when base is null;
     * malformed text gives null, which stops redirect handling.
     */
    private static URI resolveUri(URI base, String location) {
        try {
            return base != null ? base.resolve(location) : URI.create(location);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Scheme and host compare case-insensitively; a null scheme or host on the first URI never
     * matches, so no redirect is followed from it.
     */
    private static boolean isSameOrigin(URI a, URI b) {
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && effectivePort(a) == effectivePort(b);
    }

    /**
     * The body is parsed before the status is checked, so an error body's "message" field can
     * become the ApiException message. Invalid JSON throws the parse error only for a 2xx answer;
     * an error answer that is not JSON (e.g. an HTML error page) gives the ApiException without a body.
     */
    private JSONObject executeJson(z_2 request) {
        JSONObject json = null;
        c0_2 resp = null;

        try {
            // responseCode and responseMessage are read only after executeWithRedirects has set
            // them for this request.
            resp = executeWithRedirects(request);
            byte[] data = resp.f();

            // Null body data leaves json null, so a 2xx answer can return null.
            if (data != null) {
                try {
                    json = parseJson(data);
                } catch (AppException ex) {
                    if (responseCode >= 200 && responseCode < 300) {
                        throw ex;
                    }
                }
            }

            if (responseCode < 200 || responseCode >= 300) {
                Log.error("ApiClient", "Api error: " + json);
                throw ApiException.create(this.responseCode, responseMessage, json);
            }

        } catch (IOException ex) {
            throw new AppException(
                    R.string.error_cloud_comm_read,
                    ex
            );
        } finally {
            // The body is closed on every path, including when ApiException is thrown.
            if (resp != null) {
                resp.close();
            }
        }

        return json;
    }

    /**
     * Saves the whole body to the cache file download_data.json before the status is checked, so
     * an error body is written there too. It then passes that file and the key message to
     * JsonLoader.findStringInStream. The result becomes the ApiException message only for a
     * non-2xx status; on success the data is left in the cache file.
     */
    private void executeDownload(z_2 request) throws AppException {
        c0_2 resp = null;
        try {
            resp = executeWithRedirects(request);
            FileUtil.saveStreamToCache("download_data.json", resp.b());

        } catch (IOException ex) {
            throw new AppException(
                    R.string.error_cloud_comm_read,
                    ex
            );
        } finally {
            if (resp != null) {
                resp.close();
            }
        }

        JSONObject jp = new JSONObject();

        try {
            jp.put("message", JsonLoader.findStringInStream("message", FileUtil.openCacheFile("download_data.json")));
        } catch (FileNotFoundException ex) {
            throw new AppException(
                    R.string.error_cloud_comm_read,
                    ex
            );
        } catch (JSONException ex) {
            throw new AppException(
                    R.string.error_cloud_json_invalid,
                    ex
            );
        }

        if (responseCode < 200 || responseCode >= 300) {
            throw ApiException.create(this.responseCode, responseMessage, jp);
        }
    }

    /**
     * Reads the full body into memory, then checks the status; on an error status the body is
     * dropped, and the ApiException carries only the status message.
     */
    private byte[] executeBytes(z_2 request) throws AppException {
        byte[] data = null;
        c0_2 resp = null;

        try {
            resp = executeWithRedirects(request);
            data = resp.f();
        } catch (IOException ex) {
            throw new AppException(
                    R.string.error_cloud_comm_read,
                    ex
            );
        } finally {
            if (resp != null) {
                resp.close();
            }
        }

        if (responseCode < 200 || responseCode >= 300) {
            throw ApiException.create(this.responseCode, responseMessage, null);
        }

        return data;
    }

    /**
     * Copies the body into out before the status is checked, so on an error status out has already
     * received the error body.
     */
    private void streamTo(z_2 request, OutputStream out) throws AppException {
        c0_2 resp = null;

        try {
            resp = executeWithRedirects(request);
            FileUtil.copyStream(resp.b(), out);

        } catch (IOException ex) {
            throw new AppException(
                    R.string.error_cloud_comm_read,
                    ex
            );
        } finally {
            if (resp != null) {
                resp.close();
            }
        }

        if (responseCode < 200 || responseCode >= 300) {
            throw ApiException.create(this.responseCode, responseMessage, null);
        }
    }

    private u_2 fileBody(File file) {
        String mime = getMimeType(file);
        if (mime == null) {
            mime = "image/*";
        }
        return u_2.c(mime);
    }

    /**
     * The type comes only from the path's extension; the file's content is not read.
     */
    private String getMimeType(File file) {
        Uri uri = Uri.fromFile(file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * Only the presence of an active network entry is tested.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Digests the whole stream with DigestUtil, applies RSA in encrypt mode with the stored
     * private key to the digest, and returns the result as single-line Base64 for use as a header
     * value. AppException passes through unchanged; any other exception becomes error_cloud_sign.
     * On success the stream is closed here.
     */
    private String signStream(InputStream in) {
        try {
            long time = System.nanoTime();
            PrivateKey private_key = eu.ralsaren.pantheonra.Settings.getApiKey();

            byte[] checksum_buffer = DigestUtil.digestStream(in);

            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.ENCRYPT_MODE, private_key);
            String signedMessage = Base64.encodeToString(rsa.doFinal(checksum_buffer), Base64.NO_WRAP);

            // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds; for example,
            // 2,500,000 ns logs 2ms.
            Log.debug("ApiClient", "Signed in " + ((System.nanoTime() - time) / (1000 * 1000)) + "ms");
            in.close();

            return signedMessage;
        } catch (AppException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AppException(
                    R.string.error_cloud_sign,
                    ex
            );
        }
    }

    /**
     * Same steps as signStream but over an in-memory array, with the byte count included in the
     * log line.
     */
    private String signBytes(byte[] data) {
        try {
            long time = System.nanoTime();
            PrivateKey private_key = eu.ralsaren.pantheonra.Settings.getApiKey();

            byte[] checksum_buffer = DigestUtil.digestBytes(data);

            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.ENCRYPT_MODE, private_key);
            String signedMessage = Base64.encodeToString(rsa.doFinal(checksum_buffer), Base64.NO_WRAP);

            Log.debug("ApiClient", "Signed " + data.length + " bytes in " + ((System.nanoTime() - time) / (1000 * 1000)) + "ms");

            return signedMessage;
        } catch (AppException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AppException(
                    R.string.error_cloud_sign,
                    ex
            );
        }
    }

    /**
     * Turns obj into text with r2.f_2.s and into the byte array data through n8.f_2, then posts it
     * authenticated and signed as application/json. A non-2xx body is mapped to ServerResponse and
     * attached to the ApiException; a 2xx body is mapped to clazz. The response is closed after
     * its body has been read.
     */
    public <B, T> T sendObject(B obj, Class<T> clazz) throws AppException {
        r2.f_2 gson = new r2.f_2();

        String str = gson.s(obj);
        n8.f_2 encoded = n8.f_2.h(str);
        byte[] data = encoded.v();

        z_2 request = buildBytesRequest(data, true, true, "application/json");

        c0_2 resp = null;
        try {
            resp = executeWithRedirects(request);

            if (responseCode < 200 || responseCode >= 300) {
                ServerResponse sr = gson.h(resp.I(), ServerResponse.class);
                throw ApiException.createWithResponse(this.responseCode, responseMessage, sr);
            }
            T sr = gson.h(resp.I(), clazz);

            return sr;

        } catch (IOException ex) {
            throw new AppException(
                    R.string.error_cloud_comm_read,
                    ex
            );
        } finally {
            if (resp != null) {
                resp.close();
            }
        }

    }

    /**
     * Encodes the JSON text as UTF-8 and returns the raw response bytes; a non-2xx status throws
     * ApiException without a body.
     */
    public byte[] jsonBytesRequest(JSONObject json, boolean includeAuth, boolean sign) throws AppException {
        byte[] data;

        try {
            data = json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AppException(
                    R.string.error_cloud_json_encode,
                    e
            );
        }

        return requestBytes(data, includeAuth, sign, "application/json");
    }

    public byte[] requestBytes(byte[] data, boolean includeAuth, boolean sign, String mime) throws AppException {
        z_2 request = buildBytesRequest(data, includeAuth, sign, mime);
        return executeBytes(request);
    }

    /**
     * Neither authorization nor a signature is added.
     */
    public byte[] jsonBytesRequestUnsigned(JSONObject json) throws AppException {
        return jsonBytesRequest(json, false, false);
    }

    /**
     * A later call with the same key replaces the value, and the headers stay for every later
     * request of this instance.
     */
    public void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }

        headers.put(key, value);
    }

    /**
     * Takes effect on the next send, because executeWithRedirects reads the mode each time.
     */
    public void setTimeoutMode(int mode) {
        timeoutMode = mode;
    }

    /**
     * A value FormatUtil.isEmpty reports as empty is sent as "key=" with nothing after it; a
     * repeated key replaces the earlier value.
     */
    public void addQueryParam(String key, String value) {
        queryParams.put(key, value);
    }

    /**
     * Authenticated request whose body is parsed as a JSON object.
     */
    public JSONObject getJsonObject() throws AppException {
        return executeJson(buildGetRequest(true));
    }

    /**
     * Reads from the last response, so it must follow a sent request; it returns the first value
     * of a repeated header, and null when the header is absent.
     */
    public String getHeader(String name) {
        List<String> hdr = response.y().h(name);
        if (hdr != null && hdr.size() > 0) {
            return hdr.get(0);
        }

        return null;
    }
    /**
     * Fetches the body with an authenticated request, decodes it through n8.f_2.l and w, and maps
     * the text onto clazz with r2.f_2.h.
     */
    public <T> T getObject(Class<T> clazz) throws AppException {
        z_2 request = buildGetRequest(true);
        byte[] byteArray = executeBytes(request);
        n8.f_2 decoded = n8.f_2.l(byteArray);

        r2.f_2 gson = new r2.f_2();
        T sr = gson.h(decoded.w(), clazz);

        return sr;
    }

    /**
     * Reads the signature header of the last response through getHeader.
     */
    public String getSignature() {
        return getHeader("X-Poskok-Signature");
    }

    /**
     * The result is left in the cache file download_data.json rather than returned.
     */
    public void download() throws AppException {
        z_2 request = buildGetRequest(true);
        executeDownload(request);
    }

    public void downloadTo(OutputStream out) throws AppException {
        z_2 request = buildGetRequest(true);
        streamTo(request, out);
    }

    /**
     * Same as getJsonObject, but without authorization headers.
     */
    public JSONObject getJsonUnsigned() throws AppException {
        return executeJson(buildGetRequest(false));
    }

    /**
     * Null data gives null; text that is not a JSON object throws error_cloud_json_invalid.
     */
    public JSONObject parseJson(byte[] data) throws AppException {
        JSONObject json = null;

        if (data != null) {
            String str;

            try {
                str = new String(data, "UTF-8");
                json = new JSONObject(str);
            } catch (UnsupportedEncodingException e) {
                throw new AppException(
                        R.string.error_cloud_json_decode,
                        e
                );
            } catch (JSONException e) {
                throw new AppException(
                        R.string.error_cloud_json_invalid,
                        e
                );
            }
        }

        return json;
    }


    /**
     * Sends the file itself as the request body; authenticated adds authorization, and sign adds a
     * signature computed from the whole file.
     */
    public JSONObject uploadFile(File file, boolean authenticated, boolean sign, String contentType) throws AppException {

        z_2 request = buildFileRequest(file, authenticated, sign, contentType);

        JSONObject json = executeJson(request);

        return json;
    }

    /**
     * signed is passed on as includeAuth and doSign as sign.
     */
    public JSONObject postJsonText(String str, boolean signed, boolean doSign) throws AppException {
        byte[] data;

        try {
            data = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AppException(
                    R.string.error_cloud_json_encode,
                    e
            );
        }

        z_2 request = buildBytesRequest(data, signed, doSign, "application/json");
        return executeJson(request);
    }

    /**
     * Authorized and signed.
     */
    public JSONObject postJson(JSONObject json) throws AppException {
        return postJsonSigned(json, true, true);
    }

    public JSONObject postJsonSigned(JSONObject json, boolean includeAuth, boolean sign) throws AppException {
        byte[] data;

        try {
            data = json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AppException(
                    R.string.error_cloud_json_encode,
                    e
            );
        }

        z_2 request = buildBytesRequest(data, includeAuth, sign, "application/json");
        return executeJson(request);
    }

    /**
     * Unlike the JSON post methods, it takes the media type from the caller.
     */
    public JSONObject postBytes(byte[] data, boolean includeAuth, boolean sign, String mimeType) {
        z_2 request = buildBytesRequest(data, includeAuth, sign, mimeType);
        JSONObject json = executeJson(request);

        return json;
    }

    /**
     * Sends content as the jsonData part and each file as a part named file, with authorization
     * following includeAuth.
     */
    public JSONObject postMultipart(String content, ArrayList<File> files, boolean includeAuth, boolean sign)
    {
        z_2 request = buildMultipartRequest(content, files, includeAuth, sign);
        JSONObject json = executeJson(request);

        return json;
    }
}
