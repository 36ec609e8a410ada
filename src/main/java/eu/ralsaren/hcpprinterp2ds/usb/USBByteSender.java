/*
 * Runnable that writes one byte array to the device's bulk OUT endpoint in a single transfer,
 * taking the endpoint and connection from the UDevice when it runs.
 */
package eu.ralsaren.hcpprinterp2ds.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import okio.ByteString;

import timber.log.Timber;

public class USBByteSender implements Runnable {

    private ByteString bs;
    private UDevice uDevice;

    public USBByteSender(byte[] data, UDevice uDevice){
        bs = ByteString.of(data);
        this.uDevice = uDevice;
    }

    @Override
    public void run() {
        UsbEndpoint output = uDevice.getOutputEndpoint();
        UsbDeviceConnection connection = uDevice.getConnection();
        Timber.d("Sending bytes to usb device: %s",  bs.hex());
        // A timeout of 0 waits without limit; a short or negative count is only logged.
        int sent = connection.bulkTransfer(output, bs.toByteArray(), bs.size(), 0);
        if (sent != bs.size()) {
            Timber.e("Bulk transfer sent %d of %d bytes to usb device", sent, bs.size());
        }

    }

}
