/*
 * WorkManager job that closes the journal when one is open and shows a long toast with the
 * outcome. CashRegister.findOpen only decides whether to act; the close call is made with
 * Money.ZERO. Toasts are posted to the main looper because doWork runs on a background thread.
 */
package eu.ralsaren.pantheonra.view.journal;

import app.model.CashRegister;

import app.money.JournalManager;
import app.money.Money;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

public class AutoCloseJournalWorker extends Worker {

    public AutoCloseJournalWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.debug("AutoCloseJournalWorker", "Starting auto close journal worker");
        try {
            CashRegister currentJournal = CashRegister.findOpen();
            if (currentJournal != null) {
                JournalManager.closeAllJournalsAndCommit(Money.ZERO);
                Log.debug("AutoCloseJournalWorker", "Successfully closed journal.");
                // Uses the application context from PantheonRAApplication, since the toast may be
                // shown after doWork has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PantheonRAApplication.getContext(), R.string.journal_closed, Toast.LENGTH_LONG).show();
                    }
                });
                // Both branches return success, so the absence of a journal is not treated as an
                // error and WorkManager does not retry.
                return ListenableWorker.Result.success();
            } else {
                Log.debug("AutoCloseJournalWorker", "No active journal found to close");
                return ListenableWorker.Result.success();
            }
        } catch (Exception e) {
            Log.error("AutoCloseJournalWorker", "Error closing journal: " + e.getMessage());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PantheonRAApplication.getContext(),R.string.journal_closed_error, Toast.LENGTH_LONG).show();
                }
            });
            // Any exception, not only checked ones, ends with failure, which WorkManager does not
            // retry; only the message is logged, not the stack trace.
            return ListenableWorker.Result.failure();
        }
    }
}
