/*
 * Collects one print job as printer command bytes, built by a Driver, and sends it to a Bluetooth
 * printer through a BluetoothDriver. The constructor and clearPrintBuffer both seed the buffer
 * with the driver's init sequence, so every job starts with it. The add methods only append, and
 * nothing reaches the device until print runs. print checks the radio, connects when needed, sends
 * the bytes and then resets the buffer. closeConnection releases the link between jobs.
 */
package eu.ralsaren.posprinting.drivers;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.Printer;

import java.io.IOException;

import okio.Buffer;

import timber.log.Timber;

public class BTPrinter implements Printer {
    /**
     * Holds the pending job as raw printer bytes; every append goes through driver, so the bytes
     * follow that printer's command set.
     */
    protected Buffer outputBuffer = new Buffer();
    private Driver driver;
    private BluetoothDriver bluetoothDriver;

    public BTPrinter(BluetoothDriver bluetoothDriver, Driver driver) {
        this.driver = driver;
        this.bluetoothDriver = bluetoothDriver;
        //initialize the printer
        outputBuffer.write(driver.prepareInit());
    }

    @Override
    public void print() throws PrintException {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            // Device does not support Bluetooth
            Timber.d("BluetoothAdapter.getDefaultAdapter() returned null. Aborting.");
            throw new NotSupportedPrinterException("Bluetooth not supported.");
        } else Timber.d("BT radio present");

        if (!btAdapter.isEnabled()) {
            Timber.d("Enabling BT");
            btAdapter.enable();
        }
        Timber.d("BT enabled");

        //device has Bluetooth enabled
        //check if defaultBTDevice is connected, if it isn't, connect
        if (!bluetoothDriver.isConnected()) {
            try {
                // The isConnected check above also tears down any partial link when it returns
                // false, so connect starts from a closed state; a connect IOException is logged
                // and rethrown as a PrintException without its cause.
                Timber.d("BT device disconnected - connecting to: " + bluetoothDriver.getAddress());
                bluetoothDriver.connect();
            } catch (IOException e) {
                Timber.e(e, "Error connecting to printer: " + e.getMessage());
                throw new PrintException("Error connecting to Bluetooth device");
            }
        }
        // device is connected to the BTDevice
        Timber.d("BT printer connected: " + bluetoothDriver.isConnected());
        // If this still reports false, the buffered job is kept and BusyPrinterException is
        // raised.
        if (bluetoothDriver.isConnected()) {
            // A copy of the buffer is sent. If sending throws, the job stays buffered,
            // init sequence included.
            bluetoothDriver.print(outputBuffer.clone().readByteArray());
            // Runs only after BluetoothDriver.print returns, re-seeding the buffer with the init
            // sequence for the next job.
            clearPrintBuffer();
        } else {
            throw new BusyPrinterException("Bluetooth device busy or not connected");
        }
    }

    @Override
    public void addText(String text) {
        outputBuffer.write(driver.prepareText(text));
    }

    @Override
    public void addFiscalizationBarcode(String data, int printWidth) {
        outputBuffer.write(driver.prepareFiscalizationBarcode(data,printWidth));
    }

    @Override
    public void openDrawer() {
        outputBuffer.write(driver.prepareOpenDrawer());
    }

    @Override
    public void feed(int lines) {
        outputBuffer.write(driver.prepareFeed(lines));
    }

    @Override
    public void cutter() {
        outputBuffer.write(driver.prepareCutter());
    }

    @Override
    public void closeConnection() {
        if (bluetoothDriver != null) {
            bluetoothDriver.closeConnection();
        }
    }

    @Override
    public void addImage(Bitmap image, boolean centerImage) {
        outputBuffer.write(driver.prepareImage(image, centerImage));
    }

    @Override
    public void clearPrintBuffer() {
        //clear the output buffer
        outputBuffer.clear();
        //initialize the printer
        outputBuffer.write(driver.prepareInit());
    }
}
