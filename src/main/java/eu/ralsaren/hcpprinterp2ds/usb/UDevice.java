/*
 * Wraps one Android USB device for a printer. connect() finds the first vendor-specific interface
 * and its first bulk IN and OUT endpoints, opens and claims the interface, sends setup control
 * requests, then starts a USBReceiver thread. sendData() connects on demand and hands outgoing
 * bytes to a USBByteSender thread. Both worker classes read the endpoints and connection through
 * the protected getters, and incoming data returns through dataReceivedFromDevice() to the
 * listener. The latch holds connect() back until the receiver has started, and disconnect() clears
 * all handles and stops the receiver loop.
 */
package eu.ralsaren.hcpprinterp2ds.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

public class UDevice {

    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbEndpoint inputEndpoint;
    private UsbEndpoint outputEndpoint;
    private USBReceiver receiver;
    private UsbDeviceConnection connection;

    private IUDeviceListener listener;
    /**
     * Package-visible so USBReceiver can count it down once it has read the endpoints;
     * toggleReceiver creates a fresh latch for each receiver start.
     */
    CountDownLatch latch;

    /**
     * Callback for complete responses assembled by USBReceiver; it is invoked on the receiver
     * thread, not the caller's thread.
     */
    public interface IUDeviceListener {
        void dataReceived(byte[] data);
    }

    public UDevice(UsbDevice device, IUDeviceListener listener){
        this.device = device;
        this.listener = listener;
        // A receiver exists from construction, so disconnect() can clear its flag even when
        // connect() never ran.
        receiver = new USBReceiver(this);
    }

    public String getName() {
        if (device != null) {
            return device.getDeviceName() + " vendor_id:" + device.getVendorId() + " product_id:" + device.getProductId();
        } else {
            return "No device";
        }
    }

    public UsbDevice getDevice(){
        return this.device;
    }

    /**
     * All four handles are required, so a connect() that threw partway leaves at least one null
     * and the next connect() starts over.
     */
    public boolean isConnected(){
        return usbInterface != null && inputEndpoint != null && outputEndpoint != null && connection != null;
    }

    public void connect(UsbManager usbManager) throws UsbException{
        if (!isConnected()){
            // A connection without the other handles is a leftover partial state, so it is
            // released and all fields are reset before detection runs again.
            if (connection != null) disconnect();
                Timber.d("connecting to usb device: %s", device);
                usbInterface = detectInterface();
                // detectEndpoints only logs every endpoint; the next two calls do the actual
                // selection.
                detectEndpoints(usbInterface);
                inputEndpoint = detectInputEndpoint(usbInterface);
                outputEndpoint = detectOutputEndpoint(usbInterface);
                connection = usbManager.openDevice(device);
                // openDevice returns null when the device cannot be opened, and that case is
                // turned into a UsbException.
                if (connection == null) throw new UsbException("Could not open device");
                // With force set to true, any kernel driver bound to the interface is detached
                // before it is claimed.
                connection.claimInterface(usbInterface, true);

                // vendor-specific setup requests sent to the device
                connection.controlTransfer(0x40, 0, 0, 0, null, 0, 0);
                connection.controlTransfer(0x40, 0, 1, 0, null, 0, 0);
                connection.controlTransfer(0x40, 0, 2, 0, null, 0, 0);

                // Request type 0x40 marks a host-to-device vendor request addressed to the device;
                // none of these four requests has a data stage.
                connection.controlTransfer(0x40, 3, 26, 0, null, 0, 0);
                // The receiver is started last because its run() reads the endpoints and
                // connection once, at start; started earlier, it would capture nulls and exit at
                // once.
                toggleReceiver(true);
        }
    }

