package eu.ralsaren.galebprinter.usb;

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

import eu.ralsaren.galebprinter.printer.PrinterException;
import eu.ralsaren.galebprinter.printer.PrinterResponse;
import eu.ralsaren.galebprinter.printer.TimeoutException;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Owns at most one UDevice and runs one command at a time. sendData asks for USB permission, sends
 * the bytes, then blocks on a latch until dataReceived counts it down or a timeout passes.
 */
public class PrinterUsbManager implements UDevice.IUDeviceListener {

    private UsbManager usbManager;
    private volatile UDevice device;
    private HandlerThread thread;

    private Context context;

    /**
     * connect() only matches a device with exactly this vendor and product id.
     */
    private final static int VENDOR_ID = 1155;
    private final static int PRODUCT_ID = 22336;
    private final static String ACTION_USB_PERMISSION = "eu.ralsaren.usb.USB_PERMISSION";

    private final long PERMISSION_TIMEOUT_SECONDS = 30;

    /**
     * Each attempt waits up to 1500 ms. With 2 attempts, a silent printer is given up on after
     * about 3 seconds plus send time.
     */
    private final long COMMAND_TIMEOUT_MILLISECONDS = 1500;
    private final int COMMAND_RETRY = 2;

    private volatile boolean hasUsbPermission;


    private volatile PrinterResponse printerResponse = null;



    /**
     * A non-null latch marks a command in progress. Caller, broadcast and receiver threads all
     * touch it, hence volatile.
     */
    private volatile CountDownLatch latch = null;

    private PrinterUsbManager(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        // Broadcasts arrive on a dedicated thread. onReceive can therefore count down the
        // permission latch while sendData blocks, even when sendData runs on the main thread.
        thread = new HandlerThread("MyHandlerThread");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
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
     * The intent may carry the device from an attach broadcast. A null intent leaves no device
     * set, and connect() then scans for one.
     */
    public static PrinterUsbManager create(Context context, Intent intent) {
        PrinterUsbManager usb = new PrinterUsbManager(context);
        if(intent != null) {
            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            usb.setDevice(device);
        }
        return usb;
    }

    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Timber.d("permission granted for device %s", device);
                    // The result is stored before the countdown, so the waiting thread reads it
                    // after await returns.
                    hasUsbPermission = true;
                } else {
                    Timber.d("permission denied for device %s", device);
                    hasUsbPermission = false;
                }

