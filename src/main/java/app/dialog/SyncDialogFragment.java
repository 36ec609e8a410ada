package app.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.cloud.SyncResult;
import app.api.TransferDirection;
import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.ThreadMode;

import app.api.StatusListener;
import app.util.ViewHelper;
import org.greenrobot.eventbus.EventBus;

public class SyncDialogFragment extends DialogFragment implements StatusListener {

    public static SyncDialogFragment newInstance(TransferDirection syncType) {
        SyncDialogFragment newFragment = new SyncDialogFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putSerializable("eu.ralsaren.pantheonra.view.dialog.extra.PARAM1", syncType);
        newFragment.setArguments(args);
        newFragment.setCancelable(false);
        return newFragment;
    }

    @Override
    public void onStatus(String text) {
        // Text updates are skipped while getView() returns null.
        if (getView() != null) {
            ViewHelper.setTextById(getView(), R.id.textProgress, text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("SyncDialogFragment", "recreating SyncDialogFragment");
        // This is paired with the unregister(this) call in onDestroy. Events reach the @Subscribe methods only
        // between the two calls.
        EventBus.getDefault().register(this);

        TransferDirection syncType = (TransferDirection) getArguments().getSerializable("eu.ralsaren.pantheonra.view.dialog.extra.PARAM1");

        // A sync is started only on first creation, so a restored fragment never starts a second
        // one. When restored after SyncDataService stops running, it calls dismiss() instead of
        // waiting.
        if(savedInstanceState == null) {
            SyncDataService.startSyncWithRestore(getActivity(), syncType, true);
        }
        else {
            if(!SyncDataService.isSyncing()) {
                dismiss();
                Log.debug("SyncDialogFragment", "dissmissing SyncDialogFragment sync not running");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("SyncDialogFragment", "recreating SyncDialogFragment view");
        View v = inflater.inflate(R.layout.fragment_sync_dialog, container, false);

        // Restore the progress text saved in onSaveInstanceState
        if (savedInstanceState != null && savedInstanceState.getCharSequence("stupidgoogle") != null) {
            ViewHelper.setTextById(v, R.id.textProgress, savedInstanceState.getString("stupidgoogle"));
        }

        return v;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the progress text currently shown in the view
        outState.putString("stupidgoogle", ViewHelper.readText(getView(), R.id.textProgress));
        super.onSaveInstanceState(outState);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(SyncDataService.SyncMessage progress) {
        onStatus(progress.message);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onResult(SyncResult event) {
        if (getView() != null) {
            ViewHelper.setVisibilityById(getView(), R.id.progressBar, View.GONE);
            onStatus(event.getMessage());
            // Handler() binds to the current thread's looper, and ThreadMode.MAIN makes that the
            // main thread. The result text stays for 3000 ms (3 s), and isAdded() is checked again at
            // that later time before dismissAllowingStateLoss(), as the state may be saved by then.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if(SyncDialogFragment.this.isAdded())
                        dismissAllowingStateLoss();
                    Log.debug("SyncDialogFragment", "dismissing SyncDialogFragment after sync complete");
                }
            }, 3000);
        }
    }
}
