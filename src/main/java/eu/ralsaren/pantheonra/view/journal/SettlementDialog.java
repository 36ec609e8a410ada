/*
 * Shows a progress dialog while a card terminal runs a settlement before a journal close, and
 * reports the outcome to the hosting JournalCloseActivity. It listens on the default EventBus from
 * onCreate until onDestroy. A TerminalTest event either asks the activity to confirm closing
 * without a terminal, or starts a background thread that runs the settlement and reposts PosHold,
 * PosResponse and PosError onto the bus. These are handled on the main thread: holds update the
 * dialog text. A response or error acts on the activity at once, or is queued in actions while the
 * activity is missing or not resumed, until drainPending runs it.
 */
package eu.ralsaren.pantheonra.view.journal;

import eu.ralsaren.assecopos.enums.TransactionFlag;

import app.dialog.ProgressDialogFragment;
import eu.ralsaren.assecopos.IPosListener;
import eu.ralsaren.assecopos.PosClient;
import eu.ralsaren.assecopos.PosError;
import eu.ralsaren.assecopos.PosHold;
import eu.ralsaren.assecopos.PosResponse;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettlementDialog extends ProgressDialogFragment
{
    /**
     * Set true only by cancelSettlement, and reset to false by each response, error or failed
     * terminal test. drainPending dismisses the dialog only while it is false.
     */
    private boolean settled = false;
    /**
     * Deferred actions, added by the main-thread handlers and emptied by drainPending. ArrayDeque
     * is not synchronized.
     */
    private ArrayDeque<Runnable> actions = new ArrayDeque<Runnable>();

    /**
     * A null title or message is simply left out of the arguments bundle; the cancelable flag is
     * both applied and stored.
     */
    public static SettlementDialog newInstance2(String title, String msg, boolean cancelable)
    {
        SettlementDialog dialog = new SettlementDialog();
        dialog.setCancelable(cancelable);


        Bundle args = new Bundle();

        if (title != null)
            args.putString("title", title);

        if (msg != null)
            args.putString("msg", msg);

        args.putBoolean("cancelable", cancelable);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Marks the dialog settled, so drainPending leaves it shown, and asks PosTerminalHelper to
     * abort.
     */
    void cancelSettlement() {
        settled = true;
        PosTerminalHelper.abort();
    }

    /**
     * Runs queued actions in arrival order. runOnUiThread executes each at once when called on the
     * UI thread, and posts it otherwise. The dialog is then dismissed unless cancelSettlement was
     * called.
     */
    public void drainPending(final Activity activity) {
        while (!actions.isEmpty()) {
            activity.runOnUiThread(actions.remove());
        }
        if (!settled)
            dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, its queue and its bus registration across activity
        // recreation, so onDestroy runs only when the fragment is finally removed.
        setRetainInstance(true);
        Log.debug("PosTerminalCheck", "Registering eventbus listener");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        Log.debug("PosTerminalCheck", "Unregistering eventbus listener");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PosTerminalHelper.TerminalTest ev) {
        // The host must be a JournalCloseActivity, and its resumed flag gates the handling. A test
        // that arrives while the activity is missing or paused is dropped, not queued.
        JournalCloseActivity act = (JournalCloseActivity) getActivity();
        if (act == null || !act.resumed)
            return;
        if ( ! ev.isConnected) {
            settled = false;
            act.confirmClose("Pos terminal not present. Continue anyway?");
            dismiss();
        } else {
            // The settlement runs on a plain thread because client calls block. The listener
            // forwards every terminal message to the bus, where the MAIN-thread handlers below
            // take over.
            new Thread() {
                IPosListener cb = new IPosListener() {
                    @Override
                    public void posMessage(PosHold msg) {
                        EventBus.getDefault().post(msg);
                    }

                    @Override
                    public void posMessage(PosResponse resp) {
                        EventBus.getDefault().post(resp);
                    }

                    @Override
                    public void posMessage(PosError msg) {
                        EventBus.getDefault().post(msg);
                    }
                };

                @Override
                @SuppressLint("NewApi")
                public void run() {
                    Log.debug("PosTerminalCheck", "Closing POS terminal journal - settlement");
                    int error = 3;
                    // Allows up to three attempts; the counter is 2, 1 and 0 inside the body.
                    // Success sets it to 0 to end the loop. After the third failure an
                    // PosError is posted instead of sleeping 1.5 s.
                    while (error-- > 0) {
                        try {
                            // try-with-resources closes the client after every attempt, including
                            // failed ones.
                            try (PosClient client = PosTerminalHelper.getDefaultPosClient()) {
                                client.startWithListener(PosTerminalHelper.getPosSettlement(), cb);
                                error = 0;
                            }
                        } catch (Exception e) {
                            Log.debugWithThrowable("PosTerminalCheck", "Error on POS terminal (ICT220) - settlement", e);
                            if (error > 0) {
                                Log.debug("PosTerminalCheck", "Error on POS terminal (ICT220) - settlement - wait a bit and retry, hopefully it will start working again.");
                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e1) {
                                    // interrupted: retry right away
                                }
                            }
                            else
                                EventBus.getDefault().post(new PosError.Builder().setDisplayMessage("Undefined error".getBytes()).build());
                        }
                    }
                }
            }.start();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PosResponse response) {
        // Any response clears settled, so a later drainPending dismisses the dialog.
        settled = false;

        Log.debug("PosTerminalCheck", "Closing POS terminal journal - settlement, success: " + response.getDisplayMessage());

        Runnable action = new Runnable() {
            @Override
            public void run() {

                JournalCloseActivity act = (JournalCloseActivity)getActivity();
                if (act == null || !act.resumed)
                    return;

                // performClose runs only for the two accepted flags. Any other flag asks the user
                // to confirm, quoting the terminal's message.
                if ((response.getTransactionFlag() == TransactionFlag.ACCEPTED_WITH_AUTHORIZATION) || (response.getTransactionFlag() == TransactionFlag.ACCEPTED_WITHOUT_AUTHORIZATION)) {
                    act.performClose();
                } else {
                    act.confirmClose("Error making POS settlement: " + response.getDisplayMessage() + " \nContinue anyway?");
                }

            }
        };
        // While the activity is away, the action waits in the queue and the dialog stays open.
        // Otherwise the action runs and the dialog closes. The action checks the activity again
        // when it finally runs.
        JournalCloseActivity act = (JournalCloseActivity)getActivity();
        if (act == null || !act.resumed) {
            actions.add(action);
        } else {
            act.runOnUiThread(action);
            dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PosHold msg) {
        // Holds only update the dialog text; the cast requires the base class's dialog to be a
        // ProgressDialog.
        Log.debug("PosTerminalCheck", "Closing POS terminal journal - settlement, hold: " + msg.getDisplayMessage());
        ((ProgressDialog)getDialog()).setMessage(msg.getDisplayMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PosError error) {
        settled = false;
        Log.debug("PosTerminalCheck", "Closing POS terminal journal - settlement, error: " + error.getDisplayMessage());
        // This action always asks the activity to confirm closing with the terminal's error text,
        // and dismisses the dialog itself.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                ((JournalCloseActivity)getActivity()).confirmClose("Error making POS settlement: " + error.getDisplayMessage() + " \nContinue anyway?");
                dismiss();
            }
        };
        JournalCloseActivity act = (JournalCloseActivity)getActivity();
        if (act == null || !act.resumed) {
            actions.add(action);
        } else {
            act.runOnUiThread(action);
            dismiss();
        }
    }
}
