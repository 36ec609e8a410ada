/*
 * Schedules a repeating daily broadcast for the fiscalization report and handles it.
 * scheduleIfEnabled sets the alarm only when AppSettings.isLicenseValidForCountry passes. Each
 * delivery checks that again in onReceive and either asks FiscalizationReportService to schedule a
 * report or cancels the alarm. Both PendingIntent builders use request code 1012 and the same
 * explicit intent, so the cancel one matches the scheduled alarm.
 */
package app.fiscal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationReportService;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Random;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.Format;

public class FiscalizationReportAlarmReceiver extends BroadcastReceiver {

   private static PendingIntent createCancelPendingIntent(Context context) {
      Intent intent = new Intent(context, FiscalizationReportAlarmReceiver.class);
      return PendingIntent.getBroadcast(context, 1012, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
   }

   private static PendingIntent createAlarmPendingIntent(Context context) {
      Intent intent = new Intent(context, FiscalizationReportAlarmReceiver.class);
      return PendingIntent.getBroadcast(context, 1012, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
   }

   public static void scheduleIfEnabled() {
      if (AppSettings.isLicenseValidForCountry()) {
         scheduleDailyAlarm();
      }
   }

   private static void scheduleDailyAlarm() {
      Context context = PantheonRAApplication.getContext();
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      // nextInt(14) gives 0 to 13, so the hour is 7 to 20.
      int time = new Random().nextInt(14) + 7;
      Log.debug("FiscalizationReportAlarmReceiver", "Setting up alarm for fiscalization report");

      java.util.Calendar calendar = java.util.Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis());
      // Only the hour changes; minutes and seconds keep the current time. An hour earlier than now
      // leaves the first trigger in the past, which AlarmManager fires at once.
      calendar.set(java.util.Calendar.HOUR_OF_DAY, time);

      Log.debug("FiscalizationReportAlarmReceiver", "Time for fiscalization report :" + Format.localDateTime(calendar.getTime()) + " + every 24 hours");

      PendingIntent pendingIntent = createAlarmPendingIntent(context);
      int interval = 86400000;
      // 86400000 ms is 24 hours; inexact repeating lets the system shift each delivery.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (long) interval, pendingIntent);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      boolean serbia = AppSettings.isLicenseValidForCountry();
      if (serbia) {
         FiscalizationReportService.scheduleReport(context);
      } else {
         AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         alarmManager.cancel(createCancelPendingIntent(context));
      }
   }
}
