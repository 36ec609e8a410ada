/*
 * Sends one prepared byte array to a USB printer that the finder reports under a configured device
 * name. printToNamedDevice selects and opens that device, then print either sends at once when USB
 * permission is already held or registers a receiver, asks for permission and blocks until the
 * receiver has run. In the second case the receiver itself opens the connection and sends the
 * bytes kept in pendingDevice and pendingData, and reports failure back through permissionError.
 * Every send claims interface 0, writes the data to its first OUT endpoint in a single bulk
 * transfer and then releases and closes the connection, so device, connection, usbInterface and
 * endpoint are rebuilt for each print.
 */
package printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import logging.Logger;
import printing.NativeMode;
import printing.UsbPrinterFinder;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Обеспечивает связь с принтером USB. Класс управляет разрешениями USB, устанавливает и управляет USB-соединения...
 * Он проверяет наличие принтера USB и использует его для печати.
 */
public class UsbPrinterConnection {

    /**
     * Used both for the permission intent and the receiver's filter; requestPermission limits the
     * intent to this app's package.
     */
    private static final String ACTION_USB_PERMISSION = "eu.ralsaren.posprinting.USB_PERMISSION";

    private Context context;

    private UsbDevice device;
    private String deviceName;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    /**
     * Passed to claimInterface, so a kernel driver bound to the interface is detached rather than
     * blocking the claim.
     */
    private boolean forceClaim = true;
    private UsbEndpoint endpoint;

    private UsbPrinterFinder deviceScanner = new UsbPrinterFinder();

    /**
     * Set before the permission request on the caller's thread and read in the receiver callback,
     * hence volatile.
     */
    private volatile UsbDevice pendingDevice = null;
    private volatile byte[] pendingData = null;

    /**
     * A new latch with count 1 is created for each permission request; print waits on it until the
     * receiver has finished.
     */
    private volatile CountDownLatch permissionLatch = null;
    /**
     * Reset to null before each request; a non-null value after the wait is rethrown by print.
     */
    volatile Exception permissionError = null;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    try {
                        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            UsbDevice requestedDevice = pendingDevice;
                            byte[] bytes = pendingData;
                            UsbManager usbManager = (UsbManager) UsbPrinterConnection.this.context.getSystemService(Context.USB_SERVICE);
                            // Bytes are sent only if the broadcast names the same device as the
                            // pending request and permission is confirmed; a grant for some other
                            // device releases the latch with no error and nothing printed.
                            if ((usbDevice != null) && (requestedDevice != null) && (bytes != null)
                                    && requestedDevice.getDeviceName().equals(usbDevice.getDeviceName())
                                    && usbManager.hasPermission(requestedDevice)) {
                                // Cleared before sending, so a repeated broadcast finds no pending
                                // data and does not print the same bytes twice.
                                pendingDevice = null;
                                pendingData = null;
                                device = requestedDevice;
                                openConnection();
                                sendToDevice(requestedDevice, bytes);
                            }
                        } else {
                            Logger.log("permission denied for device " + usbDevice);
                            permissionError = new Exception("USB permission denied for device " + usbDevice);
                        }
                    } catch (Exception e) {
                        // Errors from opening or sending are stored for print to rethrow instead
                        // of escaping on the broadcast thread.
                        permissionError = e;
                    }
                    // Reached for every outcome of this action, so print's wait always ends once
                    // the broadcast arrives.
                    permissionLatch.countDown();
                }
            }
        }
    };

    /**
     * Constructs UsbPrinterConnection for an Android context and the printer with the given device name
     */
    public UsbPrinterConnection(Context context, final String deviceName) {
        this.context = context;
        this.deviceName = deviceName;
    }

    /**
     * Needs device already set; it uses only interface 0 and stops at its first OUT endpoint.
     */
    private void openConnection() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        this.usbInterface = device.getInterface(0);
        this.endpoint = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                this.endpoint = usbInterface.getEndpoint(i);
                break;
            }
        }

        // throws if the interface has no OUT endpoint
        endpoint.getAddress();

        this.connection = usbManager.openDevice(device);
    }

    /**
     * Returns false and leaves device unchanged when no printers are found; an unknown name sets
     * device to null.
     */
    private boolean selectDevice(String deviceName) {
        HashMap<String, UsbDevice> devices = deviceScanner.findPrinters(context);

        if (!devices.isEmpty()) {

            device = devices.get(deviceName);

            if (device != null) {
                this.openConnection();
                return true;
            }
        }
        return false;
    }

    private void requestPermission(UsbDevice device, byte[] bytes) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Intent intent = new Intent();
        intent.setAction(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        pendingDevice = device;
        pendingData = bytes;

        // FLAG_MUTABLE lets the system add the device and grant extras that the receiver reads.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, mPermissionIntent);
        //receiver sends the usb data kept for the requested device
    }

    /**
     * Expects openConnection to have run; a failed claim or a negative transfer result throws, and
     * the NativeMode trailer's result is not checked.
     */
    private void sendBytes(byte[] data) {

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, null);
        }
        if (!connection.claimInterface(usbInterface, forceClaim)) {
            throw new IllegalStateException("Could not claim USB interface");
        }
        // The whole array goes out in one transfer, and a timeout of 0 means no time limit.
        if (connection.bulkTransfer(endpoint, data, data.length, 0) < 0) {
            throw new IllegalStateException("USB bulk transfer failed");
        }

        if (NativeMode.isEnabled()) {
        	connection.bulkTransfer(endpoint, "NATIVE\r\n\r\n".getBytes(), 10,0);
        }
    }

    private void sendToDevice(UsbDevice usbDevice, byte[] bytes) {
        this.device = usbDevice;
        sendBytes(bytes);
        // The connection is closed after every send, so each print has to open it first.
        // print and the receiver both do this.
        releaseConnection();
    }

    public void releaseConnection() {
        if (this.connection != null) {
            this.connection.releaseInterface(usbInterface);
            this.connection.close();
        }
    }

    /**
     * True when the finder reports any printer at all, not only the one named by deviceName.
     */
    public boolean isPrinterAttached() {
        HashMap<String, UsbDevice> devices = deviceScanner.findPrinters(context);
        return (devices != null) && (!devices.isEmpty());
    }

    /**
     * Any failure, including a denied permission, reaches the caller as a PrinterException.
     */
    public void print(UsbDevice usbDevice, byte[] bytes) throws PrinterException {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            if (usbManager.hasPermission(usbDevice)) {
                // Releases a connection left from an earlier open, such as the one selectDevice
                // made, before a fresh one is opened.
                releaseConnection();
                this.device = usbDevice;
                openConnection();
                sendToDevice(usbDevice, bytes);
            } else {
                permissionLatch = new CountDownLatch(1);
                permissionError = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // RECEIVER_NOT_EXPORTED exists only from API 33 and stops other apps from
                    // delivering this action.
                    context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                }

                try {
                    requestPermission(usbDevice, bytes);
                    // Waits with no timeout and returns only after the receiver counts the latch
                    // down.
                    permissionLatch.await();
                } finally {
                    // The receiver is removed even if the wait is interrupted, so it never
                    // outlives this request.
                    context.unregisterReceiver(permissionReceiver);
                }

                if (permissionError != null) {
                    throw permissionError;
                }
            }
        } catch (Exception e) {
            throw new PrinterException("No USB printers detected", e);
        }
    }

    public void printToNamedDevice(byte[] bytes) throws PrinterException {
        // The boolean returned by selectDevice is not checked, so print runs with whatever device
        // is set at this point.
        this.selectDevice(this.deviceName);
        this.print(this.device, bytes);
    }
}
