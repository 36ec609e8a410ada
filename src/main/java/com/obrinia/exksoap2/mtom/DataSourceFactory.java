/*
 * Wraps an input stream as a mime4j BinaryBody so it can become a multipart body part.
 */
package com.obrinia.exksoap2.mtom;

import org.apache.james.mime4j.dom.BinaryBody;

import java.io.InputStream;

public class DataSourceFactory {

	public BinaryBody createDataSource(final InputStream inputStream) {
		return new StreamDataSource(inputStream);
	}
}
