/*
 * Keeps a Bluetooth link to a Libela scale using two background threads that share volatile flags.
 * The Listener thread opens the connection, splits the input into newline-terminated frames,
 * parses them into Weight objects and posts them to the receiver's Handler. The Sender thread
 * periodically writes the stored price back to the scale. The object lock guards connection setup
 * and teardown, lockWeight guards lastWeight, and lockRetainConnection is where both threads wait
 * while the receiver is gone but retainConnection is set. connect() must run before any traffic;
 * disconnect() stops both threads, closes the link and wakes any waiting thread.
 */
package eu.ralsaren.bluetooth.libela;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;

/**
 * This scale connects through bluetooth (Libela protocol) and display weight, total and price
 *
 */
public class LibelaScale implements IScale {
	/**
	 * Copied into BluetoothConnection only in the constructor, so it must be set before
	 * construction to affect that class; it also gates logDebug and logError.
	 */
	private static boolean DEBUG_MODE;

	private static final int PING_SLEEP_TIME = 150;
	/**
	 * While a frame is being read, the Listener sets slowPing to this value, so the Sender holds
	 * off for up to 5 × 150 ms = 750 ms before sending the price again.
	 */
	private static final int PING_SLOW_ITERATION = 5;
	private BluetoothConnection mConnection;
	/**
	 * The receiver can be cleared by the garbage collector; checkListening then stops both threads
	 * unless retainConnection is set.
	 */
	private volatile 	SoftReference<IScaleReceiver> mReceiver = new SoftReference<IScaleReceiver>(null);
	private 			SoftReference<Handler> mHandler = new SoftReference<Handler>(null);

	private Listener mBluetoothListener;
	private Sender mSender;
	private volatile boolean listening = false;
	private volatile int slowPing = 0;
	private volatile boolean retainConnection = false;
	private final Object lock = new Object();
	private final Object lockWeight = new Object();
	private final Object lockRetainConnection = new Object();
	/**
	 * Blocks a second connect() while the Listener is still connecting; the Listener or
	 * disconnect() clears it.
	 */
	private volatile boolean connecting = false;
	/**
	 * Holds the newest frame together with the price to send; the Sender sends only when this is
	 * non-null.
	 */
	private volatile Weight lastWeight;

	/**
	 * Create new scale
	 * @param address Scale Bluetooth address
	 * @param receiver Receiver 
	 */
	public LibelaScale(String address, IScaleReceiver receiver) {
		synchronized (lock) {
			mConnection = new BluetoothConnection(address);
			BluetoothConnection.DEBUG_MODE = DEBUG_MODE;

			mReceiver = new SoftReference<IScaleReceiver>(receiver);
			mHandler = new SoftReference<Handler>(receiver.getHandler());
		}
	}
	
	/**
	 * Scale address (bluetooth)
	 * @param address String (##:##:##:##:##:##)
	 */
	public void setAddress(String address) {
		mConnection.setAddress(address);
	}
	
	/**
	 * Scale address (bluetooth)
	 * @return String (##:##:##:##:##:##)
	 */
	public String getAddress() {
		return mConnection.getAddress();
	}
	
	/**
	 * Connect (asynchronously)
	 */
	@Override
	public synchronized void connect() {
		if (!connecting) {
			connecting = true;
	
			// Check all threads are killed and connection is disabled
			synchronized (lock) {
				// When already connected no new threads start, but connecting stays true until
				// disconnect() clears it.
				if (!isConnected()) {
					// We close resources
					mConnection.disconnect();
		
					// Start receiving data
					listening = true;
					// The real connect happens on the Listener thread, so this method returns
					// before the link is up.
					mBluetoothListener = new Listener();
					mBluetoothListener.start();
					// Start sending data
					mSender = new Sender();
					mSender.start();
				}
					
			}
		}
	}
	
	/**
	 * Disconnect 
	 */
	@Override
	public synchronized void disconnect() {
		synchronized (lock) {
			// Kill threads
			listening = false;
			connecting=false;
			if (mBluetoothListener != null) {
				mBluetoothListener.interrupt();
			}
			if (mSender != null) {
				mSender.interrupt();
			}
			
			// We close resources (last weight is kept because we keep sending price to scale)
			mConnection.disconnect();
			
			// Notify disconnection
			sendConnectStatus(mConnection.getStatus());
		}
		// Wakes threads waiting on the retain lock so they recheck listening and exit.
		synchronized (lockRetainConnection) {
			lockRetainConnection.notifyAll();
		}
	}
	
