/*
 * Opens a USB device for bulk transfers and forwards received bytes to a DataListener. connect
 * picks the first vendor-specific interface and its first bulk IN and bulk OUT endpoints, opens
 * and claims the device, sends four vendor control requests, then starts a fresh UsbResponseReader
 * thread and blocks until readerLatch is released. sendBytes connects if needed, then hands the
 * bytes to a UsbWriteTask on a new thread, which reads the output endpoint and connection through
 * the protected getters. disconnect releases the interface, closes the connection, clears all four
 * connection fields and stops the current reader.
 */
package usb2;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CountDownLatch;

import logging.DeviceLog;

/**
 * Usb device handler.
 */

public class UsbDeviceHandler {

	private UsbDevice device;
	private UsbInterface usbInterface;
	private UsbEndpoint inputEndpoint;
	private UsbDeviceConnection connection;
	private UsbEndpoint outputEndpoint;
	private DataListener listener;
	private UsbResponseReader reader;
	/**
	 * Package-visible so code outside this class can release it. setReading creates a new count-1
	 * latch each time reading starts and blocks on it, so connect does not return until the latch
	 * is counted down.
	 */
	CountDownLatch readerLatch;

  public UsbDeviceHandler(UsbDevice device, DataListener listener) {
    this.device = device;
		this.listener = listener;
		// setReading makes a new reader for each connect.
		reader = new UsbResponseReader( this );
  }

  protected UsbDeviceConnection getConnection() {
    return connection;
  }

  public UsbDevice getDevice() {
    return device;
  }

  protected UsbEndpoint getInputEndpoint() {
    return inputEndpoint;
  }

  public String getDeviceInfo() {
		if (device!=null) {
	    return device.getDeviceName() + " vendor_id:" + device.getVendorId() + " product_id:" + device.getProductId();
		} else {
			return "No device";
		}
  }

  protected UsbEndpoint getOutputEndpoint() {
    return outputEndpoint;
  }

  /**
   * All four fields must be set. A half-finished connect, such as one where an endpoint search
   * threw after usbInterface was assigned, counts as disconnected, so the next connect starts
   * over.
   */
  public boolean isConnected() {
    return usbInterface != null && inputEndpoint != null && outputEndpoint != null && connection != null;
  }

