package eu.ralsaren.pantheonra.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import eu.ralsaren.pantheonra.PantheonRAApplication;

/**
 * Utility class for showing Android Notifications
 */
public class NotificationUtil
{

	/**
	 * Identifier of this kind of notifications in the system
	 */
	private static final int NOTIFICATION_ID = 1337;

	/**
	 * Notification channel used by the builders created in this class
	 */
	private static final String CHANNEL_ID = "default";

	private static Notification.Builder newBuilder()
	{
		Context ctx = PantheonRAApplication.getContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
			return new Notification.Builder(ctx, CHANNEL_ID);
		}
		return new Notification.Builder(ctx);
	}

	/**
	 * Show a notification with the given notification id.
	 */
	public static void showNotification(Context ctx, Notification.Builder b, int id)
	{
		NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifying again with an id that is still shown replaces that notification instead of
		// adding one.
		mgr.notify(id, b.build());
	}

	/**
	 * Show the notification under the default notification id.
	 */
	public static void showNotification(Notification.Builder b)
	{
		NotificationManager mgr = (NotificationManager) PantheonRAApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification sent through this overload shares NOTIFICATION_ID, so each new one
		// replaces the previous one.
		mgr.notify(NOTIFICATION_ID, b.build());
	}

	/**
	 * Show a notification with titleText and contentText, without an intent. The notification is canceled when pressed.
	 */
	public static void showNotification(String titleText, String contentText)
	{
		Notification.Builder b = newBuilder();
		// Auto-cancel dismisses it when tapped. DEFAULT_ALL applies the default sound, vibration
		// and lights.
		b.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
		b.setContentTitle(titleText).setContentText(contentText).setSmallIcon(android.R.drawable.ic_dialog_info).setTicker(contentText);
		showNotification(b);
	}

	/**
	 * Show a notification with titleText and contentText, without an intent. The notification is canceled when pressed.
	 */
	public static void showNotificationAlert(String titleText, String contentText)
	{
		Notification.Builder b = newBuilder();
		b.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
		// Same as showNotification except for the alert icon.
		b.setContentTitle(titleText).setContentText(contentText).setSmallIcon(android.R.drawable.ic_dialog_alert).setTicker(contentText);
		showNotification(b);
	}
}
