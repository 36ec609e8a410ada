package hardware.scale;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;

/**
 * A scale device connected through a Bluetooth device
 * 
 */
public class BluetoothScale implements ScaleDevice {

	/**
	 * Repeats the last weight to the scale every 150 ms. The reader sets idleTicks to 5 on each
	 * chunk and back to 0 after each line, so pinging holds off for up to 5 ticks while a line is
	 * arriving.
	 */
	private class PingThread extends Thread {
		@Override
		public void run() {
			super.run();
			logDebug("Pinging...");

			while (shouldRun()) {
				synchronized (waitLock) {
					if (listenerRef.get() == null && paused)
						try {
							waitLock.wait();
						} catch (InterruptedException e) {
							connected = false;
							break;
						}
				}
				try {
					// Nothing is sent before the first reading or sendWeight.
					if ((lastReading != null) && (idleTicks <= 0)) {
						sendRequest();
					} else if (idleTicks > 0)
						idleTicks--;
					Thread.sleep(150);
				} catch (IOException e) {
					logError("Exception pinging scale", e);
					connected = false;
				} catch (InterruptedException e) {
					connected = false;
				}
			}
			logDebug("Stopping ping");
		}
	}

	private class ReaderThread extends Thread {
		@Override
		public void run() {
			ConnectionState state;

			// Trying to connect, locked by attempts to reconnect after disconnections
			synchronized (connectLock) {
				// connect() holds connectLock while starting this thread, so connecting waits
				// until it returns. Clearing connectRequested lets a later connect() run again,
				// whatever the outcome.
				state = connector.connect();
				connectRequested = false;
				if (state != ConnectionState.CONNECTED) {
					connected = false;
					connector.close();
					notifyState(state);
					return;
				}
			}
			notifyState(state);

			byte[] buf = new byte[1024];
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			InputStream inputStream = connector.getInputStream();
			String protRead = null;
			int errors = 0;

			while (readerThread == this && shouldRun()) {
				logDebug("Listening...");

				// Wait while paused and no listener reference is set
				synchronized (waitLock) {
					if (listenerRef.get() == null && paused)
						try {
							waitLock.wait();
						} catch (InterruptedException e) {
							connected = false;
							break;
						}
				}

				try {

					// Read reading commands until we receive a full command string
					long time = System.currentTimeMillis();
					ByteArrayOutputStream baos = rest;
					rest = new ByteArrayOutputStream();
					boolean endReached = false;
					while (!endReached) {
						int bytes = inputStream.read(buf);
						idleTicks = 5;
						logDebug("Bytes received: " + bytes);

						// A gap of more than 500 ms since the previous read drops the partial
						// line, so a stale fragment does not prefix the next command.
						if (System.currentTimeMillis() - time > 500 && baos.size() > 0) {
							logDebug("Bytes discarded (timeout): " + baos.size());
							baos = new ByteArrayOutputStream();
						}
						time = System.currentTimeMillis();

						// Bytes after the first '\n' in a chunk are kept for the next line.
						for (int i = 0; i < bytes; i++) {
							if (buf[i] == '\n') {
								baos.write(buf, 0, i + 1);
								rest.write(buf, i + 1, bytes - i - 1);
								endReached = true;
								break;
							}
						}
						if (!endReached)
							baos.write(buf, 0, bytes);
					}

					// Get a String version of the read command
					protRead = baos.toString("US-ASCII");
					logDebug("Now read: " + protRead);

					// Parse the reading only when a complete line was received
					if (protRead.endsWith("\n")) {
						String recv = protRead.substring(0, protRead.indexOf('\n') + 1);

						// Unrecognised commands are ignored
						ScaleReading reading = ScaleReading.parse(recv);
						if (reading != null) {
							// Good readings decrement errors and exceptions increment it; with no
							// good reading in between, the twelfth exception reports
							// ERRORS_IN_STREAM and ends the loop.
							if (errors > 0)
								errors--;
							updateReading(reading);
						}
					}

				} catch (Exception e) {
					logError("Errors in stream", e);
					if (errors > 10) {
						notifyState(ConnectionState.ERRORS_IN_STREAM);
						connected = false;
					}
					errors++;
				}
				idleTicks = 0;
			}

			logDebug("Stopping connection");
			// Ending the reader runs disconnect, which also interrupts the ping thread, unless a
			// newer reader has taken over.
			if (readerThread == this)
				disconnect();
		}
	}
	
	/**
	 * Controls logging into LogCat. The boolean flag registers if debugging is enabled and logging
	 * is done either into Log.d or Log.e
	 */
	static private boolean debugEnabled = false;
	
	private BluetoothConnector connector;
	private volatile ScaleReading lastReading;

	private volatile SoftReference<ScaleListener> listenerRef = new SoftReference<ScaleListener>(
			null);

	private SoftReference<Handler> handlerRef = new SoftReference<Handler>(null);
	private volatile boolean connected = false;
	private volatile ReaderThread readerThread;
	private PingThread pingThread;
	private volatile int idleTicks = 0;
	private volatile boolean paused = false;

