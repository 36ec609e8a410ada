package app.fiscal;

import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import eu.ralsaren.pantheonra.view.startup.HomeController;

/**
 * The start-up checks HomeActivity runs before fiscalizing: server time download, device clock
 * and last-invoice time checks (each shows the time-check dialog when it fails), and the daily
 * Serbian tax-rate/certificate check. The work is done by HomeController.
 */
public class FiscalManager {

    private final HomeController controller;

    public FiscalManager(HomeActivity activity) {
        this.controller = new HomeController(activity);
    }

    /**
     * Starts downloading the server time, unless the device still needs registration.
     */
    public void start() {
        controller.downloadServerTimeToConfig();
    }

    /**
     * Whether the device clock is not behind the last known server time; shows the time-check
     * dialog and returns false when it is.
     */
    public boolean canFiscalize() {
        return controller.checkDeviceTimeAndShowPrompt();
    }

    /**
     * Whether the device clock is not behind the last paid invoice; shows the time-check dialog and
     * returns false when it is.
     */
    public boolean isTimeCheckDue() {
        return controller.checkLastBillDateAndShowPrompt();
    }

    /**
     * Whether the Serbian tax rates and certificate were not checked today.
     */
    public boolean isCertificateCheckDue() {
        return controller.checkLastTaxRateSyncRS();
    }
}
