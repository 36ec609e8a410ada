/*
 * Runs a POS terminal check and settlement behind a retained progress dialog that listens on the
 * default EventBus from onCreate to onDestroy. doSettlement starts an asynchronous terminal test.
 * A TerminalTest result either reports the missing terminal to JournalCloseActivity or starts a
 * background settlement through PosClient. The listener relays PosResponse, PosHold and PosError
 * back to the bus, and the main-thread handlers update the dialog, clear working and call back
 * into the activity. While the activity is null or not visible, work is queued instead, and
 * realAttach later replays it and dismisses the dialog unless a settlement is still running.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import eu.ralsaren.assecopos.IPosListener;
import eu.ralsaren.assecopos.PosClient;
import eu.ralsaren.assecopos.PosError;
import eu.ralsaren.assecopos.PosHold;
import eu.ralsaren.assecopos.PosResponse;
import eu.ralsaren.assecopos.enums.TransactionFlag;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragment;

import java.util.ArrayDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Progress dialog that checks the POS terminal connection and runs a settlement before the journal is closed.
 */
public class PosTerminalCheck extends SimpleProgressBarDialogFragment {

    private static final String LOG = "PosTerminalCheck";

    /**
     * Set by doSettlement and cleared on a disconnected test, a PosResponse or a PosError. While
     * it is true, realAttach leaves the dialog open.
     */
    private boolean working = false;
    /**
     * Holds Runnables deferred while the activity is missing or hidden. Every add happens in a
     * MAIN-thread handler, and realAttach drains them in FIFO order.
     */
    private ArrayDeque<Runnable> queue = new ArrayDeque<>();

