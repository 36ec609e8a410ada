/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.transport.ServiceConnection, the HTTP connection a transport posts a SOAP request over.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ServiceConnection {
    int DEFAULT_TIMEOUT = 20000;

    void connect() throws IOException;

    void disconnect() throws IOException;

    /** Response headers as org.ksoap2.HeaderProperty. */
    List getResponseProperties() throws IOException;

    int getResponseCode() throws IOException;

    void setRequestProperty(String propertyName, String value) throws IOException;

    void setRequestMethod(String requestMethodType) throws IOException;

    void setFixedLengthStreamingMode(int contentLength);

    void setChunkedStreamingMode();

    OutputStream openOutputStream() throws IOException;

    InputStream openInputStream() throws IOException;

    InputStream getErrorStream();

    String getHost();

    int getPort();

    String getPath();
}
