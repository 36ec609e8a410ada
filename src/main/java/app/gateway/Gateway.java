/*
 * Declares message operations: making handlers and responses, sending requests, attaching an
 * address, transforming payloads and releasing.
 */
package app.gateway;

import app.message.Payload;
import app.message.Request;

public interface Gateway {
	
	Handler createHandler(Payload payload);
	
	Payload buildResponse(Request request);
	
	void sendRequest(Request request);
	
	void attach(Address factory);
	
	void release();
	
	void transform(Payload request, Payload frame);
	
}
