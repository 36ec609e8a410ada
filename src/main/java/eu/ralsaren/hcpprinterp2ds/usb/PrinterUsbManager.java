/*
 * Finds the printer among attached USB devices by fixed vendor and product ids, wraps it in a
 * UDevice, and turns the asynchronous USB exchange into a blocking request and reply. sendData
 * asks for permission and blocks on a CountDownLatch that the broadcast receiver releases. It then
 * sends the bytes and blocks on a new latch that dataReceived releases once a reply is parsed.
 * latch, printerResponse, hasUsbPermission and partialData are shared between the calling thread
 * and the callback threads, and a non-null latch marks a request in progress.
 */
package eu.ralsaren.hcpprinterp2ds.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import eu.ralsaren.hcpprinterp2ds.PrinterException;
import eu.ralsaren.hcpprinterp2ds.TimeoutException;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import timber.log.Timber;

public class PrinterUsbManager implements UDevice.IUDeviceListener {
    // USB manager class for connecting, detecting and disconnecting device and sending and receiving
    // data via the USB bus

    private static final String ACTION_USB_PERMISSION = "eu.ralsaren.usb.USB_PERMISSION";
    /**
     * connect passes these two values to detectUSBDevice, which takes the first attached device
     * whose ids equal them.
     */
    private static final int VENDOR_ID = 0x0403;
    private static final int PRODUCT_ID = 0x6001;

    private UsbManager usbManager;
    private Context context;
    private volatile UDevice device;
    private HandlerThread thread;

    /**
     * These bound each wait: up to 30 s for the permission broadcast, then 1500 ms per send
     * attempt with COMMAND_RETRY attempts, so a silent printer fails after about 3 s.
     */
    private final long PERMISSION_TIMEOUT_SECONDS = 30;
    private final long COMMAND_TIMEOUT_MILLISECONDS = 1500;
    private final int COMMAND_RETRY = 2;
    /**
     * These are volatile because the receiver and callback threads write them while the thread in
     * sendData reads them after the latch opens.
     */
    private volatile boolean hasUsbPermission;
    private volatile USBResponse printerResponse = null;
    private volatile CountDownLatch latch = null;
    /**
     * First fragment of a reply split across callbacks, kept until the next dataReceived prepends
     * it; dropped when the wait for the rest times out.
     */
    private byte[] partialData = null;

