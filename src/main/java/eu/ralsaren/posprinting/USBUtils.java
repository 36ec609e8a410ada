/*
 * Lists attached USB devices from the system UsbManager, keyed by device name, and logs the count
 * and keys in debug builds.
 */
package eu.ralsaren.posprinting;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

import timber.log.Timber;

public class USBUtils {

    /**
     * Enumerate USB devices.
     */
    public HashMap<String, UsbDevice> enumerateUSBStandardLib(Context ctx) {
        try {
            UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

            // log enumerated devices
            if (Config.isDebug()) {
                Timber.d("Enumerated devices: " + deviceList.size());
                if (deviceList.size() > 0)
                    Timber.d("Enumerated devices: " + deviceList.keySet());
            }

            return deviceList;
        } catch (Exception e) {
            return new HashMap<>();
        }

    }
}
