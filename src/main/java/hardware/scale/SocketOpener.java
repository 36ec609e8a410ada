package hardware.scale;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Opens a secure or insecure RFCOMM socket to a bluetooth device.
 */
public class SocketOpener {
	/**
	 * Controls logging into LogCat. The boolean flag registers if debugging is enabled and logging
	 * is done either into Log.d or Log.e
	 */
	static public boolean debugEnabled = false;

	/**
	 * Serial Port Profile service UUID, looked up in the device's service record.
	 */
	private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket socket;
	private BluetoothDevice device;

	/**
	 * Socket opener for a bluetooth device: allowing to select input and output streams
	 * 
	 * @param device to open socket connection
	 */
	public SocketOpener(BluetoothDevice device) {
		super();
		this.device = device;
	}

	/**
	 * Opens the socket on channel 1 through the hidden createRfcommSocket methods, trying the
	 * insecure variant if the secure one fails
	 */
	private void connectReflection() throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException, IOException {
		// Both attempts use RFCOMM channel 1 directly, without a service lookup. A missing hidden
		// method throws NoSuchMethodException to the caller; only an IOException from the secure
		// connect moves on to the insecure attempt.
		try {
			Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
			socket = (BluetoothSocket) m.invoke(device, 1);
			socket.connect();
		} catch (IOException e) {
			if (debugEnabled)
				Log.e(getClass().getSimpleName(), "Error opening secure socket with reflection", e);
			closeFailedSocket();
			try {
				Method m = device.getClass().getMethod("createInsecureRfcommSocket",
						new Class[] { int.class });
				socket = (BluetoothSocket) m.invoke(device, 1);
				socket.connect();
			} catch (Exception e2) {
				if (debugEnabled)
					Log.e(getClass().getSimpleName(),
							"Error opening insecure socket with reflection", e);
				throw e;
			}
		}

	}

	/**
	 * Opens the socket using the serial port service record, trying the insecure variant if the
	 * secure one fails
	 * 
	 * @throws Exception if both attempts fail
	 */
	private void connectSecure() throws Exception {
		try {
			// The secure variant needs an authenticated link; the insecure one below is tried on
			// any IOException.
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
		} catch (IOException e) {
			if (debugEnabled)
				Log.e(getClass().getSimpleName(), "Error opening secure socket", e);
			closeFailedSocket();
			try {
				socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
			} catch (Exception e2) {
				if (debugEnabled)
					Log.e(getClass().getSimpleName(), "Error opening insecure socket", e);
				// Reaching connect as an Exception makes it fall back to reflection.
				throw new Exception(e);
			}
		}
	}

	/**
	 * Closes the socket of a failed attempt before a fallback replaces it.
	 */
	private void closeFailedSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException closeError) {
			}
		}
	}

	/**
	 * Closes open connection to the bluetooth device
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (socket != null) {
			// Streams are closed before the socket itself.
			socket.getInputStream().close();
			socket.getOutputStream().close();
			socket.close();
		}
	}

	/**
	 * Connnects to a bluetooth device socket using a secure connection with a reflection fallback
	 * 
	 * @return the bluetooth socket
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws IOException if no attempt connects
	 */
	public BluetoothSocket connect() throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException, IOException {
		// Any failure of the service-record attempts falls back to channel 1 via reflection;
		// reflection exceptions go to BluetoothConnector, which reports SOCKET_CONNECTION_FAILED.
		try {
			connectSecure();
		} catch (Exception e) {
			closeFailedSocket();
			connectReflection();
		}
		return socket;
	}

	/**
	 * Gets the input stream from the bluetooth device socket opened
	 * 
	 * @return stream or null if no socket was created
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		if (socket != null)
			return socket.getInputStream();
		else
			return null;
	}

	/**
	 * Gets the output stream from the bluetooth device socket opened
	 * 
	 * @return stream or null if no socket was created
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException {
		if (socket != null)
			return socket.getOutputStream();
		else
			return null;
	}

}