    /**
     * On start, it builds a new USBReceiver, assigns the latch before starting the thread, and
     * blocks until the receiver has read its handles. On stop, it only clears listen on the
     * current receiver, whose loop ends once its pending 100 ms bulkTransfer returns.
     */
    private void toggleReceiver(boolean start){
        // A new receiver is needed for each start, because a stopped one has listen set to false
        // and its thread has already finished.
        if (start) receiver = new USBReceiver(this);
        receiver.listen = start;
        if (start){
            latch = new CountDownLatch(1);
            new Thread(receiver).start();
            try {
                latch.await();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns the first bulk endpoint with IN direction, in endpoint order, and throws
     * UsbException if there is none; detectOutputEndpoint does the same for OUT.
     */
    private UsbEndpoint detectInputEndpoint(UsbInterface usbInterface) throws UsbException {
        UsbEndpoint endpoint = null;
        Timber.d("detecting input endpoint...");
        for (int j=0; j<usbInterface.getEndpointCount(); j++){
            endpoint = usbInterface.getEndpoint(j);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN){
                Timber.d("input endpoint detected %s", endpoint);
                return endpoint;
            }
        }
        throw new UsbException("Input endpoint not found");
    }

    private UsbEndpoint detectOutputEndpoint(UsbInterface usbInterface) throws UsbException {
        UsbEndpoint endpoint = null;
        Timber.d("detecting output endpoint...");
        for (int j=0; j<usbInterface.getEndpointCount(); j++){
            endpoint = usbInterface.getEndpoint(j);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT){
                Timber.d("output endpoint detected %s", endpoint);
                return endpoint;
            }
        }
        throw new UsbException("Output endpoint not found");
    }

    private void detectEndpoints(UsbInterface usbInterface) throws UsbException {
        UsbEndpoint endpoint = null;
        Timber.d("detecting endpoints...");
        for (int j=0; j<usbInterface.getEndpointCount(); j++){
            endpoint = usbInterface.getEndpoint(j);
            Timber.d("endpoint detected %s type: %s direction: %s", endpoint, endpoint.getType(), endpoint.getDirection());
        }
    }

    /**
     * Picks the first interface whose class is vendor-specific; a device exposing only standard
     * classes makes connect() fail here, before anything is opened.
     */
    private UsbInterface detectInterface() throws UsbException {
        UsbInterface usbInterface = null;
        Timber.d("detecting interface...");
        for (int i=0; i<device.getInterfaceCount(); i++){
            usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC){
                Timber.d("interface detected %s", usbInterface);
                return usbInterface;
            }

        }
        throw new UsbException("Interface not found");
    }

    /**
     * connect() does nothing when already connected. The bulk write then runs on its own thread,
     * so this returns before the bytes are sent, and USBByteSender only logs a short write.
     */
    public void sendData(byte[] byteData, UsbManager usbManager) throws UsbException {
        connect(usbManager);
        new Thread(new USBByteSender(byteData, this)).start();
    }

    /**
     * With no open connection, the release and close calls are skipped and the fields are simply
     * nulled.
     */
    public void disconnect(){
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        usbInterface = null;
        inputEndpoint = null;
        outputEndpoint = null;
        connection = null;
        // The receiver keeps its own references from start, so nulling the fields here does not
        // stop it; only its listen flag does.
        toggleReceiver(false);
    }

    /**
     * Debug helper that logs each interface class and each endpoint's type and direction; any
     * direction other than OUT is labelled USB_DIR_IN.
     */
    public void listAllEndpointsAndInterfaces(){
        String prefix = "USB INTERFACES";
        Timber.d("%1$s total interfaces: %2$s", prefix, device.getInterfaceCount());
        UsbInterface usbInterface;
        UsbEndpoint usbEndpoint;
        for (int i=0; i<device.getInterfaceCount(); i++){
            usbInterface = device.getInterface(i);
            switch (usbInterface.getInterfaceClass()) {
                case UsbConstants.USB_CLASS_COMM:
                    Timber.d("%s interface class: USB_CLASS_COMM", prefix);
                    break;
                case UsbConstants.USB_CLASS_CDC_DATA:
                    Timber.d("%s interface class: USB_CLASS_CDC_DATA", prefix);
                    break;
                default:
                    Timber.d("%1$s interface class: %2$s", prefix, usbInterface.getInterfaceClass());
                    break;}
            String direction;
            for (int j=0; j<usbInterface.getEndpointCount(); j++){
                usbEndpoint = usbInterface.getEndpoint(j);
                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) direction = "USB_DIR_OUT";
                else direction = "USB_DIR_IN";
                switch (usbEndpoint.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        Timber.d("%1$s     endpoint type: USB_ENDPOINT_XFER_BULK direction: %2$s", prefix, direction);
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        Timber.d("%1$s     endpoint type: USB_ENDPOINT_XFER_INT direction: %2$s", prefix, direction);
                        break;
                    default:
                        Timber.d("%1$s     endpoint type: %2$s  direction: %3$s", prefix, usbEndpoint.getType(), direction);
                        break;
                }
            }
        }
    }

    protected UsbEndpoint getInputEndpoint(){
        return inputEndpoint;
    }

    protected UsbEndpoint getOutputEndpoint(){
        return outputEndpoint;
    }

    protected UsbDeviceConnection getConnection(){
        return connection;
    }

    /**
     * Called from the receiver thread with one assembled response.
     */
    protected void dataReceivedFromDevice(byte[] data){
        listener.dataReceived(data);
    }
}
