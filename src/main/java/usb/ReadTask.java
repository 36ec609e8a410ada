/*
 * Runs as a background loop that polls a port's bulk input endpoint and passes each assembled
 * message to the port's dispatch. It reads the endpoint and connection once at start, then counts
 * down the port's readyLatch so the thread that started it can continue. It then joins packets
 * into one message until a short packet or an empty read ends it.
 */
package usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import logging.DeviceLog;
import bytes.BarcodeEncoder;
import bytes.ByteBuilder;

public class ReadTask implements Runnable {

    /**
     * The port clears this flag to stop the loop; it is volatile so the reading thread sees the
     * change.
     */
    public volatile boolean running = true;
    private UsbSerialPort port;
    public ReadTask(UsbSerialPort port) {
        this.port = port;
    }

    @Override
    public void run() {
        DeviceLog.log("Starting listening to usb responses");
        UsbEndpoint inputEndpoint = port.getInputEndpoint();
        final UsbDeviceConnection connection = port.getConnection();
        port.readyLatch.countDown();
        while (running && inputEndpoint != null) {
            final ByteBuilder byteBuilder = new ByteBuilder();
            int read = 0;
            byte[] buffer = new byte[inputEndpoint.getMaxPacketSize()];
            // Each transfer waits at most 100 ms. A result of zero or less ends the inner loop, so
            // an idle device just cycles the outer loop.
            while ((read = connection.bulkTransfer(inputEndpoint, buffer, buffer.length, 100)) > 0) {
                DeviceLog.log("Receiving bytes from usb device: %s", BarcodeEncoder.wrapRange(buffer, 0, read).hex());
                byteBuilder.write(buffer, 0, read);
                // if we read a chunk smaller than the expected max, we assume that no more
                // bytes are arriving
                if (read < inputEndpoint.getMaxPacketSize() - 10) break;
                buffer = new byte[inputEndpoint.getMaxPacketSize()];
            }
            if (byteBuilder.size() > 0) {
                port.dispatch(byteBuilder.readByteArray());
            }
        }
    }
}
