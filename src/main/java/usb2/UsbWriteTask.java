package usb2;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import codec.BarcodeEncoder;
import logging.DeviceLog;

/**
 * Task to write to usb.
 */

public class UsbWriteTask implements Runnable {

  private BarcodeEncoder packet;
	private UsbDeviceHandler device;

	public UsbWriteTask(byte[] data, UsbDeviceHandler device) {
    // The data is encoded once at construction. The encoded packet, not the raw bytes, is sent.
    this.packet = BarcodeEncoder.encode(data);
		this.device = device;
	}

	@Override
  public void run() {
    UsbEndpoint output = device.getOutputEndpoint();
    UsbDeviceConnection connection = device.getConnection();
		DeviceLog.info( "Sending bytes to usb device: %s", packet.describe() );
    // A timeout of 0 lets the transfer wait without limit. A failed or short transfer is logged.
    int sent = connection.bulkTransfer( output, packet.getData(), packet.getLength(), 0 );
    if ( sent != packet.getLength() ) {
      DeviceLog.info( "Bulk transfer sent %d of %d bytes to usb device", sent, packet.getLength() );
    }
  }

}
