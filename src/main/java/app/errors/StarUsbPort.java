/*
 * Opens a USB link to a printer through Android's UsbManager and exchanges raw bytes and status
 * with it. The constructor calls connect, which picks a device by the address suffix (a number or
 * model text), gets permission through a broadcast-driven wait, finds the bulk endpoints on
 * interface 0 and claims that interface. writeBytes, readBytes and readPrinterStatus each call
 * connect first, so a port cleared by close() reconnects on next use. The two wait methods poll
 * readPrinterStatus in a loop until a job state or a parsed reply code appears, or until a timeout
 * of at least 10 seconds runs out. lastResponse is static, so every instance shares it; readStatus
 * fills it and the wait loops consume it.
 */
package app.errors;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeoutException;

class StarUsbPort extends PrinterPort
{
	
	/**
	 * A device in vendorProductIds is opened in vendor mode. A device in printerProductIds is
	 * opened as a printer-class device. printerProductIds is empty, so only vendor ids can match
	 * here.
	 */
	private static final int [] vendorProductIds = { 0x0002, 0x0004, 0x0006, 0x000a, 0x000c, 0x000e};
	private static final int [] printerProductIds = {};
	private static final int [] extraProductIds = { 0x0003, 0x0005};
	
	private String address;
	private String settings;
	/**
	 * timeout bounds each bulk and control transfer and each permission wait. printTimeout bounds
	 * only waitForCompletion; it starts equal to timeout and setPrintTimeout changes it.
	 */
	private int timeout;
	private int printTimeout;
	
	private Context context;
	UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	/**
	 * Set by the find methods when they return a device. It decides whether claimInterface forces
	 * the claim and whether readBytes first asks the device for a pending count.
	 */
	private boolean vendorMode;
	private String protocol = "StarLine";
	/**
	 * Static, so every port instance shares it. readStatus stores a whole read buffer here when
	 * the buffer holds at least 8 bytes including a 0x1b. The wait loops parse that buffer in
	 * place of a fresh read and then set this back to null.
	 */
	private static byte[] lastResponse = null;
	
	/**
	 * Chooses which product-id lists the find methods search: "USB:" addresses give EITHER,
	 * "USBVEN:" gives VENDOR, and any other address gives PRINTER.
	 */
	private enum UsbDeviceType {
		PRINTER,
		VENDOR,
		EITHER
	}
	
	private UsbDeviceType deviceType;
	
	/**
	 * Connects at once, so a missing device, a refused permission or a failed claim makes
	 * construction throw PrinterException.
	 */
	public StarUsbPort(String address, String settings, int timeout, Context context) throws PrinterException
	{
		this.address = address;
		this.settings = settings;
		this.timeout = timeout;
		this.printTimeout = timeout;
		this.context = context;
		this.device = null;
		
		this.connect();
	}
	