	/**
	 * True if connected
	 * @return Boolean
	 */
	@Override
	public boolean isConnected() {
		return mConnection.isConnected() && listening;
	}
	
	/**
	 * Posts so that statusChange runs on the handler's thread; the status is dropped if the
	 * handler has been collected.
	 */
	private void sendConnectStatus(final ConnectionStatus status) {
		if (mHandler.get() != null){
			mHandler.get().post(new Runnable() {
				
				@Override
				public void run() {
					if (mReceiver.get() != null) {
						mReceiver.get().statusChange(status);
					}
				}
			});
		}
	}

	/**
	 * Set price sent to scale
	 * @param totalPrice Price
	 * @throws IOException IO Exception
	 */
	@Override
	public void setPrice(int totalPrice) throws IOException {
		// Creates an empty Weight when no frame has arrived yet, so the price is kept until the
		// link exists.
		synchronized (lockWeight) {
			if (lastWeight == null) {
				lastWeight = new Weight();
			}
			lastWeight.price = totalPrice;
		}
		sendData();
	}
	
	private void sendData() throws IOException {
		if (isConnected()) {
			byte[] message = null;
			synchronized (lockWeight) {
				// Build price message to send to scale
				try {
					// The message is "98", the price as five digits, an XOR checksum character and
					// CRLF; for a price of 1250 that is "9801250" plus the checksum.
					message = lastWeight.toTransportPriceString().getBytes("US-ASCII");
				} catch (UnsupportedEncodingException e) {
					logError("Unsuported exception (should never happen)??", e);
				}
			}
			if (message != null) {
				// The write happens outside lockWeight, so a slow socket does not block
				// weightReceived.
				mConnection.getOutputStream().write(message);
			}
		}
	}
	
	private void weightReceived(Weight w) {
		synchronized (lockWeight) {
			if (lastWeight != null) {
				// Carries the price forward so that a new weight frame does not drop the price
				// still being sent.
				w.price = lastWeight.price;
			}
			lastWeight = w;
		}
		if (mHandler.get() != null && mReceiver.get() != null) {
			mHandler.get().post(new Runnable() {
				@Override
				public void run() {
					// Double check reference
					if (mReceiver.get() != null) {
						// Reads lastWeight when the Runnable runs, so the receiver gets the newest
						// value at that moment rather than w.
						mReceiver.get().weightReceived(lastWeight);
					}
				}
			});
		}
	}
	
