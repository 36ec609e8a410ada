/*
 * Sends a byte array to a USB printer found by name, as one bulk transfer on the first OUT
 * endpoint of its first interface. print looks the device up and opens it, then hands off to
 * printToDevice. If permission is already held, printToDevice sends straight away. Otherwise it
 * registers a broadcast receiver, asks for permission and blocks on a latch until the receiver has
 * sent the data or recorded an error. The latch, pending device, pending data and last error are
 * shared between the calling thread and the receiver. Each send claims the interface, transfers
 * and closes the connection, so the next job reopens it.
 */
package app.printer8;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import ja.DeviceLog;
import app.printer7.DebugConfig;
import app.printer7.UsbDeviceFinder;

public class UsbPrinter {
    private Context context;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;
    private UsbDeviceConnection usbConnection;
    private String deviceName;
    /**
     * Passed to claimInterface, which then detaches a kernel driver bound to the interface if
     * needed.
     */
    private boolean forceClaim = true;
    private UsbDeviceFinder deviceFinder = new UsbDeviceFinder();

    /**
     * This field and the next three link printToDevice with the permission receiver. volatile
     * makes each write visible to the thread that runs the other side.
     */
    private volatile CountDownLatch latch = null;
    private volatile UsbDevice pendingDevice = null;
    private volatile byte[] pendingData = null;
    /**
     * Set by the receiver on denial or failure and rethrown by printToDevice.
     */
    volatile Exception lastError = null;

    public UsbPrinter(Context context, String deviceName)
    {
        this.context = context;
        this.deviceName = deviceName;
    }

    /**
     * Uses interface 0 and its first endpoint with direction 0 (USB_DIR_OUT), then opens the
     * device. device must already be set.
     */
    private void openConnection()
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbInterface = device.getInterface(0);

        UsbEndpoint outEndpoint = null;

        // Pick the first OUT endpoint.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint tmp = usbInterface.getEndpoint(i);
            if (tmp.getDirection() == 0) {
                outEndpoint = usbInterface.getEndpoint(i);
                break;
            }
        }
        endpoint = outEndpoint;
        outEndpoint.getAddress();
        usbConnection = usbManager.openDevice(device);
    }

    private boolean selectDevice(String deviceName)
    {
        HashMap<String, UsbDevice> devices = deviceFinder.listUsbDevices(context);
        // An empty list returns before device is touched, so any previous device stays set.
        if (devices.isEmpty()) return false;
        // An unknown name leaves device null.
        device = devices.get(deviceName);
        if (device == null) return false;
        openConnection();
        return true;
    }

    /**
     * The intent targets only this app's package. FLAG_MUTABLE lets the system add the device and
     * the grant result to it before broadcasting.
     */
    private void requestPermission(UsbDevice device, byte[] data)
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Intent intent = new Intent();
        intent.setAction("eu.ralsaren.posprinting.USB_PERMISSION");
        intent.setPackage(context.getPackageName());
        // The receiver sends the data kept in pendingData, not these extras.
        intent.putExtra("dataToSend", data);
        PendingIntent piIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, piIntent);
    }

    private void transfer(byte[] data)
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, null);
        }
        // Claimed on every transfer, because sendData closes the connection after each job.
        if (!usbConnection.claimInterface(usbInterface, forceClaim)) {
            throw new IllegalStateException("Could not claim USB interface");
        }
        // A timeout of 0 waits without limit, and a negative result means failure. The whole array
        // goes in one call.
        if (usbConnection.bulkTransfer(endpoint, data, data.length, 0) < 0) {
            throw new IllegalStateException("USB bulk transfer failed");
        }
        // In debug mode a fixed text is sent after the job; its result is not checked.
        if (DebugConfig.getDebugEnabled()) {
            String debug = "NATIVE\r\n\r\n";
            usbConnection.bulkTransfer(endpoint, debug.getBytes(), debug.getBytes().length, 0);
        }
    }

    private void sendData(UsbDevice device, byte[] data)
    {
        // Reopens when a different device is given or a previous job has closed the connection. A
        // connection that selectDevice opened for the same device is reused.
        if (device != this.device || usbConnection == null) {
            this.device = device;
            openConnection();
        }
        try {
            transfer(data);
        } finally {
            // The connection is closed after each job; the next job reopens it.
            close();
        }
    }

    /**
     * Runs when the permission request is answered. If permission was granted and data is pending,
     * it opens the device and sends the data itself. A denial or any exception is stored in
     * lastError.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("eu.ralsaren.posprinting.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    try {
                        UsbDevice device = pendingDevice;
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        if (device != null && usbManager.hasPermission(device)) {
                            if(pendingData != null){
                                final byte[] data = pendingData;
                                if(device != UsbPrinter.this.device){
                                    UsbPrinter.this.device = device;
                                }
                                UsbPrinter.this.openConnection();
                                UsbPrinter.this.sendData(device, data);
                            }
                        }
                        else {
                            DeviceLog.log("permission denied for device " + device);
                            lastError = new Exception("USB permission denied for device " + device);
                        }

                    } catch (Exception ex){
                        lastError = ex;
                    }
                    // Reached on grant, denial and error alike, so the waiting thread always
                    // wakes. A denial is rethrown by printToDevice like an error.
                    latch.countDown();
                }
            }
        }
    };

    /**
     * Releases the claimed interface and closes the connection. It does nothing when no connection
     * is open, so calling it twice is harmless.
     */
    public void close()
    {
        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
    }

    /**
     * True when the finder lists at least one device; a null list counts as none.
     */
    public boolean hasPrinters()
    {
        HashMap<String, UsbDevice> devices = deviceFinder.listUsbDevices(context);
        return devices != null && !devices.isEmpty();
    }

    /**
     * With permission held, sends on the calling thread. Without it, stores the device and data
     * for the receiver, registers it, requests permission and blocks until the receiver counts
     * down. The receiver is unregistered even if the wait is interrupted. Every failure, denial
     * included, is wrapped in a PrinterException with the same message.
     */
    public void printToDevice(UsbDevice device, byte[] data) throws PrinterException
    {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager.hasPermission(device)) {
                sendData(device, data);
            } else {
                // A fresh latch and a cleared lastError for each request, so an earlier job's
                // error is not rethrown.
                latch = new CountDownLatch(1);
                lastError = null;
                pendingDevice = device;
                pendingData = data;
                IntentFilter permissionFilter = new IntentFilter("eu.ralsaren.posprinting.USB_PERMISSION");
                // From Android 13 the receiver is registered as not exported, so other apps cannot
                // deliver the permission action to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(permissionReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(permissionReceiver, permissionFilter);
                }
                try {
                    requestPermission(device, data);
                    latch.await();
                } finally {
                    context.unregisterReceiver(permissionReceiver);
                }
                if (lastError != null) {
                    // Rethrow receiver thread exception to main thread.
                    throw lastError;
                }
            }
        } catch (Exception e) {
            throw new PrinterException("No USB printers detected", e);
        }
    }

    /**
     * Looks up and opens the named device, then prints to whatever device holds afterwards;
     * selectDevice's result is not checked.
     */
    public void print(byte[] data) throws PrinterException
    {
        selectDevice(deviceName);
        printToDevice(device, data);
    }
}
