/*
 * Runs a point-of-sale terminal settlement behind a progress dialog while a journal is being
 * closed. abort() sets a flag and starts an asynchronous ping. The ping result arrives through
 * EventBus on the main thread. If the terminal is unreachable, the user is asked whether to
 * continue; otherwise a background thread sends a settlement request. The terminal listener
 * reposts error, response and hold messages to EventBus, and their main-thread handlers either
 * update the dialog text or pass the outcome to JournalCloseActivity. Outcomes that arrive while
 * no active activity is attached wait in pendingActions until flushPendingActions runs them.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.printer.ErrorMessage;
import app.printer.HoldMessage;
import app.printer.PosTerminalClient;
import app.printer.PrintResponse;
import app.printer.ResponseListener;

import app.terminal.ResponseCode;

import app.dialog.ProgressDialogFragment;

import app.util.PosTerminalHelper;

import java.util.ArrayDeque;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

/**
 * A progress dialog used to communicate pos terminal settlement process.
 */
public class SettlementDialogFragment extends ProgressDialogFragment {
  /**
   * Set to true by abort and back to false by the unreachable-ping, response and error handlers;
   * flushPendingActions dismisses the dialog only while it is false.
   */
  private boolean aborted = false;
  /**
   * Holds deferred handler work in arrival order until flushPendingActions drains it.
   */
  private ArrayDeque<Runnable> pendingActions = new ArrayDeque<>();

  /**
   * Create a new instance.
   *
   * @param title title of the dialog
   * @param msg message in the dialog
   * @param cancel true if the dialog is cancelable
   * @return filled in fragment instance
   */
  public static SettlementDialogFragment create(String title, String msg, boolean cancel) {
    SettlementDialogFragment f = new SettlementDialogFragment();
    // The cancel flag is applied to the fragment and also stored in the arguments, while a null
    // title or message is simply left out of the bundle.
    f.setCancelable(cancel);
    Bundle b = new Bundle();
    if (title != null)
      b.putString("title", title);
    if (msg != null)
      b.putString("msg", msg);
    b.putBoolean("cancelable", cancel);
    f.setArguments(b);
    return f;
  }

  /**
   * Nothing is cancelled here; the ping result handled below decides whether a settlement is
   * attempted.
   */
  void abort() {
    this.aborted = true;
    PosTerminalHelper.pingPosTerminalAsync();
  }

  public void flushPendingActions(Activity activity) {
    // Queued runnables are posted to the UI thread in first-in, first-out order, and the queue is
    // emptied as they are removed.
    while (!pendingActions.isEmpty())
      activity.runOnUiThread(pendingActions.remove());
    if(!aborted)
      dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeping the instance keeps the queue and the single EventBus registration from onCreate
    // alive until onDestroy unregisters it.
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
  public void onEventMainThread(final PosTerminalHelper.PingResult r) {
    // The cast assumes the host is a JournalCloseActivity.
    JournalCloseActivity activity = (JournalCloseActivity) getActivity();
    // A ping result is queued for flushPendingActions when no active activity is attached.
    if (activity == null || !activity.active) {
      // The queued runnable re-enters this handler, so the activity check is repeated when it is
      // flushed.
      pendingActions.add(new Runnable() {
        @Override
        public void run() {
          onEventMainThread(r);
        }
      });
      return;
    }
    if (!r.reachable) {
      aborted = false;
      activity.askToContinue("Pos terminal not present. Continue anyway?");
      dismiss();
    } else {
      Thread t = new Thread() {
        private final ResponseListener listener = new ResponseListener() {
          @Override
          public void onError(ErrorMessage error) {
            EventBus.getDefault().post(error);
          }

          @Override
          public void onResponse(PrintResponse response) {
            EventBus.getDefault().post(response);
          }

          @Override
          public void onHold(HoldMessage message) {
            EventBus.getDefault().post(message);
          }
        };
        @Override
        @SuppressLint("NewApi")
        public void run() {
          Log.debug("PosTerminalCheck", "Closing POS terminal journal - settlement");
          // Up to three tries: a successful transaction sets attempts to 0 to end the loop. For
          // example, three failures sleep twice for 1500 ms each and then post one generic
          // ErrorMessage.
          int attempts = 3;
          while(attempts>0) {
            // Try-with-resources closes each connection before the next attempt.
            try (PosTerminalClient c = PosTerminalHelper.createConnection()) {
              c.transactWithListener(PosTerminalHelper.createSettlementRequest(), listener);
              attempts = 0;
            } catch (Exception ex) {
              Log.debugWithThrowable("PosTerminalCheck", "Error on POS terminal (ICT220) - settlement", ex);
              --attempts;
              if (attempts>0) {
                Log.debug("PosTerminalCheck", "Error on POS terminal (ICT220) - settlement - wait a bit and retry, hopefully it will start working again.");
                try {
                  Thread.sleep(1500);
                } catch (InterruptedException interruptedException) {}
              } else {
                ErrorMessage.Builder builder = new ErrorMessage.Builder();
                builder.setPayload("Undefined error".getBytes());
                EventBus.getDefault().post(builder.build());
              }
            }
          }
        }
      };
      t.start();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(final PrintResponse r) {
    this.aborted = false;
    Log.debug("PosTerminalCheck", "Closing POS terminal journal - settlement, success: " + r.getReceipt());
    Runnable t = new Runnable() {
      @Override
      public void run() {
        JournalCloseActivity activity = (JournalCloseActivity) getActivity();
        if (activity == null || !activity.active) return;
        // Only the two accepted status codes close the journal; any other status shows the receipt
        // text and asks whether to continue.
        if (r.getStatus() == ResponseCode.ACCEPTED_WITH_AUTHORIZATION
                || r.getStatus() == ResponseCode.ACCEPTED_WITHOUT_AUTHORIZATION) {
          activity.closeJournal();
        } else {
          activity.askToContinue("Error making POS settlement: " + r.getReceipt() + " \nContinue anyway?");
        }
      }
    };
    JournalCloseActivity activity = (JournalCloseActivity) getActivity();
    if (activity != null && activity.active) {
      activity.runOnUiThread(t);
      // The dialog is dismissed as soon as the runnable is posted, not after it runs.
      dismiss();
    } else
      pendingActions.add(t);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(final HoldMessage r) {
    Log.debug("PosTerminalCheck", "Closing POS terminal journal - settlement, hold: " + r.getText());
    // Hold messages only change the dialog text; the cast assumes the dialog is a ProgressDialog.
    final ProgressDialog d = (ProgressDialog) getDialog();
    d.setMessage(r.getText());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(final ErrorMessage r) {
    this.aborted = false;
    Log.debug("PosTerminalCheck", "Closing POS terminal journal - settlement, error: " + r.getText());
    Runnable t = new Runnable() {
      @Override
      public void run() {
        JournalCloseActivity activity = (JournalCloseActivity) getActivity();
        activity.askToContinue("Error making POS settlement: " + r.getText() + " \nContinue anyway?");
        // The runnable dismisses the dialog itself, so a deferred error still closes it when
        // flushed later.
        dismiss();
      }
    };
    JournalCloseActivity activity = (JournalCloseActivity) getActivity();
    if (activity != null && activity.active) {
      activity.runOnUiThread(t);
      dismiss();
    } else
      pendingActions.add(t);
  }
}
