/*
 * Keeps attachment bytes in memory per content id: createStream registers a fresh buffer under the
 * id, and openStream later reads back whatever was written to that buffer.
 */
package com.obrinia.exksoap2.mtom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class MemoryDestinationManager implements DestinationManager {

	public Hashtable streams = new Hashtable();
	/**
	 * Must follow createStream for the same id; each call returns a new reader over a copy of the
	 * bytes written so far, so it can be called more than once.
	 */
	public InputStream openStream(String contentId) {
		ByteArrayOutputStream baos = (ByteArrayOutputStream)streams.get(contentId);

		
		return new ByteArrayInputStream( baos.toByteArray() );
	}

	public OutputStream createStream(String contentId, String contentType) {

		OutputStream os =	 new ByteArrayOutputStream();
		streams.put(contentId, os);
		return os;
	}

}
