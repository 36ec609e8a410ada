/*
 * Manages one client link to a Bluetooth device at a set address and exposes its input and output
 * streams. connect first tears down any earlier link. openConnection then checks the adapter,
 * whether it is enabled and the address, before it opens a BluetoothSocketAdvanced and takes its
 * streams. The outcome of each step is stored in mStatus and also returned, so getStatus reports
 * the latest result. isConnected needs the socket and both streams to be set, and closeConnection
 * clears all three together.
 */
package eu.ralsaren.bluetooth.libela;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class BluetoothConnection {
	/**
	 * openConnection copies this into BluetoothSocketAdvanced.DEBUG, and both log helpers read it
	 * on every call, so a change takes effect at once.
	 */
	public static boolean DEBUG_MODE = false;
	
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private ConnectionStatus mStatus;
	/**
	 * This is null on a device without Bluetooth, and openConnection and getPairedDevices both
	 * check for that.
	 */
	private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothSocketAdvanced mSocket;
	private BluetoothDevice mDevice;
	
	private String mAddress;
	
	public BluetoothConnection(String address) {
		mAddress = address;
	}
	
	public void setAddress(String address) {
		mAddress = address;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public ConnectionStatus connect() {
		disconnect();
		
		return openConnection();
	}
	
	public void disconnect() {
		closeConnection();
	}
	
	private void closeConnection() {
		// Set first, so the status reads DISCONNECTED even if a close below throws.
		mStatus = ConnectionStatus.DISCONNECTED;
		
		// Each close runs even if an earlier one throws, and every field is cleared.
		try {
			try {
				if(mInputStream != null) {
					mInputStream.close();
				}
			} finally {
				mInputStream = null;
				try {
					if(mOutputStream != null) {
						mOutputStream.close();
					}
				} finally {
					mOutputStream = null;
					if(mSocket != null) {
						try {
							mSocket.close();
						} finally {
							mSocket = null;
						}
					}
				}
			}
			
		} catch (IOException e) {
			// Only one IOException reaches this catch. If several closes fail, the one thrown last
			// wins. Close failures never reach the caller.
			logError("Exception closing stream or socket", e);
		}
	}
	
	public boolean isConnected() {
		return mSocket != null && mOutputStream != null && mInputStream != null;
	}
	
	private ConnectionStatus openConnection() {
		if(mAdapter == null) {
			logDebug("Bluetooth adapter not found");
			mStatus = ConnectionStatus.NO_BLUETOOTH_ADAPTER;
			return mStatus;
		}
		
		if(!mAdapter.isEnabled()) {
			logDebug("Bluetooth not enabled");
			mStatus = ConnectionStatus.BLUETOOTH_NOT_ENABLED;
			return mStatus;
		}
		
		if(!BluetoothAdapter.checkBluetoothAddress(mAddress)) {
			logDebug("Bluetooth address not valid");
			mStatus = ConnectionStatus.INVALID_BLUETOOTH_ADDRESS;
			return mStatus;
		}
		
		// Discovery is cancelled before connecting, because an active scan slows down or breaks
		// RFCOMM connections.
		mAdapter.cancelDiscovery();
		
		mDevice = mAdapter.getRemoteDevice(mAddress);
		mSocket = new BluetoothSocketAdvanced(mDevice) ;
		// Set after construction but before connect, so the socket's fallback attempts log only
		// when DEBUG_MODE is on.
		BluetoothSocketAdvanced.DEBUG = DEBUG_MODE;
		try {
			mSocket.connect();
		} catch (Exception e) {
			logError("Error opening socket", e);
			mStatus = ConnectionStatus.SOCKET_CONNECTION_FAILED;
			return mStatus;
		} 
		
		try {
			mOutputStream = mSocket.getOutputStream();
			mInputStream = mSocket.getInputStream();
			
		} catch (IOException e) {
			logError("Error geting stream", e);
			// The socket is already connected here and stays open until the next connect or
			// disconnect.
			mStatus = ConnectionStatus.ERROR_OPENING_STREAM;
			return mStatus;
		}
			
		mStatus = ConnectionStatus.CONNECTED;
		return mStatus;
	}
	
	private void logDebug(String msg) {
		if(DEBUG_MODE) {
			Log.d(getClass().getSimpleName(), msg);
		}
	}
	
	private void logError(String msg, Throwable e) {
		if(DEBUG_MODE) {
			Log.e(getClass().getSimpleName(), msg, e);
		}
	}
	
	public ConnectionStatus getStatus() {
		return mStatus;
	}
	
	public InputStream getInputStream() {
		return mInputStream;
	}
	
	public OutputStream getOutputStream() {
		return mOutputStream;
	}
	
	/**
	 * Returns null rather than an empty set when there is no adapter.
	 */
	public Set<BluetoothDevice> getPairedDevices() {
		if(mAdapter != null) {
			return mAdapter.getBondedDevices();
		} else {
			return null;
		}
	}
	
	/**
	 * Null until openConnection has resolved a device. closeConnection does not clear mDevice, so
	 * the last name stays available after disconnect.
	 */
	public String getDeviceName() {
		if(mDevice != null) {
			return mDevice.getName();
		} else {
			return null;
		}
	}
}
