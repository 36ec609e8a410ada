/*
 * Builds a Printer for a PrinterType by pairing a transport with a command driver: BTPrinter with
 * a BluetoothDriver, USBPrinter with a USBDriver, ETHPrinter with the identifier directly, and
 * StarPosPrinter with a StarUSBDriver. Each call constructs new driver and config objects.
 * createPrinter builds its own Bluetooth driver from an identifier, while createBTPrinter wraps a
 * BluetoothDriver the caller already holds, such as the connected one returned by
 * BluetoothUtils.autoconnectBTPrinter. Both return null for types they do not handle.
 */
package eu.ralsaren.posprinting;

import android.content.Context;

import eu.ralsaren.posprinting.drivers.BTPrinter;
import eu.ralsaren.posprinting.drivers.BluetoothDriver;
import eu.ralsaren.posprinting.drivers.ETHPrinter;
import eu.ralsaren.posprinting.drivers.PlainDriver;
import eu.ralsaren.posprinting.drivers.PosPrinterConfig;
import eu.ralsaren.posprinting.drivers.PosPrinterDriver;
import eu.ralsaren.posprinting.drivers.PrinterConfig;
import eu.ralsaren.posprinting.drivers.USBDriver;
import eu.ralsaren.posprinting.drivers.USBPrinter;
import eu.ralsaren.posprinting.drivers.hp.HPPrinterConfig;
import eu.ralsaren.posprinting.drivers.hp.HPPrinterDriver;
import eu.ralsaren.posprinting.drivers.ocpp.OCPPM05Driver;
import eu.ralsaren.posprinting.drivers.rongta.RongtaDriver;
import eu.ralsaren.posprinting.drivers.rongta.RongtaNewDriver;
import eu.ralsaren.posprinting.drivers.star.StarPosPrinter;
import eu.ralsaren.posprinting.drivers.star.StarUSBDriver;
import eu.ralsaren.posprinting.drivers.sunmi.SunmiDriver;

public class PrinterFactory {

    /**
     * printerIdentifier goes as is to BluetoothDriver, USBDriver or ETHPrinter, so its meaning
     * depends on the transport, and STAR_USB ignores it; ctx is used only by the USB cases.
     */
    public Printer createPrinter(PrinterType type, Context ctx, String printerIdentifier) {
        switch (type) {
            case POS_BT:
                return new BTPrinter(new BluetoothDriver(printerIdentifier), new PosPrinterDriver(new PosPrinterConfig()));
            case POS_USB:
                return new USBPrinter(new USBDriver(ctx, printerIdentifier), new PosPrinterDriver(new PosPrinterConfig()));
            case RONGTA_BT:
                return new BTPrinter(new BluetoothDriver(printerIdentifier), new RongtaDriver(new PosPrinterConfig()));
            case RONGTA_BT_NEW:
                return new BTPrinter(new BluetoothDriver(printerIdentifier), new RongtaNewDriver(new PosPrinterConfig()));
            case RONGTA_USB:
                return new USBPrinter(new USBDriver(ctx, printerIdentifier), new RongtaDriver(new PosPrinterConfig()));
            case RONGTA_USB_NEW:
                return new USBPrinter(new USBDriver(ctx, printerIdentifier), new RongtaNewDriver(new PosPrinterConfig()));
            case OCPP_M05_BT:
                return new BTPrinter(new BluetoothDriver(printerIdentifier), new OCPPM05Driver(new PosPrinterConfig()));
            case OCPP_M05_USB:
                return new USBPrinter(new USBDriver(ctx, printerIdentifier), new OCPPM05Driver(new PosPrinterConfig()));
            // Star printers get only the Star USB driver, built without an identifier, and no
            // separate command driver.
            case STAR_USB:
                return new StarPosPrinter(new StarUSBDriver(ctx));
            case POS_ETH:
                return new ETHPrinter(printerIdentifier, new PosPrinterDriver(new PosPrinterConfig()));
            // The PLAIN and HP types use PrinterConfig or HPPrinterConfig instead of
            // PosPrinterConfig.
            case PLAIN_ETH:
                return new ETHPrinter(printerIdentifier, new PlainDriver(new PrinterConfig()));
            case PLAIN_BT:
                return new BTPrinter(new BluetoothDriver(printerIdentifier), new PlainDriver(new PrinterConfig()));
            case HP_ETH:
                return new ETHPrinter(printerIdentifier, new HPPrinterDriver(new HPPrinterConfig()));
            case HP_BT:
                return new BTPrinter(new BluetoothDriver(printerIdentifier), new HPPrinterDriver(new HPPrinterConfig()));
            case SUNMI_BT:
                return new BTPrinter(new BluetoothDriver(printerIdentifier), new SunmiDriver(new PosPrinterConfig()));
        }
        // Reached for any PrinterType not listed above; a null type throws NullPointerException at
        // the switch instead of returning null.
        return null;
    }

    /**
     * Mirrors the Bluetooth cases of createPrinter but reuses the given driver; the same type gets
     * the same command driver and config class in both methods.
     */
    public Printer createBTPrinter(PrinterType type, BluetoothDriver bluetoothDriver) {
        switch (type) {
            case POS_BT:
                return new BTPrinter(bluetoothDriver, new PosPrinterDriver(new PosPrinterConfig()));
            case RONGTA_BT:
                return new BTPrinter(bluetoothDriver, new RongtaDriver(new PosPrinterConfig()));
            case RONGTA_BT_NEW:
                return new BTPrinter(bluetoothDriver, new RongtaNewDriver(new PosPrinterConfig()));
            case OCPP_M05_BT:
                return new BTPrinter(bluetoothDriver, new OCPPM05Driver(new PosPrinterConfig()));
            case SUNMI_BT:
                return new BTPrinter(bluetoothDriver, new SunmiDriver(new PosPrinterConfig()));
            case PLAIN_BT:
                return new BTPrinter(bluetoothDriver, new PlainDriver(new PrinterConfig()));
            case HP_BT:
                return new BTPrinter(bluetoothDriver, new HPPrinterDriver(new HPPrinterConfig()));
        }
        // Null for every non-Bluetooth type.
        return null;
    }

}
