/*
 * Runnable that asks a PinCloudController to change one user's PIN, then posts the returned
 * PinChangeResult on the default EventBus for subscribers.
 */
package eu.ralsaren.pantheonra.cloud.services;

import app.api.PinCloudController;

import org.greenrobot.eventbus.EventBus;

public class PinChangeTask implements Runnable {
    String user_uid;
    String pin;
    PinCloudController controller;



    public PinChangeTask(String user_uid, String pin) {
        this.user_uid = user_uid;
        this.pin = pin;
        controller = new PinCloudController();
    }

    @Override
    public void run() {
        PinChangeResult result = controller.changePin(user_uid, pin);

        EventBus.getDefault().post(result);
        // Cleared only after the post; if changePin throws, this flag stays set.
        SmallTaskService.pinChangeRunning = false;
    }
}
