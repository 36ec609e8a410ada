/*
 * Owns one Bluetooth connection to a device given by its address and exposes that connection's
 * streams. connect first tears down any earlier connection. It then checks, in order, that an
 * adapter exists, that it is enabled and that the address is valid, opens the socket through
 * BluetoothSocketConnector and fetches both streams. Each failure stops at that step and records a
 * ConnectionState. state stays null until the first connect or disconnect, and isConnected looks
 * at the held objects, not at state.
 */
package bluetooth.scale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScaleConnection  {

    public static boolean debugEnabled = false;

    private BluetoothDevice device;
    /**
     * Taken once at construction. It is null on devices without Bluetooth, which connectInternal
     * reports as NO_BLUETOOTH_ADAPTER.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ConnectionState     state;
    private String              address;

    private InputStream         inputStream;
    private OutputStream        outputStream;
    private BluetoothSocketConnector   socketConnector;

    public ScaleConnection(String address) {
        this.address = address;
    }

    /**
     * Marks the connection DISCONNECTED before closing anything. The first IOException skips the
     * remaining closes, and the fields after it keep their values.
     */
    private void closeStreams() {
        state = ConnectionState.DISCONNECTED;

        try {

            if(inputStream  != null) { inputStream.close();                inputStream = null;      }
            if(outputStream != null) { outputStream.close();               outputStream = null;     }
            if(socketConnector != null) { socketConnector.close();  socketConnector= null; }

        } catch (IOException e) {
            logError("Exception closing stream or socket", e);
        }
    }

    private void logDebug(String message) {
        if (debugEnabled) {
            Log.d(ScaleConnection.class.getSimpleName(),  message);
        }
    }

    private void logError(String message, Throwable t) {
        if (debugEnabled) {
            Log.e(ScaleConnection.class.getSimpleName(),  message, t);
        }
    }

    private ConnectionState connectInternal() {

        if(adapter == null) {
            logDebug("Bluetooth adapter not found");
            state = ConnectionState.NO_BLUETOOTH_ADAPTER;
            return state;
        }

        if(!adapter.isEnabled()) {
            logDebug("Bluetooth not enabled");
            state = ConnectionState.BLUETOOTH_NOT_ENABLED;
            return state;
        }

        if(!adapter.checkBluetoothAddress(address)) {
            logDebug("Bluetooth address not valid");
            state = ConnectionState.INVALID_BLUETOOTH_ADDRESS;
            return state;
        }

        adapter.cancelDiscovery();

        device           = adapter.getRemoteDevice(address);
        socketConnector  = new BluetoothSocketConnector(device);
        // Sets the static flag shared by every BluetoothSocketConnector, not just this one.
        socketConnector.debugEnabled = debugEnabled;

        // A failed socket connect leaves socketConnector set but both streams null, so isConnected
        // still returns false.
        try {
            socketConnector.connect();
        } catch (Exception e) {
            logError("Error opening socket", e);
            state = ConnectionState.SOCKET_CONNECTION_FAILED;
            return state;
        }

        try {
            outputStream = socketConnector.getOutputStream();
            inputStream  = socketConnector.getInputStream ();
        } catch (IOException e) {
            logError("Error geting stream", e);
            state = ConnectionState.ERROR_OPENING_STREAM;
            return state;
        }

        state = ConnectionState.CONNECTED;
        return state;
    }

    /**
     * Always disconnects first, so calling connect on a live connection drops it and reconnects
     * from scratch.
     */
    public ConnectionState connect() {
        disconnect();
        return connectInternal();
    }

    public void disconnect() {
        closeStreams();
    }

    public String getDeviceName() {
        if(device != null) {
            return device.getName();
        }

        return null;
    }

    public InputStream getInputStream () {
        return inputStream;
    }

    public OutputStream getOutputStream () {
        return outputStream;
    }

    public ConnectionState getState() { return state; }

    /**
     * True only after both streams were obtained. It does not consult state or probe the link.
     */
    public boolean isConnected() {
        return socketConnector != null && outputStream != null && inputStream != null;
    }

}
