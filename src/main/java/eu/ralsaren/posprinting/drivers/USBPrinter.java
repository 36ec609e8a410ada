/*
 * Collects the byte commands a Driver produces into one buffer and sends the whole job over USB
 * when print is called. The buffer starts with the driver's init sequence, and it goes back to
 * only that sequence after a successful send or a clear.
 */
package eu.ralsaren.posprinting.drivers;

import android.graphics.Bitmap;

import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.Printer;

import okio.Buffer;

public class USBPrinter implements Printer {

    private USBDriver usbDriver;
    private Driver driver;
    protected Buffer outputBuffer = new Buffer();

    public USBPrinter(USBDriver usbDriver, Driver driver) {
        this.usbDriver = usbDriver;
        this.driver = driver;
        outputBuffer.write(driver.prepareInit());
    }

    @Override
    public void print() throws PrintException {
        // This only checks that some USB device is present; USBDriver.print looks up the named
        // printer.
        if (!usbDriver.isAnyOnUSBBus()) {
            throw new NoPrinterException("USB printer not detected");
        } else {
            // A copy of the buffer is sent. If sending throws, the job stays buffered,
            // init sequence included.
            usbDriver.print(outputBuffer.clone().readByteArray());
            // The reset happens only after the send returns, so the next job again starts with the
            // init sequence.
            outputBuffer = new Buffer();
            outputBuffer.write(driver.prepareInit());
        }
    }

    @Override
    public void addText(String text) {
        outputBuffer.write(driver.prepareText(text));
    }

    @Override
    public void addFiscalizationBarcode(String data, int printWidth) {
        outputBuffer.write(driver.prepareFiscalizationBarcode(data, printWidth));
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
        if (usbDriver != null) {
            usbDriver.disconnect();
        }
    }

    @Override
    public void addImage(Bitmap image, boolean centerImage) {
        outputBuffer.write(driver.prepareImage(image, centerImage));
    }

    @Override
    public void clearPrintBuffer() {
        // Clearing also drops the init sequence, so it is written again.
        outputBuffer.clear();
        outputBuffer.write(driver.prepareInit());
    }
}
