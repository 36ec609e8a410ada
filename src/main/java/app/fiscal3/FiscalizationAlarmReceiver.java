/*
 * Keeps a daily wake-up alarm that asks for a fiscalization report while fiscalization is enabled
 * in settings. scheduleIfEnabled sets a repeating alarm at a random hour from 7 to 20, and each
 * delivery reaches onReceive. onReceive queues a report through FiscalizationReportService, or
 * cancels the alarm if the setting has been turned off since it was scheduled. Both pending-intent
 * builders use request code 1012 and an intent aimed at this receiver.
 */
package app.fiscal3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.settings.AppSettings;
import app.util.FormatUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationReportService;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Random;

public class FiscalizationAlarmReceiver extends BroadcastReceiver {

    private static PendingIntent getAlarmPendingIntent(Context context) {
        // FLAG_CANCEL_CURRENT drops any existing pending intent with the same request code and
        // intent before a new one is made. FLAG_IMMUTABLE is added only from API 23, the first
        // level that defines it.
        return PendingIntent.getBroadcast(context, 1012, new Intent(
                context, FiscalizationAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

    }

    private static PendingIntent getScheduledPendingIntent(Context context) {
        // FLAG_UPDATE_CURRENT keeps an existing matching pending intent and updates it, so
        // scheduling again reuses the same one.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 1012,
                new Intent(context, FiscalizationAlarmReceiver.class), pendingIntentFlags);
    }


    public static void scheduleIfEnabled() {
        if (AppSettings.isFiscalizationEnabled()) {
            scheduleDailyAlarm();
        }
    }

    private static void scheduleDailyAlarm() {
        Context context = PantheonRAApplication.getContext();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int delay = new Random().nextInt(14) + 7; // hour of day between 7 and 20
        Log.debug("FiscalizationReportAlarmReceiver", "Setting up alarm for fiscalization report");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour is replaced, so the minutes and seconds of the current time stay. At 15:42
        // with hour 9, the trigger is 09:42 today, which is already past, and AlarmManager
        // delivers an alarm with a past trigger time right away.
        calendar.set(Calendar.HOUR_OF_DAY, delay);
        Log.debug("FiscalizationReportAlarmReceiver",
                "Time for fiscalization report :" + FormatUtil.formatDateLong(calendar.getTime()) + " + every 24 hours");
        PendingIntent sendIntent = getScheduledPendingIntent(context);
        // RTC_WAKEUP reads the trigger as wall-clock time and wakes the device. The inexact repeat
        // lets the system shift each delivery, so reports come roughly every INTERVAL_DAY and not
        // at a fixed minute.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, sendIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The setting is read again at delivery time because it may have changed after the alarm
        // was set.
        if (AppSettings.isFiscalizationEnabled()) {
            FiscalizationReportService.enqueueReport(context);
        } else {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(getAlarmPendingIntent(context));
        }
    }
}
