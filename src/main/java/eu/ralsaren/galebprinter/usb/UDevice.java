/*
 * Wraps one UsbDevice and talks to it over bulk transfers. connect picks the first CDC data
 * interface and its first bulk IN and OUT endpoints, opens and claims the device, then starts a
 * USBReceiver thread. That thread reads the IN endpoint and passes each chunk to the listener
 * through dataReceivedFromDevice. sendData connects when needed and writes on a fresh
 * USBByteSender thread, so it returns before the write ends. disconnect releases everything and
 * stops the receiver loop, after which connect can rebuild the state.
 */
package eu.ralsaren.galebprinter.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

public class UDevice {

    private USBReceiver receiver;
    private UsbEndpoint inputEndpoint, outputEndpoint;
    private UsbInterface usbInterface;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private IUDeviceListener listener;
    /**
     * Handshake with the receiver thread. It is set just before the thread starts and counted down
     * by USBReceiver.run once that thread has read the endpoint and connection, which it reads
     * only once.
     */
    CountDownLatch latch;

    public UDevice(UsbDevice device, IUDeviceListener listener) {
        this.device = device;
        this.listener = listener;
        // Made here so disconnect can stop a receiver even if connect never ran; connect replaces
        // it.
        this.receiver = new USBReceiver(this);
    }

    public String getName() {
        if (device == null) {
            return "No device";
        } else {
            return device.getDeviceName() + " vendor_id:" + device.getVendorId() + " product_id:" + device.getProductId();
        }
    }

    public UsbDevice getDevice() {
        return this.device;
    }

    public boolean isConnected() {
        // All four fields must be set, so a half-finished connect, such as one whose openDevice
        // returned null, counts as not connected and the next connect starts over.
        return usbInterface != null && inputEndpoint != null && outputEndpoint != null && connection != null;
    }

    public interface IUDeviceListener {
        void dataReceived(byte[] data);
    }

    /**
     * Connects to usb device and starts listening to input
     * @param usbManager manager used to open the device
     * @throws UsbException if no interface or endpoint is found
     */
    public void connect(UsbManager usbManager) throws UsbException {
        if (!isConnected()) {
            // Closes a stale open connection left with some other field missing before rebuilding.
            if(connection != null) disconnect();
            Timber.d("connecting to usb device: %s", device);
            this.usbInterface = detectInterface();
            this.inputEndpoint = detectInputEndpoint(usbInterface);
            this.outputEndpoint = detectOutputEndpoint(usbInterface);
            this.connection = usbManager.openDevice(device);
            if (this.connection == null) throw new UsbException("Could not open device");
            // The true flag forces the claim, so the interface can be taken from a kernel driver.
            this.connection.claimInterface(usbInterface, true);
            // Started only after the connection and endpoints are set, because the receiver
            // captures them when it starts.
            toggleReceiver(true);
        }
    }

    private void toggleReceiver(boolean start) {
        // A fresh receiver is made on each start, because one stopped with listen = false has
        // already left its loop.
        if(start) receiver = new USBReceiver(this);
        // On stop, the running loop exits after its current read, which waits up to 100 ms.
        receiver.listen = start;
        if(start) {
            latch = new CountDownLatch(1);
            // connect waits below until this thread has taken the endpoint and connection. An
            // interrupt ends the wait early.
            new Thread(receiver).start();
            try {
                // waits for thread to start
                latch.await();
            } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Find and return the input endpoint
     *
     * @param usbIface interface to search
     * @return input endpoint
     * @throws UsbException if no input endpoint is found
     */
    private UsbEndpoint detectInputEndpoint(UsbInterface usbIface) throws UsbException {
        Timber.d("detecting input endpoint...");
        for (int j = 0; j < usbIface.getEndpointCount(); j++) {
            UsbEndpoint ep = usbIface.getEndpoint(j);
            // Only bulk endpoints qualify, and the first bulk IN endpoint in index order wins, so
            // interrupt endpoints are skipped.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                Timber.d("input endpoint detected %s", ep);
                return ep;
            }
        }
        throw new UsbException("Input endpoint not found");
    }

    /**
     * Find and return the output endpoint
     *
     * @param usbIface interface to search
     * @return out endpoint
     * @throws UsbException if no output endpoint found
     */
    private UsbEndpoint detectOutputEndpoint(UsbInterface usbIface) throws UsbException {
        Timber.d("detecting output endpoint...");
        for (int j = 0; j < usbIface.getEndpointCount(); j++) {
            UsbEndpoint ep = usbIface.getEndpoint(j);
            // Same search as detectInputEndpoint, for direction OUT.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                Timber.d("output endpoint detected %s", ep);
                return ep;
            }
        }
        throw new UsbException("Output endpoint not found");
    }


