/*
 * Carries one attachment: its data stream, a random UUID content id, an inline flag and a MIME
 * type. getContentType substitutes application/octet-stream when contentType has been set to null.
 */
package com.obrinia.exksoap2.mtom;

import java.io.InputStream;
import java.io.Serializable;
import java.util.UUID;

public class Attachment implements Serializable {
	public Attachment(InputStream stream) {
		this.stream = stream;
	}

	public InputStream stream;
	public String contentId = UUID.randomUUID().toString();
	public boolean inline;
	public String contentType = "application/octet-stream";
	
	public String getContentType() {
		if (contentType == null)
			return "application/octet-stream";
		else
			return contentType;
	}
}
