package hardware.scale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connector for any Bluetooth device. In general, one would instantiate it, connect and get the
 * input and output streams for writing/reading - closing the connector after all this is done.
 * 
 */
public class BluetoothConnector {

	/**
	 * Controls logging into LogCat. The boolean flag registers if debugging is enabled and logging
	 * is done either into Log.d or Log.e
	 */
	static public boolean debugEnabled = false;

	private String address;
	/**
	 * Null on hardware without Bluetooth; openConnection then reports NO_BLUETOOTH_ADAPTER.
	 */
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice device;
	private SocketOpener socketOpener;
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Null until the first connect or close; every close sets DISCONNECTED before touching any
	 * stream.
	 */
	private ConnectionState state;

	/**
	 * Connector to a Bluetooth serial Device (or other device simulating a serial comm port) using
	 * given address.
	 * 
	 * @param address the bluetooth address of the device
	 */
	public BluetoothConnector(String address) {
		this.address = address;
	}

	private void closeStreams() {
		// Set before closing, so the state reads DISCONNECTED even if a close below throws.
		state = ConnectionState.DISCONNECTED;
		// Each close runs even if an earlier one throws, and every field is cleared.
		try {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} finally {
				inputStream = null;
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} finally {
					outputStream = null;
					if (socketOpener != null) {
						try {
							socketOpener.close();
						} finally {
							socketOpener = null;
						}
					}
				}
			}
		} catch (IOException e) {
			logError("Exception closing stream or socket", e);
		}
	}

	private void logDebug(String message) {
		if (debugEnabled)
			Log.d(getClass().getSimpleName(), message);
	}

	private void logError(String message, Throwable e) {
		if (debugEnabled)
			Log.e(getClass().getSimpleName(), message, e);
	}

	/**
	 * Checks run in this order so isEnabled is never called on a null adapter and getRemoteDevice
	 * only gets an address that passed checkBluetoothAddress. Each exit stores the state it
	 * returns.
	 */
	private ConnectionState openConnection() {
		if (adapter == null) {
			logDebug("Bluetooth adapter not found");
			state = ConnectionState.NO_BLUETOOTH_ADAPTER;
			return state;
		} else if (!adapter.isEnabled()) {
			logDebug("Bluetooth not enabled");
			state = ConnectionState.BLUETOOTH_NOT_ENABLED;
			return state;
		} else if (!BluetoothAdapter.checkBluetoothAddress(this.address)) {
			logDebug("Bluetooth address not valid");
			state = ConnectionState.INVALID_BLUETOOTH_ADDRESS;
			return state;
		}

		// A running discovery slows down connection setup, so it is cancelled before connecting.
		adapter.cancelDiscovery();
		device = adapter.getRemoteDevice(address);

		socketOpener = new SocketOpener(device);
		// The flag is static, so this applies to every SocketOpener.
		SocketOpener.debugEnabled = debugEnabled;

		try {
			socketOpener.connect();
		} catch (Exception e) {
			logError("Error opening socket", e);
			state = ConnectionState.SOCKET_CONNECTION_FAILED;
			return state;
		}

		try {
			outputStream = socketOpener.getOutputStream();
			inputStream = socketOpener.getInputStream();
		} catch (IOException e) {
			logError("Error geting stream", e);
			state = ConnectionState.ERROR_OPENING_STREAM;
			return state;
		}

		state = ConnectionState.CONNECTED;

		return state;
	}

	/**
	 * Connects to the device opening the socket and getting input and output streams. This call is
	 * blocking so it must be called always from a background thread.<br>
	 * <br>
	 * You can use {@link #getState()} to tell if connection was succesful
	 */
	public ConnectionState connect() {
		// Closing first makes a repeated connect drop the previous socket and streams instead of
		// keeping them open.
		close();
		return openConnection();
	}

	/**
	 * Closes any connection to the device, freeing its streams.<br>
	 * <br>
	 * You can use {@link #getState()} to tell connection state after the call
	 */
	public void close() {
		closeStreams();
	}

	/**
	 * Gets the bluetooth device name
	 * 
	 * @return device name or null if no device has been resolved yet
	 */
	public String getDeviceName() {
		if (device != null)
			return device.getName();
		else
			return null;
	}

	/**
	 * Gets the input stream from the device
	 * 
	 * @return input stream or null if device is not connected
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Gets the output stream from the device
	 * 
	 * @return output stream or null if device is not connected
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Get the device state<br>
	 * <br>
	 * Only valid after first call to {@link #connect()}
	 * 
	 * @return state of the device
	 */
	public ConnectionState getState() {
		return state;
	}

	/**
	 * Tells if device is connected: this effectively mean that input a output stream have been
	 * opened and are ready
	 * 
	 * @return true if connected, false if not
	 */
	public boolean isConnected() {
		// Checks the fields rather than state; closeStreams nulls all three.
		return socketOpener != null && outputStream != null && inputStream != null;
	}
}
