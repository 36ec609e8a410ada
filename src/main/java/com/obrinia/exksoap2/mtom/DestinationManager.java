package com.obrinia.exksoap2.mtom;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where MIME parts of an MTOM message are stored while they are read and found again by content
 * id (MemoryDestinationManager keeps them in memory).
 */
public interface DestinationManager {

    InputStream openStream(String contentId);

    OutputStream createStream(String contentId, String contentType);
}
