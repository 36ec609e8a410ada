/*
 * Sends one byte array to the bulk OUT endpoint on its own thread, started by
 * UsbDeviceHandle.sendBytes; it reads the endpoint and connection from the handle when it runs.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import okio.ByteString;

import logging.Logger;

public class UsbWriteTask implements Runnable {

    private UsbDeviceHandle device;

    private ByteString data;

    public UsbWriteTask(byte[] data, UsbDeviceHandle device) {
        this.data = ByteString.of(data);
        this.device = device;
    }

    @Override
    public void run() {
        UsbEndpoint endpoint = device.getOutputEndpoint();
        UsbDeviceConnection conn = device.getConnection();

        Logger.info("Sending bytes to usb device: %s", data.hex());
        // Timeout 0 blocks until the transfer completes. A failed or short transfer is logged.
        int sent = conn.bulkTransfer(endpoint, data.toByteArray(), data.size(), 0);
        // bulkTransfer returns a negative value on failure, so a failure or any count other than
        // the data size is logged.
        if (sent != data.size()) {
            Logger.info("Bulk transfer sent %d of %d bytes to usb device", sent, data.size());
        }
    }
}
