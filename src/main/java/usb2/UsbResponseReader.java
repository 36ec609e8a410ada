/*
 * Runs as a background loop that gathers USB bulk reads into whole responses and passes each to
 * the device handler's onData. Each packet loses its first two bytes, and packets are appended
 * until a short one arrives. The 100 ms timeout lets the loop notice running set false from
 * another thread.
 */
package usb2;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;

import ja.DeviceLog;
import n8.BarcodeEncoder;
import n8.ByteBuilder;

public class UsbResponseReader implements Runnable {
	private UsbDeviceHandler device;
	public volatile boolean running = true;

	public UsbResponseReader(UsbDeviceHandler device) {
		this.device = device;
	}

	private static int HEADER_OFFSET = 2;

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void run() {
		DeviceLog.log("Starting listening to usb responses");
		UsbEndpoint inputEndpoint = device.getInputEndpoint();
		UsbDeviceConnection connection = device.getConnection();
		// Releases any thread waiting on readerLatch once the endpoint and connection are fetched.
		device.readerLatch.countDown();
		while (running && (inputEndpoint != null)) {
			ByteBuilder data = new ByteBuilder();

			byte[] buffer = new byte[8192];
			int bytesRead = connection.bulkTransfer(inputEndpoint, buffer, buffer.length, 100);
			// A timeout or failed transfer gives a negative count, so nothing is appended.
			bytesRead -= HEADER_OFFSET;
			while (bytesRead > 0) {
				DeviceLog.log("Receiving bytes from usb device: %s", BarcodeEncoder.of( buffer, HEADER_OFFSET, bytesRead).hex());
				data.write(buffer, HEADER_OFFSET, bytesRead);
				if (bytesRead < inputEndpoint.getMaxPacketSize() - 10)
					break; // a short packet ends the response
				buffer = new byte[8192];
				bytesRead = connection.bulkTransfer(inputEndpoint, buffer, buffer.length, 100) - HEADER_OFFSET;
			}
			if (data.size() > 0)
				device.onData(data.readByteArray());
		}
	}
 
}
