package eu.ralsaren.posprinting;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.provider.Settings;

import eu.ralsaren.posprinting.drivers.BluetoothDriver;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * The permission lint is suppressed for the whole class, so callers must already hold the
 * Bluetooth permissions.
 */
@SuppressLint("MissingPermission")
public class BluetoothUtils {

    // Well known Bluetooth serial port service UUID
    private static final UUID UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /*
    ================================= Bluetooth =====================================
     */

    /**
     * Stop all active Bluetooth devices discovery, to free up the radio.
     */
    public void freeBTRadio() {
        Timber.d("free BT radio");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
            // ensure we cancelled the scan by sleeping a bit
            try {
                // cancelDiscovery returns before the scan has fully stopped, and the pause gives
                // it time. An interrupt just ends the pause early.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Try to autoconnect to a printer in the set of the paired BT devices.
     *
     * @return a BluetoothDriver if found, null if not
     */
    public BluetoothDriver autoconnectBTPrinter() {
        // When bluetooth autoconnection is launched,
        // the other discoveries need to be turned off
        Timber.d("Autoconnect started");
        // Discovery is stopped first because an ongoing scan slows down or disrupts RFCOMM
        // connections.
        freeBTRadio();

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            return null;
        }

        // Get a set of currently paired devices.
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        // If there are paired devices, check if some of them is a printer.
        if (pairedDevices.size() > 0) {
            // Bonded devices come as a Set with no defined order. With several matching printers,
            // the first one that connects wins.
            for (BluetoothDevice device : pairedDevices) {
                Timber.d("Found paired BT device: " + device.getName() + " class: " + device.getBluetoothClass().getDeviceClass());

                // Search for known printer names and connect to them
                if (device.getName().equals("HHW-UART-S10")
                        || device.getName().toLowerCase(Locale.US).contains("printer")
                        || device.getName().toUpperCase(Locale.US).contains("RPP02N")) {

                    // A failed connect is logged and the loop moves on to the next candidate.
                    try {
                        return tryConnectingToDevice(device);
                    } catch (IOException e) {
                        Timber.w(e, "Error trying to connect to paired device: " + e.getMessage());
                    }
                }
            }
        }

        Timber.d("Printer not found in paired devices.");

        // Null means no paired device matched, or every match failed to connect.
        return null;
    }

    /**
     * @return Intent to open the device's Bluetooth settings
     */
    public Intent getBluetoothSettingsIntent() {
        return new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    /**
     * @return Intent to enable device's Bluetooth
     */
    public Intent getBluetoothEnableIntent() {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /**
     * Instant Bluetooth check
     *
     * @return true if bluetooth is enabled, false if not. If Bluetooth is not supported, throws Exception
     */
    public boolean checkIsBluetoothEnabled() throws NoBluetoothException {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter or address counts as no Bluetooth hardware and throws. Bluetooth that is
        // merely disabled returns false instead.
        if (btAdapter == null || btAdapter.getAddress() == null) {
            Timber.d("Bluetooth not supported");
            throw new NoBluetoothException("Bluetooth not supported on device");
        } else if (!btAdapter.isEnabled()) {
            Timber.d("Bluetooth disabled");
            return false;
        } else {
            Timber.d("Bluetooth enabled");
            return true;
        }
    }

    /**
     * Returns null when the device has no Bluetooth adapter. getRemoteDevice rejects a malformed
     * address with IllegalArgumentException, which is not caught here.
     */
    public BluetoothDriver tryConnectingToDevice(String address) throws IOException {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            return null;
        }

        // Connect to a device by its MAC address
        BluetoothDevice device = btAdapter.getRemoteDevice(address);

        return tryConnectingToDevice(device);
    }

    /*
    =============================== Bluetooth internals ===============================
     */

    private BluetoothDriver tryConnectingToDevice(BluetoothDevice device) throws IOException {
        if (device == null) {
            return null;
        }

        // The driver is returned only after connect() succeeds. A failed connect propagates
        // IOException.
        BluetoothDriver bluetoothDriver = new BluetoothDriver(device);

        Timber.d("Connecting to paired device: " + device.getName());
        bluetoothDriver.connect();

        Timber.d("Found BT printer!");

        return bluetoothDriver;
    }

    /**
     * Return BTSocket from BTDevice.
     * 1: with reflection
     * 2: with reflection and insecure rfcomm socket
     * 3: with well known uuid
     * 4: with well known uuid and insecure rfcomm socket
     *
     * @param device bluetooth device
     * @return BluetoothSocket connected
     * @throws IOException failed to connect
     */
    public BluetoothSocket getSocketConnected(BluetoothDevice device) throws IOException {
        // Four methods are tried in order, and each failure is logged before the next is tried.
        // Only the last failure throws, without the earlier causes.
        try {
            // The hidden createRfcommSocket connects straight to RFCOMM channel 1 without a
            // service record lookup.
            BluetoothSocket socket = getSocketThroughReflection(device);
            return connectOrClose(socket);
        } catch (Exception e) {
            Timber.e(e, "Cannot instantiate socket through reflection");
        }

        try {
            BluetoothSocket socket = getSocketThroughReflection2(device);
            return connectOrClose(socket);
        } catch (Exception e) {
            Timber.e(e, "Cannot instantiate socket through reflection 2");
        }

        try {
            // Public API path: looks up the serial port UUID and opens an authenticated socket.
            // The fourth attempt repeats this without authentication.
            BluetoothSocket socket = getSocketThroughWellKnownUUID(device);
            return connectOrClose(socket);
        } catch (Exception e) {
            Timber.e(e, "Cannot instantiate socket through Well Known UUID");
        }


        try {
            BluetoothSocket socket = getSocketThroughWellKnownUUIDInsecure(device);
            return connectOrClose(socket);
        } catch (Exception e) {
            Timber.e(e, "Cannot instantiate socket through Well Known UUID Insecure");
            // give up
            throw new IOException("Can't instantiate Bluetooth Socket");
        }
    }

    private BluetoothSocket connectOrClose(BluetoothSocket socket) throws IOException {
        try {
            socket.connect();
            return socket;
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * Return a BTSocket through reflection
     *
     * @param device bluetooth device
     * @return BluetoothSocket
     * @throws IOException failed to connect
     */
    private BluetoothSocket getSocketThroughReflection(BluetoothDevice device) throws IOException {
        try {
            Timber.d("Trying to instantiate socket through reflection");
            // The method is found by name at runtime. If a platform lacks it, the lookup exception
            // is wrapped in IOException below.
            Method m = device.getClass().getMethod("createRfcommSocket", int.class);
            BluetoothSocket socket = (BluetoothSocket) m.invoke(device, 1);
            if (socket == null) {
                throw new IOException("Reflection returned null");
            }
            return socket;
        } catch (Exception e) {
            throw new IOException("Cannot instantiate socket through reflection", e);
        }
    }

    private BluetoothSocket getSocketThroughReflection2(BluetoothDevice device) throws IOException {
        try {
            Timber.d("Trying to instantiate socket 2 through reflection");
            // Same as above with the insecure variant, which skips link authentication and
            // encryption.
            Method m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
            BluetoothSocket socket = (BluetoothSocket) m.invoke(device, 1);
            if (socket == null) {
                throw new IOException("Reflection returned null");
            }
            return socket;
        } catch (Exception e) {
            throw new IOException("Cannot instantiate socket through reflection 2", e);
        }
    }

    private BluetoothSocket getSocketThroughWellKnownUUID(BluetoothDevice device) throws IOException {
        Timber.d("Trying to instantiate socket through well known uuid");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID_SECURE);
        if (socket == null) {
            throw new IOException("Reflection returned null");
        }

        return socket;
    }

    private BluetoothSocket getSocketThroughWellKnownUUIDInsecure(BluetoothDevice device) throws IOException {
        Timber.d("Trying to instantiate socket 4 through well known uuid insecure");
        BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(UUID_SECURE);
        if (socket == null) {
            throw new IOException("Reflection returned null");
        }

        return socket;
    }

}
