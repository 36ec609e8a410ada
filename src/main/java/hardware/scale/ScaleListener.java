package hardware.scale;

import android.os.Handler;

/**
 * Generic scale listener for scale reading and state events
 * 
 */
public interface ScaleListener {

	/**
	 * Notifies when a weight reading is obtained
	 * 
	 * @param reading the reading provided
	 */
	public void onReading(ScaleReading reading);

	/**
	 * Notifies when the device state changes
	 * 
	 * @param state the new state
	 */
	public void onStateChanged(ConnectionState state);

	/**
	 * Returns the handler where callback will be executed
	 * 
	 * @return handler for callbacks
	 */
	public Handler getHandler();

}