	private class Listener extends Thread {
		@Override
		public void run() {
			// Connecting while holding lock makes disconnect() wait until this attempt finishes.
			synchronized (lock) {
				ConnectionStatus status = mConnection.connect();
				connecting = false;
				// On failure the status is reported and listening is cleared, so the Sender loop
				// ends too.
				if (status != ConnectionStatus.CONNECTED) {
					listening = false;
					mConnection.disconnect();
					sendConnectStatus(status);
					return;
				}
			}
			// Notify connected
			sendConnectStatus(ConnectionStatus.CONNECTED);
			
			byte[] buffer =  new byte[1024];
			// Goes up on each exception and down on each parsed frame; a net 12 failures ends the
			// connection.
			int errorCount = 0;
			// Counts bytes left over after a newline; they are moved to the start of the buffer
			// and used as the next read.
			int pending = 0;
			InputStream inputStream = mConnection.getInputStream();
			while(checkListening()) {
				logDebug("Listening...");
				synchronized (lockRetainConnection) {
					// Waits without reading until setReceiver or disconnect calls notifyAll.
					if (mReceiver.get()==null&&retainConnection) {
						try {
							lockRetainConnection.wait();
						} catch (InterruptedException e) {
							listening = false;
							break;
						}
					}
				}
                
				try {
					// Read data from scale
                    int bytes;
                    boolean eom = false;
                    long timeStamp = System.currentTimeMillis();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    while (!eom) {
                        // Read from the InputStream
                        bytes = pending > 0 ? pending : inputStream.read(buffer);
                        pending = 0;
                		// Tells the Sender a frame is in progress; it is reset to zero at the end
                		// of the loop.
                		slowPing = PING_SLOW_ITERATION;
                        logDebug("Bytes received: "+bytes);
                        
                        // Discard if timeout without EOF
                        if (System.currentTimeMillis() - timeStamp > 500 && stream.size() > 0) {
                        	// Discharge
                        	logDebug("Bytes discarded (timeout): "+stream.size());
                        	stream = new ByteArrayOutputStream();
                        }
                        timeStamp = System.currentTimeMillis();

                        // Add to stream and check EOF
                        for (int i=0;i<bytes;i++) {
                        	if (buffer[i] == '\n') {
                        		eom = true;
                        		stream.write(buffer, 0, i+1);
                        		// For example, 20 bytes with '\n' at index 15: 16 bytes are
                        		// written, pending becomes 4, and bytes 16 to 19 move to indexes 0
                        		// to 3.
                        		pending = bytes - i - 1;
                        		System.arraycopy(buffer, i+1, buffer, 0, pending);
                        		break;
                        	}
                        }
                        if (!eom) {
                        	stream.write(buffer, 0, bytes);
                        }
                    }
                    
                    // Parse data
                    String received = stream.toString("US-ASCII");
                    logDebug("Now read: "+received);
                    if (received.endsWith("\n")) {
                    	// indexOf(10) finds the first '\n', which ends the frame, so the whole
                    	// frame is kept.
                    	String forParsing = received.substring(0,received.indexOf(10)+1);
	                    // Unknown prefixes return null and are ignored without counting an error;
	                    // malformed digits throw and do count.
	                    Weight w = Weight.parseWeight(forParsing);
	                    if (w != null) {
	                    	// Good data
	                    	if (errorCount > 0) {
	                    		errorCount--;
	                    	}
	                    	
	                    	// Notify
	                    	weightReceived(w);
	                    }
                    }
				} catch (Exception e) {
					logError ("Errors in stream", e);
					errorCount++;
					if (errorCount > 11) {
						// Errors in stream
						sendConnectStatus(ConnectionStatus.ERRORS_IN_STREAM);
						listening = false;
					}
				}
				slowPing = 0;
			}
			logDebug("Stopping connection");
			// Closes the link, reports the status and wakes the Sender when listening ends for any
			// reason.
			disconnect();
		}
	}

	private class Sender extends Thread {
		@Override
		public void run() {
			super.run();
			logDebug("Pinging...");
			while(checkListening()) {
				synchronized (lockRetainConnection) {
					if (mReceiver.get()==null&&retainConnection) {
						try {
							lockRetainConnection.wait();
						} catch (InterruptedException e) {
							listening = false;
							break;
						}
					}
				}
				try {
					// Sends only when no frame is being read; otherwise it counts down slowPing
					// once per 150 ms.
					if (lastWeight != null && slowPing <= 0) {
						sendData();
					} else {
						if (slowPing > 0) {
							slowPing--;
						}
					}
					sleep(PING_SLEEP_TIME);
				} catch (IOException e) {
					logError("Exception pinging scale", e);
					// A failed write ends both loops, because the Listener also checks listening.
					listening = false;
				} catch (InterruptedException e) {
					listening = false;
				}
			}
			logDebug("Stopping ping");
		}
	}
	
	private void logDebug(String msg) {
		if (DEBUG_MODE) {
			Log.d(this.getClass().getSimpleName(), msg);
		}
	}
	
	private void logError(String msg, Throwable e) {
		if (DEBUG_MODE) {
			Log.e(this.getClass().getSimpleName(), msg, e);
		}
	}
	
	private boolean checkListening() {
		if (!retainConnection) {
			// When retention is off, a collected receiver clears listening for good.
			listening = listening && mReceiver.get() != null;
		}
		return listening;
	}

	@Override
	public void setRetainConnection(boolean retain) {
		// Does not wake waiting threads; setReceiver or disconnect does that.
		retainConnection = retain;
	}

	@Override
	public void setReceiver(IScaleReceiver receiver, Handler handler) {
		mReceiver = new SoftReference<IScaleReceiver>(receiver);
		mHandler = new SoftReference<Handler>(handler);
		synchronized (lockRetainConnection) {
			// Releases threads that were waiting for a new receiver.
			lockRetainConnection.notifyAll();
		}
	}

	@Override
	public String getName() {
		if (mConnection != null) {
			return mConnection.getDeviceName();
		}
		return null;
	}
}