    /**
     * A null title or msg is left out of the arguments bundle. cancelable is applied to the
     * fragment directly and is also stored in the bundle.
     */
    public static PosTerminalCheck getInstance(String title, String msg, boolean cancelable) {
        PosTerminalCheck f = new PosTerminalCheck();

        f.setCancelable(cancelable);

        Bundle b = new Bundle();
        if (title != null) b.putString("title", title);
        if (msg != null) b.putString("msg", msg);
        b.putBoolean("cancelable", cancelable);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps working and queue across activity recreation, so deferred
        // results survive until realAttach replays them.
        setRetainInstance(true);
        Log.debug(LOG, "Registering eventbus listener");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        Log.debug(LOG, "Unregistering eventbus listener");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * working is raised before the test starts, so a realAttach in the meantime does not dismiss
     * the dialog.
     */
    void doSettlement() {
        working = true;
        PosTerminalHelper.testTerminalAsync();
    }

    /**
     * Each queued Runnable is handed to the activity's UI thread in the order it arrived. The
     * dialog is closed afterwards only if no settlement is still in progress.
     */
    public void realAttach(Activity activity) {
        while (!queue.isEmpty()) {
            Runnable run1 = queue.remove();
            activity.runOnUiThread(run1);
        }
        if (!working) {
            dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PosTerminalHelper.TerminalTest test) {

        // getActivity returns null while the fragment is detached, which the check below handles
        // by deferring.
        final JournalCloseActivity jcActivity = (JournalCloseActivity)getActivity();

        // A test result is queued for realAttach when the activity is gone or not visible.
        if (jcActivity == null || !jcActivity.isVisible) {
            // The same test object is fed back through this handler later, so the visibility check
            // is repeated at replay time.
            queue.add(new Runnable() {
                @Override
                public void run() {
                    PosTerminalCheck.this.onEventMainThread(test);
                }
            });
            return;
        }

        // Without a connection, no settlement is attempted: the activity is asked whether to
        // continue, and the dialog closes.
        if (!test.isConnected) {
            working = false;
            jcActivity.posTerminalNotPresent("Pos terminal not present. Continue anyway?");
            dismiss();
        } else {
            // The settlement runs off the main thread. Its outcome reaches this fragment only
            // through the EventBus posts made by pListener.
            new Thread() {
                IPosListener pListener = new IPosListener() {
                    @Override
                    public void posMessage(PosResponse msg) {
                        EventBus.getDefault().post(msg);
                    }

                    @Override
                    public void posMessage(PosHold msg) {
                        EventBus.getDefault().post(msg);
                    }

                    @Override
                    public void posMessage(PosError msg) {
                        EventBus.getDefault().post(msg);
                    }
                };

                @Override
                public void run() {
                    Log.debug(LOG, "Closing POS terminal journal - settlement");
                    // Allows up to three attempts, and success sets retry to 0 to leave the loop.
                    // Example: three failures go 3→2 (wait 1500 ms), 2→1 (wait 1500 ms), 1→0, and
                    // then a PosError is posted.
                    int retry = 3;
                    while (retry > 0) {
                        // try-with-resources closes the client after every attempt, whether it
                        // succeeds or throws.
                        try (PosClient client = PosTerminalHelper.getDefaultPosClient()) {
                            client.startWithListener(PosTerminalHelper.getPosSettlement(), pListener);
                            retry = 0;
                        } catch (Exception e) {
                            Log.debugWithThrowable(LOG, "Error on POS terminal (ICT220) - settlement", e);
                            retry--;
                            if (retry > 0) {
                                Log.debug(LOG, "Error on POS terminal (ICT220) - settlement - wait a bit and retry, hopefully it will start working again.");
                                try {
                                    sleep(1500);
                                } catch (InterruptedException ee) {
                                    // not important
                                }
                            } else {
                                // A synthetic PosError after the last failure makes the error
                                // handler clear working and notify the activity, just as a
                                // terminal-reported error would.
                                EventBus.getDefault().post(new PosError.Builder().setDisplayMessage("Undefined error".getBytes()).build());
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Clears working first, so a later realAttach dismisses the dialog once it has replayed the
     * deferred Runnable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PosResponse msg) {
        working = false;
        Log.debug(LOG, "Closing POS terminal journal - settlement, success: " + msg.getDisplayMessage());
        Runnable run1 = new Runnable() {
            @Override
            public void run() {
                final JournalCloseActivity jcActivity = (JournalCloseActivity) getActivity();
                // The check is repeated here because the Runnable may run much later from the
                // queue.
                if (jcActivity != null && jcActivity.isVisible){
                    // Only the two ACCEPTED flags close the journal. Any other flag asks the user
                    // whether to continue.
                    if (msg.getTransactionFlag() == TransactionFlag.ACCEPTED_WITH_AUTHORIZATION
                            || msg.getTransactionFlag() == TransactionFlag.ACCEPTED_WITHOUT_AUTHORIZATION) {
                        jcActivity.closeJournal();
                    } else {
                        jcActivity.posTerminalNotPresent("Error making POS settlement: " + msg.getDisplayMessage() +
                                " \nContinue anyway?");
                    }
                }
            }
        };

        final JournalCloseActivity jcActivity = (JournalCloseActivity) getActivity();

        if (jcActivity != null && jcActivity.isVisible) {
            jcActivity.runOnUiThread(run1);
            // This handler already runs on the main thread, so runOnUiThread executes run1
            // immediately, before the dismiss.
            dismiss();
        } else {
            queue.add(run1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PosHold msg) {
        // Shows the hold message in the dialog and leaves working unchanged, so the dialog stays
        // open for the final response.
        Log.debug(LOG, "Closing POS terminal journal - settlement, hold: " + msg.getDisplayMessage());
        ((ProgressDialog)getDialog()).setMessage(msg.getDisplayMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PosError msg) {
        // Mirrors the PosResponse handler: working is cleared, and the notification runs now or is
        // queued for realAttach.
        working = false;
        Log.debug(LOG, "Closing POS terminal journal - settlement, error: " + msg.getDisplayMessage());
        Runnable run1 = new Runnable() {
            @Override
            public void run() {
                final JournalCloseActivity jcActivity = (JournalCloseActivity) getActivity();
                jcActivity.posTerminalNotPresent("Error making POS settlement: " + msg.getDisplayMessage() +
                        " \nContinue anyway?");
                dismiss();
            }
        };

        final JournalCloseActivity jcActivity = (JournalCloseActivity) getActivity();

        if (jcActivity != null && jcActivity.isVisible) {
            jcActivity.runOnUiThread(run1);
            dismiss();
        } else {
            queue.add(run1);
        }
    }
}
