/*
 * Sends raw byte jobs to a USB printer through Android's USB host API. A job either names a
 * printer, which is looked up among the enumerated devices, or passes a UsbDevice directly. When
 * permission is already held, the job opens the device, claims interface 0, writes the bytes in
 * one bulk transfer to its first OUT endpoint and disconnects. Without permission, print registers
 * a receiver, asks the system for permission and blocks on a latch. The receiver then sends the
 * pending bytes or records an error and releases the latch, and print rethrows any recorded error.
 */
package eu.ralsaren.posprinting.drivers;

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

import eu.ralsaren.posprinting.Config;
import eu.ralsaren.posprinting.USBUtils;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

public class USBDriver {

    private static final String ACTION_USB_PERMISSION = "eu.ralsaren.posprinting.USB_PERMISSION";
    private static final String EXTRA_DATA_TO_SEND = "dataToSend";
    /**
     * Passed as the bulkTransfer timeout; Android treats zero as waiting with no time limit.
     */
    private static final int TIMEOUT = 0;
    private UsbDeviceConnection connection;
    private UsbDevice device;
    private UsbInterface intf;
    private UsbEndpoint endpoint;
    /**
     * Passed to claimInterface so the interface is taken even if a kernel driver is bound to it.
     */
    private boolean forceClaim = true;
    private USBUtils printerUtils = new USBUtils();
    private Context ctx;
    private String printerName;
    /**
     * Made anew for each permission request: print waits on it, and the receiver counts it down
     * once. This field and the three below are written on one thread and read on another, hence
     * volatile.
     */
    private volatile CountDownLatch latch = null;
    private volatile UsbDevice pendingDevice = null;
    private volatile byte[] pendingData = null;
    /**
     * Set by the receiver on denial or failure, and read by print after the latch opens; print
     * clears it before each request.
     */
    volatile Exception printException = null;

    public USBDriver(Context ctx, String printerName) {
        this.ctx = ctx;
        this.printerName = printerName;
    }

