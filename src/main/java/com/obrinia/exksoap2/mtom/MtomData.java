/*
 * Wraps a binary value for MTOM serialization, built from a byte array or a received MimePart,
 * with a content type and an optimized flag that MtomEnvelope passes on as the attachment's inline
 * setting.
 */
package com.obrinia.exksoap2.mtom;

import java.io.InputStream;
import java.io.Serializable;

public class MtomData implements Serializable {

	public String contentType;
	public boolean optimized;
	transient InputStream stream;
	byte[] bytes;
	transient Attachment attachment;
	transient MimePart part;

	public MtomData(byte[] bytes ) {
		this.bytes = bytes;
	}

	public MtomData(MimePart part) {
		this.part=part;
	}

	/**
	 * Byte content wins, so MtomEnvelope's size check and byte[] branches see the bytes even if
	 * other fields are also set.
	 */
	public Object getContent() {
		if (bytes != null)
			return bytes;
		else if (stream != null)
			return stream;
		else if (part != null)
			return part;
		else if (attachment != null)
			return attachment;
		else
			return null;

	}
}
