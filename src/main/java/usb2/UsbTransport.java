/*
 * Provides a blocking request and response channel to one USB device. It finds the device by
 * product and vendor id, asks for USB permission on every send, writes the bytes through
 * UsbDeviceHandler and waits for a parsed UsbResponse. send blocks on responseLatch, first for the
 * permission broadcast for up to 30 s, then for data for 1.5 s per attempt. The broadcast
 * receiver, on its own HandlerThread, and onData both count that latch down, so response,
 * permissionGranted, partialData and the latch are shared across threads. A detach broadcast drops
 * the current handler, so the next send detects again.
 */
package usb2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import codec.BarcodeEncoder;
import errors.ResponseException;
import errors.TimeoutException2;
import logging.DeviceLog;
import lombok.SneakyThrows;

/**
 * Usb communication transport.
 */

public class UsbTransport implements UsbDeviceHandler.DataListener {

	/**
	 * Each call registers another receiver and starts another handler thread.
	 */
	public static UsbTransport create(Context context) {
		return new UsbTransport(context);
	}

	/**
	 * Detects only when there is no handler or the handler is not fully connected, using fixed
	 * product and vendor ids.
	 */
	public void detectDefault() {
		UsbDeviceHandler current = device;
		if (current==null || !current.isConnected()) {
			detectDevice( 24577, 1027 );
		}
	}

	/**
	 * A null id matches any device. The first match in the manager's map order is attached, and
	 * any existing handler is disconnected first.
	 */
	public void detectDevice(Integer productId, Integer vendorId) {
		DeviceLog.info( "detecting usb devices" );
		// drop the current device before searching again
		onDeviceDetached();
		try {
			for (UsbDevice device : manager.getDeviceList().values()) {
				if ( (productId==null || productId.equals( device.getProductId() ))
						&& (vendorId==null || vendorId.equals( device.getVendorId() ) ) ) {
					attachDevice( device );
					break;
				}
			}
		} catch (Exception e) {
			// On failure the error is logged and device stays null, so send reports that it cannot
			// connect.
			DeviceLog.error( "usb manager internal exception, skipping detection", e );
		}
  }

  public void disconnect() {
    // The volatile field is read once, so a concurrent detach cannot null it between the check and
    // the call.
    UsbDeviceHandler current = device;
    if ( current!=null ) {
      current.disconnect();
    }
    device = null;
	}

	/**
	 * True once a handler is attached, even before its connection is opened, because opening
	 * happens lazily in sendBytes.
	 */
	public boolean isConnected() {
    return device != null;
  }

	/**
	 * SneakyThrows lets the checked exceptions from sendAndAwait escape without being declared.
	 */
	@SneakyThrows
	public synchronized UsbResponse send(byte[] data) {
		// responseLatch doubles as an in-progress marker, so any non-null value rejects the call.
		if ( responseLatch!=null ) {
			throw new UsbException( "concurrent calls not supported" );
		}
		if ( !isConnected() ) {
			detectDefault();
		}
		UsbDeviceHandler current = device;
		if ( current==null ) {
			throw new UsbException( "Cannot connect to device" );
		} else {
			response = null;
			// The same latch first waits for the permission broadcast, which the receiver counts
			// down.
			responseLatch = new CountDownLatch( 1 );
			permissionGranted = false;
			DeviceLog.info( "Requesting usb permission" );
			requestPermission( context, manager, current );
			try {
				DeviceLog.info( "Waiting for permission broadcast" );
				// The await result is ignored. Both an early broadcast and the timeout fall
				// through to the permissionGranted check.
				responseLatch.await( 30, TimeUnit.SECONDS );
				DeviceLog.info( "Waited 30 for permission, moving on" );
			} catch ( InterruptedException e ) {
				DeviceLog.info( "Waited for permission and interrupt received" );
			}
			// The flag was reset before the request, so only a grant delivered during this call
			// counts.
			if ( !permissionGranted ) {
				DeviceLog.info( "Usb permission not granted, throwing exception" );
				responseLatch = null;
				throw new PermissionException( "Permission not granted" );
			}
			// The permission latch is already spent, so a fresh one is needed for the response.
			responseLatch = new CountDownLatch( 1 );
			return sendAndAwait( data, false );
		}
	}

	@Override
	public void onData(byte[] data) {
		// The latch is read once. When no send is waiting, incoming data is dropped.
		CountDownLatch latch = responseLatch;
		if ( latch!=null ) {
			if ( partialData==null ) {
				DeviceLog.info( "Response received, parsing data %s", BarcodeEncoder.encode(data).describe());
				response = UsbResponse.parse( data );

			} else {
				// Concatenates the stored partial bytes before the new ones. For example, partial
				// [a,b,c] and data [d,e] give five bytes, and i=3 takes data[0].
				byte[] modifiedData = new byte[partialData.length+data.length];
				for (int i=0; i<modifiedData.length; i++) {
					modifiedData[i] = i<partialData.length ? partialData[i]:data[i-partialData.length];
				}
				DeviceLog.info( "Response received, adding partial data %s", BarcodeEncoder.encode(modifiedData).describe());
				response = UsbResponse.parse( modifiedData );
				partialData = null;
			}
			DeviceLog.info( "Latch countdown" );
			latch.countDown();
		}
	}