    // listens for permission and device detach broadcasts
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Runs on the HandlerThread given at registration, not on the thread blocked in sendData,
        // so the broadcast can arrive while that thread waits.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {

                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                UDevice requested = PrinterUsbManager.this.device;
                UsbManager manager = usbManager;
                // Permission counts as granted only if the broadcast says so and the manager
                // confirms it for the device currently held. A grant arriving after the device was
                // cleared is treated as denied.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        && requested != null && requested.getDevice() != null && manager != null
                        && manager.hasPermission(requested.getDevice())) {
                    Timber.d("permission granted for device %s", device);
                    hasUsbPermission = true;
                } else {
                    Timber.d("permission denied for device %s", device);
                    hasUsbPermission = false;
                }

                // Releases the permission wait in sendData. A broadcast that arrives while no
                // request is pending has nothing to wake and is only logged.
                if (latch != null) {
                    latch.countDown();
                } else {
                    Timber.d("permission broadcast received but latch is null");
                }
            }

            // auto-detach USB device
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Any detach broadcast that carries a device clears the held device; the detached
                // device is not compared to the held one.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    Timber.d("detaching device %s", usbDevice);
                    removeDevice();
                }
            }
        }
    };

    private PrinterUsbManager(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // This thread's looper runs the receiver's callbacks, and onDestroy stops it.
        thread = new HandlerThread("MyHandlerThread");
        thread.start();
        // Creating Handler object
        Handler handler = new Handler(thread.getLooper());
        // The flags overload exists from API 33. RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter, null, handler);
        }
    }

    public static PrinterUsbManager create(Context context) {
        return new PrinterUsbManager(context);
    }

    /**
     * Uses the device carried in the launching intent's EXTRA_DEVICE. If that extra is absent,
     * setDevice(null) leaves no device, and the first sendData falls back to detection.
     */
    public static PrinterUsbManager create(Context context, Intent intentFromUSBActivity) {
        PrinterUsbManager usb = new PrinterUsbManager(context);
        if (intentFromUSBActivity != null) {
            UsbDevice usbDevice = intentFromUSBActivity.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            usb.setDevice(usbDevice);
        }
        return usb;
    }

    // unregisters the broadcast receiver and releases the device
    public void onDestroy() {
        try {
            // Unregistering a receiver that is not registered throws. That is logged and ignored
            // so the rest of the teardown still runs.
            context.unregisterReceiver(usbReceiver);
        } catch (Exception ex) {
            Timber.e(ex, "Destroying UsbManager but no usbReceiver found to unregister.");
        }
        if (thread != null) thread.quit();
        removeDevice();
        latch = null;
        hasUsbPermission = false;
        printerResponse = null;
        // With usbManager null, a later connect fails inside the catch in detectUSBDevice and
        // leaves no device.
        context = null;
        usbManager = null;
    }

    // use this method to manually connect to USB device
    public void connect() {
        UDevice current = device;
        if (current == null || !current.isConnected()) {
            // Detection runs when no device is held or when the held one reports that it is not
            // connected.
            detectUSBDevice(PRODUCT_ID, VENDOR_ID);
        }
    }

    // use this method to forcibly disconnect USB device
    public void disconnect() {
        UDevice current = device;
        if (current != null) {
            current.disconnect();
        }
        device = null;
    }

    public void detectUSBDevice(Integer productId, Integer vendorId) {
        Timber.d("detecting usb devices");
        // Any held device is cleared first, so if no match is found the manager ends up with none.
        removeDevice();
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice usbDevice : deviceList.values()) {

                // A null id acts as a wildcard. The first match in the map's iteration order is
                // taken.
                if ((productId == null || productId.equals(usbDevice.getProductId())) &&
                                (vendorId == null || vendorId.equals(usbDevice.getVendorId()))) {
                    setDevice(usbDevice);
                    return;
                }
            }
        } catch (Exception e) {
            Timber.e(e, "usb manager internal exception, skipping detection");
        }
    }

    /**
     * True whenever a UDevice is held; it does not ask the device whether its connection is open.
     */
    public boolean isConnected() {
        return device != null;
    }

    private void removeDevice() {
        disconnect();
    }

    private void setDevice(UsbDevice usbDevice) {
        // A null UsbDevice clears the field. A non-null one gets this manager as its listener, so
        // its incoming bytes arrive in dataReceived.
        this.device = usbDevice != null ? new UDevice(usbDevice, this) : null;
        if (usbDevice != null) {
            this.device.listAllEndpointsAndInterfaces();
            Timber.d("detected %s", this.device.getName());
        }
    }

    // Method for sending packets of data to USB device established as constant
    public synchronized USBResponse sendData(byte[] byteData) throws PrinterException, UsbException {

        // A non-null latch marks a request in progress, and the call is refused instead of sharing
        // that latch.
        if (latch != null) {
            throw new UsbException("concurrent calls not supported");
        }

        if (!isConnected()|| device == null) {
            connect();
        }

        // The field is read once so that a detach clearing it during the call cannot swap the
        // device used below.
        UDevice currentDevice = device;
        if (currentDevice == null) {
            throw new UsbException("Cannot connect to device");
        }

        printerResponse = null;
        latch = new CountDownLatch(1);
        // Permission is requested on every send, and the flag is reset first, so only a broadcast
        // for this request can set it true.
        hasUsbPermission = false;
        Timber.d("Requesting usb permission");
        requestPermission(context, usbManager, currentDevice);

        // prompt for permission and wait
        try {
            Timber.d("Waiting for permission broadcast");
            // The result of await is ignored: an early wake and a 30 s timeout both move on, and
            // hasUsbPermission alone decides the outcome.
            latch.await(PERMISSION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            Timber.d("Waited " + PERMISSION_TIMEOUT_SECONDS + " for permission, moving on");
        } catch (InterruptedException e) {
            Timber.d("Waited for permission and interrupt received");
            //ignore interruptions and continue
        }

        if (!hasUsbPermission) {
            Timber.d("Usb permission not granted, throwing exception");
            // Clearing the latch lets the next sendData pass the in-progress check.
            latch = null;
            throw new UsbPermissionException("Permission not granted");
        }

        // now we have already waited for permission, the other broadcast for response
        latch = new CountDownLatch(1);
        // A fresh latch was created just above because the permission latch has already reached
        // zero and would no longer block.
        return waitForResponse(byteData, false);
    }

    private USBResponse waitForResponse(byte[] byteData, boolean justWait) throws PrinterException, UsbException{
        // Each pass resends the bytes unless justWait is set, then waits up to 1500 ms. With
        // COMMAND_RETRY at 2, the command is sent at most twice before TimeoutException.
        for (int i = COMMAND_RETRY; i > 0; i--) {
            try {
                if (!justWait) {
                    Timber.d("Sending data and waiting for response");
                    UDevice currentDevice = device;
                    if (currentDevice == null) throw new UsbException("Cannot connect to device");
                    currentDevice.sendData(byteData, usbManager);
                }
                // wait for response for COMMAND_TIMEOUT_MILLISECONDS
                latch.await(COMMAND_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                //ignore interruptions, do nothing
            }
            catch (UsbException e) {
                // A send failure ends the request at once, with the latch cleared, instead of
                // retrying.
                latch = null;
                throw e;
            }
            // An interrupt is treated like a timeout: the loop goes on to check whether a reply
            // arrived.
            Timber.d("Response or timeout received. Setting latch to null.");
            // A reply is checked in this order: parse error, syntax error, wait signal, partial
            // data, then a complete reply returned to sendData. The latch is cleared first so that
            // a thrown reply ends the request.
            if (printerResponse != null) {
                latch = null;
                if (printerResponse.parsingException != null) {
                    throw printerResponse.parsingException;
                } else if (printerResponse.syntaxErrorFlag) {
                    throw new UsbException("Syntax error");
                } else if (printerResponse.waitFlag) {
                    Timber.d("SYN signal received - waiting for response");
                    printerResponse = null;
                    latch = new CountDownLatch(1);
                    return waitForResponse(byteData, true);
                } else if (printerResponse.partialData) {
                    Timber.d("Partial data received - waiting for rest");
                    // The fragment is kept so that dataReceived prepends it to the next chunk. The
                    // latch is replaced because the current one has already reached zero.
                    partialData = printerResponse.data;
                    printerResponse = null;
                    latch = new CountDownLatch(1);
                    return waitForResponse(byteData, true);
                }
                return printerResponse;
            } else {
                // No reply arrived in this window, so the next pass waits on a new latch.
                latch = new CountDownLatch(1);
            }
        }
        latch = null;
        // A stored fragment is dropped so it is not joined to the reply of the next request.
        partialData = null;
        throw new TimeoutException("Timeout when waiting for response");
    }

    /**
     * Called by the UDevice built in setDevice when bytes arrive. Bytes that arrive while no latch
     * is set, meaning no request is waiting, are discarded.
     */
    @Override
    public void dataReceived(byte[] bytes) {
        // data is only handled while a caller is waiting on the latch
        CountDownLatch current = latch;
        // The latch is read once into a local so that the countDown below reaches this same latch
        // even if waitForResponse replaces the field meanwhile.
        if (current != null) {
            if (partialData == null) {
                Timber.d("Response received, parsing data %s", ByteString.of(bytes).hex());
                printerResponse = USBResponse.parseResponse(bytes);
            } else {
                // Concatenates the kept fragment and the new bytes. A 3-byte fragment and a 5-byte
                // chunk give 8 bytes: indices 0 to 2 come from partialData and 3 to 7 from bytes[i
                // - 3].
                byte[] mergedData = new byte[partialData.length + bytes.length];
                for(int i = 0; i < mergedData.length; i++) {
                    mergedData[i] = i < partialData.length ? partialData[i] : bytes[i - partialData.length];
                }
                Timber.d("Response received, adding partial data %s", ByteString.of(mergedData).hex());
                printerResponse = USBResponse.parseResponse(mergedData);
                partialData = null;
            }

            Timber.d("Latch countdown");
            // printerResponse is set before the countdown, so the waiting thread sees the parsed
            // reply as soon as it wakes.
            current.countDown();
        }
    }

    private static void requestPermission(
            Context context,
            UsbManager usbManager,
            UDevice device) {
        Intent intent = new Intent();
        intent.setAction(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
        // delivered intent, which the receiver reads. FLAG_UPDATE_CURRENT reuses the single
        // PendingIntent for request code 0 across calls, and the package set above keeps the
        // broadcast within this app.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        usbManager.requestPermission(device.getDevice(), permissionIntent);
    }

    private static class UsbPermissionRequest implements Runnable {
        private UsbManager usbManager;
        private Context context;
        private UDevice device;

        public UsbPermissionRequest(UsbManager usbManager, Context context, UDevice device) {
            this.usbManager = usbManager;
            this.context = context;
            this.device = device;
        }

        @Override
        public void run() {
            requestPermission(this.context, this.usbManager, this.device);
        }
    }
}
