package eu.ralsaren.galebprinter.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import okio.ByteString;

import timber.log.Timber;

/**
 * Writes one buffer to the output endpoint in a single bulk transfer. A timeout of 0 waits until
 * it finishes, and a failed or short transfer is logged.
 */
public class USBByteSender implements Runnable {

    private ByteString bs;
    private UDevice uDevice;

    public USBByteSender (byte [] data, UDevice uDevice) {
        // ByteString.of copies the array, so later changes to the caller's array do not affect
        // what is sent.
        this.bs = ByteString.of(data);
        this.uDevice = uDevice;
    }

    @Override
    public void run() {
        UsbEndpoint output = uDevice.getOutputEndpoint();
        UsbDeviceConnection connection = uDevice.getConnection();
        Timber.d("Sending bytes to usb device: %s", bs.hex());
        int sent = connection.bulkTransfer(output, bs.toByteArray(), bs.size(), 0);
        if (sent != bs.size()) {
            Timber.e("Bulk transfer sent %d of %d bytes to usb device", sent, bs.size());
        }
    }
}
