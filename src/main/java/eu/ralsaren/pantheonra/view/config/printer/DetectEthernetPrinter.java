/*
 * Tests an Ethernet printer by connecting to the given IP and port. It then posts a
 * PrinterDeviceConnected event on the default EventBus, marked connected when the connection
 * attempt returns and not connected when it throws IOException. Both events carry only the printer
 * name, with no address or interface.
 */
package eu.ralsaren.pantheonra.view.config.printer;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.posprinting.EthernetUtils;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class DetectEthernetPrinter implements Runnable {

    private static final String LOG = "DetectEthernetPrinter";
    private final String ipAddress;
    private final int port;
    private final String printerName;

    public DetectEthernetPrinter(String ipAddress, int port) {
        this.printerName = PantheonRAApplication.getContext().getString(R.string.enum_ethernet);
        this.ipAddress = ipAddress;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            // The result is ignored; returning without an exception is what counts as success.
            new EthernetUtils().tryConnectingToDevice(ipAddress, port);
            EventBus.getDefault().post(new PrinterDeviceConnected(printerName, true));
        } catch (IOException ioex) {
            Log.errorWithThrowable(LOG, "Error connecting to ethernet printer", ioex);

            EventBus.getDefault().post(new PrinterDeviceConnected(printerName, false));
        }

    }
}
