/*
 * Describes one received MIME part by its content id, random until a Content-Id header replaces
 * it, and its content type.
 */
package com.obrinia.exksoap2.mtom;

import java.io.Serializable;
import java.util.UUID;

public class MimePart implements Serializable {


	public String contentId = UUID.randomUUID().toString();
	public String contentType = "application/octet-stream";
	
	public MimePart(DestinationManager destinationManager)
	{
	}
}
