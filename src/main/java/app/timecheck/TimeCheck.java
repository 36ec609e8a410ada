/*
 * Throttles device clock checks with the boot-relative elapsed clock: after a passing check, both
 * check methods skip rechecking for ten minutes, since they share one timestamp, while a failing
 * check shows a time-check dialog and returns false. It also reports whether the last tax-rate
 * sync fell on a day other than today and starts the server service unless registration is needed.
 */
package app.timecheck;

import android.os.SystemClock;
import android.text.format.DateUtils;

import eu.ralsaren.pantheonra.cloud.ServerUtilService;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import app.monitor.DateTimeChecker;
import app.monitor.TimeCheckDialog;

import app.settings.AppSettings;

import eu.ralsaren.pantheonra.Site;

public class TimeCheck{

    private long last_last_time_check_sec;
    private HomeActivity mainActivity;

    public TimeCheck(HomeActivity activity_){
        // Starting from zero, the first call checks only after ten minutes of uptime; at 300000 ms
        // since boot it returns true unchecked.
        this.last_last_time_check_sec = 0;
        this.mainActivity = activity_;
    }

    public boolean isTimeValid(){

        long current_time_sec = SystemClock.elapsedRealtime();

        // Check at most once every ten minutes
        if ((current_time_sec - this.last_last_time_check_sec) > 10*60*1000){
            DateTimeChecker time_check = new DateTimeChecker();
            boolean isSynced = time_check.isDeviceTimeSynced();
            if (isSynced){
                this.last_last_time_check_sec = current_time_sec;
            }else {
                // The timestamp is left unchanged here, so each later call checks again and may
                // reopen the dialog.
                TimeCheckDialog.newInstance().C2(this.mainActivity.j0(), "tag_time_check");
                return false;
            }
        }
        return true;
    }

    public boolean isTimeValidStrict(){

        long current_time_sec = SystemClock.elapsedRealtime();

        // Check at most once every ten minutes
        if ((current_time_sec - this.last_last_time_check_sec) > 10*60*1000){
            DateTimeChecker time_check = new DateTimeChecker();
            // Here a true result from isSessionExpired counts as a pass.
            boolean isSynced = time_check.isSessionExpired();
            if (isSynced){
                this.last_last_time_check_sec = current_time_sec;
            }else {
                TimeCheckDialog.newInstance().C2(this.mainActivity.j0(), "tag_time_check");
                return false;
            }
        }
        return true;
    }

    public boolean isNotToday(){
        return !DateUtils.isToday(AppSettings.getLastTaxRateSyncRs().getTime());
    }

    public void restartServerService(){
        if (!Site.needsRegistration()) {
            ServerUtilService.start(this.mainActivity);
        }
    }

}
