/*
 * Tries to connect a Bluetooth printer and reports the outcome as a PrinterDeviceConnected event
 * on the default EventBus. With an address it connects to that device; without one it
 * auto-connects. run sleeps and connects synchronously, so it blocks whichever thread executes it.
 */
package eu.ralsaren.pantheonra.view.config.printer;

import android.os.SystemClock;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.posprinting.BluetoothUtils;
import eu.ralsaren.posprinting.drivers.BluetoothDriver;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class DetectBTPrinter implements Runnable {

    private static final String LOG = "DetectBTPrinter";
    private final String printerName;
    private final String address;

    public DetectBTPrinter() {
        this.printerName = PantheonRAApplication.getContext().getString(R.string.enum_bt);
        // A null address makes run use auto-connection instead of a specific device.
        this.address = null;
    }

    public DetectBTPrinter(String address) {
        this.printerName = PantheonRAApplication.getContext().getString(R.string.enum_bt);
        this.address = address;
    }

    @Override
    public void run() {
        BluetoothUtils util = new BluetoothUtils();
        try {
            // Waits one second before any connection attempt.
            SystemClock.sleep(1000);
            BluetoothDriver driver;
            if (address != null) {
                driver = util.tryConnectingToDevice(address);
            } else {
                driver = util.autoconnectBTPrinter();
            }

            // A null driver and an IOException both produce a not-connected event, so either
            // failure path still posts a single result.
            if (driver != null) {
                // This constructor takes the address and the BT interface from the driver itself.
                EventBus.getDefault().post(new PrinterDeviceConnected(printerName, true, driver));

            } else {
                EventBus.getDefault().post(new PrinterDeviceConnected(printerName, false));
            }
        } catch (IOException ioe) {
            Log.errorWithThrowable(LOG, "Error connecting to BT printer", ioe);
            EventBus.getDefault().post(new PrinterDeviceConnected(printerName, false));
        }
    }
}
