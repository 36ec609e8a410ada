/*
 * Schedules a repeating broadcast to this receiver through AlarmManager. On each delivery it
 * either asks FiscalizationReportService to schedule a report or, once the country license is no
 * longer valid, cancels the alarm. startAlarm checks the license and then registers the 15-minute
 * repeat; a daily variant at a random hour is also defined. Both builders use one PendingIntent
 * identity (this receiver's class plus a fixed request code), which is what lets the cancel in
 * onReceive find the registered alarm.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Calendar;
import java.util.Random;

public class FiscalizationReportAlarmReceiver extends BroadcastReceiver {

    private static final String LOG = "FiscalizationReportAlarmReceiver";

    /**
     * Shared by getPendingIntent and getCancelIntent; if the two differed, cancel would not match
     * the scheduled alarm.
     */
    private static final int BROADCAST_REQUEST_CODE = 1012;

    public static void startAlarm() {
        if (AppSettings.isLicenseValidForCountry()) {
            startFiscalizationReportAlarmDebug();
        }
    }

    /**
     * Starts a 24 hour period at a random hour between 7am and 8pm
     */
    private static void startFiscalizationReportAlarm() {
        Context context = PantheonRAApplication.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Random rand = new Random();
        int randomHour = rand.nextInt(14) + 7; //Random hour from 7 to 20

        Log.debug(LOG, "Setting up alarm for fiscalization report");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour changes, so minutes and seconds stay as now. An hour already past today
        // gives a start time in the past, which AlarmManager fires soon after.
        calendar.set(Calendar.HOUR_OF_DAY, randomHour);

        Log.debug(LOG, "Time for fiscalization report :" +
                Format.localDateTime(calendar.getTime()) + " + every 24 hours");

        PendingIntent pendingIntent = getPendingIntent(context);

        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Starts repeating each 15 minutes from the current time
     */
    private static void startFiscalizationReportAlarmDebug() {
        Context context = PantheonRAApplication.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 15 * 60 * 1000 = 900000 milliseconds.
        int QUARTER_AN_HOUR = 15 * 60 * 1000;

        Log.debug(LOG, "Setting up alarm for fiscalization report");

        Calendar calendar = Calendar.getInstance();

        Log.debug(LOG, "Time for fiscalization report :" +
                Format.localDateTime(calendar.getTime()) + " + every 15 minutes");

        PendingIntent pendingIntent = getPendingIntent(context);

        // The first trigger is now. Inexact repeating lets the system shift deliveries to batch
        // them with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                QUARTER_AN_HOUR, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The license is checked again on every delivery, so the alarm stops on its own after the
        // license lapses.
        if (AppSettings.isLicenseValidForCountry()) {
            FiscalizationReportService.scheduleReport(context);
        } else { // if Software Fiskal is not enabled, cancel the alarm
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Builds an intent equal to the one that was scheduled, so AlarmManager treats it as
            // the same PendingIntent and removes that alarm.
            PendingIntent pendingIntent = getCancelIntent(context);
            alarmManager.cancel(pendingIntent);
        }
    }


    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, FiscalizationReportAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this request code. A second
        // startAlarm call therefore replaces the earlier alarm instead of adding another.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast
                (context, BROADCAST_REQUEST_CODE, intent, pendingFlags);
    }

    private static PendingIntent getCancelIntent(Context context) {
        Intent intent = new Intent(context, FiscalizationReportAlarmReceiver.class);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast
                (context, BROADCAST_REQUEST_CODE, intent, pendingFlags);
    }

}
