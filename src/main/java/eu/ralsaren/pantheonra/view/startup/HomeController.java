package eu.ralsaren.pantheonra.view.startup;

import android.os.SystemClock;
import android.text.format.DateUtils;

import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.cloud.ServerUtilService;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.view.timecheck.TimeCheckController;
import eu.ralsaren.pantheonra.view.timecheck.TimeCheckDialogFragment;

import java.util.Date;

/**
 * Runs the startup checks for HomeActivity. Both time checks share one throttle, lastTimeCheck.
 */
public class HomeController {

    public static final String TAG_TIME_CHECK = "tag_time_check";

    private HomeActivity homeActivity;

    private long lastTimeCheck = Long.MIN_VALUE;
    /**
     * This is ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    private final long TIME_CHECK_MINIMUM_PERIOD = 1000 * 60 * 10;

    public HomeController(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    /**
     * Starts downloading the server time, unless the device still needs registration.
     */
    public void downloadServerTimeToConfig() {
        if (!Site.needsRegistration()) {
            ServerUtilService.scheduleTimeSync(homeActivity);
        }
    }

    /**
     * Shows the time check prompt if the device time check fails.
     *
     * @return Whether the app can continue executing the current method after calling this
     */
    public boolean checkDeviceTimeAndShowPrompt() {
        // elapsedRealtime counts from boot and ignores wall-clock changes, so changing the device
        // clock does not reset the throttle.
        long current = SystemClock.elapsedRealtime();
        if (lastTimeCheck + TIME_CHECK_MINIMUM_PERIOD < current) {
            TimeCheckController timeCheckController = new TimeCheckController();
            if (timeCheckController.checkTime()) {
                // Only a passing check is recorded, so after a failure the next call checks again.
                // A pass here also skips checkLastBillDateAndShowPrompt for ten minutes.
                lastTimeCheck = current;
            } else {
                TimeCheckDialogFragment.getInstance().show(homeActivity.getSupportFragmentManager(), TAG_TIME_CHECK);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the last sync did not happen today in the device's local time zone, or
     * never happened, meaning a sync is due.
     */
    public boolean checkLastTaxRateSyncRS() {
        Date lastSync = AppSettings.getLastTaxRateSyncRs();
        return lastSync == null || !DateUtils.isToday(lastSync.getTime());
    }

    /**
     * Shows the time check prompt if the last invoice time check fails.
     *
     * @return Whether the app can continue executing the current method after calling this
     */
    public boolean checkLastBillDateAndShowPrompt() {
        long current = SystemClock.elapsedRealtime();
        if (lastTimeCheck + TIME_CHECK_MINIMUM_PERIOD < current) {
            TimeCheckController timeCheckController = new TimeCheckController();
            if (timeCheckController.checkLastInvoiceTime()) {
                lastTimeCheck = current;
            } else {
                TimeCheckDialogFragment.getInstance().show(homeActivity.getSupportFragmentManager(), TAG_TIME_CHECK);
                return false;
            }
        }
        return true;
    }

}
