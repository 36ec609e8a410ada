/*
 * Receive loop for a UsbDeviceHandle that runs on its own thread: it polls the bulk IN endpoint,
 * gathers chunks into one message and passes it to dispatchData. The handle waits on its latch
 * until this task has taken the endpoint and connection.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import okio.Buffer;
import okio.ByteString;

import logging.Logger;

public class UsbReadTask implements Runnable {

    private UsbDeviceHandle device;

    /**
     * Cleared by setListening(false) and checked once per outer pass.
     */
    public volatile boolean reading = true;

    public UsbReadTask(UsbDeviceHandle device) {
        this.device = device;
    }

    @Override
    public void run() {
        Logger.info("Starting listening to usb responses");

        UsbEndpoint endpoint = device.getInputEndpoint();
        UsbDeviceConnection conn = device.getConnection();

        device.responseLatch.countDown();

        while (reading && endpoint != null) {
            Buffer buffer = new Buffer();
            byte[] rawData = new byte[endpoint.getMaxPacketSize()];

            int numBytesRead = conn.bulkTransfer(endpoint, rawData, rawData.length, 100);
            while (numBytesRead > 0) {
                Logger.info("Receiving bytes from usb device: %s", ByteString.of(rawData, 0, numBytesRead).hex());
                buffer.write(rawData, 0, numBytesRead);

                // A chunk shorter than the packet size minus 10 ends the message. With 64-byte
                // packets, a 40-byte chunk is dispatched at once, while a full 64-byte chunk
                // triggers another read; a read that times out after 100 ms also ends the message.
                if (numBytesRead < endpoint.getMaxPacketSize() - 10) {
                    break;
                }

                rawData = new byte[endpoint.getMaxPacketSize()];
                numBytesRead = conn.bulkTransfer(endpoint, rawData, rawData.length, 100);
            }
            if (buffer.size() > 0) {
                device.dispatchData(buffer.readByteArray());
            }
        }
    }
}
