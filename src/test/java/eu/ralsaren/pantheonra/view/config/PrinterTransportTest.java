/*
 * Tests Bluetooth and USB printing from the printer settings page, using Robolectric shadows that
 * send the connection's bytes into a shared ReceiptPrinterStandIn. PrinterOnBluetooth attaches
 * each new RFCOMM socket's output to that printer, and PrinterOnUsb passes bulk transfers to it
 * unless switchedOff is set; UsbHost.Manager is registered with them. setUp resets the print
 * controller and makes a fresh printer before each test, and tearDown closes it. Each test picks
 * its device as a user would, then choose and testPrint set up the page and check the job
 * received, its cut and its drawer kick.
 */
package eu.ralsaren.pantheonra.view.config;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;


import app.config.AppSettings;
import app.printing.PrintController;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.standin.ReceiptPrinterStandIn;
import eu.ralsaren.standin.UsbHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printer settings: the receipt printer on Bluetooth and on USB, picked as a user does, and its test print. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterTransportTest.PrinterOnBluetooth.class, UsbHost.Manager.class, PrinterTransportTest.PrinterOnUsb.class})
public class PrinterTransportTest {

    // Static because Robolectric creates the shadow instances and they reach the test only through
    // static state; replaced in each setUp.
    static ReceiptPrinterStandIn printer;
    // volatile so a write on the test thread is seen by whichever thread performs the bulk
    // transfer.
    static volatile boolean switchedOff;

