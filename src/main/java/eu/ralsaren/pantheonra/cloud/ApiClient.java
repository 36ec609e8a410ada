package eu.ralsaren.pantheonra.cloud;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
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
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API and data request handler.
 */
public class ApiClient {

    public static final String CACHE_FILENAME = "download_data.json";
    private static final int CONNECT_TIMEOUT = 30;
    private static final int READ_TIMEOUT = 600;
    private static final int WRITE_TIMEOUT = 600;
    private static final int CONNECT_TIMEOUT_SHORT = 15;
    private static final int READ_TIMEOUT_SHORT = 15;
    private static final int WRITE_TIMEOUT_SHORT = 15;

    private static final String HTTP_HEADER_SIGNATURE = "X-Poskok-Signature";
    private static final String HTTP_HEADER_TIMEZONE = "X-Poskok-Timezone";
    private static final String HTTP_HEADER_LANGUAGE = "Accept-Language";
    private static final String HTTP_HEADER_VERSION = "X-Poskok-Version";
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    public static final int TIMEOUT_SHORT = 1;
    public static final int TIMEOUT_LONG = 0;

    private static final String LOG = "ApiClient";
    private HashMap<String, String> mParams = new HashMap<>();
    private OkHttpClient.Builder mClientBuilder = new OkHttpClient.Builder();
    private String mUrl;
    private Response mHttpResponse;
    private int mResponseCode;
    private String mMessage;
    private RequestBodyGenerator mRequestBodyGenerator;
    private HashMap<String, String> mCustomHeaders;
    private int timeout = TIMEOUT_LONG;

    /**
     * Creates a request manager with a versioned API url specified in {@link Config}.
     *
     * @param apiName name of the api to use, as specified in {@link Config}
     */
    public ApiClient(String apiName) {
        this(apiName, true);
    }

    /**
     * Creates a request manager with an optionally versioned API url specified in {@link Config}.
     *
     * @param apiName   name of the api to use, as specified in {@link Config}
     * @param isVersion true if versioned, false if unversioned
     */
    public ApiClient(String apiName, boolean isVersion) {
        this.mUrl = isVersion ? AppSettings.getVersionedApiUrl(apiName) : AppSettings.getApiUrl(apiName);
    }

    /**
     * Adds a query parameter that is appended to the url of GET requests.
     *
     * @param name  parameter name
     * @param value parameter value
     */
    public void addParam(String name, String value) {
        this.mParams.put(name, value);
    }

    /**
     * Makes a GET request.
     *
     * @return response received
     * @throws PantheonError thrown when cloud error occurs.
     */
    public JSONObject get() throws PantheonError {
        Request request = prepareGetRequest(true);
        return executeJson(request);
    }

    /**
     * Makes a GET request and saves the response to temporary file.
     *
     * @throws PantheonError thrown when cloud error occurs.
     */
    public void getToFile() throws PantheonError {
        Request request = prepareGetRequest(true);
        executeJsonToFile(request);
    }

    /**
     * Makes a GET request without authorization.
     *
     * @return response received
     * @throws PantheonError thrown when cloud error occurs.
     */
    public JSONObject getUnauthorized() throws PantheonError {
        Request request = prepareGetRequest(false);
        return executeJson(request);
    }

    /**
     * Makes a GET request without digital signing, and returns raw response.
     *
     * @return raw response
     * @throws PantheonError thrown when cloud error occurs.
     */
    public byte[] getRaw() throws PantheonError {
        Request request = prepareGetRequest(true);
        return executeRaw(request);
    }

    /**
     * Executes a GET request and writes the result to outputStream without keeping in memory.
     *
     * @throws PantheonError thrown when cloud error occurs.
     */
    public void getToStream(OutputStream outputStream) throws PantheonError {
        Request request = prepareGetRequest(true);
        executeToStream(request, outputStream);
    }

    /**
     * Makes a POST request with given object. Along with JSON there is authorization header and
     * signature header added, latter being the body signed by PRA private key.
     *
     * @param object to be posted to server
     * @return server response
     * @throws PantheonError thrown when cloud error occurs.
     */
    public JSONObject post(JSONObject object) throws PantheonError {
        return post(object, true, true);
    }

