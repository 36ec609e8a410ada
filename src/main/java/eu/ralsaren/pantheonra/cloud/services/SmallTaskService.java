/*
 * Runs a PIN change for a user off the main thread and reports the outcome as a notification.
 * startPinChange packs the user uid and new PIN into an intent, and onStartCommand reads them back
 * and starts a PinChangeTask thread. While it lives, the service is registered with the default
 * EventBus and listens for NoSubscriberEvent, which EventBus posts when an event has no
 * subscriber. A PinChangeResult that nothing else handled is therefore turned into a notification
 * here, and on success the new PIN is saved to the local user record.
 */
package eu.ralsaren.pantheonra.cloud.services;


import app.model.UserEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

import app.util.NotificationHelper;
import eu.ralsaren.pantheonra.util.Format;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import eu.ralsaren.pantheonra.R;

public class SmallTaskService extends Service {

    /**
     * Action and extra keys shared by startPinChange and onStartCommand; both sides must use the
     * same constants.
     */
    private static final String ACTION_CHANGE_PIN = "eu.ralsaren.pantheonra.cloud.action.CHANGE_PIN";
    private static final String EXTRA_PIN = "eu.ralsaren.pantheonra.cloud.extra.PIN";
    private static final String EXTRA_USER_UID = "eu.ralsaren.pantheonra.cloud.extra.USER_UID";

    // Set when a PIN change is started.
    public volatile static boolean pinChangeRunning = false;

    /**
     * A failure shows only an alert and leaves the local user untouched; on success the PIN is
     * written to the stored user before the info notification is shown.
     */
    private void showPinChangeResult(PinChangeResult result) {

        if(!result.successfull) {
            NotificationHelper.showAlertNotification(
                    getString(R.string.pin),
                    getString(R.string.could_not_change_a_pin, Format.nvl(result.message, "")));
            return;
        }

        // Loads the stored user by the uid carried in the result.
        UserEntity user = new UserEntity().get(result.user_uid);
        user.setPin(result.pin);
        user.save();

        NotificationHelper.showInfoNotification(
                getString(R.string.pin),
                getString(R.string.pin_changed_successfully));
    }

    public static void startPinChange(Context context, String userUid, String pin) {
        Intent intent = new Intent(context, SmallTaskService.class);
        intent.setAction(ACTION_CHANGE_PIN);
        intent.putExtra(EXTRA_PIN, pin);
        intent.putExtra(EXTRA_USER_UID, userUid);
        context.startService(intent);
    }

    /**
     * Receives events that no other subscriber took and keeps only PinChangeResult.
     */
    @Subscribe
    public void handleUnsuccessfulEvent(NoSubscriberEvent event) {

        if(event.originalEvent instanceof PinChangeResult) {
            PinChangeResult result = (PinChangeResult) event.originalEvent;
            showPinChangeResult(result);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started-only service, so binding is refused.
        throw new UnsupportedOperationException("This does not bind");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here and unregistering in onDestroy ties the EventBus subscription to the
        // service's lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHANGE_PIN.equals(action)) {

                String userUid = intent.getStringExtra(EXTRA_USER_UID);
                String pin = intent.getStringExtra(EXTRA_PIN);

                pinChangeRunning = true;
                // onStartCommand is called on the main thread, so the task runs on its own thread.
                // START_NOT_STICKY means the system won't restart the service to redo the work if
                // the process is killed.
                new Thread(new PinChangeTask(userUid, pin)).start();

                return START_NOT_STICKY;
            }
        }

        // Any other action falls through to the default handling.
        return super.onStartCommand(intent, flags, startId);
    }

}
