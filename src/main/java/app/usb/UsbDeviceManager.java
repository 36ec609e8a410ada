/*
 * Drives request/response exchanges with one USB device on Android. sendAndReceive finds the
 * device by product and vendor id, asks for USB permission on every call and waits for the
 * permission broadcast. It then sends the bytes and waits for onData, which the handle's read
 * thread calls, to parse a reply. One volatile CountDownLatch is shared by the permission
 * receiver, onData and the waiting caller, and a non-null latch marks a call in progress.
 * Broadcasts run on a dedicated handler thread; destroy unregisters the receiver and stops that
 * thread.
 */
package app.usb;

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

import protocol.CashDepositRequest;
import protocol.ResponseTimeoutException;
import protocol.UsbResponse;

import logging.Logger;

/**
 * Usb device manager encapsulating Usb device communication
 */
public class UsbDeviceManager implements UsbDeviceHandle.DataListener {

    /**
     * Custom action of the permission PendingIntent; the receiver matches on it to learn the
     * user's choice.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.usb.USB_PERMISSION";

    /**
     * ensureDeviceAttached passes this product id and the vendor id below to detectDevices, which
     * attaches only a device matching both.
     */
    private static final int USB_PRODUCT_ID = 22336;

    private static final int USB_VENDOR_ID = 1155;

    private Context context;

    /**
     * Manager of Usb devices
     */
    private UsbManager usbManager;

    /**
     * Handle of an attached usb device
     */
    private volatile UsbDeviceHandle deviceHandle;

    /**
     * Runs the broadcast receiver, so the permission broadcast can count down the latch while the
     * calling thread is blocked in sendAndReceive.
     */
    private HandlerThread mythreadForEvents;

    /**
     * permission timeout for user response
     */
    private final long permissionTimeout = 30;

    /**
     * Device response timeout after connects
     */
    private final long responseTimeout = 1500;

    /**
     * management latch to await responses
     */
    private volatile CountDownLatch responseLatch;

    /**
     * Flag indicating if permission has been granted
     */
    private volatile boolean permissionGranted;

    /**
     * Number of send attempts in awaitResponse; with the 1500 ms response timeout, a silent device
     * fails after about 2 × 1500 = 3000 ms.
     */
    private final int retryCount = 2;

    /**
     * Received response
     */
    private volatile UsbResponse response = null;

