package app.task;

import api.UtilCloudController;

import eu.ralsaren.pantheonra.cloud.services.SmallTaskService;

import org.greenrobot.eventbus.EventBus;

/**
 * This class allows to execute the request of PIN change
 * without UI thread.
 */
public class TaskRunnable implements Runnable {
    
    String username;
    String password;
    UtilCloudController client;

    /**
     * Constructor
     * @param username username
     * @param password current password
     */
    public TaskRunnable(String username, String password) {
        this.username = username;
        this.password = password;
        this.client = new UtilCloudController();
    }
    
    /**
     * Changes the PIN and sends an event with the result of the task
     */
    @Override
    public void run() {
        final TaskResult status = client.changePin(username, password);
        EventBus.getDefault().post(status);
        // The flag is cleared only after the result has been handed on. If changePin throws, this
        // line is never reached and the flag stays set.
        SmallTaskService.pinChanging = false;
    }
}
