/*
 * Event describing the result of a printer connection attempt, posted on EventBus by the detection
 * runnables. Its constructors fill different fields: name and status only, an explicit address and
 * interface, or a Bluetooth driver that supplies the address and sets the interface to BT.
 */
package eu.ralsaren.pantheonra.view.config.printer;

import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.posprinting.drivers.BluetoothDriver;

public class PrinterDeviceConnected {

    public String printerName;
    public boolean connected;
    public String address;
    public PrinterInterface printerInterface;
    public BluetoothDriver bluetoothDriver;

    /**
     * bluetoothDriver stays at its default null here, as it does with the four-argument
     * constructor.
     */
    public PrinterDeviceConnected(String printerName, boolean connected) {
        this.printerName = printerName;
        this.connected = connected;
        this.address = null;
        this.printerInterface = null;
    }

    public PrinterDeviceConnected(String printerName, boolean connected, String address, PrinterInterface printerInterface) {
        this.printerName = printerName;
        this.connected = connected;
        this.address = address;
        this.printerInterface = printerInterface;
    }

    public PrinterDeviceConnected(String printerName, boolean connected, BluetoothDriver driver) {
        this.printerName = printerName;
        this.connected = connected;
        this.bluetoothDriver = driver;
        // driver must be non-null because getAddress is called on it; DetectBTPrinter uses this
        // constructor only after its null check.
        this.address = driver.getAddress();
        this.printerInterface = PrinterInterface.BT;
    }
}
