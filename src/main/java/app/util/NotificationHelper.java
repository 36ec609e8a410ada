/*
 * Posts Notification.Builder instances through the system NotificationManager after setChannel has
 * put them on the single "default" channel. On Android 8.0 and later a notification without a
 * channel is not shown. postNotification always uses id 1337, so each post replaces the one shown
 * before, while postNotificationWithId lets callers keep several. showInfoNotification and
 * showAlertNotification build an auto-cancelling notification with default sound, vibration and
 * lights and post it with that fixed id.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import eu.ralsaren.pantheonra.PantheonRAApplication;

public class NotificationHelper
{
    /**
     * Notification channel set on every builder posted here
     */
    private static final String CHANNEL_ID = "default";

    private static void setChannel(Context context, Notification.Builder builder)
    {
        // Re-creating an existing channel id is accepted by the platform, so this can run before
        // every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
    }

    public static void postNotification(@NonNull Notification.Builder builder)
    {
        Context context = PantheonRAApplication.getContext();
        setChannel(context, builder);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //noinspection deprecation
        if (Build.VERSION.SDK_INT < 16)
            //noinspection deprecation
            manager.notify(1337, builder.getNotification());
        else
            manager.notify(1337, builder.build());
    }

    /**
     * Same flow as postNotification but with the caller's context and id; posting again with the
     * same id replaces that notification.
     */
    public static void postNotificationWithId(@NonNull Context context, @NonNull Notification.Builder builder, int id)
    {
        setChannel(context, builder);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //noinspection deprecation
        if (Build.VERSION.SDK_INT < 16)
            //noinspection deprecation
            manager.notify(id, builder.getNotification());
        else
            manager.notify(id, builder.build());
    }

    public static void showInfoNotification(@NonNull String title, @NonNull String text)
    {
        Notification.Builder builder = new Notification.Builder(PantheonRAApplication.getContext());

        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);

        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setTicker(text);

        NotificationHelper.postNotification(builder);
    }

    public static void showAlertNotification(@NonNull String title, @NonNull String text)
    {
        Notification.Builder builder = new Notification.Builder(PantheonRAApplication.getContext());

        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);

        // The ticker repeats the text for releases that show it in the status bar.
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setTicker(text);

        NotificationHelper.postNotification(builder);
    }
}
