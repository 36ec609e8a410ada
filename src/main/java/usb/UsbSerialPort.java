/*
 * Treats one USB device as a serial link with a bulk input and a bulk output endpoint. open finds
 * the first CDC data interface and its endpoints, opens and claims the device, and starts a
 * ReadTask thread that passes received messages to the Listener through dispatch. writeAsync opens
 * the port when needed and sends each payload on a new WriteTask thread. closePort releases the
 * interface, clears the handles and stops reading. isOpen holds only when all four handles are
 * set.
 */
package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import logging.DeviceLog;

import java.util.concurrent.CountDownLatch;

public class UsbSerialPort {

    private final UsbDevice device;
    /**
     * Receives every message the read thread assembles, on that thread.
     */
    private Listener listener;
    private ReadTask readTask;

    public interface Listener {void onData(byte[] data);}

    /**
     * Opens no connection. Reading starts only when open succeeds.
     */
    public UsbSerialPort(UsbDevice device, Listener manager) {
        this.device = device;
        this.listener  = manager;
        // setReading makes a new ReadTask each time reading starts and runs it on a new thread.
        this.readTask = new ReadTask(this);
    }

    private UsbInterface usbInterface;
    private UsbEndpoint inputEndpoint;
    private UsbEndpoint outputEndpoint;
    private UsbDeviceConnection connection;

    /**
     * Returns the first bulk IN endpoint in index order. If there is none it throws, which stops
     * open before the device is opened.
     */
    private UsbEndpoint detectInputEndpoint(UsbInterface usbInterface) throws UsbException {
        DeviceLog.log("detecting input endpoint...");
        for(int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                DeviceLog.log("input endpoint detected %s", endpoint);
                return endpoint;
            }
        }
        throw new UsbException("Input endpoint not found");
    }

    /**
     * Returns the first interface whose class is CDC data; interfaces of any other class are
     * skipped.
     */
    private UsbInterface detectUsbInterface() throws UsbException {
        DeviceLog.log("detecting interface...");
        for(int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                DeviceLog.log("interface detected %s", usbInterface);
                return usbInterface;
            }
        }
        throw new UsbException("Interface not found");
    }

    /**
     * Returns the first bulk OUT endpoint in index order, or throws, with the same effect on open.
     */
    private UsbEndpoint detectOutputEndpoint(UsbInterface usbInterface) throws UsbException {
        DeviceLog.log("detecting output endpoint...");
        for(int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                DeviceLog.log("output endpoint detected %s", endpoint);
                return endpoint;
            }
        }
        throw new UsbException("Output endpoint not found");
    }

    /**
     * Set by setReading before each reader thread starts and counted down by ReadTask after it has
     * read the endpoint and connection.
     */
    CountDownLatch readyLatch;

    /**
     * With true, this makes a new task and a new latch, starts the thread and blocks until the
     * task has read its handles; an interrupt skips the wait. With false, it only clears running
     * on the current task, which stops after its current transfer of up to 100 ms.
     */
    private void setReading(boolean b) {
        if (b) readTask = new ReadTask(this);
        readTask.running = b;
        if (b) {
            readyLatch = new CountDownLatch(1);
            new Thread(readTask).start();
            try {
                readyLatch.await();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Does nothing when already open; a partial state that still holds a connection is closed
     * first. The interface and endpoints are found before openDevice, so a device without them is
     * never opened. Passing true to claimInterface forces the kernel driver off. Reading starts
     * last, so ReadTask sees non-null handles.
     */
    public void open(UsbManager usbManager) throws UsbException {
        if(!isOpen()) {
            if(connection != null) {
                closePort();
            }
            DeviceLog.log("connecting to usb device: %s", device);
            usbInterface = detectUsbInterface();
            inputEndpoint = detectInputEndpoint(usbInterface);
            outputEndpoint = detectOutputEndpoint(usbInterface);
            connection = usbManager.openDevice(this.device);
            if (connection == null) throw new UsbException("Could not open device");
            connection.claimInterface(usbInterface,true);
            setReading(true);
        }
    }

    /**
     * Called on the read thread, so the listener must handle data arriving on that thread.
     */
    protected void dispatch(byte[] data) {
        listener.onData(data);
    }

    /**
     * Can be called on a port that was never opened: it then only clears the fields and stops the
     * reader. The interface is released before the connection is closed.
     */
    public void closePort() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        usbInterface = null;
        inputEndpoint = null;
        outputEndpoint = null;
        connection = null;
        setReading(false);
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
        return device != null ? device.getDeviceName() + " vendor_id:" + device.getVendorId() + " product_id:" + device.getProductId() : "No device";
    }

    protected UsbEndpoint getOutputEndpoint() {
        return outputEndpoint;
    }

    public boolean isOpen() {
        return usbInterface != null && inputEndpoint != null && outputEndpoint != null && connection != null;
    }

    /**
     * Logs each interface class and each endpoint's type and direction. Any direction other than
     * OUT is reported as IN. device must be non-null.
     */
    public void logInterfaces() {
        String LOG_TAG = "USB INTERFACES";
        DeviceLog.log("%1$s total interfaces: %2$s", LOG_TAG, device.getInterfaceCount());

        for (int iIndex = 0; iIndex < device.getInterfaceCount(); iIndex++) {
            UsbInterface iface = device.getInterface(iIndex);

            switch (iface.getInterfaceClass()) {
                case UsbConstants.USB_CLASS_COMM:
                    DeviceLog.log("%s interface class: USB_CLASS_COMM", LOG_TAG);
                    break;
                case UsbConstants.USB_CLASS_CDC_DATA:
                    DeviceLog.log("%s interface class: USB_CLASS_CDC_DATA", LOG_TAG);
                    break;
                default:
                    DeviceLog.log("%1$s interface class: %2$s", LOG_TAG, iface.getInterfaceClass());
                    break;
            }

            for (int eIndex = 0; eIndex < iface.getEndpointCount(); eIndex++) {

                UsbEndpoint endpoint = iface.getEndpoint(eIndex);
                String direction = "";

                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    direction = "USB_DIR_OUT";
                } else {
                    direction = "USB_DIR_IN";
                }

                switch (endpoint.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        DeviceLog.log("%1$s     endpoint type: USB_ENDPOINT_XFER_BULK direction: %2$s", LOG_TAG, direction);
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        DeviceLog.log("%1$s     endpoint type: USB_ENDPOINT_XFER_INT direction: %2$s", LOG_TAG, direction);
                        break;
                    default:
                        DeviceLog.log("%1$s     endpoint type: %2$s  direction: %3$s", LOG_TAG, endpoint.getType(), direction);
                        break;
                }
            }
        }
    }

    /**
     * Opens first so the endpoints and connection exist when WriteTask reads them. It returns
     * before the bytes are sent, and the caller waits for a reply on its own.
     */
    public void writeAsync(byte[] bytes, UsbManager usbManager) throws UsbException {
        open(usbManager);
        new Thread(new WriteTask(bytes, this)).start();
    }
}
