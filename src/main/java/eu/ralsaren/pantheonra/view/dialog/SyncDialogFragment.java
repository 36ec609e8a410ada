/*
 * Shows a non-cancelable dialog that starts a data sync in the given direction and displays its
 * progress until the result arrives. onCreate registers with the default EventBus and starts the
 * sync only on first creation; progress and result events arrive on the main thread and update the
 * text view. The result hides the progress bar, shows the result message and closes the dialog
 * three seconds later. Progress text survives recreation through saved state, and a recreated
 * dialog closes at once if the sync has already stopped.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.Direction;
import eu.ralsaren.pantheonra.cloud.IsyncStatusUpdatable;
import eu.ralsaren.pantheonra.cloud.ResultBag;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ViewUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncDialogFragment extends DialogFragment implements IsyncStatusUpdatable {

    private static final String LOG = "SyncDialogFragment";
    /**
     * Argument key for the Direction, stored as a Serializable.
     */
    private static final String EXTRA_PARAM_DIRECTION = "eu.ralsaren.pantheonra.view.dialog.extra.PARAM1";

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     */
    public static SyncDialogFragment newInstance(Direction direction) {
        SyncDialogFragment f = new SyncDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PARAM_DIRECTION, direction);
        f.setArguments(args);
        // Not cancelable, so the dialog stays until the result handler dismisses it.
        f.setCancelable(false);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug(LOG, "recreating SyncDialogFragment");
        // Registering here pairs with unregistering in onDestroy, so events reach this instance
        // for its whole life, even while its view is absent.
        EventBus.getDefault().register(this);
        Direction direction = (Direction) getArguments().getSerializable(EXTRA_PARAM_DIRECTION);
        // On recreation the sync is not restarted; if it has already stopped, its result may have
        // been missed, so the dialog closes instead of waiting.
        if (savedInstanceState == null) {
            SyncDataService.startSync(getActivity(), direction, true);
        } else {
            if (!SyncDataService.isRunning()) {
                dismiss();
                Log.debug(LOG, "dissmissing SyncDialogFragment sync not running");
            }
        }
    }

    public static final String STATE_PROGRESS_TEXT = "stupidgoogle";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the latest progress line so onCreateView can show it again after recreation.
        outState.putString(STATE_PROGRESS_TEXT, ViewUtil.getText(getView(), R.id.textProgress));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(LOG, "recreating SyncDialogFragment view");
        View rootView = inflater.inflate(R.layout.fragment_sync_dialog, container, false);
        // Restores the saved line only when one was present.
        if (savedInstanceState != null && savedInstanceState.getCharSequence(STATE_PROGRESS_TEXT) != null) {
            ViewUtil.setText(rootView, R.id.textProgress, savedInstanceState.getString(STATE_PROGRESS_TEXT));
        }
        return rootView;
    }

    @Override
    public void updateSyncStatus(String syncText) {
        // Events can arrive before the view exists or after it is gone; those updates are dropped.
        if (getView() != null) {
            ViewUtil.setText(getView(), R.id.textProgress, syncText);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(SyncDataService.SyncProgress progress) {
        updateSyncStatus(progress.message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResult(ResultBag result) {
        // Without a view the result is ignored and this handler does not close the dialog.
        if (getView() != null) {
            ViewUtil.setVisibility(getView(), R.id.progressBar, View.GONE);
            updateSyncStatus(result.getMessage());
            // The Handler binds to the calling thread's looper, which is the main thread because
            // the subscriber runs in MAIN mode.
            Handler h = new Handler();

            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The result message stays visible for 3000 ms, that is 3 s. The dismiss is
                    // skipped if the dialog is no longer visible by then. The state may be saved by then.
                    if (isVisible()) {
                        dismissAllowingStateLoss();
                    }
                    Log.debug(LOG, "dismissing SyncDialogFragment after sync complete");
                }
            }, 3000);
        }

    }


}
