/*
 * Background loop that polls the bulk IN endpoint until listen is cleared. It drops the first
 * OFFSET bytes of each packet, joins packets into one response and passes that response to
 * UDevice.
 */
package eu.ralsaren.hcpprinterp2ds.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import okio.Buffer;
import okio.ByteString;

import timber.log.Timber;

public class USBReceiver implements Runnable {

    private static int OFFSET = 2;
    public volatile boolean listen = true;
    private UDevice uDevice;

    public USBReceiver(UDevice uDevice){
        this.uDevice = uDevice;
    }

    @Override
    public void run() {
        Timber.d("Starting listening to usb responses");
        UsbEndpoint input = uDevice.getInputEndpoint();
        UsbDeviceConnection connection = uDevice.getConnection();
        // Releases connect(), which waits on this latch; the endpoint and connection have already
        // been read at this point.
        uDevice.latch.countDown();
        while (listen && input != null) {
            Buffer respBuffer = new Buffer();
            int bufferSize = 8192;
            int len;
            byte[] recordIn = new byte[bufferSize];
            // Blocks for up to 100 ms waiting for data from input; the first OFFSET bytes of each packet are skipped
            len = connection.bulkTransfer(input, recordIn, recordIn.length, 100) - OFFSET;
            // A timeout or error gives bulkTransfer a negative result, so len is not positive and
            // nothing is appended. A payload of at least getMaxPacketSize()-10 bytes means more
            // packets follow: with a 64-byte maximum, 62 bytes continue the response and 20 bytes
            // end it.
            while (len > 0){
                Timber.d("Receiving bytes from usb device: %s",  ByteString.of(recordIn, OFFSET, len).hex());
                respBuffer.write(recordIn, OFFSET, len);
                if (len < input.getMaxPacketSize()-10 ) break;
                recordIn = new byte[bufferSize];
                len = connection.bulkTransfer(input, recordIn, recordIn.length, 100) - OFFSET;
            }
            if (respBuffer.size() > 0){
                uDevice.dataReceivedFromDevice(respBuffer.readByteArray());
            }
        }
    }

}