    /**
     * Find and return the communication interface
     *
     * @return usb interface
     * @throws UsbException if no interface found
     */
    private UsbInterface detectInterface() throws UsbException {
        Timber.d("detecting interface...");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbIface = device.getInterface(i);
            int usbIfaceClass = usbIface.getInterfaceClass();
            // Only the CDC data class matches, so a device exposing just a communication class
            // interface makes connect throw.
            if (usbIfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                Timber.d("interface detected %s", usbIface);
                return usbIface;
            }
        }
        throw new UsbException("Interface not found");
    }

    /**
     * sends data to device on another thread
     * @param byteData data to be sent
     * @param usbManager manager responsible for the device connection
     * @throws UsbException if connecting to the device fails
     */
    public void sendData(byte[] byteData, UsbManager usbManager) throws UsbException {
        // Does nothing when already connected; otherwise it may throw before anything is sent.
        this.connect(usbManager);
        // Each call starts its own thread, so two quick calls can write in either order.
        new Thread(new USBByteSender(byteData, this)).start();
    }

    public void disconnect() {
        if (this.connection != null) {
            // The interface is released before the connection closes. The fields below are cleared
            // even when no connection was open, which also resets a partial connect.
            this.connection.releaseInterface(usbInterface);
            this.connection.close();
        }
        this.usbInterface = null;
        this.inputEndpoint = null;
        this.outputEndpoint = null;
        this.connection = null;
        // Stops the current receiver; with listen false, no new thread starts.
        toggleReceiver(false);
    }

    /**
     * Logs every interface class and each endpoint's type and direction, and changes no state.
     */
    public void listAllEndpointsAndInterfaces() {
        String strTag = "USB INTERFACES";
        Timber.d("%1$s total interfaces: %2$s", strTag, device.getInterfaceCount());
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbIface = device.getInterface(i);
            switch (usbIface.getInterfaceClass()) {
                case UsbConstants.USB_CLASS_COMM:
                    Timber.d("%s interface class: USB_CLASS_COMM", strTag);
                    break;
                case UsbConstants.USB_CLASS_CDC_DATA:
                    Timber.d("%s interface class: USB_CLASS_CDC_DATA", strTag);
                    break;
                default:
                    Timber.d("%1$s interface class: %2$s", strTag, usbIface.getInterfaceClass());
            }
            for (int j = 0; j < usbIface.getEndpointCount(); j++) {
                UsbEndpoint ep = usbIface.getEndpoint(j);
                String inOut;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    inOut = "USB_DIR_OUT";
                } else {
                    inOut = "USB_DIR_IN";
                }
                switch (ep.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        Timber.d("%1$s     endpoint type: USB_ENDPOINT_XFER_BULK direction: %2$s", strTag, inOut);
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        Timber.d("%1$s     endpoint type: USB_ENDPOINT_XFER_INT direction: %2$s", strTag, inOut);
                        break;

                    default:
                        Timber.d("%1$s     endpoint type: %2$s  direction: %3$s", strTag, ep.getType(), inOut);
                }
            }
        }
    }

    protected UsbEndpoint getInputEndpoint() {
        return inputEndpoint;
    }

    protected UsbEndpoint getOutputEndpoint() {
        return outputEndpoint;
    }

    protected UsbDeviceConnection getConnection() {
        return connection;
    }

    protected void dataReceivedFromDevice(byte [] data) {
        // Runs on the receiver thread, so the listener is called off the sender's thread.
        listener.dataReceived(data);
    }


}
