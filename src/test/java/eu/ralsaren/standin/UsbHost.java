package eu.ralsaren.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the Android USB host (Robolectric's USB shadows) with the fiscal printer stand-in plugged in.
 * The user allows the permission request at once; bulk transfers of the opened connection go to the stand-in.
 * Tests list {@link Manager} and {@link Connection} in their shadows.
 */
public final class UsbHost {
    static volatile HcpPrinterStandIn printer;

    private UsbHost() {}

    /** Plugs the printer in: a device with one vendor-specific interface and a bulk IN and OUT endpoint of 64 bytes. */
    public static UsbDevice plug(HcpPrinterStandIn standIn) {
        printer = standIn;
        UsbInterface usbInterface = new UsbInterface(0, 0, "FT232R", UsbConstants.USB_CLASS_VENDOR_SPEC, 0xff, 0xff);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "FT232R", 0x80, 45);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", HcpPrinterStandIn.VENDOR_ID, HcpPrinterStandIn.PRODUCT_ID,
                0, 0, 0, "FTDI", "FT232R USB UART", "6.00", new UsbConfiguration[]{configuration}, "A1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "A1"; }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        /** The user allows access: the permission is granted and the program's pending intent is sent. */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) throws Exception {
            grantPermission(device);
            intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                byte[] in = new byte[length];
                int n = printer.read(in, length, endpoint.getMaxPacketSize(), timeout);
                System.arraycopy(in, 0, buffer, offset, n);
                return n;
            }
            return printer.write(buffer, offset, length);
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
