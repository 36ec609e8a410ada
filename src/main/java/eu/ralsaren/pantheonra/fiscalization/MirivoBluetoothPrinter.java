/*
 * Holds one process-wide Bluetooth link to a Mirivo printer and wraps the socket streams in a
 * datecsprinter Printer. changeAddress validates and stores the target and drops any open link.
 * connect then opens the socket on a worker thread that retries and signals through a shared lock,
 * while the caller waits and maps any failure the worker recorded to a typed exception. The
 * connected flag, socket and printer are shared between caller and worker, and disconnect closes
 * both.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import eu.ralsaren.datecsprinter.Printer;
import eu.ralsaren.posprinting.BluetoothUtils;
import eu.ralsaren.posprinting.NoBluetoothException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single Bluetooth link to a Mirivo printer. The socket is opened on a worker thread, and the
 * caller blocks for at most 10 seconds.
 */
public class MirivoBluetoothPrinter {

	private static MirivoBluetoothPrinter instance;

	/**
	 * Created on first call and then reused, so every caller shares one address and connection
	 * state.
	 */
	public static MirivoBluetoothPrinter getInstance() {
		if (instance == null){
			instance = new MirivoBluetoothPrinter();
		}
		return instance;
	}

	private boolean connected = false;

	private BluetoothSocket socket;

	private eu.ralsaren.datecsprinter.Printer mirivoPrinter;

	public boolean isConnected() {
		return connected;
	}

	@SuppressWarnings("FieldCanBeLocal")
	private String address;

	/**
	 * A null address passes this check and is stored, but connect then rejects it, because
	 * checkBluetoothAddress returns false for null.
	 */
	public void changeAddress(final String address) throws BluetoothInvalidAddressException {
		if (address != null && !BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new BluetoothInvalidAddressException("Invalid bluetooth address");
		}
		this.disconnect();
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public boolean connect() throws NoBluetoothException, BluetoothDisabledException, BluetoothInvalidAddressException,
	                                IOException {
		// Returns early without probing the socket, so a dropped link is still reported as
		// connected until disconnect runs.
		if (isConnected())
			return true;
		connected = false;

		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new BluetoothInvalidAddressException("Invalid bluetooth address");
		}

		// The caller holds this lock from before start() until wait() releases it. The worker
		// needs the lock to notify, so its notify cannot fire before the caller is waiting.
		final Object lock = new Object();
		final AtomicReference<Exception> exceptionRef = new AtomicReference<>();

		Thread connectThread = createConnectionThread(lock, exceptionRef);

		synchronized (lock) {
			connectThread.start();
			waitForConnection(lock);
			// Still under the lock, so a worker that finishes late cannot set connected between
			// this check and the interrupt.
			checkConnectionTimeout(connectThread);
		}
		// Reached only when no timeout was thrown; it rethrows whatever failure the worker stored.
		handleConnectionException(exceptionRef);

		return connected;
	}

	private Thread createConnectionThread(final Object lock,
	                                      final AtomicReference<Exception> exceptionRef) {
		final BluetoothUtils utils = new BluetoothUtils();

		return new Thread(() -> {
			try {
				try {
					if (!utils.checkIsBluetoothEnabled()) {
						throw new BluetoothDisabledException("Bluetooth disabled");
					}

					utils.freeBTRadio();

					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
					// Closes the socket left by an earlier connect before the field is reused.
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException ignored) {
						}
						socket = null;
					}

					int maxRetries = 3;
					int attempt = 0;

					// Makes up to three attempts. After an IOException it frees the radio and
					// sleeps one second, while a null or unconnected socket is retried at once. An
					// interrupt during the sleep ends the worker through the catch below.
					while (attempt < maxRetries) {
						try {
							socket = utils.getSocketConnected(device);

							if (socket != null && socket.isConnected()) {
								break;
							}
						} catch (IOException e) {
							utils.freeBTRadio();
							Thread.sleep(1000);
						}
						attempt++;
					}

					if (socket == null || !socket.isConnected()) {
						throw new IOException("Failed to connect to Bluetooth device after retries");
					}

					synchronized (lock) {
						// Set by checkConnectionTimeout after the caller gave up, so a late
						// success closes its socket instead of publishing a printer nobody waits
						// for.
						if (Thread.currentThread().isInterrupted()) {
							socket.close();
							throw new IOException("Bluetooth connection timeout");
						}
						mirivoPrinter = eu.ralsaren.datecsprinter.Printer.getInstance(socket.getInputStream(), socket
								.getOutputStream());

						connected = true;
					}

				} catch (Exception e) {
					// Failures are stored for the caller rather than thrown on this thread, where
					// no one would see them.
					exceptionRef.set(e);
				}
			} finally {
				synchronized (lock) {
					// Runs on success and failure alike, so the caller never waits the full
					// timeout after the worker has finished.
					lock.notify();
				}
			}
		});
	}

	private void waitForConnection(final Object lock) throws IOException {
		synchronized (lock) {
			try {
				// Returns on the worker's notify or after 10000 ms, whichever comes first.
				lock.wait(10000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that wait() cleared, so callers higher up can still
				// see it.
				Thread.currentThread().interrupt();
				throw new IOException("Connection interrupted", e);
			}
		}
	}

	private void checkConnectionTimeout(final Thread connectThread) throws IOException {
		// Alive and not connected means the wait timed out. A worker that already failed has
		// ended, so its stored exception is thrown later instead.
		if (connectThread.isAlive() && !connected) {
			connectThread.interrupt();
			throw new IOException("Bluetooth connection timeout");
		}
	}

	private void handleConnectionException(final AtomicReference<Exception> exceptionRef)
			throws BluetoothDisabledException, NoBluetoothException, IOException {
		Exception threadException = exceptionRef.get();

		if (threadException != null) {
			// BluetoothDisabledException, IOException and NoBluetoothException pass through
			// unchanged. Anything else, such as an InterruptedException from the retry sleep, is
			// wrapped in an IOException.
			if (threadException instanceof BluetoothDisabledException) {
				throw (BluetoothDisabledException) threadException;
			} else if (threadException instanceof IOException) {
				throw (IOException) threadException;
			}
			else if (threadException instanceof NoBluetoothException) {
				throw (NoBluetoothException) threadException;
			}
			else {
				throw new IOException("Bluetooth connection failed", threadException);
			}
		}
	}


	public void disconnect() {
		// Does nothing unless connected. The socket and mirivoPrinter fields keep their references
		// after closing.
		if (connected) {
			mirivoPrinter.disconnect();
			try {
				socket.close();
			} catch (IOException ignored) {

			}
			connected = false;
		}
	}

	/**
	 * Null until the first successful connect.
	 */
	public Printer getMirivoPrinter() {
		return mirivoPrinter;
	}

}