    /**
     * Makes a POST request with given object. Along with JSON there is authorization header added,
     * and signature header if sign is set to true.
     *
     * @param object to be posted to server
     * @param auth   true if server should authorize user with this request
     * @param sign   true if a signature header over the body should be added
     * @return server response
     * @throws PantheonError thrown when cloud error occurs.
     */
    public JSONObject post(JSONObject object, boolean auth, boolean sign) throws PantheonError {
        byte[] jsonBytes = null;
        try {
            jsonBytes = object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PantheonError(R.string.error_cloud_json_encode, e);
        }
        return post(jsonBytes, auth, sign, "application/json");
    }

    /**
     * Makes a POST request with given object. Along with JSON there is authorization header added,
     * and signature header if sign is set to true.
     *
     * @param object to be posted to server
     * @param auth   true if server should authorize user with this request
     * @param sign   true if a signature header over the body should be added
     * @return server response
     * @throws PantheonError thrown when cloud error occurs.
     */
    public JSONObject post(String object, boolean auth, boolean sign) throws PantheonError {
        byte[] jsonBytes = null;
        try {
            jsonBytes = object.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PantheonError(R.string.error_cloud_json_encode, e);
        }
        return post(jsonBytes, auth, sign, "application/json");
    }

    /**
     * Makes a POST request with raw data of the given content type.
     *
     * @param data to be posted to server
     * @return server response
     * @throws PantheonError thrown when cloud error occurs.
     */
    public JSONObject post(byte[] data, boolean auth, boolean sign, String contentType) throws PantheonError {
        Request request = preparePostRequest(data, auth, sign, contentType);
        return executeJson(request);
    }

    /**
     * Makes an unauthorized POST request without signing the data.
     *
     * @param object to be posted to server
     * @return raw response received
     * @throws PantheonError thrown when cloud error occurs.
     */
    public byte[] postUnauthorizedRaw(JSONObject object) throws PantheonError {
        return postRaw(object, false, false);
    }

    /**
     * Makes a POST request with raw data. Along with JSON there is authorization header added,
     * and signature header if sign is set to true.
     *
     * @param object to be posted to server
     * @param auth   true if server should authorize user with this request
     * @param sign   true if a signature header over the body should be added
     * @return raw data response from server
     * @throws PantheonError thrown when cloud error occurs.
     */
    public byte[] postRaw(JSONObject object, boolean auth, boolean sign) throws PantheonError {
        byte[] jsonBytes = null;
        try {
            jsonBytes = object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PantheonError(R.string.error_cloud_json_encode, e);
        }
        return postRaw(jsonBytes, auth, sign, "application/json");
    }

    /**
     * Makes a POST request with raw data. Along with the data there is authorization header added,
     * and signature header if sign is set to true.
     *
     * @param data to be posted to server
     * @param auth true if server should authorize user with this request
     * @param sign true if a signature header over the body should be added
     * @return raw data response from server
     * @throws PantheonError thrown when cloud error occurs.
     */
    public byte[] postRaw(byte[] data, boolean auth, boolean sign, String contentType) throws PantheonError {
        Request request = preparePostRequest(data, auth, sign, contentType);
        return executeRaw(request);
    }

    /**
     * Makes a POST request with the content of the given file.
     *
     * @return server response
     * @throws PantheonError thrown when cloud error occurs.
     */
    public JSONObject post(File file, boolean auth, boolean sign, String contentType) throws PantheonError {
        Request request = preparePostRequest(file, auth, sign, contentType);
        return executeJson(request);
    }

    /**
     * Makes a POST request with MultipartBody Type
     */
    public JSONObject postMultipart(String jsonBody, ArrayList<File> files, boolean auth, boolean sign) throws PantheonError {
        Request request = prepareMultipartRequest(jsonBody, files, auth, sign);
        return executeJson(request);
    }