    /**
     * Creates a new instance of UsbDeviceManager
     *
     * @param context Context
     */
    private UsbDeviceManager(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        // create handler thread to process usb broadcasts.
        mythreadForEvents = new HandlerThread("MyHandlerThread");
        // Started first so that its looper exists for the handler built from it.
        mythreadForEvents.start();
        // create a handler with this thread.
        // this handler should be passed to registerReceiver so that this broadcast
        // always runs on this thread.
        Handler myHandlerForEvents = new Handler(mythreadForEvents.getLooper());

        // From API 33 the receiver is registered as not exported, so other apps cannot send it the
        // permission action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, null, myHandlerForEvents, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter, null, myHandlerForEvents);
        }
    }

    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A missing grant extra counts as denied.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Logger.info("permission granted for device %s", device);
                    permissionGranted = true;

                } else {
                    Logger.info("permission denied for device %s", device);
                    permissionGranted = false;
                }

                // Wakes sendAndReceive, which is waiting for the user's choice; when no latch is
                // set, the flag is still updated but nobody is woken.
                if (responseLatch != null) {
                    responseLatch.countDown();
                } else {
                    Logger.info("permission broadcast received but latch is null");
                }
            }

            // A detach closes the current handle, and the next sendAndReceive detects the device
            // again.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Logger.info("detaching device %s", device);
                    releaseDevice();
                }
            }
        }
    };

    /**
     * Centralized method to create instance of the manager to correctly set the context aware object
     *
     * @param context Context
     * @return UsbDeviceManager instance
     */
    public static UsbDeviceManager create(Context context) {
        return new UsbDeviceManager(context);
    }

    private void releaseDevice() {
        closeDevice();
    }

    /**
     * Permission request
     *
     * @param manager Usb manager
     * @param handle  Device handle
     */
    private static void requestPermission(Context context, UsbManager manager, UsbDeviceHandle handle) {
        Intent intent = new Intent();
        intent.setAction(ACTION_USB_PERMISSION);
        // Setting the package keeps the broadcast inside this app, which matches the not-exported
        // receiver.
        intent.setPackage(context.getPackageName());

        // FLAG_MUTABLE lets the system add the device and grant-result extras that the receiver
        // reads; FLAG_UPDATE_CURRENT reuses one pending intent across calls.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        manager.requestPermission(handle.getDevice(), mPermissionIntent);
    }

    /**
     * With retrySend false it sends the bytes and then waits; with true it only waits again on the
     * current latch. The wait ends after 1500 ms or when onData counts down, and an interrupt is
     * treated like a timeout, so the caller decides by checking response.
     */
    private void sendAndAwait(byte[] bytes, boolean retrySend) throws UsbException {
        try {
            if (!retrySend) {
                Logger.info("Sending data and waiting for response");
                // The volatile handle is read once, so a detach on the broadcast thread cannot
                // null it between the check and the send.
                UsbDeviceHandle handle = deviceHandle;
                if (handle == null) {
                    // Clearing the latch lets a later sendAndReceive start instead of being
                    // refused as concurrent.
                    responseLatch = null;
                    throw new UsbException("Device detached");
                }
                handle.sendBytes(bytes, usbManager);
            }
            responseLatch.await(responseTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // ignore, we are taking timeouts into account
        }
    }

    /**
     * Attaches previously detected device
     */
    private void attachDevice(UsbDevice device) {
        // Only creates the handle; the connection is opened on the first send, through
        // UsbDeviceHandle.connect.
        UsbDeviceHandle handle = new UsbDeviceHandle(device, this);
        deviceHandle = handle;

        if (device != null) {
            handle.logInterfaces();
            Logger.info("detected %s", handle.describe());
        }
    }

    /**
     * Each pass sends (unless retrySend is set) and waits; when no reply arrives, the latch is
     * renewed and the next pass tries again. A reply carrying an exception or a syntax error is
     * thrown, and an ordinary reply is returned. A SYN reply leads to waiting without resending
     * while SYN keeps arriving, then to a recursive call that also waits without resending.
     */
    private UsbResponse awaitResponse(byte[] bytes, boolean retrySend) throws CashDepositRequest, ResponseTimeoutException, UsbException {
        for (int i = retryCount; i > 0; i--){
            sendAndAwait(bytes, retrySend);

            Logger.info("Response or timeout received. Setting latch to null.");
            if (response != null) {
                // The latch is cleared first, so onData drops any packets that arrive while this
                // reply is handled.
                responseLatch = null;

                if (response.exception != null) {
                    throw response.exception;

                } else if (response.syntaxError) {
                    throw new UsbException("Syntax error");

                } else if (response.synReceived) {
                    Logger.info("SYN signal received - waiting for response");

                    responseLatch = new CountDownLatch(1);
                    while (response != null && response.synReceived) {
                        response = null;
                        sendAndAwait(bytes, true);
                    }

                    return awaitResponse(bytes, true);

                } else {
                    return response;
                }
            } else {
                // The next pass resends the bytes and waits on this new latch.
                responseLatch = new CountDownLatch(1);
            }
        }

        responseLatch = null;
        throw new ResponseTimeoutException("Timeout when waiting for response");
    }

    @Override
    public void onData(byte[] data) {
        // The volatile latch is read once, so clearing it on another thread cannot cause a null
        // dereference between the check and countDown.
        CountDownLatch latch = responseLatch;
        if (latch != null) {
            Logger.info("Response received, parsing data");
            // The reply is stored before the countdown so the woken caller sees it; data arriving
            // while no latch is set is dropped.
            response = UsbResponse.parse(data);

            Logger.info("Latch countdown");
            latch.countDown();
        }
    }

    public void ensureDeviceAttached() {
        UsbDeviceHandle handle = deviceHandle;
        // A handle that exists but is not connected also triggers detection, which closes and
        // replaces it.
        if (handle == null || !handle.isConnected()) {
            detectDevices(USB_PRODUCT_ID, USB_VENDOR_ID);
        }
    }

    /**
     * Finds USB device
     */
    public void detectDevices(Integer pid, Integer vid) {
        Logger.info("detecting usb devices");

        // Any previous handle is closed first, so a failed or empty search leaves no device
        // attached.
        releaseDevice();

        try {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // A null id matches any device, and only the first matching device is attached.
                if ((pid != null && !pid.equals(device.getProductId()))
                        || (vid != null && !vid.equals(device.getVendorId()))) {
                    continue;
                }

                attachDevice(device);
                return;
            }
        } catch (Exception e) {
            // Exceptions from the device list are logged, and detection ends with no device
            // attached.
            Logger.error("usb manager internal exception, skipping detection", e);
        }
    }

    /**
     * Closes previously opened connection to the device
     */
    public void closeDevice() {
        UsbDeviceHandle handle = deviceHandle;
        if (handle != null) {
            handle.disconnect();
        }
        deviceHandle = null;
    }

    public boolean isDeviceAttached() {
        return deviceHandle != null;
    }

    /**
     * After destroy the manager has no context or UsbManager and cannot be used again; a new
     * instance is needed.
     */
    public void destroy() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example on a
            // second destroy.
            this.context.unregisterReceiver(usbReceiver);
        } catch (Exception e) { // just log and continue

            Logger.warn(e, "Destroying UsbManager but no usbReceiver found to unregister.");
        }
        if (mythreadForEvents != null) {
            mythreadForEvents.quit();
        }
        releaseDevice();
        responseLatch = null;
        permissionGranted = false;
        response = null;
        context = null;
        usbManager = null;
    }

    /**
     * Synchronized, so callers on this instance run one at a time; the latch check also refuses a
     * call while an earlier one has left its latch set.
     */
    public synchronized UsbResponse sendAndReceive(byte[] bytes) throws CashDepositRequest, ResponseTimeoutException, UsbException {
        // if some call is waiting - do not continue, throw exception
        if (responseLatch != null) {
            throw new UsbException("concurrent calls not supported");
        }

        // detect the device
        if (!isDeviceAttached() || deviceHandle == null) {
            ensureDeviceAttached();
        }

        UsbDeviceHandle handle = deviceHandle;
        if (handle == null) {
            throw new UsbException("Cannot connect to device");

        } else {
            response = null;
            // This first latch waits for the permission broadcast, not for the device reply.
            responseLatch = new CountDownLatch(1);
            permissionGranted = false;

            Logger.info("Requesting usb permission");
            // Permission is requested on every call; when it is already granted, Android sends the
            // broadcast at once without prompting.
            requestPermission(context, usbManager, handle);

            try {
                Logger.info("Waiting for permission broadcast");
                // Waits up to 30 seconds for the user; a timeout leaves permissionGranted false
                // and ends in UsbPermissionException.
                responseLatch.await(permissionTimeout, TimeUnit.SECONDS);
                Logger.info("Waited " + permissionTimeout + " for permission, moving on");

            } catch (InterruptedException e) {
                Logger.info("Waited for permission and interrupt received");
            }

            if (!permissionGranted) {
                Logger.info("Usb permission not granted, throwing exception");
                responseLatch = null;
                throw new UsbPermissionException("Permission not granted");
            }

            // A new latch for the device reply, because the permission latch has already been
            // counted down.
            responseLatch = new CountDownLatch(1);
            return awaitResponse(bytes, false);
        }
    }
}
