package app.printing;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Bluetooth ACL receiver registered by PantheonRAApplication. It keeps the addresses of the
 * Bluetooth devices (receipt printers, scales) that currently hold a link: an address is added on
 * ACTION_ACL_CONNECTED and removed on ACTION_ACL_DISCONNECT_REQUESTED or ACTION_ACL_DISCONNECTED.
 */
public class ColumnWriter extends BroadcastReceiver {

    private static final String TAG = "BluetoothAcl";

    private static final Set<String> connectedAddresses = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null || intent.getAction() == null) {
            return;
        }
        String address = device.getAddress();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            connectedAddresses.add(address);
            Log.info(TAG, "Bluetooth device connected: " + address);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {
            connectedAddresses.remove(address);
            Log.info(TAG, "Bluetooth device disconnect requested: " + address);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            connectedAddresses.remove(address);
            Log.info(TAG, "Bluetooth device disconnected: " + address);
        }
    }

    /**
     * Whether the device with this address connected and has not disconnected or requested a disconnect since.
     */
    public static boolean isConnected(String address) {
        return address != null && connectedAddresses.contains(address);
    }

    /**
     * Whether any Bluetooth device is connected.
     */
    public static boolean isAnyConnected() {
        return !connectedAddresses.isEmpty();
    }
}
