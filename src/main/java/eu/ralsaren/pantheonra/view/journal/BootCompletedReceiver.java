/*
 * Receives broadcasts and returns from onReceive without using the context or the intent.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
