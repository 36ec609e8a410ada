/*
 * Exposes a caller's input stream as a mime4j BinaryBody; getInputStream returns that same stream
 * on every call.
 */
package com.obrinia.exksoap2.mtom;

import org.apache.james.mime4j.dom.BinaryBody;

import java.io.InputStream;

public class StreamDataSource extends BinaryBody
{

    private final InputStream stream;

    StreamDataSource(InputStream stream)
    {
        this.stream = stream;
    }

    @Override
    public InputStream getInputStream()
    {
        return stream;
    }
}
