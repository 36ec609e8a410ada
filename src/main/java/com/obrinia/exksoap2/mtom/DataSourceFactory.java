package com.obrinia.exksoap2.mtom;

import app.tree.BaseNode;

import java.io.InputStream;

public class DataSourceFactory {

	/**
	 * Wraps the stream as a body node without reading or copying it.
	 */
	public BaseNode createDataSource(final InputStream inputStream) {
		return new StreamDataSource(inputStream);
	}
}