	private final Object connectLock = new Object(), writeLock = new Object(), waitLock = new Object();

	private volatile boolean connectRequested = false;

	/**
	 * A scalle that is connected through a Bluetooth Device
	 * 
	 * @param address bluetooth address of the scale
	 * @param listener listener receiving scale events
	 */
	public BluetoothScale(String address, ScaleListener listener) {

		synchronized (connectLock) {
			this.connector = new BluetoothConnector(address);
			BluetoothConnector.debugEnabled = debugEnabled;
			this.listenerRef = new SoftReference<ScaleListener>(listener);
			this.handlerRef = new SoftReference<Handler>(listener.getHandler());
		}
	}

	/**
	 * While not paused, a listener collected by the GC stops both threads; while paused they wait
	 * for a listener.
	 */
	private boolean shouldRun() {
		if (!paused)
			connected = connected && (listenerRef.get() != null);
		return connected;
	}

	private void logDebug(String message) {
		if (debugEnabled)
			Log.d(getClass().getSimpleName(), message);
	}

	private void logError(String message, Throwable e) {
		if (debugEnabled)
			Log.e(getClass().getSimpleName(), message, e);
	}

	private void notifyState(final ConnectionState state) {
		if (handlerRef.get() != null) {
			// The listener is read when the Runnable runs, so a listener set in between receives
			// the event.
			handlerRef.get().post(new Runnable() {
				@Override
				public void run() {
					if (listenerRef.get() != null)
						listenerRef.get().onStateChanged(state);
				}
			});
		}
	}

	private void sendRequest() throws IOException {
		if (this.isConnected()) {
			byte[] data = null;
			synchronized (writeLock) {
				try {
					String request = lastReading.format();
					if (request != null)
						data = request.getBytes("US-ASCII");
				} catch (UnsupportedEncodingException e) {
					logError("Unsuported exception (should never happen)??", e);
				}
			}
			OutputStream out = connector.getOutputStream();
			if (data != null && out != null) {
				out.write(data);
			}
		}
	}

	private void updateReading(ScaleReading reading) {
		synchronized (writeLock) {
			if (lastReading != null) {
				// Keeps the weight set by sendWeight so the ping goes on sending it after each new
				// reading.
				reading.weight = lastReading.weight;
			}
			lastReading = reading;
		}
		if (handlerRef.get() != null && listenerRef.get() != null) {
			// lastReading is read at run time, so a newer reading may be delivered in place of
			// this one.
			handlerRef.get().post(new Runnable() {
				@Override
				public void run() {
					if (listenerRef.get() != null)
						listenerRef.get().onReading(lastReading);
				}
			});

		}
	}

	@Override
	public void sendWeight(int weight) throws IOException {
		synchronized (writeLock) {
			if (lastReading == null)
				lastReading = new ScaleReading();
			lastReading.weight = weight;
		}
		// Sent at once; the ping thread repeats it afterwards.
		sendRequest();
	}

	@Override
	public void setPaused(boolean paused) {
		this.paused = paused;
		synchronized (waitLock) {
			waitLock.notifyAll();
		}
	}

	/**
	 * Sets a reference to ScaleListener: will be soft-referenced so the listener will be collected
	 * by GC if needed.
	 */
	@Override
	public void setListener(ScaleListener listener, Handler forHandler) {
		this.listenerRef = new SoftReference<ScaleListener>(listener);
		this.handlerRef = new SoftReference<Handler>(forHandler);
		synchronized (waitLock) {
			// Wakes threads waiting on waitLock so they see the new listener.
			waitLock.notifyAll();
		}
	}

	@Override
	public synchronized void connect() {
		// Repeated calls return until the reader thread has made its attempt or disconnect clears
		// the flag.
		if (connectRequested)
			return;
		connectRequested = true;
		synchronized (connectLock) {
			// Avoiding a not needed reconnection
			if (!isConnected()) {
				// Closing first drops any socket left from an earlier attempt.
				connector.close();
				connected = true;
				readerThread = new ReaderThread();
				readerThread.start();
				pingThread = new PingThread();
				pingThread.start();
			}
		}
	}

	@Override
	public synchronized void disconnect() {
		// Interrupt all threads if in waiting state
		synchronized (connectLock) {
			connected = false;
			connectRequested = false;

			// Interrupting ends sleep and wait calls in both threads; connected being false ends
			// their loops.
			if (readerThread != null)
				readerThread.interrupt();
			if (pingThread != null)
				pingThread.interrupt();

			// Closing connector
			connector.close();

			// Notifying disconnected state to last listener if any is registered
			ConnectionState state = connector.getState();
			notifyState(state);
		}
		// Notify any thread waiting to stop listening
		synchronized (waitLock) {
			// Waiters are woken outside connectLock.
			waitLock.notifyAll();
		}

	}

	@Override
	public String getName() {
		if (connector != null)
			return connector.getDeviceName();
		else
			return null;
	}

	@Override
	public boolean isConnected() {
		return this.connector.isConnected() && connected;
	}

}