    private Request prepareMultipartRequest(String file, ArrayList<File> files, boolean auth, boolean sign) throws PantheonError {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("jsonData", file);

        for (File photo : files){
            MediaType mediaType = getMediaTypeForFile(photo);
            multipartBuilder.addFormDataPart("file", photo.getName(), RequestBody.create(mediaType, photo));
        }


        Request.Builder builder = new Request.Builder();
        builder.url(mUrl);

        MultipartBody multipartBody = multipartBuilder.build();
        String apiSignature = null;
        if (auth) {
            setAuthentication(builder);
        }
        if (sign) {
            // the signature covers the body as sent: every part with its boundaries
            Buffer bodyBytes = new Buffer();
            try {
                multipartBody.writeTo(bodyBytes);
            } catch (IOException e) {
                throw new PantheonError(R.string.error_cloud_sign, e);
            }
            apiSignature = makeApiSignature(bodyBytes.readByteArray());
        }
        builder.addHeader(HTTP_HEADER_TIMEZONE, "Europe/Zagreb");
        builder.addHeader(HTTP_HEADER_LANGUAGE, "hr-HR");
        builder.addHeader(HTTP_HEADER_VERSION, String.valueOf(72));

        if (apiSignature != null) {
            builder.addHeader(HTTP_HEADER_SIGNATURE, apiSignature);
        }
        if (mCustomHeaders != null) {
            for (Map.Entry<String, String> header : mCustomHeaders.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }


        builder.post(multipartBody);
        return builder.build();

    }

    private MediaType getMediaTypeForFile(File image) {
        String mimeType = getMimeType(image);

        if (mimeType == null)
            mimeType = "image/*"; // has to be something

        return MediaType.parse(mimeType);
    }

    private String getMimeType(File file) {
        Uri uri = Uri.fromFile(file);
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private Request prepareGetRequest(boolean auth) throws PantheonError {
        // construct url with parameters
        String parametersString = "";
        if (!mParams.isEmpty()) {
            // add parameters to url
            parametersString += "?";
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                String param = null;
                try {
                    if (Format.isEmpty(entry.getValue())) {
                        param = entry.getKey() + "=";
                    } else {
                        param = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new PantheonError(R.string.error_cloud_json_encode, e);
                }
                if (parametersString.length() > 1) {
                    parametersString = parametersString + "&" + param;
                } else {
                    parametersString = parametersString + param;
                }
            }
        }

        Request.Builder builder = new Request.Builder();
        builder.url(mUrl + parametersString);
        builder.addHeader(HTTP_HEADER_TIMEZONE, "Europe/Zagreb");
        builder.addHeader(HTTP_HEADER_LANGUAGE, "hr-HR");
        builder.addHeader(HTTP_HEADER_VERSION, String.valueOf(72));

        // add authorization if needed
        if (auth) {
            setAuthentication(builder);
        }

        if (mCustomHeaders != null) {
            for (Map.Entry<String, String> header : mCustomHeaders.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }

        return builder.build();
    }

    private Request preparePostRequest(byte[] data, boolean auth, boolean sign, String contentType) throws PantheonError {
        Request.Builder builder = new Request.Builder();
        builder.url(mUrl);

        String apiSignature = null;
        if (auth) {
            setAuthentication(builder);
        }
        if (sign) {
            apiSignature = makeApiSignature(data);
        }
        builder.addHeader(HTTP_HEADER_TIMEZONE, "Europe/Zagreb");
        builder.addHeader(HTTP_HEADER_LANGUAGE, "hr-HR");
        builder.addHeader(HTTP_HEADER_VERSION, String.valueOf(72));

        if (apiSignature != null) {
            builder.addHeader(HTTP_HEADER_SIGNATURE, apiSignature);
        }
        if (mCustomHeaders != null) {
            for (Map.Entry<String, String> header : mCustomHeaders.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }

        mRequestBodyGenerator = new RequestBodyGenerator(data, contentType);
        builder.post(mRequestBodyGenerator.generate());
        return builder.build();
    }

    private Request preparePostRequest(File file, boolean auth, boolean sign, String contentType) throws PantheonError {
        Request.Builder builder = new Request.Builder();
        builder.url(mUrl);

        String apiSignature = null;
        if (auth) {
            setAuthentication(builder);
        }
        if (sign) {
            FileInputStream fileStream = null;
            try {
                fileStream = new FileInputStream(file);
                apiSignature = makeApiSignature(fileStream);
            } catch (IOException e) {
                throw new PantheonError(R.string.error_cloud_sign, e);
            } finally {
                Util.closeQuietly(fileStream);
            }
        }
        builder.addHeader(HTTP_HEADER_TIMEZONE, "Europe/Zagreb");
        builder.addHeader(HTTP_HEADER_LANGUAGE, "hr-HR");
        builder.addHeader(HTTP_HEADER_VERSION, String.valueOf(72));

        if (apiSignature != null) {
            builder.addHeader(HTTP_HEADER_SIGNATURE, apiSignature);
        }
        if (mCustomHeaders != null) {
            for (Map.Entry<String, String> header : mCustomHeaders.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }

        mRequestBodyGenerator = new RequestBodyGenerator(file, contentType);
        builder.post(mRequestBodyGenerator.generate());
        return builder.build();
    }

    /**
     * Signs the sha256 hash of the given data with PRA private key.
     *
     * @param data to be signed
     * @return base64 encoded RSA signature over sha256(data)
     * @throws PantheonError thrown when cloud error occurs.
     */
    private String makeApiSignature(final byte[] data) throws PantheonError {
        try {
            long start = System.nanoTime();
            PrivateKey privateKey = Settings.getApiKey();

            byte[] hash = CryptoUtils.sha256Digest(data);

            /* RSA in PKCS#1 format */
            Cipher cipher = Cipher.getInstance("RSA"); //transformation of the algorithm
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            byte[] signature = cipher.doFinal(hash);

            String base64Sign = Base64.encodeToString(signature, Base64.NO_WRAP);

            Log.debug(LOG, "Signed "+data.length+" bytes in " + (System.nanoTime() - start) / 1000000 + "ms");
            return base64Sign;
        } catch (PantheonError e) {
            // pass unchanged
            throw e;
        } catch (Exception e) {
            throw new PantheonError(R.string.error_cloud_sign, e);
        }
    }

    private String makeApiSignature(final InputStream data) throws PantheonError {
        try {
            long start = System.nanoTime();
            PrivateKey privateKey = Settings.getApiKey();

            byte[] hash = CryptoUtils.sha256Digest(data);

            /* RSA in PKCS#1 format */
            Cipher cipher = Cipher.getInstance("RSA"); //transformation of the algorithm
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            byte[] signature = cipher.doFinal(hash);

            String base64Sign = Base64.encodeToString(signature, Base64.NO_WRAP);

            Log.debug(LOG, "Signed in " + (System.nanoTime() - start) / 1000000 + "ms");
            data.close();
            return base64Sign;
        } catch (PantheonError e) {
            // pass unchanged
            throw e;
        } catch (Exception e) {
            throw new PantheonError(R.string.error_cloud_sign, e);
        }
    }

    /**
     * Executes HTTP request
     *
     * @param request
     * @return {@link ResponseBody}
     * @throws PantheonError
     */
    private ResponseBody executeBase(Request request) throws PantheonError {
        checkNetworkAvailable();

        ResponseBody responseBody = null;

        // Setup proxy if used
        String proxyUrl = android.provider.Settings.Secure.getString(PantheonRAApplication.getContext().getContentResolver(), "http_proxy");
        if (!Format.isEmpty(proxyUrl)) {
            String proxyUrlSplit[] = proxyUrl.split(":");
            String proxyAddress = proxyUrlSplit[0];
            int proxyPort = Integer.parseInt(proxyUrlSplit[1]);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
            mClientBuilder.proxy(proxy);
        }

        // Setup timeout
        if (timeout == TIMEOUT_LONG) {
            mClientBuilder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
            mClientBuilder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
            mClientBuilder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        } else { // short timeout
            mClientBuilder.connectTimeout(CONNECT_TIMEOUT_SHORT, TimeUnit.SECONDS);
            mClientBuilder.writeTimeout(WRITE_TIMEOUT_SHORT, TimeUnit.SECONDS);
            mClientBuilder.readTimeout(READ_TIMEOUT_SHORT, TimeUnit.SECONDS);
        }

        // Setup redirect handling by http response code
        mClientBuilder.followRedirects(true);
        boolean redirect;
        // Redirect to the new url
        do {
            redirect = false;
            // Make the request
            try {
                mHttpResponse = mClientBuilder.build().newCall(request).execute();
            } catch (IOException e) {
                throw new PantheonError(R.string.error_cloud_comm_execute, e);
            }

            mResponseCode = mHttpResponse.code();
            mMessage = mHttpResponse.message();
            responseBody = mHttpResponse.body();

            if (mResponseCode == 301 || mResponseCode == 302 || mResponseCode == 307) {
                String newURL = mHttpResponse.header("Location");
                if (newURL != null) {
                    redirect = true;

                    Request.Builder requestBuilder = request.newBuilder();
                    requestBuilder.url(newURL);
                    request = requestBuilder.build();
                    responseBody.close();
                }
            }
        } while (redirect);


        return responseBody;
    }

    /**
     * Executes an HTTP request and saves JSON response to the temporary file.
     *
     * @param request request to be executed
     * @throws PantheonError
     */
    private void executeJsonToFile(Request request) throws PantheonError {
        ResponseBody responseBody = null;
        try {
            responseBody = executeBase(request);
            FileUtil.saveTempFile(CACHE_FILENAME, responseBody.byteStream());
        } catch (IOException e) {
            throw new PantheonError(R.string.error_cloud_comm_read, e);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
        JSONObject msgObj = new JSONObject();
        try {
            String msg = JsonLoader.parseStringFromStream("message", FileUtil.readTempFile(CACHE_FILENAME));
            msgObj.put("message", msg);
        } catch (FileNotFoundException e) {
            throw new PantheonError(R.string.error_cloud_comm_read, e);
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_json_invalid, e);
        }

        // check status code
        if (mResponseCode < 200 || mResponseCode >= 300) { // anything other than 2xx
            throw ApiError.from(mResponseCode, mMessage, msgObj);
        }
    }

    /**
     * Executes an HTTP request.
     *
     * @param call request to be executed
     * @return response received
     * @throws PantheonError
     */
    private JSONObject executeJson(Request call) throws PantheonError {
        ResponseBody responseBody = null;
        byte[] responseData = null;
        JSONObject data = null;
        try {
            responseBody = executeBase(call);
            responseData = responseBody.bytes();

            if (responseData != null) {
                try {
                    data = parseJsonFromByteArray(responseData);
                } catch (PantheonError e) {
                    // an error answer need not be JSON (e.g. an HTML error page); its status is reported below
                    if (mResponseCode >= 200 && mResponseCode < 300) {
                        throw e;
                    }
                }
            }

            // check status code
            if (mResponseCode < 200 || mResponseCode >= 300) { // anything other than 2xx
                Log.error(LOG, "Api error: " + data);
                throw ApiError.from(mResponseCode, mMessage, data);
            }
        } catch (IOException e) {
            throw new PantheonError(R.string.error_cloud_comm_read, e);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        return data;
    }

    /**
     * Converts a byte array to JSONObject.
     *
     * @param response to be parsed
     * @return object parsed from object
     * @throws PantheonError thrown when cloud error occurs.
     */
    public JSONObject parseJsonFromByteArray(byte[] response) throws PantheonError {
        String responseStr = null;
        JSONObject data = null;
        if (response != null) try {
            responseStr = new String(response, "UTF-8");
            data = new JSONObject(responseStr);
        } catch (UnsupportedEncodingException e) {
            throw new PantheonError(R.string.error_cloud_json_decode, e);
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_json_invalid, e);
        }

        return data;
    }

    /**
     * Executes an HTTP request.
     *
     * @param request request to be executed
     * @return raw response received
     * @throws PantheonError
     */
    private byte[] executeRaw(Request request) throws PantheonError {
        ResponseBody responseBody = null;
        byte[] data;
        try {
            responseBody = executeBase(request);
            data = responseBody.bytes();
        } catch (IOException e) {
            throw new PantheonError(R.string.error_cloud_comm_read, e);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        // check status code
        if (mResponseCode < 200 || mResponseCode >= 300) { // anything other than 2xx
            throw ApiError.from(mResponseCode, mMessage, null);
        }
        return data;
    }

    /**
     * Executes an HTTP request and writes response data to the stream.
     *
     * @param request
     * @throws PantheonError
     */
    private void executeToStream(Request request, OutputStream output) throws PantheonError {
        ResponseBody responseBody = null;
        try {
            responseBody = executeBase(request);
            FileUtil.copy(responseBody.byteStream(), output);
        } catch (IOException e) {
            throw new PantheonError(R.string.error_cloud_comm_read, e);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        // check status code
        if (mResponseCode < 200 || mResponseCode >= 300) { // anything other than 2xx
            throw ApiError.from(mResponseCode, mMessage, null);
        }
    }

    /**
     * Retrieves the HTTP response message of the last request.
     */
    public String getErrorMessage() {
        return mMessage;
    }

    /**
     * Retrieves HTTP response code. 0 if request was not made yet.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Retrieves first HTTP response header with given name. If header is not sent in the response,
     * method returns null.
     *
     * @param headerName name of the header response
     * @return first header value or null
     */
    public String getFirstResponseHeaderValue(String headerName) {
        List<String> result = mHttpResponse.headers().values(headerName);
        if (result != null && result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * Retrieves server signature header. The value may not be a valid signature over received data,
     * method just returns the raw content of the header received.
     *
     * @return server signature in raw format
     */
    public String getSignatureBase64() {
        return getFirstResponseHeaderValue(HTTP_HEADER_SIGNATURE);
    }

    /**
     * Checks if network is available.
     */
    private void checkNetworkAvailable() throws PantheonError {
        if (!isNetworkAvailable()) {
            throw new PantheonError(R.string.error_soap_internet);
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) PantheonRAApplication.getContext().getSystemService(PantheonRAApplication.getContext().CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Adds custom http header that is not digitally signed.
     *
     * @param key   header name
     * @param value header value
     */
    public void setHeader(String key, String value) {
        if (mCustomHeaders == null) {
            mCustomHeaders = new HashMap<>();
        }
        mCustomHeaders.put(key, value);
    }

    /**
     * Generates the {@link RequestBody} that supports streaming. Useful for large streams that
     * should not be cached by the platform.
     *
     * @param contentType type of the content
     * @param is          input stream to be streamed
     * @param length      length of the content
     * @return RequestBody instance with set stream as data to be sent.
     */
    private static RequestBody createRequestBodyFromStream(final MediaType contentType,
                                                           final InputStream is,
                                                           final long length) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(is);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }

    /**
     * Adds Authorization HTTP header with device credentials from {@link Settings}. Nothing is
     * added if the device credentials are not set.
     *
     * @param builder request builder
     */
    private void setAuthentication(Request.Builder builder) {
        if (Settings.getDeviceUid() != null && Settings.getDeviceCode() != null) {
            String credential = Credentials.basic(Settings.getDeviceUid(), Settings.getDeviceCode());
            builder.addHeader(HTTP_HEADER_AUTHORIZATION, credential);
            mClientBuilder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String credential = Credentials.basic(Settings.getDeviceUid(), Settings.getDeviceCode());
                    // the server already refused these credentials: its answer goes back to the caller
                    if (credential.equals(response.request().header(HTTP_HEADER_AUTHORIZATION))) {
                        return null;
                    }
                    return response.request().newBuilder().header(HTTP_HEADER_AUTHORIZATION, credential).build();
                }
            });
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public <T> T getParsedObject(Class<T> classExpected) throws PantheonError {
        Request request = prepareGetRequest(true);
        ByteString byteData = ByteString.of(executeRaw(request));

        Gson gson = new Gson();

        return gson.fromJson(byteData.utf8(), classExpected);
    }

    public <B, T> T postParsedObject(B objToSend, Class<T> classExpected) throws PantheonError {
        Gson gson = new Gson();
        String json = gson.toJson(objToSend);
        ResponseBody responseBody = null;

        try {

            Request request = preparePostRequest(ByteString.encodeUtf8(json).toByteArray(), true, true, "application/json");
            responseBody = executeBase(request);

            if (mResponseCode < 200 || mResponseCode >= 300) { // anything other than 2xx
                ServerResponse serverResponse = null;
                try {
                    serverResponse = gson.fromJson(responseBody.string(), ServerResponse.class);
                } catch (com.google.gson.JsonSyntaxException e) {
                    // an error answer need not be JSON (e.g. an HTML error page); the status is reported
                }
                throw ApiError.fromResponse(mResponseCode, mMessage, serverResponse);
            }

            return gson.fromJson(responseBody.string(), classExpected);
        } catch (IOException e) {
            throw ApiError.from(mResponseCode, mMessage, null);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * Generic content body generator for OkHttp requests
     */
    private class RequestBodyGenerator {
        File file;
        byte[] byteArray;
        String contentType;

        public RequestBodyGenerator(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }

        public RequestBodyGenerator(byte[] byteArray, String contentType) {
            this.byteArray = byteArray;
            this.contentType = contentType;
        }

        public RequestBody generate() {
            if (file != null) {
                return RequestBody.create(MediaType.parse(contentType), file);
            } else if (byteArray != null) {
                return RequestBody.create(MediaType.parse(this.contentType), byteArray);
            }

            return null;
        }
    }

}
