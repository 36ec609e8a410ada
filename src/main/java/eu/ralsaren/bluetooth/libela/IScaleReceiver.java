/*
 * Callback for connection status changes and received weights, with the Handler to deliver them
 * on.
 */
package eu.ralsaren.bluetooth.libela;

import android.os.Handler;

public interface IScaleReceiver {
	
	public Handler getHandler();
	public void statusChange(ConnectionStatus status);
	public void weightReceived(Weight weight);
		
}
