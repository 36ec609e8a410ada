/*
 * Holds one shared Bluetooth link to a fiscal printer. setAddress stores a checked device address,
 * and connect opens a socket to it through BluetoothConnector, waits for the socket to report a
 * connection, and wraps its streams in the MirivoPrinter that getPrinter hands out. The connected
 * flag is the shared state: connect returns at once while it is set, and disconnect closes the
 * printer and socket only while it is set. Calls must go setAddress, then connect, then
 * getPrinter; getPrinter returns null until a connect has succeeded.
 */
package app.fiscal3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import app.mirivo.MirivoPrinter;
import app.printer7.BluetoothConnector;
import app.printer7.BluetoothUnsupportedException;

import java.io.IOException;

public class BluetoothConnection {

    /**
     * Shared instance, created by the first getInstance call and returned by every later one.
     */
    private static BluetoothConnection instance;

    private BluetoothSocket socket;
    private MirivoPrinter printer;
    private String address;
    private boolean connected = false;

    public static BluetoothConnection getInstance() {
        if (instance == null) {
            instance = new BluetoothConnection();
        }
        return instance;
    }

    public void setAddress(String address) throws InvalidAddressException {
        if (address != null && !BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new InvalidAddressException("Invalid bluetooth address");
        }
        // An open link to the previous device is closed before the address changes, so the flag
        // and socket never belong to a different device than the stored address. A null address is
        // accepted here and only clears the target.
        disconnect();
        this.address = address;
    }

    public boolean connect() throws IOException, BluetoothDisabledException,
            InvalidAddressException, BluetoothUnsupportedException {
        if (isConnected()) {
            return true;
        }
        connected = false;
        // A null or badly formatted address fails Android's format check, so connect throws
        // instead of trying to open a socket.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new InvalidAddressException("Invalid bluetooth address");
        }
        BluetoothConnector bluetoothConnector = new BluetoothConnector();
        if (!bluetoothConnector.isBluetoothEnabled()) {
            throw new BluetoothDisabledException("Bluetooth disabled");
        }
        bluetoothConnector.releaseRadio();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btDevice = btAdapter.getRemoteDevice(address);
        socket = bluetoothConnector.createConnectedSocket(btDevice);
        // wait up to about one second for the socket to report a connection
        int attempts = 10;
        while (!socket.isConnected() && attempts-- > 0) {
            SystemClock.sleep(100);
        }
        if (socket.isConnected()) {
            // MirivoPrinter keeps one instance per process, and disconnect closes it, which clears
            // that instance, so the next successful connect binds a printer to the new socket's
            // streams.
            printer = MirivoPrinter.getInstance(socket.getInputStream(), socket.getOutputStream());
            connected = true;
        } else {
            // When no connection shows up in time, the socket is closed, a close failure is
            // ignored, and connect returns false with the printer field unchanged.
            try {
                socket.close();
            } catch (IOException e) {}
        }
        return connected;
    }

    public void disconnect() {
        // After a failed connect the flag is false, so nothing is closed again here.
        if (connected) {
            connected = false;
            printer.close();
            try {
                socket.close();
            } catch (IOException e) {}
        }
    }

    public String getAddress() {
        return address;
    }

    public MirivoPrinter getPrinter() {
        return printer;
    }

    public boolean isConnected() {
        return connected;
    }
}
