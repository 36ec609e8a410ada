/*
 * Keeps one socket link to a Bluetooth printer known by device or by address. connect closes any
 * previous link, looks the device up from the address when needed, gets a connected socket from
 * BluetoothUtils and opens its output stream. print connects on demand, then writes and flushes.
 * The socket, stream and connected flag are shared state reset by closeConnection. isConnected
 * calls closeConnection whenever it reports false, so asking can drop a link.
 */
package eu.ralsaren.posprinting.drivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import eu.ralsaren.posprinting.BluetoothUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import timber.log.Timber;

public class BluetoothDriver {
    private static final UUID UUID_SECURE = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket mSocket = null;
    private OutputStream mOutStream = null;
    private BluetoothDevice mDevice;
    private String mAddress;
    private boolean connected = false;

    public BluetoothDriver(BluetoothDevice device) {
        mDevice = device;
        mAddress = device.getAddress();
    }

    /**
     * Leaves mDevice null; connect looks it up from this address through the default adapter.
     */
    public BluetoothDriver(String address) {
        mAddress = address;
    }

    public void print(byte[] outputData) throws BusyPrinterException {
        Timber.d("print");
        try {
            if (!isConnected()) connect();
            // Any IOException from connect or the write lands in the catch below, which closes the
            // link so the next call reconnects from scratch, and surfaces as BusyPrinterException.
            if ( ! isConnected() || mOutStream == null) throw new BusyPrinterException("Bluetooth device busy");

            mOutStream.write(outputData);
            mOutStream.flush();
        } catch (IOException e) {
            Timber.e(e, "Error sending data to printer: " + e.getMessage());
            closeConnection();
            throw new BusyPrinterException("Bluetooth device busy");
        }

    }

    public void connect() throws IOException {
        BluetoothUtils bluetoothUtils = new BluetoothUtils();
        bluetoothUtils.freeBTRadio();
        Timber.d("connect to: " + mAddress);
        // Dropping the old stream and socket first means a reconnect never writes to a stale
        // stream; this call may sleep 500 ms if something was open.
        closeConnection();

        if (mDevice == null) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            mDevice = btAdapter.getRemoteDevice(mAddress);
        }

        if (mSocket != null && !mSocket.isConnected()) {
            try {
                mSocket.connect();
            } catch (IOException e) {
                Timber.e("Cannot connect to the existing socket", e);
                mSocket = null;
            }
        }

        if (mSocket == null)
            mSocket = bluetoothUtils.getSocketConnected(mDevice);
        // Either no socket or an unconnected one counts as failure, so connected stays false and
        // mOutStream stays null.
        if (mSocket == null || !mSocket.isConnected())
            throw new IOException("Can't connect to Bluetooth device");
        connected = true;
        Timber.d("Socket connected: " + (mSocket != null ? mSocket.isConnected() : null));

        Timber.d("Opening OutputStream");
        mOutStream = mSocket.getOutputStream();
    }

    public void closeConnection() {
        Timber.d("close connection");
        boolean shouldISleep = false;
        //close outStream
        if (mOutStream != null) {
            shouldISleep = true;
            try {
                mOutStream.close();
            } catch (IOException e) {
                Timber.d("OutputStream wont close!");
                e.printStackTrace();
            }
            mOutStream = null;
        }

        //socket close
        if (mSocket != null) {
            if (mSocket.isConnected()) {
                shouldISleep = true;
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Timber.d("Socket wont close!");
                }
            }
            // The reference is dropped even when the socket was not connected or close failed, so
            // the next connect obtains a new one.
            mSocket = null;
        }

        //if an OutputStream or a connected Socket was closed, sleep for a while
        if (shouldISleep) {
            try {
                Timber.d("Sleeping to give OS time to free BT radio");
                // Blocks the calling thread for 500 ms, and only when a stream or a connected
                // socket was actually closed, so repeated calls on a closed driver return at once.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        connected = false;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }
    public boolean isConnected() {
        boolean con = (mDevice != null && mSocket !=null && connected);
        if (!con) closeConnection();
        return con;
    }
    public void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        // Only replaces a device already set and different from the new one, closing the old link
        // first; with no device set the call changes nothing.
        if (mDevice != null && !mDevice.equals(device)) {
            Timber.d("Setting new device. Old device: " + mDevice.getAddress() + ". New device: " + device.getAddress());
            closeConnection();
            mDevice = device;
        }
    }

    public String getAddress() {
        return mAddress;
    }

}
