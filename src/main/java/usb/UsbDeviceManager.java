/*
 * Connects to a USB device, asks for permission and turns each request into a blocking exchange.
 * transfer requests permission and waits on a latch for the permission broadcast. awaitResponse
 * then writes through the port and waits on a new latch, which onData counts down when the read
 * thread delivers bytes. The latch and response fields are shared by the calling thread, the
 * receiver on its own HandlerThread and the port's read thread, and a non-null latch marks an
 * exchange in progress. close unregisters the receiver and clears this state.
 */
package usb;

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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.printer5.CommandException;
import app.printer5.Response;
import app.printer5.ResponseException;
import logging.DeviceLog;

public class UsbDeviceManager implements UsbSerialPort.Listener {

    /**
     * The PendingIntent carries this action, and usbReceiver matches it to recognise the
     * permission result.
     */
    private static final String ACTION_USB_PERMISSION = "eu.ralsaren.usb.USB_PERMISSION";

    private UsbManager usbManager;
    private volatile UsbSerialPort port;
    private HandlerThread thread;
    /**
     * Holds the reply parsed by the latest onData; null means no reply has arrived for the current
     * wait.
     */
    private volatile Response response = null;
    /**
     * Set while an exchange runs. transfer refuses to start while it is set, onData drops data
     * while it is null, and the receiver counts it down for the permission answer.
     */
    private volatile CountDownLatch latch = null;
    private volatile boolean permissionGranted;
    private Context context;

