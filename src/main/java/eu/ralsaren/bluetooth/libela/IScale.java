/*
 * Contract for a scale link. Callers can connect or disconnect, send a price, choose whether to
 * retain the connection, and register a receiver with its Handler.
 */
package eu.ralsaren.bluetooth.libela;

import android.os.Handler;

import java.io.IOException;

public interface IScale {
	
	public void connect();
	public void disconnect();
	public boolean isConnected();
	
	public void setPrice(int price) throws IOException;
	
	public void setRetainConnection(boolean retain);
	
	public void setReceiver(IScaleReceiver receiver, Handler handler);
	
	public String getName();
}