	private UsbTransport(Context context) {
		this.context = context;
		manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		// The receiver runs on this thread, so permission broadcasts can count down responseLatch
		// even while send blocks the main thread.
		HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
		handlerThread.start();
		// From TIRAMISU on, a runtime receiver must declare whether it is exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(usbReceiver, usbFilter,null, new Handler(handlerThread.getLooper()), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(usbReceiver, usbFilter,null, new Handler(handlerThread.getLooper()));
		}
	}

	/**
	 * The handler is created unconnected. The USB connection opens on the first sendBytes.
	 */
	private void attachDevice(UsbDevice d) {
		UsbDeviceHandler current = new UsbDeviceHandler( d, this );
		device = current;
		if (d!=null) {
			current.logInterfaces();
			DeviceLog.info( "detected %s", current.getDeviceInfo() );
		}
	}

	private static void requestPermission(Context context, UsbManager manager, UsbDeviceHandler device) {
		Intent intent = new Intent();
		intent.setAction(ACTION_USB_PERMISSION);
		intent.setPackage(context.getPackageName());
		// FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
		// broadcast, and setPackage limits delivery to this app.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		manager.requestPermission(device.getDevice(), permissionIntent);
	}

	private void onDeviceDetached() {
		disconnect();
	}

	/**
	 * When skip is true it only waits, without resending. With no reply at all, data is sent twice
	 * with 1.5 s waits, then TimeoutException2 is thrown after about 3 s. Each recursion restarts
	 * the count at two.
	 */
	private UsbResponse sendAndAwait(byte[] data, boolean skip) throws ResponseException, TimeoutException2, UsbException {
		for (int timeouts=2; timeouts > 0; timeouts--) {
			try {
				if (!skip) {
					DeviceLog.info( "Sending data and waiting for response" );
					UsbDeviceHandler current = device;
					if ( current==null ) throw new UsbException( "Cannot connect to device" );
					current.sendBytes( data, manager );
				}
				// The await result is ignored, and the response field decides what happened.
				responseLatch.await( 1500, TimeUnit.MILLISECONDS );
			} catch ( InterruptedException ignored) {
			} catch ( UsbException e ) {
				responseLatch = null;
				throw e;
			}
			DeviceLog.info( "Response or timeout received. Setting latch to null." );
			if (response!=null) {
				responseLatch = null;
				// An error carried by the parsed response is thrown as is, and an ack response
				// becomes a syntax-error UsbException.
				if ( response.error!=null ) {
					throw response.error;
				}
				if ( response.ack ) {
					throw new UsbException( "Syntax error" );
				}
				// SYN or partial data: keep waiting without sending again
				if ( response.empty ) {
					DeviceLog.info( "SYN signal received - waiting for response" );
					response = null;
					responseLatch = new CountDownLatch( 1 );
					return sendAndAwait( data, true );
				}
				// The fragment is kept so that onData prepends it to the next chunk before
				// parsing.
				if ( response.malformed ) {
					DeviceLog.info( "Partial data received - waiting for rest" );
					partialData = response.data;
					response = null;
					responseLatch = new CountDownLatch( 1 );
					return sendAndAwait( data, true );
				}
				return response;
			} else {
				// No response arrived, so a new latch is set and the next loop pass sends again.
				responseLatch = new CountDownLatch( 1 );
			}
		}
		responseLatch = null;
		partialData = null;
		throw new TimeoutException2( "Timeout when waiting for response" );
	}

  private volatile boolean permissionGranted;
  private volatile UsbResponse response = null;
	private volatile CountDownLatch responseLatch = null;
	/**
	 * Holds the fragment of a malformed response. onData consumes it and clears it.
	 */
	private byte[] partialData = null;

  /**
   * Replaced by detection and cleared by detach broadcasts on the handler thread.
   */
  private volatile UsbDeviceHandler device;
	private UsbManager manager;
	private Context context;

	private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ACTION_USB_PERMISSION.equals(action)) {
				UsbDevice d = intent.getParcelableExtra( UsbManager.EXTRA_DEVICE );
				boolean granted = intent.getBooleanExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false );
        if ( granted ) {
					DeviceLog.info( "permission granted for device %s", d );
					permissionGranted = true;
        } else {
					DeviceLog.info( "permission denied for device %s", d );
          permissionGranted = false;
        }
        // A permission broadcast that arrives outside a send is only logged.
        if ( responseLatch!=null ) {
          responseLatch.countDown();
        } else {
					DeviceLog.info( "permission broadcast received but latch is null" );
				}
      }
      // Any detached device clears the current handler, whether or not it is the attached one.
      if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if ( detached!=null ) {
          DeviceLog.info( "detaching device %s", detached );
          onDeviceDetached( );
				}
			}
    }
  };

	/**
	 * The same action is used in the receiver filter and the permission PendingIntent, so the two
	 * must match.
	 */
	private static final String ACTION_USB_PERMISSION = "eu.ralsaren.usb.USB_PERMISSION";

}
