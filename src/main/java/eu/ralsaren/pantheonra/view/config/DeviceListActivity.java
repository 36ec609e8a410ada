/*
 * Lets the user pick a Bluetooth device. onCreate fills the list with bonded devices and registers
 * a receiver that adds devices found by a scan and restores the scan label when discovery ends.
 * Rows and the addresses list grow together in addDevice, so a row's position indexes its address.
 * Picking a row stops any scan and returns the address, and onDestroy stops the scan and
 * unregisters the receiver. Missing Bluetooth permissions are caught and logged, which leaves the
 * list empty or the scan stopped.
 */
package eu.ralsaren.pantheonra.view.config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.ViewHelper;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Set;

/**
 * Bluetooth device picker started for a result by the printer and scale settings. It lists the
 * paired devices, can scan for more, and returns the chosen device's MAC address in
 * EXTRA_DEVICE_ADDRESS with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends AppCompatActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private static final String TAG = "DeviceListActivity";

    private BluetoothAdapter adapter;
    private ArrayAdapter<String> listAdapter;
    /** Addresses in the same order as the rows of listAdapter. */
    private final ArrayList<String> addresses = new ArrayList<>();
    /**
     * Set only after registerReceiver, so onDestroy skips unregistering when onCreate finished
     * early on a device without Bluetooth.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Found devices pass through addDevice, which drops any address already listed,
            // including bonded devices shown at start.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    addDevice(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                setScanning(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.chooseBluetoothDevice);
        // Set first, so that any exit before a choice, including the no-Bluetooth finish below,
        // reports a cancel.
        setResult(RESULT_CANCELED);

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            ViewHelper.showShortToast(R.string.bluetooth_not_supported);
            finish();
            return;
        }

        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.device_list_view);
        listView.setEmptyView(findViewById(R.id.device_list_empty));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches the index in addresses because both are only appended together,
                // in addDevice, and the list is never sorted or filtered.
                chooseDevice(addresses.get(position));
            }
        });

        Button scanButton = (Button) findViewById(R.id.button_scan_devices);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);
        receiverRegistered = true;

        listPairedDevices();
    }

    private void listPairedDevices() {
        try {
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            if (paired != null) {
                for (BluetoothDevice device : paired) {
                    addDevice(device);
                }
            }
        } catch (SecurityException e) {
            // Without the Bluetooth permission the list stays empty.
            Log.warnWithThrowable(TAG, "No permission to list paired devices", e);
        }
    }

    /**
     * Adds a row "name\naddress" unless the address is listed already.
     */
    private void addDevice(BluetoothDevice device) {
        String address = device.getAddress();
        // A null address is skipped because it could not be returned to the caller.
        if (address == null || addresses.contains(address)) {
            return;
        }
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            // name stays unknown
        }
        addresses.add(address);
        // An unknown name shows as "?".
        listAdapter.add((name != null ? name : "?") + "\n" + address);
    }

    private void startScan() {
        try {
            if (adapter.isDiscovering()) {
                // A running discovery is cancelled first so the scan starts over. startDiscovery
                // returns false when it cannot start, and the button then stays enabled.
                adapter.cancelDiscovery();
            }
            setScanning(adapter.startDiscovery());
        } catch (SecurityException e) {
            Log.warnWithThrowable(TAG, "No permission to scan for devices", e);
            setScanning(false);
        }
    }

    private void setScanning(boolean scanning) {
        // While scanning, the button is disabled and the empty-list label shows the scanning text.
        // The ACTION_DISCOVERY_FINISHED broadcast calls this with false to restore both.
        findViewById(R.id.button_scan_devices).setEnabled(!scanning);
        TextView empty = (TextView) findViewById(R.id.device_list_empty);
        empty.setText(scanning ? R.string.label_scanning_devices : R.string.msg_no_bt_devices);
    }

    private void chooseDevice(String address) {
        // Discovery belongs to the adapter rather than the activity, so it is stopped before
        // finishing.
        cancelScan();
        Intent result = new Intent();
        result.putExtra(EXTRA_DEVICE_ADDRESS, address);
        setResult(RESULT_OK, result);
        finish();
    }

    private void cancelScan() {
        try {
            // adapter is null when onCreate finished early on a device without Bluetooth, and
            // onDestroy still calls this then.
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            // nothing is running that we may stop
        }
    }

    @Override
    protected void onDestroy() {
        cancelScan();
        if (receiverRegistered) {
            unregisterReceiver(discoveryReceiver);
            // Cleared so that a second pass cannot unregister again, which would throw
            // IllegalArgumentException.
            receiverRegistered = false;
        }
        super.onDestroy();
    }
}
