package eu.ralsaren.galebprinter.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import okio.Buffer;
import okio.ByteString;

import timber.log.Timber;

public class USBReceiver implements Runnable {

    /**
     * Volatile so that a stop from another thread is seen at the next loop check.
     */
    public volatile boolean listen = true;
    private UDevice uDevice;

    public USBReceiver (UDevice uDevice) {
        this.uDevice = uDevice;
    }

    //If we want to read multiple responses, change listener with observable and use timeouts not hardcoded here
    @Override
    public void run() {
        Timber.d("Starting listening to usb responses");
        UsbEndpoint input = uDevice.getInputEndpoint();
        UsbDeviceConnection connection = uDevice.getConnection();
        // Counted down after the endpoint and connection are captured, so connect returns only
        // once the thread is ready.
        uDevice.latch.countDown();

        /*
         * This continuously reads from USB buffer until
         * 1. It takes more than 100 millis to read
         * 2. A read returns less than endpoint.getMaxPacketSize() - 10 bytes
         *
         */
        while (listen && input != null) {
            Buffer buffer = new Buffer();
            byte [] tmp = new byte [input.getMaxPacketSize()];
            // The 100 ms timeout keeps the loop checking listen. A result of 0 or less means
            // nothing was read.
            int result = connection.bulkTransfer(input, tmp, tmp.length, 100);
            while (result > 0) {
                Timber.d("Receiving bytes from usb device: %s", ByteString.of(tmp,0,result).hex());
                buffer.write(tmp, 0, result);
                // A short read ends a message. With a 64-byte max packet, a read under 54 bytes
                // ends it, while a longer read keeps collecting.
                if(result < input.getMaxPacketSize() - 10) {
                    break;
                } else {
                    tmp = new byte [input.getMaxPacketSize()];
                    result = connection.bulkTransfer(input, tmp, tmp.length, 100);
                }

            }

            if(buffer.size() > 0) {
                // Each collected message is delivered once. Empty polls deliver nothing.
                uDevice.dataReceivedFromDevice(buffer.readByteArray());
            }
        }
    }
}