                // A permission broadcast that arrives when no latch is set, such as after the wait
                // timed out, is only logged.
                if(latch != null) latch.countDown(); else Timber.d("permission broadcast received but latch is null");
            }
            // The attach action is registered but gets no handling here.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Timber.d("detaching device %s", device);
                    removeDevice();
                }
            }
        }
    };

    /**
     * Afterwards context and usbManager are null, so this instance cannot be used again.
     */
    public void onDestroy() {
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            Timber.e(e,"Destroying UsbManager but no usbReceiver found to unregister.");
        }
        if(thread != null) thread.quit();
        removeDevice();
        latch = null;
        hasUsbPermission = false;
        printerResponse = null;
        context = null;
        usbManager = null;
    }


    /**
     * An existing connected device is kept. Otherwise the device list is rescanned for VENDOR_ID
     * and PRODUCT_ID.
     */
    public void connect() {
        if(device == null || !device.isConnected())
            detectUSBDevice(PRODUCT_ID, VENDOR_ID);
    }

    public void disconnect() {
        if(device != null) device.disconnect();
        device = null;
    }

    /**
     * Iterate through all connected USB devices and assign the first one
     * compliant with provided vid and pid to this UsbManager instance.
     * If no vid or pid is provided, just assign the first detected USB
     * device to this UsbManager.
     * @param productId Product id or null
     * @param vendorId Vendor id or null
     */
    public void detectUSBDevice(Integer productId, Integer vendorId) {
        Timber.d("detecting usb devices");
        // The previous device is disconnected first. If nothing matches, device stays null.
        removeDevice();
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            // Check results
            for (UsbDevice device : deviceList.values()) {
                // A null id acts as a wildcard. A non-null id is compared against the boxed int
                // from the device.
                if ((productId == null || productId.equals(device.getProductId())) && (vendorId == null || vendorId.equals(device.getVendorId()))) {
                    setDevice(device);
                    return;
                }
            }
        } catch (Exception e) {
            Timber.e(e, "usb manager internal exception, skipping detection");
        }
    }

    /**
     *
     * @return true if device connected, false elsewhere
     */
    public boolean isConnected() {
        return device != null;
    }

    /**
     * removes currently configured device and disconnects it
     */
    private void removeDevice() {
        disconnect();
    }

    /**
     * wraps the given device and logs its interfaces and endpoints
     */
    private void setDevice(UsbDevice device) {
        // A null device leaves no device set, so connect() scans for one.
        this.device = device != null ? new UDevice(device, this) : null;

        if (device != null) {
            this.device.listAllEndpointsAndInterfaces();
            Timber.d("detected %s", this.device.getName());
        }
    }

    /**
     * Connects to device and then sends data. Method blocks for a maximum of 30 seconds asking
     * for permission to use usb device.
     *
     * @param byteData data to be sent
     * @return the final printer response
     */
    public synchronized PrinterResponse sendData(byte[] byteData) throws PrinterException, UsbException {
        // Calls run one at a time (synchronized): a second call waits for the running one. A
        // latch still set is rejected.
        if(latch != null) throw new UsbException("concurrent calls not supported");
        if(!isConnected() || device == null) connect();
        UDevice currentDevice = device;
        if(currentDevice == null) throw new UsbException("Cannot connect to device");
        printerResponse = null;
        latch = new CountDownLatch(1);
        hasUsbPermission = false;
        Timber.d("Requesting usb permission");
        requestPermission(context, usbManager, currentDevice);

        // waits for permission to come through
        try {
            Timber.d("Waiting for permission broadcast");
            // The return value of await is not checked. A timeout or interrupt falls through to
            // the permission check below, so both end in UsbPermissionException unless the grant
            // has already arrived.
            latch.await(PERMISSION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            Timber.d("Waited %d for permission, moving on", PERMISSION_TIMEOUT_SECONDS);
        } catch (InterruptedException e) {
            Timber.d("Waited for permission and interrupt received");
        }

        if(!hasUsbPermission) {
            Timber.d("Usb permission not granted, throwing exception");
            // Clearing the latch keeps the next call from being rejected as concurrent.
            latch = null;
            throw new UsbPermissionException("Permission not granted");
        }
        // A fresh latch is needed for the reply, because the permission latch has already been
        // counted down.
        latch = new CountDownLatch(1);
        return waitForResponse(byteData, false);


    }

    /**
     * Sends data to usb device and wait for a response.
     * If a timeout occurs it tries again up to COMMAND_RETRY times.
     * When a response is received it checks whether the command execution has
     * been postponed (wait is true). If true, it waits for the final response
     * before returning.
     *
     * @param data data to be sent
     * @param justWait If true the data is not sent again, we just wait on the latch
     *                 for a response.
     * @return the final response
     * @throws PrinterException if the printer responses says so
     * @throws UsbException if a timeout occurs or a syntax error
     */
    private PrinterResponse waitForResponse(byte[] data, boolean justWait) throws PrinterException, UsbException {
        // COMMAND_RETRY counts total attempts, so with 2 the data is sent at most twice.
        for(int i = COMMAND_RETRY; i > 0; i--) {
            sendDataAndWait(data, justWait);
            Timber.d("Response or timeout received. Setting latch to null.");
            // dataReceived sets printerResponse before counting down, so a non-null value means a
            // reply arrived during this wait.
            if(printerResponse != null) { //then it's sure a response has been received
                latch = null;
                if(printerResponse.exceptionParsing != null) {
                    throw printerResponse.exceptionParsing;
                }
                if(printerResponse.syntaxError) {
                    throw new UsbException("Syntax error");
                }
                // The printer has postponed the command. The loop keeps waiting without resending
                // until it gets a reply without the wait flag or a silent timeout. The recursive
                // call then returns a final reply at once, or gives a timeout up to COMMAND_RETRY
                // more waits.
                if(printerResponse.wait) {
                    Timber.d("SYN signal received - waiting for response");
                    latch = new CountDownLatch(1);
                    while(printerResponse != null && printerResponse.wait)  {
                        printerResponse = null;
                        latch = new CountDownLatch(1);
                        sendDataAndWait(data, true);
                    }
                    return waitForResponse(data, true);
                } else {
                    return printerResponse;
                }
            } else { //a timeout occured and this is the retry logic
                // After a timeout a new latch is made so the next attempt waits afresh, and the
                // data is sent again.
                latch = new CountDownLatch(1);
            }
        }
        // Clearing the latch lets the next sendData proceed.
        latch = null;
        throw new TimeoutException("Timeout when waiting for response");
    }

    /**
     * Send byte data and wait for an automatic response timeout.
     * It doesn't throw anything, it just proceeds either on an incomming response or on a timeout.
     * @param data Bytes to be sent
     * @param justWait If true nothing is sent, it only waits on the latch
     */
    private void sendDataAndWait(byte[] data, boolean justWait) throws UsbException {
        // An interrupt ends the wait early and is handled like a timeout.
        try {
            if(!justWait) {
                Timber.d("Sending data and waiting for response");
                // This may open the connection first, and it throws UsbException if that fails.
                // The transfer runs on another thread, so the wait below also covers the transfer
                // time.
                UDevice currentDevice = device;
                if(currentDevice == null) throw new UsbException("Cannot connect to device");
                currentDevice.sendData(data, usbManager);
            }
            latch.await(COMMAND_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        } catch (UsbException e) {
            latch = null;
            throw e;
        }
    }

    /**
     * Asks for permission and returns as soon as the request is sent to the user.
     * Doesn't actually return whether permission is granted or not.
     */
    private static void requestPermission(final Context context, final UsbManager usbManager, UDevice device) {
        Intent intent = new Intent();
        intent.setAction(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call;
        // setPackage limits the broadcast to this app.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // ask user for permission
        usbManager.requestPermission(device.getDevice(), permissionIntent);
    }

    @Override
    public void dataReceived(byte [] data) {
        if(latch != null) {
            Timber.d("Response received, parsing data");
            printerResponse = PrinterResponse.parseResponse(data);
            Timber.d("Latch countdown");
            latch.countDown();
        }
    }

    /**
     * Runnable form of requestPermission, so the request can be posted to another thread.
     */
    private static class UsbPermissionRequest implements Runnable {

        private Context context;
        private UsbManager usbManager;
        private UDevice device;

        public UsbPermissionRequest(UsbManager usbManager, Context context, UDevice device) {
            this.usbManager = usbManager;
            this.context = context;
            this.device = device;
        }

        @Override
        public void run() {
            requestPermission(context, usbManager, device);
        }
    }
}
