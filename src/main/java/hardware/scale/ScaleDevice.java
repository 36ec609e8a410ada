package hardware.scale;

import android.os.Handler;

import java.io.IOException;

/**
 * Common scale interface for reading and writing to a scale - ABSTRACTION LAYER
 * 
 * 
 */
public interface ScaleDevice {

	/**
	 * Sends the given weight to the scale
	 * 
	 * @param weight weight to send
	 * @throws IOException
	 */
	public void sendWeight(int weight) throws IOException;

	/**
	 * Pauses the listener receiving data from the scale
	 * 
	 * @param paused true to pause, false to resume
	 */
	public void setPaused(boolean paused);

	/**
	 * Sets the listener to receive scale events on the thread of the given handler, replacing any
	 * previous listener
	 * 
	 * @param listener listener to notify
	 * @param forHandler handler on which callbacks are posted
	 */
	public void setListener(ScaleListener listener, Handler forHandler);

	/**
	 * Connects this scale device to its service/hardware in a new thread and return immediately
	 */
	public void connect();

	/**
	 * Disconnects this device.
	 * 
	 * IMPORTANT: this will not remove listeners attached to the scale. Use
	 * {@link #setListener(ScaleListener, Handler)} with a null listener
	 */
	public void disconnect();

	/**
	 * Tells if scale device is connected
	 * 
	 * @return true if connected, false if not
	 */
	public boolean isConnected();

	/**
	 * Gets the name of the scale / reader
	 * 
	 * @return scale name
	 */
	public String getName();

}