    /**
     * Needs the device field set first. It takes interface 0 and keeps the first endpoint whose
     * direction is host to device; the interface is claimed later, in send.
     */
    private void connect() throws NoPrinterException {
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

        intf = device.getInterface(0);

        endpoint = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                endpoint = intf.getEndpoint(i);
                break;
            }
        }
        // fails when the interface has no OUT endpoint
        endpoint.getAddress();

        connection = usbManager.openDevice(device);
    }

    /**
     * Releases the interface claimed in send and closes the connection; does nothing before the
     * first connection is opened.
     */
    public void disconnect() {
        if (connection != null) {
            connection.releaseInterface(intf);
            connection.close();
        }
    }

    /**
     * connectTo already connects, and the two-argument print then disconnects and connects again
     * to the device it left in the field.
     */
    public void print(byte[] bytes) throws NoPrinterException {
        connectTo(printerName);
        print(device, bytes);
    }

    /**
     * Any failure, including a denial recorded by the receiver, reaches the caller as a
     * NoPrinterException with the same message, with the original exception kept as its cause.
     */
    public void print(UsbDevice usbDevice, byte[] bytes) throws NoPrinterException {
        try {
            UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (usbManager.hasPermission(usbDevice)) {
                // Closes any connection from an earlier job before the fields are pointed at the
                // new device.
                disconnect();
                device = usbDevice;
                connect();
                sendDataToDevice(usbDevice, bytes);
            } else {
                // The pending fields are filled before the receiver is registered and the request
                // made, so the broadcast always finds the device and bytes.
                latch = new CountDownLatch(1);
                printException = null;
                pendingDevice = usbDevice;
                pendingData = bytes;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ctx.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ctx.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                }
                try {
                    requestUSBPermissionAndSend(usbDevice, bytes);
                    // Blocks the calling thread, with no timeout, until the receiver counts down.
                    latch.await();
                } finally {
                    // Doing this in finally removes the receiver even if the request throws or the
                    // wait is interrupted.
                    ctx.unregisterReceiver(mUsbReceiver);
                }

                if (printException != null) {
                    // Rethrown here so the catch below wraps it like any other failure.
                    throw printException;
                }
            }
        } catch (Exception e) {
            throw new NoPrinterException("No USB printers detected", e);
        }
    }

    /**
     * Each job closes its connection after sending, so the next job must connect again.
     */
    private void sendDataToDevice(UsbDevice usbDevice, byte[] bytes) {
        device = usbDevice;
        send(bytes);
        disconnect();
    }

    /**
     * The receiver sends the bytes kept in pendingData, not the PendingIntent extras, so only the
     * latest bytes are sent.
     */
    private void requestUSBPermissionAndSend(UsbDevice device, byte[] dataToSend) {
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        Intent intent = new Intent();
        intent.setAction(ACTION_USB_PERMISSION);
        // Limiting the broadcast to this package lets the receiver, registered as not exported,
        // still receive it.
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(EXTRA_DATA_TO_SEND, dataToSend);
        // FLAG_MUTABLE lets the system add the device and the grant result to the broadcast.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, permissionIntent);
    }

    /**
     * Needs connect to have run for the current device. If permission is missing, it asks again
     * with no reply intent and goes on with the transfer. A negative bulkTransfer result counts as
     * failure.
     */
    private void send(byte[] bytes) {
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, null);
        }
        if (!connection.claimInterface(intf, forceClaim)) {
            throw new IllegalStateException("Could not claim USB interface");
        }
        if (connection.bulkTransfer(endpoint, bytes, bytes.length, TIMEOUT) < 0) {
            throw new IllegalStateException("USB bulk transfer failed");
        }

        if (Config.isDebug()) {
            // Debug builds add a fixed 10-byte marker after the job; its result is not checked.
            connection.bulkTransfer(endpoint, "NATIVE\r\n\r\n".getBytes(), 10, TIMEOUT);
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    try {
                        // The outcome is judged from the stored pendingDevice and hasPermission,
                        // not from the broadcast's extras.
                        UsbDevice device = pendingDevice;
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        boolean permissionGranted = device != null && usbManager.hasPermission(device);

                        if (permissionGranted) {
                            if (device != null && pendingData != null) {
                                byte[] dataToSend = pendingData;
                                // connect reads the field, so it must match the requested
                                // device.
                                if (device != USBDriver.this.device) {
                                    USBDriver.this.device = device;
                                }
                                USBDriver.this.connect();
                                USBDriver.this.sendDataToDevice(device, dataToSend);
                            }
                        } else {
                            // Nothing is sent; the waiting print reports the denial as a failure.
                            Timber.d("permission denied for device " + device);
                            printException = new NoPrinterException("USB permission denied for device " + device);
                        }
                    } catch (Exception e) {
                        printException = e;
                    }
                    // Reached after success, denial and exceptions alike, because the catch takes
                    // every exception, so print stops waiting once this broadcast arrives.
                    latch.countDown();
                }
            }
        }
    };

    /**
     * Looks the address up as a key in the enumerated map. It returns false when the map is empty,
     * leaving device unchanged, or when the key is missing, leaving device null.
     */
    private boolean connectTo(String address) throws NoPrinterException {

        HashMap<String, UsbDevice> deviceList = printerUtils.enumerateUSBStandardLib(ctx);
        if (!deviceList.isEmpty()) {
            device = deviceList.get(address);
            if (device != null) {
                connect();
                return true;
            }
        }
        return false;
    }

    /**
     * True when enumeration yields at least one entry, whether or not it is the printer named in
     * the constructor.
     */
    public boolean isAnyOnUSBBus() {
        HashMap<String, UsbDevice> deviceList = printerUtils.enumerateUSBStandardLib(ctx);
        return deviceList != null && !deviceList.isEmpty();
    }
}
