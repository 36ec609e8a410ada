/*
 * On each broadcast, logs it and enqueues a separate one-time WorkManager request for
 * AutoCloseJournalWorker, so the closing itself runs in the worker rather than in onReceive.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import eu.ralsaren.pantheonra.monitor.Log;

public class AutoCloseJournalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("AutoCloseJournalReceiver", "Received auto close journal alarm");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AutoCloseJournalWorker.class).build();
        WorkManager.getInstance(context).enqueue(request);
    }
}
