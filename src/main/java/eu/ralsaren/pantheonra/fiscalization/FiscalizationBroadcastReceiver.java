/*
 * Runs a background pass that fiscalizes invoices not yet sent to the tax authority, started by a
 * daily repeating alarm that scheduleDailyAlarm sets or cancels from the app settings. When the
 * alarm broadcast arrives, onReceive keeps the broadcast alive with goAsync, loads the pending
 * invoices and calls fiscalizeNextInvoice. Each PayTask reports back through onProgress, which
 * refreshes a progress notification, and through onFinished, which advances invoiceIndex and
 * starts the next invoice. The instance fields carry this state between the asynchronous
 * callbacks, so one receiver object has to see the whole chain.
 */
package eu.ralsaren.pantheonra.fiscalization;

import app.config.AppSettings;
import app.model.Invoice2;
import app.payment.PayTask;
import app.payment.StornoResult;
import app.payment.TaskListener;
import eu.ralsaren.pantheonra.util.Format;

import org.greenrobot.eventbus.EventBus;

import androidx.core.app.NotificationCompat;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A {@link BroadcastReceiver} subclass which receives daily broadcasts about fiscalization of
 * unprocessed invoices.
 */
public class FiscalizationBroadcastReceiver extends BroadcastReceiver implements TaskListener {

    /**
     * Shared by showProgressNotification and cancelNotification, so the progress notification is
     * updated in place and removed under the same id.
     */
    private final int notificationId = 1001;
    /**
     * Obtained from goAsync in onReceive and finished when fiscalizeNextInvoice runs out of
     * invoices; until then the system treats the broadcast as still being handled.
     */
    private BroadcastReceiver.PendingResult pendingResult;
    private Context context;
    /**
     * Position of the invoice being fiscalized; starts at 0, is advanced only by onFinished, and
     * also drives the determinate progress bar.
     */
    private int invoiceIndex;
    private ArrayList<Invoice2> invoices;

    public static class StatusMessage {
        public String message;

        public StatusMessage(String message) {
            this.message = message;
        }
    }

    private void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(this.notificationId);
    }

    /**
     * Either fiscalizes the invoice at invoiceIndex or, when the list is null or the index has
     * passed its end, ends the pass. For a list of 3 invoices, PayTask starts at indexes 0, 1 and
     * 2, and the call with index 3 takes the finishing branch.
     */
    private void fiscalizeNextInvoice() {

        if (this.invoices == null || this.invoices.size() <= this.invoiceIndex) {
            Log.debug("FiscalizationBroadcastReceiver", "Finishing fiscalization");
            this.pendingResult.finish();
            // Removes the notification two seconds later so the final state stays visible briefly;
            // the Handler is bound to the looper of the thread making this call.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FiscalizationBroadcastReceiver.this.cancelNotification();
                }
            }, 2000);
            EventBus.getDefault().post(new StatusMessage(
                    "Finished background fiscalization of invoices"));
        }
        else {
            Invoice2 invoice = this.invoices.get(this.invoiceIndex);
            Log.debug("FiscalizationBroadcastReceiver",
                    "Fiscalizing invoice:" + invoice.toString());
            // Runs on the shared thread pool rather than the serial AsyncTask executor; passing
            // this receiver as the TaskListener makes the task's onFinished call continue the
            // loop.
            new PayTask(1, this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new StornoResult(invoice, false));
        }

    }

    /**
     * Builds an equal broadcast PendingIntent, with a fixed request code and target class, for
     * both scheduling and cancelling, so AlarmManager.cancel matches the alarm set earlier.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        int requestCode = 1010;
        Intent alarmReceiver = new Intent(context, FiscalizationBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, requestCode, alarmReceiver,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void showProgressNotification(String progress) {
        // Notification channels exist only from Android 8.0; creating an existing channel again
        // has no effect, so it is done on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager channels = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            channels.createNotificationChannel(new NotificationChannel("default", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this.context, "default");
        notificationBuilder.setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_HIGH);

        String notificationText =
                "Fiscalizing unfiscaled invoices in the background: " + progress;

        notificationBuilder.setContentTitle("PantheonRA").setContentText(notificationText)
                .setSmallIcon(R.drawable.icon_rastar_notification)
                .setTicker("PantheonRA fiscalizing invoices");

        // Shows a determinate bar of invoiceIndex out of the list size, for example 2 of 5, and an
        // indeterminate one when there is nothing to count.
        if (this.invoices != null && this.invoices.size() > 0) {
            notificationBuilder.setProgress(this.invoices.size(), this.invoiceIndex, false);
        }
        else {
            notificationBuilder.setProgress(1, 0, true);
        }

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(this.notificationId, notificationBuilder.build());
    }

    public static void scheduleDailyAlarm() {
        Context context = PantheonRAApplication.getContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (AppSettings.isLicenseValidForCountry() && AppSettings.isFiskalBackgroundAuto()) {

            Log.debug("FiscalizationBroadcastReceiver", "Setting up alarm for fiscalization");

            // 86,400,000 ms; the int product fits within the int range before it is widened to
            // long.
            long interval = 1000 * 60 * 60 * 24; // Number of milliseconds in 1 day

            Calendar calendar = Calendar.getInstance();
            // Without a configured time the first trigger is today at hour 21, with minutes,
            // seconds and milliseconds kept from now, so at 14:37:12 it becomes 21:37:12.
            if (AppSettings.getFiskalBackgroundAutoTime() == null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, 21);
            }
            else {
                calendar.setTime(AppSettings.getFiskalBackgroundAutoTime());
            }

            Log.debug("FiscalizationBroadcastReceiver",
                    "Time for fiscalization:" + Format.localDateTime(calendar.getTime()));

            PendingIntent pendingIntent = createAlarmIntent(context);
            // Inexact repeating lets the system batch the wakeup, so the pass may run some time
            // after the nominal hour; RTC_WAKEUP wakes a sleeping device.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    interval, pendingIntent);
        }
        else {
            Log.debug("FiscalizationBroadcastReceiver", "Canceling fiscalization alarm");
            PendingIntent pendingIntent = createAlarmIntent(context);
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public void onProgress(String progress) {
        this.showProgressNotification(progress);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Without a valid license goAsync is not called, so the broadcast is complete as soon as
        // this method returns.
        if (AppSettings.isLicenseValidForCountry()) {
            this.pendingResult = goAsync();

            Log.debug("FiscalizationBroadcastReceiver", "Received alarm");

            this.context = context;

            this.invoices = Invoice2.findUnsentToTaxAuthority();
            // The notification is shown only when there is work; an empty or null list goes
            // straight to the finishing branch of fiscalizeNextInvoice.
            if (this.invoices != null && this.invoices.size() > 0) {
                this.showProgressNotification("checking invoices");
            }

            this.fiscalizeNextInvoice();
        }
    }

    /**
     * Advances whatever the result holds, so a failing invoice does not stop the rest of the pass.
     */
    @Override
    public void onFinished(StornoResult result) {
        this.invoiceIndex++;
        this.fiscalizeNextInvoice();
    }

}
