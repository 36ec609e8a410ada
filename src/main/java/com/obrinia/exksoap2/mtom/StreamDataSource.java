package com.obrinia.exksoap2.mtom;

import app.tree.BaseNode;

import java.io.InputStream;

public class StreamDataSource extends BaseNode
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
