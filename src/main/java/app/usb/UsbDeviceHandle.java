/*
 * Wraps one Android USB device and its bulk data channel. connect finds the first CDC data
 * interface and its bulk IN and OUT endpoints, then opens and claims the device. It then starts a
 * UsbReadTask thread and waits until that thread has begun. Incoming data flows from the read
 * thread through dispatchData to the DataListener, while sendBytes connects if needed and hands
 * the bytes to a UsbWriteTask thread. Both task types read the shared connection, interface and
 * endpoints through the protected getters; disconnect clears these and stops the reader.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CountDownLatch;

import logging.Logger;

public class UsbDeviceHandle {

    public static interface DataListener {
        void onData(byte[] data);
    }

    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbEndpoint inputEndpoint;
    private UsbEndpoint outputEndpoint;
    private UsbDeviceConnection connection;
    private DataListener listener;
    /**
     * Created by setListening just before the read thread starts, and counted down by UsbReadTask
     * once it has taken the endpoint and connection, so connect returns only after reading is set
     * up.
     */
    CountDownLatch responseLatch;

    private UsbReadTask readTask;

    public UsbDeviceHandle(UsbDevice usbDevice, DataListener listener) {
        this.device = usbDevice;
        this.listener = listener;

        // setListening makes a new read task each time listening starts, and toggles its reading flag.
        this.readTask = new UsbReadTask(this);
    }

    /**
     * Returns the first endpoint that is both bulk and inbound; interrupt and control endpoints
     * are skipped, and finding none throws.
     */
    private UsbEndpoint findInputEndpoint(UsbInterface iface) throws UsbException {
        Logger.info("detecting input endpoint...");

        for (int j = 0; j < iface.getEndpointCount(); j++) {
            UsbEndpoint endpoint = iface.getEndpoint(j);
            // Get Input endpoint - Type = BULK ; Direction = IN
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    Logger.info("input endpoint detected %s", endpoint);
                    return endpoint;
                }
            }
        }

        throw new UsbException("Input endpoint not found");
    }


    /**
     * Picks the first interface whose class is CDC data; interfaces of other classes, such as CDC
     * communication, are skipped.
     */
    private UsbInterface findInterface() throws UsbException {
        Logger.info("detecting interface...");

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                Logger.info("interface detected %s", iface);
                return iface;
            }
        }

        throw new UsbException("Interface not found");
    }

    private UsbEndpoint findOutputEndpoint(UsbInterface iface) throws UsbException {
        Logger.info("detecting output endpoint...");

        for (int j = 0; j < iface.getEndpointCount(); j++) {
            UsbEndpoint endpoint = iface.getEndpoint(j);
            // Get output endpoint - Type = BULK; Direction = OUT
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    Logger.info("output endpoint detected %s", endpoint);
                    return endpoint;
                }
            }
        }

        throw new UsbException("Output endpoint not found");
    }

    /**
     * Starting builds a new task because the thread of a stopped task has already left its loop.
     * Stopping only clears the flag on the current task, and the reader exits after its pending
     * transfer of up to 100 ms returns.
     */
    private void setListening(boolean read) {
        if (read) readTask = new UsbReadTask(this);
        readTask.reading = read;

        if (read) {
            responseLatch = new CountDownLatch(1);
            new Thread(readTask).start();
            try {
                // Blocks the caller until the reader counts the latch down; an interrupt ends the
                // wait early with no further handling.
                responseLatch.await();
            } catch (InterruptedException e) {
            }
        }
    }

    public void connect(UsbManager manager) throws UsbException {
        // A fully connected handle is left as it is, so calling connect before every send costs
        // little.
        if (isConnected()) return;

        // A connection left without all its endpoints is torn down first, so setup starts from
        // nothing.
        if (connection != null) {
            disconnect();
        }

        Logger.info("connecting to usb device: %s", device);

        usbInterface = findInterface();

        inputEndpoint = findInputEndpoint(usbInterface);
        outputEndpoint = findOutputEndpoint(usbInterface);

        connection = manager.openDevice(device);
        // openDevice returns null when the device cannot be opened, for example when the app lacks
        // USB permission for it.
        if (connection == null) throw new UsbException("Could not open device");
        // Passing true forces the claim and detaches any kernel driver bound to the interface.
        connection.claimInterface(usbInterface, true);

        // Listening starts only after the connection exists, because the reader fetches the
        // endpoint and connection once at its start.
        setListening(true);
    }

    /**
     * Called on the read thread, so the listener also runs on that thread.
     */
    protected void dispatchData(byte[] data) {
        listener.onData(data);
    }

    /**
     * Also works when never connected: then only the fields are cleared and the reader flag is
     * lowered.
     */
    public void disconnect() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }

        usbInterface = null;
        inputEndpoint = null;
        outputEndpoint = null;
        connection = null;

        // disconnect does not wait for the reader; it stops after its next transfer returns.
        setListening(false);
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

    public String describe() {
        if (device != null) {
            return device.getDeviceName() + " vendor_id:" + device.getVendorId() + " product_id:" + device.getProductId();
        } else {
            return "No device";
        }
    }

    protected UsbEndpoint getOutputEndpoint() {
        return outputEndpoint;
    }

    /**
     * All four parts must be set, so a partial setup left by a failed connect counts as not
     * connected.
     */
    public boolean isConnected() {
        return usbInterface != null && inputEndpoint != null &&
                outputEndpoint != null && connection != null;
    }

    /**
     * Logs every interface class and each endpoint's type and direction, which shows why
     * findInterface may or may not find a CDC data interface.
     */
    public void logInterfaces() {
        String tag = "USB INTERFACES";

        Logger.info("%1$s total interfaces: %2$s", tag, device.getInterfaceCount());

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            switch (iface.getInterfaceClass()) {
                case UsbConstants.USB_CLASS_CDC_DATA:
                    Logger.info("%s interface class: USB_CLASS_CDC_DATA", tag);
                    break;
                case UsbConstants.USB_CLASS_COMM:
                    Logger.info("%s interface class: USB_CLASS_COMM", tag);
                    break;
                default:
                    Logger.info("%1$s interface class: %2$s", tag, iface.getInterfaceClass());
                    break;
            }

            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = iface.getEndpoint(j);
                String direction = (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) ? "USB_DIR_OUT" : "USB_DIR_IN";
                switch (endpoint.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        Logger.info("%1$s     endpoint type: USB_ENDPOINT_XFER_BULK direction: %2$s", tag, direction);
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        Logger.info("%1$s     endpoint type: USB_ENDPOINT_XFER_INT direction: %2$s", tag, direction);
                        break;
                    default:
                        Logger.info("%1$s     endpoint type: %2$s  direction: %3$s", tag, endpoint.getType(), direction);
                        break;
                }
            }
        }
    }

    /**
     * connect throws before any write if the device cannot be opened. The write runs on its own
     * thread, so this returns before the bytes are sent, and transfer results are only logged.
     */
    public void sendBytes(byte[] data, UsbManager manager) throws UsbException {
        this.connect(manager);

        new Thread(new UsbWriteTask(data, this)).start();
    }
}