    /**
     * Starts a HandlerThread so that usbReceiver's onReceive runs off the main thread. On API 33
     * and above the receiver is registered as not exported, so other apps cannot send to it.
     */
    private UsbDeviceManager(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        thread = new HandlerThread("MyHandlerThread");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, intentFilter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, intentFilter, null, handler);
        }
    }

    public static UsbDeviceManager create(Context context) {
        return new UsbDeviceManager(context);
    }

    private void disconnect() {
        disconnectPort();
    }

    /**
     * Builds a broadcast limited to this package. The system fires it with EXTRA_DEVICE and
     * EXTRA_PERMISSION_GRANTED once permission is decided. FLAG_MUTABLE lets the system add those
     * extras.
     */
    private static void requestPermission(Context context, UsbManager usbManager, UsbSerialPort port) {
        Intent intent = new Intent();
        intent.setAction(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(port.getDevice(), mPermissionIntent);
    }

    /**
     * Writes the data unless alreadySent is true, then waits up to 1.5 s on the current latch, so
     * latch must be set before the call. It returns whether the latch was counted down or not,
     * which is why callers check response. An interrupt ends the wait silently. A UsbException
     * clears the latch so that the next transfer is not refused as concurrent.
     */
    private void send(byte[] data, boolean alreadySent) throws UsbException {
        try {
            if (!alreadySent) {
                DeviceLog.log("Sending data and waiting for response");
                UsbSerialPort currentPort = port;
                if (currentPort == null) throw new UsbException("Cannot connect to device");
                currentPort.writeAsync(data, usbManager);
            }
            latch.await(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        } catch (UsbException e) {
            latch = null;
            throw e;
        }
    }

    /**
     * Replaces the port without opening it; writeAsync opens it on the first send. detect calls
     * disconnect first, so the old port is already closed.
     */
    private void connect(UsbDevice device) {
        UsbSerialPort current = new UsbSerialPort(device, this);
        port = current;
        if (device != null) {
            current.logInterfaces();
            DeviceLog.log("detected %s", current.getDeviceInfo());
        }
    }

    /**
     * Makes up to two attempts, each with a new latch. Example: with alreadySent false and a
     * silent device, the data is written twice with a 1.5 s wait each time, then a
     * CommandException is thrown after about 3 s. An error reply is rethrown, and acknowledged
     * raises a UsbException. A rejected reply waits again without rewriting until a different
     * reply or a timeout, then recurses with alreadySent true. Any other reply is returned.
     */
    private Response awaitResponse(byte[] data, boolean alreadySent) throws ResponseException, CommandException, UsbException {
        int dueRetries = 2;
        while ((dueRetries > 0)) {
            send(data,  alreadySent);
            DeviceLog.log("Response or timeout received. Setting latch to null.");
            if (response != null) {
                // Clearing the latch makes onData drop stray bytes from now on.
                latch = null;
                if (response.error != null) {
                    throw response.error;
                } else if (response.acknowledged) {
                    throw new UsbException("Syntax error");
                } else if (response.rejected) {
                    DeviceLog.log("SYN signal received - waiting for response");
                    latch = new CountDownLatch(1);
                    // Each pass clears response and arms a new latch, so only a new reply can end
                    // the loop.
                    while (response != null && response.rejected) {
                        response = null;
                        latch = new CountDownLatch(1);
                        send(data,  true);
                    }
                    return awaitResponse(data,  true);
                } else {
                    return response;
                }
            }
            latch = new CountDownLatch(1);
            dueRetries--;
        }
        // Clearing the latch lets the next transfer pass the concurrency check.
        latch = null;
        throw new CommandException("Timeout when waiting for response");
    }

    /**
     * Runs on the port's read thread. response is written before countDown, so the waiting thread
     * sees it once await returns.
     */
    @Override
    public void onData(byte[] data) {
        CountDownLatch current = latch;
        if (current != null) {
            DeviceLog.log("Response received, parsing data");
            response = Response.parse(data);
            DeviceLog.log("Latch countdown");
            current.countDown();
        }
    }

    /**
     * Scans only when there is no open port, passing a fixed product ID and vendor ID.
     */
    public void autoDetect() {
        UsbSerialPort current = port;
        if (current == null || !current.isOpen()) {
            detect(22336, 1155);
        }
    }

    /**
     * Closes the current port, then connects to the first device whose IDs match; a null ID
     * matches any device. The labelled break leaves the loop at the first match. If the device
     * list throws, the error is logged and port stays null.
     */
    public void detect(Integer productId, Integer vendorId) {
        DeviceLog.log("detecting usb devices");
        disconnect();
        try {
            checkUsbDevices:
            {
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    if (productId == null || productId.equals(device.getProductId())) {
                        if (vendorId == null || vendorId.equals(device.getVendorId())) {
                            connect(device);
                            break checkUsbDevices;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DeviceLog.logError("usb manager internal exception, skipping detection", e);
        }
    }

    public void disconnectPort() {
            UsbSerialPort current = port;
            if (current != null) current.closePort();
            port = null;
    }

    public boolean isConnected() {
        return port != null;
    }


    /**
     * Unregisters first so that no broadcast arrives during teardown, then stops the handler
     * thread, closes the port and clears the shared fields.
     */
    public void close() {
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            DeviceLog.logException(e, "Destroying UsbManager but no usbReceiver found to unregister.");
        }
        if (thread != null) thread.quit();
        disconnect();
        latch = null;
        permissionGranted = false;
        response = null;
        context = null;
        usbManager = null;
    }

    /**
     * A grant counts only if the extra says so, the device is present and the manager still
     * reports permission. Either way the latch is counted down to wake transfer. Any detach
     * carrying a device closes the current port, whichever device it was.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                UsbManager manager = usbManager;
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        && device != null && manager != null && manager.hasPermission(device)) {
                    DeviceLog.log("permission granted for device %s", device);
                    permissionGranted = true;
                } else {
                    DeviceLog.log("permission denied for device %s", device);
                    permissionGranted = false;
                }
                if (latch != null) {
                    latch.countDown();
                } else {
                    DeviceLog.log("permission broadcast received but latch is null");
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    DeviceLog.log("detaching device %s", device);
                    disconnect();
                }
            }
        }
    };

    /**
     * Synchronized, so calls run one at a time. Permission is requested on every call:
     * permissionGranted is reset first so an earlier grant cannot count, and the call waits up to
     * 30 s for the broadcast. After that, a new latch is needed because the permission latch has
     * already been counted down.
     */
    public synchronized Response transfer(byte[] data) throws ResponseException, CommandException, UsbException {
        if (latch != null) {
            throw new UsbException("concurrent calls not supported");
        }
        if (!isConnected() || port == null) {
            autoDetect();
        }
        UsbSerialPort currentPort = port;
        if (currentPort != null) {
            response = null;
            latch = new CountDownLatch(1);
            permissionGranted = false;
            DeviceLog.log("Requesting usb permission");
            requestPermission(context, usbManager, currentPort);
            try {
                DeviceLog.log("Waiting for permission broadcast");
                latch.await(30, TimeUnit.SECONDS);
                DeviceLog.log("Waited 30 for permission, moving on");
            } catch (InterruptedException e) {
                DeviceLog.log("Waited for permission and interrupt received");
            }
            if (!permissionGranted) {
                DeviceLog.log("Usb permission not granted, throwing exception");
                latch = null;
                throw new PermissionDeniedException("Permission not granted");
            }
            latch = new CountDownLatch(1);
            // The permission latch is replaced by a new one, and the exchange then runs with
            // alreadySent false so the data is written.
            return awaitResponse(data, false);
        } else {
            throw new UsbException("Cannot connect to device");
        }
    }
}