	/**
	 * index counts matches from 1. The counter is reset for each device, and a device is returned
	 * once its count equals index. With index 1, the result is the first device in map-key order
	 * whose product id is in a searched list. Map-key order is not defined, so which device comes
	 * first is not fixed.
	 */
	private UsbDevice findDeviceByIndex(int index, String[] deviceNames, HashMap<String, UsbDevice> deviceList)
	{
		for(int i=0; i < deviceNames.length; i++)
		{
			UsbDevice d = deviceList.get(deviceNames[i]);
				
			// Only devices with this vendor id are considered; all others are skipped.
			if (d.getVendorId() == 0x0519)
			{
					
				int count = 0;
				if (deviceType == UsbDeviceType.EITHER || deviceType == UsbDeviceType.PRINTER)
				{
					for (int j=0;j<printerProductIds.length; j++) {
						if (printerProductIds[j] == d.getProductId()) count++;
						if (count == index) {
							vendorMode = false;
							return d;
						}
					}
				}
				
				if (deviceType == UsbDeviceType.EITHER || deviceType == UsbDeviceType.VENDOR)
				{
					for (int j=0;j<vendorProductIds.length; j++) {
						if (vendorProductIds[j]==d.getProductId()) count++;
						if (count == index) {
							vendorMode = true;
							return d;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true for text made only of digits. connect only passes it non-empty text.
	 */
	private boolean isNumeric(String s)
	{
		for(int i=0; i< s.length(); i++)
		{
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Each prefix test is case-insensitive through toUpperCase, so "usb:1" matches as well.
	 */
	public static boolean isUsbAddress(String address) {
		if (address.toUpperCase().startsWith("USB:")) return true;
		if (address.toUpperCase().startsWith("USBVEN:")) return true;
		if (address.toUpperCase().startsWith("")) return true;
		return false;
	}

	
	/**
	 * For each candidate with a matching product id, this gets permission, opens the device,
	 * claims interface 0 and reads up to 257 identity bytes with a 200 ms control transfer, then
	 * releases and closes it. The text after the first two bytes is compared with modelName:
	 * printer-class devices match on contains and vendor devices on startsWith.
	 */
	private UsbDevice findDeviceByName(String modelName, String[] deviceNames, HashMap<String, UsbDevice> deviceList) throws PrinterException
	{
		for(int i=0; i < deviceNames.length; i++)
		{
			UsbDevice d = deviceList.get(deviceNames[i]);
				
			if (d.getVendorId() == 0x0519)
			{
					
				if (deviceType == UsbDeviceType.EITHER || deviceType == UsbDeviceType.PRINTER)
				{
					for (int j=0;j<printerProductIds.length; j++) {
						if (printerProductIds[j] == d.getProductId()) {
							if(this.requestPermission(d))
							{
								if (d.getInterfaceCount() > 0)
								{
									UsbInterface usbInterface = d.getInterface(0);
									UsbDeviceConnection connection = this.usbManager.openDevice(d);
									// If the device cannot be opened, the loop moves on to the
									// next product id; the permission granted above is kept.
									if (connection == null) continue;
									connection.claimInterface(usbInterface, true);
									
									byte[] buffer = new byte[257];
									// bmRequestType 0xa1 is a class request to an interface,
									// device to host. On the USB printer class, request 0 is
									// GET_DEVICE_ID, and its reply begins with a two-byte length;
									// that is why the string below starts at index 2. A negative
									// result leaves the string empty.
									int result = connection.controlTransfer(0xa1, 0, 0x00, 0x0000, buffer, 257, 200);
			
									connection.releaseInterface(usbInterface);
									connection.close();
									
									String modelName2 = "";
									for (int k=2;k<result; k++) modelName2 += (char)buffer[k];
									
									if (modelName2.contains(modelName)) {
										vendorMode = false;
										return d;
									}
								}
							}
						}
					}
				}
				
				if (deviceType == UsbDeviceType.EITHER || deviceType == UsbDeviceType.VENDOR)
				{
					for (int j=0;j<vendorProductIds.length; j++) {

						
						if (vendorProductIds[j]==d.getProductId()) {
							
							if(this.requestPermission(d))
							{
								if (d.getInterfaceCount() > 0)
								{
									UsbInterface usbInterface = d.getInterface(0);
									UsbDeviceConnection connection = this.usbManager.openDevice(d);
									if (connection == null) continue;
									connection.claimInterface(usbInterface, true);
									
									byte[] buffer = new byte[257];
									// 0xc0 is a vendor request to the device, device to host. This
									// reply is also read from byte 2 onward.
									int result = connection.controlTransfer(0xc0, 0, 0x00, 0x0000, buffer, 257, 200);
			
									connection.releaseInterface(usbInterface);
									connection.close();
									
									String modelName2 = "";
									for (int k=2;k<result; k++) modelName2 += (char)buffer[k];
									
									if (modelName2.startsWith(modelName)) {
										vendorMode = true;
										return d;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	private void connect() throws PrinterException
	{
		// Returns early while a device is held, so every read and write can call connect cheaply.
		// After close() or a failed connect, device is null and the full search runs again.
		if (this.device != null) return; 

		if (address.toUpperCase().startsWith("USB:")) {
			deviceType = UsbDeviceType.EITHER;
		} else if (address.toUpperCase().startsWith("USBVEN:")) {
			deviceType = UsbDeviceType.VENDOR;
		} else if (address.toUpperCase().startsWith("")) {
			deviceType = UsbDeviceType.PRINTER;
		} 
		
		UsbDevice d = null;
		// offset is the position just past the first ':'. Without a colon, indexOf gives -1, so
		// offset is 0 and the whole address becomes the suffix.
		int offset = this.address.indexOf(":") + 1;
		int index = 1;
		String modelName = "";
		
		// Examples: "USB:2" gives test "2" and index 2. "USBVEN:ABC" gives index 0 and modelName
		// "ABC". "USB:" has no suffix, so index stays 1.
		if (this.address.length() > offset) {
			String test = this.address.substring(offset);
			try {
				// Digits too large for an int throw NumberFormatException and fall back to index
				// 1. "0" gives index 0, so a name search runs for "0".
				index = ((isNumeric(test)) ? Integer.parseInt(test) : 0);
				if (index==0) modelName = test;
			} catch (NumberFormatException nfe) {
				index = 1;
			}
		}
		
		// The text after the first ';' in settings picks the protocol. Without a ';', protocol
		// keeps its initial StarLine.
		if (settings.contains(";")) {
			String split = settings.substring(settings.indexOf(';') + 1);
			protocol = (split.contains("")) ? "ESCPOS" : "StarLine";
		}
		
		usbManager= (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		
		if (deviceList.isEmpty()) {
			throw new PrinterException("Cannot find printer");
		}
		
		Set<String> keys = deviceList.keySet();
		String[] deviceNames = new String[keys.size()];
		keys.toArray(deviceNames);
		
		// A positive index selects the device by position; index 0 selects it by model name.
		if (index > 0) {
			d = findDeviceByIndex(index, deviceNames, deviceList);
		} else {
			d = findDeviceByName(modelName, deviceNames, deviceList);
		}
		
		if (d == null)
		{
			throw new PrinterException("Cannot find star micronics printer");
		} else {
			device = d;
		}
		
		if (device.getInterfaceCount() == 0) {
			throw new PrinterException("Cannot find printer");
		}

		for(int i=0; i < extraProductIds.length; i++)
		{
			if (extraProductIds[i] == device.getProductId()) {
			}
		}

		// Only interface 0 is used. If several endpoints share a direction, the last one found
		// wins.
		usbInterface = device.getInterface(0);

		int endpoints = usbInterface.getEndpointCount();
		
		for(int i = 0; i < endpoints; i++)
		{
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			
			// 0x80 and 0x00 are Android's UsbConstants USB_DIR_IN and USB_DIR_OUT.
			if (ep.getDirection() == 0x80) {
				inEndpoint = ep;
			} else if(ep.getDirection() == 0x00) {
				outEndpoint = ep;
			}
		}

		if (inEndpoint == null || outEndpoint == null) {
			throw new PrinterException("Missing usb endpiont");
		}
		
		// The result of requestPermission is ignored and hasPermission is checked again. On
		// refusal, device is cleared so the next call searches from scratch.
		this.requestPermission(device);

		if (!usbManager.hasPermission(device)) {
			device = null;
			throw new PrinterException("Permission denied");
		}
		
		connection = usbManager.openDevice(device);
		
		if (connection == null) {
			device = null;
			throw new PrinterException("unable to connect to printer");
		}

		// A forced claim (true) lets Android detach a kernel driver bound to the interface; vendor
		// mode claims without forcing. On failure close() clears the state so a later call
		// retries.
		if (vendorMode) {
			if (!connection.claimInterface(usbInterface, false)) {
				close();
				throw new PrinterException("unable to claim interface");
			}
		} else {
			if (!connection.claimInterface(usbInterface, true)) {
				close();
				throw new PrinterException("unable to claim interface");
			}
		}

	}
	
	/**
	 * Reads twice, sleeping 100 ms before each read. After the first read it returns early only in
	 * vendor mode, when bytes arrived and bit 0 of the first byte is clear. Otherwise the second
	 * read replaces the first one's result.
	 */
	private PrinterStatus readStatus() throws PrinterException{
		
		PrinterStatus printerStatus = new PrinterStatus();
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			
		}
		
		//read usb polling
		printerStatus.length = readBytes(printerStatus.buffer, 0, printerStatus.buffer.length);
		
		// A reply of at least 8 bytes that holds a 0x1b is kept whole in lastResponse. The array
		// is saved before the buffer may be swapped below, so lastResponse still refers to the
		// full reply.
		if (printerStatus.length >= 8) {
			for (int i = 0; i < printerStatus.length; i++) {
				if (0x1b == printerStatus.buffer[i]) {
					lastResponse = printerStatus.buffer;
					break;
				}
			}
			// Each 0x1b starts an 8-byte block that is skipped (i += 7 plus the loop's ++). The
			// first other byte with both bits 0x10 and 0x02 set becomes a one-byte status.
			// Example: 9 bytes 0x1b, seven bytes, 0x16 gives i jumping to 8; 0x16 & 0x12 is 0x12,
			// so the buffer becomes {0x16} with length 1.
			if (printerStatus.length > 8) {
				for(int i=0; i < printerStatus.length; i++){
					if (0x1b == printerStatus.buffer[i]) {
						i += 7;
					} else if (0x12 == (printerStatus.buffer[i]&0x12)) {
						printerStatus.buffer = new byte[]{(byte)printerStatus.buffer[i]};
						printerStatus.length = printerStatus.buffer.length;
						break;
					}
				}
			}
		} 
			
		byte b = (byte)(0x01 & printerStatus.buffer[0]);
		if ((1 != b) && printerStatus.length != 0 && vendorMode) return printerStatus;
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			
		}
		
		//read usb polling
		printerStatus.length = readBytes(printerStatus.buffer, 0, printerStatus.buffer.length);
		
		if (printerStatus.length >= 8) {
			for (int i = 0; i < printerStatus.length; i++) {
				if (0x1b == printerStatus.buffer[i]) {
					lastResponse = printerStatus.buffer;
					break;
				}
			}
			if (printerStatus.length > 8) {
				for(int i=0; i < printerStatus.length; i++){
					if (0x1b == printerStatus.buffer[i]) {
						i += 7;
					} else if (0x12 == (printerStatus.buffer[i]&0x12)) {
						printerStatus.buffer = new byte[]{(byte)printerStatus.buffer[i]};
						printerStatus.length = printerStatus.buffer.length;
						break;
					}
				}
			}
		} 
		
		return printerStatus;	
	}
	
	/**
	 * Reacts only to the permission action. permissionGranted becomes true only when the
	 * permission extra is true and a device extra is present. After handling that action the
	 * receiver unregisters itself, and it marks permissionResponded so requestPermission's second
	 * loop can stop.
	 */
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if ("com.StarMicronics.StarIO.USB_PERMISSION".equals(intent.getAction())) {
					
				UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra("device");
				

				if (intent.getBooleanExtra("permission", false)) {
					if(usbDevice != null){
						permissionGranted = true;
					}
				}else{
					permissionGranted = false;
				}

				StarUsbPort.this.context.unregisterReceiver(StarUsbPort.this.permissionReceiver);		
			}
			permissionResponded = true;

		}
	};
	
	/**
	 * Written by permissionReceiver and read by the wait loops in requestPermission.
	 */
	private volatile boolean permissionGranted;
	private boolean permissionResponded;
	
	/**
	 * Returns true at once if permission is already held. Otherwise it registers the receiver and
	 * sends the request, then waits in three stages. First it busy-polls hasPermission for up to
	 * timeout ms. Next it sleeps in 100 ms steps until the receiver responds, permission appears
	 * or another timeout passes. Last, if the receiver reported a grant, it waits with no limit
	 * until hasPermission agrees. For example, with timeout 3000 a request nobody answers returns
	 * false after about 6 seconds.
	 */
	private boolean requestPermission(UsbDevice usbDevice) throws PrinterException
	{
		if(!usbManager.hasPermission(usbDevice)){
			permissionResponded = false;
			permissionGranted = false;
			
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.StarMicronics.StarIO.USB_PERMISSION"), 0);
			
			IntentFilter filter = new IntentFilter("com.StarMicronics.StarIO.USB_PERMISSION");
	   	 	this.context.registerReceiver(permissionReceiver, filter);

			usbManager.requestPermission(usbDevice, mPermissionIntent);
			
			boolean permission = usbManager.hasPermission(usbDevice);
			
			long currentTime=System.currentTimeMillis();
			
			 while (!permission) {
				 permission = usbManager.hasPermission(usbDevice);

				 if(System.currentTimeMillis() - currentTime > timeout){
				 	 break;
				 }
				 
				 if(permission)break;
			 }
			 

			 Calendar cal = Calendar.getInstance();
			 cal.add(Calendar.MILLISECOND, timeout);
			 
			 while (!permissionResponded && !usbManager.hasPermission(usbDevice)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt while waiting ends the request with PrinterException rather
					// than returning a result.
					throw new PrinterException("Firmware check firmware");
				}
				 if (cal.before(Calendar.getInstance())) {
					 break;
				 }
			 }
			 
			 if (permissionGranted) {
				 while(!usbManager.hasPermission(usbDevice)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						throw new PrinterException("Firmware check firmware");
					}
				 }
			 }


			return usbManager.hasPermission(usbDevice);
		}
		
		return true;
	}
	
	/**
	 * Fails early when the printer is offline; StarLine also requires blockAvailable. After
	 * sending its commands it polls until the printer reports ready. StarLine reads jobState every
	 * 500 ms until it is 1. The other protocol waits until an 8-byte or longer reply parses to
	 * code 0, and sends the query again after any other code. Any TimeoutException is rethrown as
	 * PrinterException with the same message.
	 */
	@Override
	public PrinterStatus waitForJobReady() throws PrinterException {
				
		try
		{
			PrinterStatus status = readPrinterStatus();
			
			if (status.offline) {
				throw new PrinterException("Printer is offline");
			}

			if ("StarLine" == protocol && status.blockAvailable == false) {
				throw new PrinterException("Checked block is not avaible for this printer");
			}
			
			byte[] sendBuffer = ("StarLine" == protocol) ? new 	byte[] {} : new byte[] {};
			writeBytes(sendBuffer, 0, sendBuffer.length);
			
			sendBuffer = ("StarLine" == protocol) ? new byte[] {} : ("ESCPOS" == protocol) ? new byte[] {} : null;
			writeBytes(sendBuffer, 0, sendBuffer.length);

			// This local shadows the field and has a 10-second floor: a field value of 3000 gives
			// 10000, while 15000 stays 15000.
			int timeout = (this.timeout > 10000) ? this.timeout : 10000;
			
			long startTime = System.currentTimeMillis();
			
			if ("StarLine" == protocol) {
				
				writeBytes(new byte[]{}, 0, 1);
				while (true) {
					
					status = readPrinterStatus();
					if (status.offline) {
						throw new PrinterException("Printer is offline");
					}
					if (status.jobState == 1) break;
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (System.currentTimeMillis() - startTime > timeout) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
			} else {
				
				byte[] buffer = new byte[10];
				writeBytes(new byte[] {}, 0, 6);

				while (true) { 
					
					status = readPrinterStatus();
					
					if (status.offline) {
						throw new PrinterException("Printer is offline");
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					int len = 0;
					
					// Uses the reply that readPrinterStatus's readStatus already saved, if one
					// exists. Otherwise it reads up to 10 bytes directly.
					if (lastResponse != null) {
						buffer = lastResponse;
						len = buffer.length;
					} else {
						len = readBytes(buffer, 0, buffer.length);
					}
					
					if (len >= 8) {
						
						int resp = StatusParser.parseCode(buffer);
						// Cleared after parsing so the same saved reply is not parsed again on the
						// next pass.
						lastResponse = null;
						
						if (resp == 0) {
							break;
						} else {
							writeBytes(new byte[] {}, 0, 6);
						}
					}
					
					if (System.currentTimeMillis() - startTime > timeout) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
				
			}
			

			sendBuffer = new byte[] {};
			writeBytes(sendBuffer, 0, 6);
			
			return status;
			
		} catch (TimeoutException te) {
			throw new PrinterException(te.getMessage());
		}
	}

	/**
	 * Releases and closes the connection if one is open, then clears device, interface and
	 * connection. The next read or write therefore runs the whole device search in connect again.
	 */
	@Override
	protected void close() {
		if(connection != null)
		{
			connection.releaseInterface(usbInterface);
			connection.close();
		}
		device = null;
		usbInterface = null;
		connection = null;
					
	}
	
	/**
	 * Sends the end commands, then polls with the same 10-second floor applied to printTimeout.
	 * StarLine returns when the printer goes offline or jobState reaches 2. The other protocol
	 * throws when offline and returns when a parsed reply code is 1.
	 */
	@Override
	public PrinterStatus waitForCompletion() throws PrinterException {
		
		try {
			
			byte[] sendBuffer = ("StarLine" == protocol) ? new byte[] { 0x17 } : ("ESCPOS" == protocol) ? new byte[]{} : null;
			writeBytes(sendBuffer, 0, sendBuffer.length);  		
			writeBytes(new byte[] {},  0, 6);  
			
			int timeout = (printTimeout > 10000) ? printTimeout : 10000;
			
			long startTime = System.currentTimeMillis();
			
			PrinterStatus status = readPrinterStatus();
			
			if ("StarLine" == protocol) {
				
				while (true) {
					status = readPrinterStatus();
					if (status.offline) {
						return status;
					}
					if (status.jobState == 2) {
						return status;
					}

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (System.currentTimeMillis() - startTime > timeout) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
			} else {
				
				byte[] buffer = new byte[10];
				writeBytes(new byte[] {}, 0, 6);

				while (true) { 
					
					status = readPrinterStatus();
					
					if (status.offline) {
						throw new PrinterException("Printer is offline");
					}
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					int len = 0;
					
					if (lastResponse != null) {
						buffer = lastResponse;
						len = buffer.length;
					} else {
						len = readBytes(buffer, 0, buffer.length);
					}
					
					if (len >= 8) {
						int resp = StatusParser.parseCode(buffer);
						lastResponse = null;
						
						if (resp == 1) {
							return status;
						} else {
							writeBytes(new byte[] {}, 0, 6);
						}
					}
					
					if (System.currentTimeMillis() - startTime > timeout) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
				
			}
		} catch (TimeoutException te) {
			throw new PrinterException(te.getMessage());
		}
		catch (PrinterException e) {
			throw new PrinterException("can not write to printer");
		}
	}
	
	@Override
	public void setPrintTimeout(int timeout) {
		this.printTimeout = timeout;
	}

	/**
	 * Copies size bytes starting at offset, then repeats bulkTransfer until they are all written.
	 * A zero-byte transfer stops the loop early and a negative result throws. Example: size 10
	 * with a first transfer of 4 makes written 4, and the next chunk starts at buffer[offset + 4].
	 */
	@Override
	public void writeBytes(byte[] buffer, int offset, int size)
			throws PrinterException {

		byte[] buffer2 = null;
		
		connect();
		
		buffer2 = new byte[size];
		
		for (int i = 0;i<size; i++) {
			buffer2[i] = buffer[i+offset];
		}
		
		int written = 0;
		
		while (written < size) {
			int result = connection.bulkTransfer(this.outEndpoint, buffer2, buffer2.length, this.timeout);
			if (result == 0) {
				break;
			} else if (result < 0) {
				throw new PrinterException("unable to claim write");
			} else {
				written += result;
			}
			
			buffer2 = new byte[buffer.length-offset-written];
			for (int i = written;i<buffer.length-offset; i++) {
				buffer2[i-written] = buffer[i+offset];
			}
		}

	}

	/**
	 * In vendor mode, a vendor control request (request 3, value size) first returns two bytes. If
	 * both are zero, the method returns 0 without a bulk read. With offset 0 it reads into the
	 * whole buffer, not just size bytes, and turns a negative result into 0. With a non-zero
	 * offset it reads into a temporary buffer and copies the bytes in; on that path a negative
	 * result is returned as is.
	 */
	public int readBytes(byte [] buffer, int offset, int size)
			throws PrinterException {
		
		connect();
		
		int read = 0;
		
		byte[] mask = new byte[2];

		if (vendorMode) {
			connection.controlTransfer(0xc0, 3, size, 0x0000, mask, 2, timeout);
			if (mask[0] == 0x00 && mask[1] == 0x00) {
				return 0;
			}
		} 

		if (offset == 0) {
			read = connection.bulkTransfer(this.inEndpoint, buffer, buffer.length, this.timeout);
			
			if (read < 0) {
				read = 0;
			} 
		} else {
			byte[] buffer2 = new byte[buffer.length-offset];
			read = connection.bulkTransfer(this.inEndpoint, buffer2, buffer2.length, this.timeout);
			for (int i=0;i<read;i++) {
				buffer[offset+i] = buffer2[i];
			}
		}
		
		return read;
		
	}
	
	/**
	 * StarLine: the first read into a 100-byte scratch buffer clears any pending bytes, and the
	 * second read is taken as the status. Fewer than 7 bytes triggers one request, a 200 ms wait
	 * and one more discard-and-read; a second short reply throws. The other protocol queries three
	 * times, parsing one section each time and carrying the flags forward.
	 */
	public PrinterStatus readPrinterStatus() throws PrinterException {

		connect();
		
		PrinterStatus printerStatus = new PrinterStatus();
		
		if ("StarLine" == protocol) {
			byte[] buffer = new byte[100];
			readBytes(buffer, 0, buffer.length);
			
			printerStatus.length = readBytes(printerStatus.buffer, 0, printerStatus.buffer.length);
			if (printerStatus.length >= 7) {
				// we've got the correct response
			} else {
				writeBytes(new byte[]{}, 0, 4);
	
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					throw new PrinterException("Firmware check firmware");
				}
				
				readBytes(buffer, 0, buffer.length);
				printerStatus.length = readBytes(printerStatus.buffer, 0, printerStatus.buffer.length);
				if (printerStatus.length < 7) {
					throw new PrinterException("unable to read status");
				}
			}
			StatusParser.parseStatus(printerStatus);
		} else if ("ESCPOS" == protocol) {
			boolean cover = false;
			boolean paper = false;
			
			writeBytes(new byte[]{}, 0, 9);
			printerStatus = readStatus();
			if (printerStatus.length >= 1) {
				// Each round builds a new PrinterStatus in readStatus, so the cover and paper
				// flags are copied into locals to survive later rounds.
				StatusParser.parseSection(printerStatus, "CoverOpen");
				cover = printerStatus.coverOpen;
			}
	
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			
			writeBytes(new byte[]{}, 0, 9);
			printerStatus = readStatus();
			if (printerStatus.length >= 1) {
				StatusParser.parseSection(printerStatus, "PaperEmpty");
				paper = printerStatus.paperEmpty;
				if (cover == true) {
					printerStatus.coverOpen = true;
				}
			}
	
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
	
			writeBytes(new byte[]{}, 0, 9);
			printerStatus = readStatus();
			if (printerStatus.length >= 1) {
				StatusParser.parseSection(printerStatus, "Online/CashDrawer");
				// Copies the remembered cover and paper flags onto the final status; the four
				// branches amount to assigning cover and paper directly. If the last read returns
				// nothing, the status comes back without these flags.
				if (cover == true && paper == true) {
					printerStatus.coverOpen = true;
					printerStatus.paperEmpty = true;
				} else if (cover == true && paper == false) {
					printerStatus.coverOpen = true;
					printerStatus.paperEmpty = false;
				} else if (cover == false && paper == true) {
					printerStatus.coverOpen = false;
					printerStatus.paperEmpty = true;
				} else {
					printerStatus.coverOpen = false;
					printerStatus.paperEmpty = false;
				}
			}
		}
		
		return printerStatus;
		
	}

}