	public void logInterfaces() {
		DeviceLog.info( FORMAT_INTERFACES, "USB INTERFACES", device.getInterfaceCount() );
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface deviceInterface = device.getInterface(i);
			switch (deviceInterface.getInterfaceClass()) {
				case UsbConstants.USB_CLASS_COMM:
					DeviceLog.info( "%s interface class: USB_CLASS_COMM", "USB INTERFACES");
					break;
				case UsbConstants.USB_CLASS_CDC_DATA:
					DeviceLog.info( "%s interface class: USB_CLASS_CDC_DATA", "USB INTERFACES");
					break;
				default:
					DeviceLog.info( FORMAT_INTERFACES_CLASS, "USB INTERFACES", deviceInterface.getInterfaceClass());
			}
			for (int e = 0; e < deviceInterface.getEndpointCount(); e++) {
				UsbEndpoint endpoint = deviceInterface.getEndpoint(e);
				// Any direction other than USB_DIR_OUT is labelled USB_DIR_IN.
				String direction = endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? "USB_DIR_OUT":"USB_DIR_IN";
				switch (endpoint.getType()) {
					case UsbConstants.USB_ENDPOINT_XFER_BULK:
						DeviceLog.info( "%1$s     endpoint type: USB_ENDPOINT_XFER_BULK direction: %2$s", "USB INTERFACES", direction);
						break;
					case UsbConstants.USB_ENDPOINT_XFER_INT:
						DeviceLog.info( "%1$s     endpoint type: USB_ENDPOINT_XFER_INT direction: %2$s", "USB INTERFACES", direction);
						break;
					default:
						DeviceLog.info( FORMAT_INTERFACES_ENDPOINT, "USB INTERFACES", endpoint.getType(), direction);
				}
			}
		}
	}

	private void logEndpoints(UsbInterface usbInterface) {
		DeviceLog.info( "detecting endpoints..." );
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			DeviceLog.info( "endpoint detected %s type: %s direction: %s", endpoint, endpoint.getType(), endpoint.getDirection() );
		}
	}

	/**
	 * Returns the first bulk endpoint with direction IN, in endpoint index order. Interrupt
	 * endpoints are skipped, and UsbException is thrown when no endpoint matches.
	 */
	private UsbEndpoint findInputEndpoint(UsbInterface usbInterface) throws UsbException {
		DeviceLog.info( "detecting input endpoint..." );
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				DeviceLog.info( "input endpoint detected %s", endpoint );
				return endpoint;
			}
		}
		throw new UsbException( "Input endpoint not found" );
	}

	/**
	 * Only an interface of class USB_CLASS_VENDOR_SPEC is accepted, and the first one wins. COMM
	 * and CDC_DATA interfaces, which logInterfaces reports, are never chosen.
	 */
	private UsbInterface findInterface() throws UsbException {
		DeviceLog.info( "detecting interface..." );
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface deviceInterface = device.getInterface(i);
			if (deviceInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
				DeviceLog.info( "interface detected %s", deviceInterface );
				return deviceInterface;
			}
		}
		throw new UsbException( "Interface not found" );
	}

	private UsbEndpoint findOutputEndpoint(UsbInterface usbInterface) throws UsbException {
		DeviceLog.info( "detecting output endpoint..." );
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				DeviceLog.info( FORMAT_OUTPUT_EP, endpoint );
				return endpoint;
			}
		}
		throw new UsbException("Output endpoint not found");
	}

  /**
   * connect runs on the caller's thread, so a lookup or open failure surfaces here as
   * UsbException. The write itself runs asynchronously, so this returns before the bulk transfer
   * finishes; any reply arrives later through onData.
   */
  public void sendBytes(byte[] data, UsbManager manager) throws UsbException {
    connect( manager );
    (new Thread( new UsbWriteTask( data, this ) )).start();
  }

	// starts the reader thread and waits until it signals readerLatch
	private void setReading(boolean running) {
		// A new reader is created only when starting. Stopping just clears the running flag on the
		// existing reader, which the constructor guarantees is non-null.
		if ( running ) reader = new UsbResponseReader( this );
		reader.running = running;
		if ( running ) {
			readerLatch = new CountDownLatch( 1 );
			new Thread( reader ).start();
			try {
				// An interrupt is swallowed, so connect continues even if the reader never
				// released the latch.
				readerLatch.await();
			} catch ( InterruptedException ignored) {
			}
		}
	}

	public void connect(UsbManager manager) throws UsbException {
		// Does nothing when already fully connected. A half-open connection is torn down first.
		if ( !isConnected() ) {
			if ( connection!=null ) {
				disconnect();
			}
			DeviceLog.info( "connecting to usb device: %s", device );
			usbInterface = findInterface( );
			logEndpoints( usbInterface );
			inputEndpoint = findInputEndpoint( usbInterface );
			outputEndpoint = findOutputEndpoint( usbInterface );
			// openDevice yields null when the device cannot be opened, for example without USB
			// permission.
			connection = manager.openDevice( device );
			if ( connection == null ) throw new UsbException( "Could not open device" );
			// force is true, so any kernel driver bound to the interface is detached.
			connection.claimInterface( usbInterface, true );
			// Four vendor control requests with no data stage and a timeout argument of 0, sent in
			// this order before reading starts. Their return values are not checked.
			connection.controlTransfer(0x40, 0, 0, 0, null, 0, 0);
			connection.controlTransfer(0x40, 0, 1, 0, null, 0, 0);
			connection.controlTransfer(0x40, 0, 2, 0, null, 0, 0);
			connection.controlTransfer(0x40, 0x03, 0x1a, 0, null, 0, 0);
			// Reading starts last, so the reader starts only after the endpoints and connection
			// are all set.
			setReading( true );
		}
	}

	/**
	 * Runs on whatever thread calls it, so the listener's handling runs on that thread too.
	 */
	protected void onData(byte[] data) {
		listener.onData( data );
	}

	/**
	 * The fields are cleared even when no connection was open, which puts isConnected back to
	 * false in every case.
	 */
	public void disconnect() {
		if ( connection!=null ) {
			connection.releaseInterface( usbInterface );
			connection.close();
		}
		usbInterface = null;
		inputEndpoint = null;
		outputEndpoint = null;
		connection = null;
		setReading( false );
	}

	/**
	 * Format strings use positional arguments, where the first is always the log tag.
	 */
	static final String FORMAT_INTERFACES = "%1$s total interfaces: %2$s";
	static final String FORMAT_INTERFACES_ENDPOINT = "%1$s     endpoint type: %2$s  direction: %3$s";
	static final String FORMAT_INTERFACES_CLASS = "%1$s interface class: %2$s";
	static final String FORMAT_OUTPUT_EP = "output endpoint detected %s";

  public interface DataListener {
    void onData(byte[] data);
  }
}
