/*
 * Sends one payload to an open port's bulk OUT endpoint on the thread that runs it. The bytes are
 * wrapped when the task is built. run reads the endpoint and connection from the port, then makes
 * a single transfer with timeout 0, which means no time limit.
 */
package usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import logging.DeviceLog;
import bytes.BarcodeEncoder;

public class WriteTask implements Runnable {

    private BarcodeEncoder payload;
    private UsbSerialPort port;

    public WriteTask(byte[] payload, UsbSerialPort port) {
        this.payload = BarcodeEncoder.wrap(payload);
        this.port = port;
    }

    @Override
    public void run() {
        UsbEndpoint outputEndpoint = port.getOutputEndpoint();
        final UsbDeviceConnection connection = port.getConnection();
        DeviceLog.log("Sending bytes to usb device: %s", payload.hex());
        int sent = connection.bulkTransfer(outputEndpoint, payload.toByteArray(), payload.size(), 0);
        // A short or failed transfer, where the count is negative, is only logged and never
        // retried.
        if (sent != payload.size()) {
            DeviceLog.log("Bulk transfer sent %d of %d bytes to usb device", sent, payload.size());
        }
    }
}
