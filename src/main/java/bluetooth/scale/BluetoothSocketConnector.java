/*
 * Opens an RFCOMM socket to one Bluetooth device on a fixed service UUID, trying several ways in
 * turn. connect first tries a secure socket and then an insecure one. If both fail, it falls back
 * to the hidden createRfcommSocket methods on channel 1, called by reflection. Each attempt closes
 * the previous socket before replacing it. The socket field keeps the last socket tried, which the
 * stream getters and close then use.
 */
package bluetooth.scale;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothSocketConnector {

    /**
     * Static and shared by every instance; ScaleConnection writes its own flag into it before each
     * connect.
     */
    public static boolean debugEnabled = false;

    private final UUID          serviceUuid                    = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket     socket;
    private BluetoothDevice     device;

    /**
     * Tries a secure socket, then an insecure one on the same UUID. It throws only when both fail.
     */
    private void connectSecure() throws Exception {

        try{
            socket = device.createRfcommSocketToServiceRecord(serviceUuid);
            socket.connect();
        } catch (IOException e){

            if(debugEnabled) {
                Log.e(BluetoothSocketConnector.class.getSimpleName(), "Error opening secure socket", e);
            }

            try{
                // Closes the failed secure socket before the field is overwritten, so that socket
                // is not left behind open.
                closeSocketQuietly();
                socket = device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
                socket.connect();
            } catch (Exception ex) {

                if(debugEnabled) {
                    Log.e(BluetoothSocketConnector.class.getSimpleName(), "Error opening insecure socket", e);
                }

                // Wraps the first, secure failure rather than the insecure one, so connect sees a
                // plain Exception and moves on to the reflective path.
                throw new Exception(e);
            }
        }
    }

    /**
     * Falls back to the hidden createRfcommSocket methods on channel 1. If the insecure one fails
     * too, it throws the first error.
     */
    private void connectReflective() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, IOException {
        // Only an IOException from connect triggers the insecure retry. A missing method or an
        // invocation error in the first attempt propagates straight to the caller.
        try {
            Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            // Closes whatever socket the earlier attempts left in the field before the reflective
            // socket replaces it.
            closeSocketQuietly();
            socket = (BluetoothSocket) m.invoke(device, 1);
            socket.connect();
        } catch(IOException e){

            if(debugEnabled) {
                Log.e(BluetoothSocketConnector.class.getSimpleName(), "Error opening secure socket with reflection", e);
            }

            try {
                Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});

                closeSocketQuietly();
                socket = (BluetoothSocket) m.invoke(device, 1);
                socket.connect();
            } catch (Exception ex){
                if(debugEnabled) {
                    Log.e(BluetoothSocketConnector.class.getSimpleName(), "Error opening insecure socket with reflection", e);
                }
                throw e;
            }

        }
    }

    public BluetoothSocketConnector(BluetoothDevice device){
        this.device = device;
    }

    private void closeSocketQuietly() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Closes both streams before the socket. An IOException from either stream propagates before
     * the socket itself is closed. It does nothing when no socket was ever created.
     */
    public void close() throws IOException {
        if(socket != null){
            socket.getInputStream ().close();
            socket.getOutputStream().close();
            socket                 .close();
        }
    }

    /**
     * Any exception from connectSecure, including its wrapped failures, sends control to the
     * reflective path. Exceptions from that path reach the caller, and the returned socket is the
     * one from the attempt that succeeded.
     */
    public BluetoothSocket connect() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, IOException {
        try{
            connectSecure();
        }catch(Exception e){
            connectReflective();
        }
        return socket;
    }

    // region Getters
    public InputStream getInputStream () throws IOException {
        // Yields null before connect has created a socket, so callers must check for it.
        InputStream in = null;

        if(socket != null){
            in = socket.getInputStream();
        }

        return in;
    }

    /**
     * Null until connect has assigned a socket, just like the input getter.
     */
    public OutputStream getOutputStream () throws IOException {
        OutputStream out = null;

        if(socket != null){
            out = socket.getOutputStream();
        }

        return out;
    }
    // endregion

}