    /** Robolectric's Bluetooth device whose serial socket leads to the printer stand-in. */
    @Implements(BluetoothDevice.class)
    public static class PrinterOnBluetooth extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) {
            // The shadowed socket's output sink is attached to the printer, so bytes the app
            // writes to the socket arrive as printer input.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            printer.attach(((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink());
            return socket;
        }
    }

    /** Robolectric's USB connection whose bulk transfers go to the printer stand-in. */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterOnUsb extends ShadowUsbDeviceConnection {
        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // -1 reports a failed transfer; otherwise the value printer.write returns is passed
            // back as the transfer's result.
            return switchedOff ? -1 : printer.write(buffer, 0, length);
        }
    }

    @Before
    public void setUp() throws Exception {
        Screens.signIn();
        PrinterSettingsTest.device();
        new PrintController().reset();   // the printer an earlier test built stays in the process-wide holder
        // A fresh printer per test, so jobs() starts empty.
        printer = new ReceiptPrinterStandIn();
        switchedOff = false;
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void bluetoothPrinterPickedFromPairedDevicesAndTestPrintReceived() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on and BLUETOOTH_CONNECT granted before the page looks for paired
        // devices.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(headset).setName("Headset");
        BluetoothDevice receipts = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(receipts).setName("RPP02N");
        // Two bonded devices, so the list must hold both and the printer is picked by its row
        // text.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, receipts)));

        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        View page = choose(config, PrinterInterface.BT);
        page.findViewById(R.id.btnConnect).performClick();
        Screens.idle();
        // the device list rather than auto-detection; the user taps the printer among the paired devices
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        // The page asks for a device by starting DeviceListActivity for a result; the test starts
        // that activity itself from the recorded intent.
        Intent request = shadowOf(config).getNextStartedActivity();
        Activity list = Screens.show(DeviceListActivity.class, request);
        ListView devices = list.findViewById(R.id.device_list_view);
        assertEquals(2, devices.getAdapter().getCount());
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            // Each row reads the name, a newline, then the address; only the printer's row is
            // clicked.
            if (devices.getAdapter().getItem(i).equals("RPP02N\n00:11:22:33:44:55")) devices.performItemClick(devices.getAdapter().getView(i, null, devices), i, i);
        }
        // Robolectric does not deliver the list's result back by itself, so it is handed to the
        // settings activity here.
        shadowOf(config).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // "Bt" is the printer name the connected status is expected to show after a Bluetooth
        // pick.
        testPrint(config, page, "Bt");
        assertEquals("00:11:22:33:44:55", AppSettings.getPrinterAddress());
        assertEquals(PrinterInterface.BT, AppSettings.getPrinterInterfaceType());
    }

    @Test
    public void usbPrinterPickedFromAttachedDevicesAndTestPrintReceived() throws Exception {
        // A HID device is attached alongside the printer, so the picker has to offer both.
        plug("/dev/bus/usb/001/004", UsbConstants.USB_CLASS_HID, "Barcode scanner");
        plug("/dev/bus/usb/001/005", UsbConstants.USB_CLASS_PRINTER, "Receipt printer");

        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        View page = choose(config, PrinterInterface.USB);
        page.findViewById(R.id.btnConnect).performClick();
        Screens.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both attached devices are listed whatever their class; the printer is chosen by its
        // device name.
        assertEquals(2, picker.getListView().getAdapter().getCount());
        for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
            if (picker.getListView().getAdapter().getItem(i).equals("/dev/bus/usb/001/005")) shadowOf(picker).clickOnItem(i);
        }
        Screens.idle();

        testPrint(config, page, "USB printer");
        assertEquals("/dev/bus/usb/001/005", AppSettings.getPrinterUsbAddress());
        assertEquals(PrinterInterface.USB, AppSettings.getPrinterInterfaceType());
    }

    @Test
    public void usbPrinterSwitchedOffTestPrintReportedUnsuccessful() throws Exception {
        plug("/dev/bus/usb/001/005", UsbConstants.USB_CLASS_PRINTER, "Receipt printer");
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        View page = choose(config, PrinterInterface.USB);
        page.findViewById(R.id.btnConnect).performClick();
        Screens.idle();
        TextView status = page.findViewById(R.id.tv_connection_status);
        // connection_status_connected formatted with the USB printer's display name, the text the
        // status must reach before the device is switched off.
        String connected = config.getString(R.string.connection_status_connected, "USB printer");
        Screens.waitFor(() -> connected.contentEquals(status.getText()), " status " + status.getText());

        switchedOff = true;   // the printer takes no transfer
        page.findViewById(R.id.btnTestConnection).performClick();
        TextView printed = page.findViewById(R.id.tv_throw);
        Screens.waitFor(() -> printed.getText().length() > 0);
        String unsuccessful = config.getString(R.string.label_print_unsuccessful_prefix, "");
        assertTrue(printed.getText().toString(), printed.getText().toString().startsWith(unsuccessful));
        // bulkTransfer refused every write, so the printer recorded no job.
        assertTrue(printer.jobs().isEmpty());
    }

    /** Opens Settings > Printer and chooses the interface, the POS printer, a header and the cutter. */
    private static View choose(ConfigActivity config, PrinterInterface connection) {
        // Reuses PrinterSettingsTest's navigation and spinner helpers; the header and auto cutter
        // are set so that testPrint can find them in the job.
        View page = PrinterSettingsTest.open(config);
        PrinterSettingsTest.select(page.findViewById(R.id.sp_connection_type), connection);
        PrinterSettingsTest.select(page.findViewById(R.id.sp_latter), PrinterType.POS);
        ((TextView) page.findViewById(R.id.et_header)).setText("Caffe Sunce");
        ((CompoundButton) page.findViewById(R.id.sc_auto_cutter)).setChecked(true);
        return page;
    }

    /** Waits for the connected printer, presses Test print and checks what the printer received and the screen shows. */
    private static void testPrint(ConfigActivity config, View page, String printerName) {
        TextView status = page.findViewById(R.id.tv_connection_status);
        String connected = config.getString(R.string.connection_status_connected, printerName);
        // Test print is pressed only after the status says connected, which Bluetooth and USB
        // reach asynchronously after the pick.
        Screens.waitFor(() -> connected.contentEquals(status.getText()), " status " + status.getText());

        page.findViewById(R.id.btnTestConnection).performClick();
        TextView printed = page.findViewById(R.id.tv_throw);
        String successful = config.getString(R.string.label_print_successful);
        // Waits for exactly one job and the success label together, so neither a job without the
        // label nor a label without the job passes.
        Screens.waitFor(() -> printer.jobs().size() == 1 && successful.contentEquals(printed.getText()), " print " + printed.getText());
        ReceiptPrinterStandIn.Job job = printer.jobs().get(0);
        assertTrue(job.text, job.text.contains("Caffe Sunce"));
        assertTrue(job.text, job.text.contains("ŠĐČĆŽ šđčćž"));
        // Exactly one cut and one drawer kick must be in the job.
        assertEquals(1, job.cuts);
        assertEquals(1, job.drawerKicks);
    }

    /** Attaches a USB device with one interface of the given class and a bulk OUT and IN endpoint. */
    private static void plug(String name, int deviceClass, String product) {
        // Interface number 0, alternate setting 0, the given class, subclass 1 and protocol 2.
        UsbInterface usbInterface = new UsbInterface(0, 0, product, deviceClass, 1, 2);
        // Endpoint 0x01 has the USB direction bit clear (OUT) and 0x82 has it set (IN); both are
        // bulk endpoints with a 64-byte maximum packet.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, product, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // The descriptor values are fixed for each plugged device; the serial reader stub answers
        // "1" to any package.
        UsbDevice device = new UsbDevice.Builder(name, 0x0fe6, 0x811e, 0, 0, 0, "POS", product, "1.00",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "1"; }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Registers the device with the shadowed UsbManager with hasPermission false.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
    }
}
