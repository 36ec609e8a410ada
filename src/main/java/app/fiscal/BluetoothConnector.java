/*
 * Keeps one shared Bluetooth link to a printer and opens it on a worker thread, so the caller
 * waits at most 10 s. connect checks the stored address, starts a thread running connectSocket and
 * joins it. Then, under the per-call sync lock, it either interrupts a still-running, unconnected
 * worker as a timeout or rethrows the error the worker left in errorReference. The worker sets
 * connection and connected only inside that lock and only when not interrupted, so a success that
 * comes after a timeout closes its socket instead. setAddress and disconnect drop any open
 * connection.
 */
package app.fiscal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import eu.ralsaren.datecsprinter.Printer;
import eu.ralsaren.posprinting.BluetoothUtils;
import eu.ralsaren.posprinting.NoBluetoothException;

public class BluetoothConnector {
    private static BluetoothConnector instance = null;
    private boolean connected = false;
    private Printer connection;
    private String address;
    private BluetoothSocket socket;

    public static BluetoothConnector getInstance() {
        if (instance == null)
            instance = new BluetoothConnector();
        return instance;
    }

    /**
     * A null address passes this check and is stored; connect then rejects it, since
     * checkBluetoothAddress returns false for null.
     */
    public void setAddress(String address) throws InvalidBluetoothAddressException {
        if (address != null && !BluetoothAdapter.checkBluetoothAddress(address))
            throw new InvalidBluetoothAddressException("Invalid bluetooth address");
        // Runs even when the address is unchanged, so setting the address always forces a fresh
        // connect.
        disconnect();
        this.address = address;
    }

    public boolean connect() throws BluetoothDisabledException, InvalidBluetoothAddressException, NoBluetoothException, IOException {
        if (isConnected()) {
            return true;
        }
        connected = false;
        if (!BluetoothAdapter.checkBluetoothAddress(address))
            throw new InvalidBluetoothAddressException("Invalid bluetooth address");
        // A fresh lock for each call, shared only with this call's worker.
        final Object sync = new Object();
        final AtomicReference<Exception> errorReference = new AtomicReference<>();
        Thread connectThread = createConnectThread(sync, errorReference);
        connectThread.start();
        waitForConnect(connectThread);
        // A thread still running and not yet connected after the wait is interrupted and reported
        // as a timeout.
        synchronized (sync) {
            abortIfAlive(connectThread);
        }
        rethrowConnectError(errorReference);
        return connected;
    }

    private void abortIfAlive(Thread thread) throws IOException {
        // A live thread with connected already set has finished its work under the lock and is
        // only leaving finally, so it is not a timeout.
        if (thread.isAlive() && !connected) {
            thread.interrupt();
            throw new IOException("Bluetooth connection timeout");
        }
    }

    private Thread createConnectThread(final Object sync, AtomicReference<Exception> errorReference) {
        BluetoothUtils bluetooth = new BluetoothUtils();
        return new Thread(() -> connectSocket(bluetooth, errorReference, sync));
    }

    /**
     * Up to 3 socket attempts; only an IOException calls bluetooth.freeBTRadio() again and pauses 1 s before
     * the next try.
     */
    private void connectSocket(BluetoothUtils bluetooth, AtomicReference errorReference, Object sync) {
        try {
            if (!bluetooth.checkIsBluetoothEnabled()) {
                throw new BluetoothDisabledException("Bluetooth disabled");
            }
            bluetooth.freeBTRadio();
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
            }
            boolean connectedSocket = false;
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    socket = bluetooth.getSocketConnected(device);
                    // A null or unconnected socket returned without an exception goes straight to
                    // the next attempt, with no radio reset and no pause.
                    if (socket != null && socket.isConnected()) {
                        connectedSocket = true;
                        break;
                    }
                } catch (IOException ignored) {
                    bluetooth.freeBTRadio();
                    // An interrupt during this sleep throws InterruptedException, which the outer
                    // catch stores as the error.
                    Thread.sleep(1000);
                }
            }
            if (!connectedSocket || socket == null || !socket.isConnected()) {
                throw new IOException("Failed to connect to Bluetooth device after retries");
            }
            synchronized (sync) {
                // A caller that already reported a timeout has interrupted this thread.
                if (Thread.currentThread().isInterrupted()) {
                    socket.close();
                    throw new IOException("Bluetooth connection timeout");
                }
                // Setting connection and connected together under sync means connect's timeout
                // check sees both or neither.
                connection = Printer.getInstance(socket.getInputStream(), socket.getOutputStream());
                connected = true;
            }
        } catch (Exception e) {
            errorReference.set(e);
        } finally {
            // Notifies in finally, on success and on every failure; the caller joins the thread.
            synchronized (sync) {
                sync.notify();
            }
        }
    }

    private void waitForConnect(final Thread thread) throws IOException {
        // Joined, so a thread that ends in time is never taken for a timeout, however soon it ends.
        try {
            thread.join(10000);
        } catch (InterruptedException e) {
            // Restores the calling thread's interrupt flag before turning the interrupt into an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Connection interrupted", e);
        }
    }

    /**
     * The three declared types are rethrown as they are. Any other Exception, such as an
     * InterruptedException from the retry pause, is wrapped in a new IOException.
     */
    private void rethrowConnectError(AtomicReference<Exception> errorReference) throws BluetoothDisabledException, NoBluetoothException, IOException {
        Exception error = errorReference.get();
        if (error == null) {
            return;
        }
        if (error instanceof BluetoothDisabledException) {
            throw (BluetoothDisabledException) error;
        } else if (error instanceof IOException) {
            throw (IOException) error;
        } else if (error instanceof NoBluetoothException) {
            throw (NoBluetoothException) error;
        } else {
            throw new IOException("Bluetooth connection failed", error);
        }
    }

    public void disconnect() {
        // Does nothing unless connected; closes the printer link before the socket and leaves both
        // fields set.
        if (connected) {
            connection.disconnect();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            connected = false;
        }
    }

    public String getAddress() {
        return address;
    }

    public Printer getConnection() {
        return connection;
    }

    public boolean isConnected() {
        return connected;
    }
}
