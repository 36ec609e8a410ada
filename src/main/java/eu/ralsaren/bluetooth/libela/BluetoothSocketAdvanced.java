/*
 * Opens an RFCOMM client socket to one device by trying several methods in turn until one
 * connects. connect tries the service record for a fixed UUID, secure and then insecure. It then
 * falls back to the createRfcommSocket methods on channel 1, reached by reflection, again secure
 * and then insecure. connectAlternate instead tries both secure methods first, then the insecure
 * pair. Each attempt replaces mSocket, so after a success it holds the connected socket, which the
 * stream getters and close use.
 */
package eu.ralsaren.bluetooth.libela;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothSocketAdvanced {
	public static boolean DEBUG = false;
	
	private BluetoothSocket mSocket;
	private BluetoothDevice mDevice;
	
	/**
	 * Both record-based attempts look up this service UUID in the device's records.
	 */
	private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public BluetoothSocketAdvanced(BluetoothDevice device) {
		mDevice = device;
	}
	
	/**
	 * Returns the connected socket and throws only when all four attempts have failed.
	 */
	public BluetoothSocket connect() throws Exception {
		try {
			connectNormal();
		} catch (Exception e) {
			// If both reflective attempts fail too, the first reflective error is thrown.
			closeFailedSocket();
			connectReflection();	
		}
		return mSocket;
	}
	
	/**
	 * Tries the secure pair first, the record-based one and then the reflective one. The insecure
	 * pair runs only when both fail. Returns the connected socket.
	 */
	public BluetoothSocket connectAlternate() throws Exception {
		try {
			connectSecure();
		} catch (Exception e) {
			connectInsecure();	
		}
		return mSocket;
	}
	
	public BluetoothSocket getSocket() {
		return mSocket;
	}
	
	/**
	 * Closes both streams and then the socket. It does nothing if no attempt has created a socket.
	 */
	public void close() throws IOException {
		if(mSocket != null) {
			mSocket.getInputStream().close();
			mSocket.getOutputStream().close();
			mSocket.close();
		}
	}
	
	private void connectNormal() throws Exception {
		try{
			mSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
			mSocket.connect();
		} catch (IOException e) {
			if(DEBUG) {
				Log.e(getClass().getSimpleName(), "Error opening secure socket", e);
			}
			closeFailedSocket();
			try {
				mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
	            mSocket.connect();
			} catch (Exception e1) {
				if(DEBUG) {
					Log.e(getClass().getSimpleName(), "Error opening insecure socket", e);
				}
				// The thrown Exception wraps e, the secure attempt's error, not the insecure one.
				throw new Exception(e);
			}
		}
	}
	
	/**
	 * Closes the socket of a failed attempt before a fallback replaces it.
	 */
	private void closeFailedSocket() {
		if(mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException closeError) {
			}
		}
	}
	
	private void connectReflection() throws Exception {
		try{
			// createRfcommSocket is not part of the public BluetoothDevice API, so it is found by
			// reflection. Channel 1 is passed directly, with no service record lookup.
			Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
	        mSocket = (BluetoothSocket) m.invoke(mDevice, 1);
	        mSocket.connect();
		} catch (IOException e) {
			if(DEBUG) {
				Log.e(getClass().getSimpleName(), "Error opening secure socket with reflection", e);
			}
			// If this fallback fails too, the first error is thrown.
			closeFailedSocket();
			try {
				Method m = mDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
		        mSocket = (BluetoothSocket) m.invoke(mDevice, 1);
		        mSocket.connect();
			} catch (Exception e1) {
				if(DEBUG) {
					Log.e(getClass().getSimpleName(), "Error opening insecure socket with reflection", e);
				}
				// This wraps e, the reflective secure error, which connect then throws.
				throw new Exception(e);
			}
		}
	}
	
	/**
	 * Falls back from the secure socket found through the service record to the reflective secure
	 * socket on channel 1.
	 */
	private void connectSecure() throws Exception {
		try{
			mSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
			mSocket.connect();
		} catch (IOException e) {
			if(DEBUG) {
				Log.e(getClass().getSimpleName(), "Error opening secure socket", e);
			}
			try {
				Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
		        mSocket = (BluetoothSocket) m.invoke(mDevice, 1);
		        mSocket.connect();
			} catch (Exception e1) {
				if(DEBUG) {
					Log.e(getClass().getSimpleName(), "Error opening secure socket with reflection", e);
				}
				// The thrown Exception wraps e, the record-based error.
				throw new Exception(e);
			}
		}
	}
	
	/**
	 * Falls back from the insecure socket found through the service record to the reflective
	 * insecure socket on channel 1.
	 */
	private void connectInsecure() throws Exception {
		try{
			mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
			mSocket.connect();
		} catch (IOException e) {
			if(DEBUG) {
				Log.e(getClass().getSimpleName(), "Error opening insecure socket", e);
			}
			try {
				Method m = mDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
		        mSocket = (BluetoothSocket) m.invoke(mDevice, 1);
		        mSocket.connect();
			} catch (Exception e1) {
				if(DEBUG) {
					Log.e(getClass().getSimpleName(), "Error opening insecure socket with reflection", e);
				}
				throw new Exception(e);
			}
		}
	}
	
	/**
	 * Null until some attempt has created a socket.
	 */
	public OutputStream getOutputStream() throws IOException {
		if(mSocket !=  null) {
			return mSocket.getOutputStream();
		} else {
			return null;
		}
		
	}
	
	public InputStream getInputStream() throws IOException {
		if(mSocket !=  null) {
			return mSocket.getInputStream();
		} else {
			return null;
		}
	}
}
