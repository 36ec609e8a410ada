/*
 * Configures a network payment terminal: a use flag, an IP address and a port. onCreateView fills
 * the fields, wires a test button and a scan button, and starts a ping; g1 registers with EventBus
 * and pings again, while b1 unregisters and then saves. Ping results arrive as PingResult events
 * on the main thread and recolour a status label. The scan button opens SelectIpDialogFragment
 * with this fragment as target, and onConfirmed copies the chosen IP into the field and saves.
 */
package app.config;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.dialog.QuantityDialogListener;
import app.settings.AppSettings;
import app.ui.HelpFragment;
import app.util.PosTerminalHelper;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.R;

public class ConfigPosFragment extends HelpFragment implements QuantityDialogListener {

    /**
     * Acts only on the IP dialog, recognised by the tag the scan button shows it with; other
     * dialogs are ignored.
     */
    @Override
    public void onConfirmed(DialogFragment dialog) {
        String tag = dialog.m0();
        if ("tag_SelectIpDialogFragment".equals(tag)) {
            SelectIpDialogFragment selectIpDialogFragment = (SelectIpDialogFragment) dialog;
            ViewUtils.setViewText(p0(), R.id.posTerminalIp, selectIpDialogFragment.getSelectedIp());
            savePosSettings();
        }
    }


    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
    }


    /**
     * Skips saving when p0 gives no view; the port is kept as text and not parsed.
     */
    private void savePosSettings() {
        View rootView = p0();
        if (rootView == null) {
            return;
        }

        AppSettings.setPosTerminalUse(ViewUtils.isChecked2(rootView, R.id.posTerminalUse), true);
        AppSettings.setPosTerminalIp(ViewUtils.readNonEmptyTextFromView(rootView, R.id.posTerminalIp), true);
        AppSettings.setPosTerminalPort(ViewUtils.readNonEmptyTextFromView(rootView, R.id.posTerminalPort), true);
    }


    private void setupButtons(View rootView) {
        ((Button) rootView.findViewById(R.id.buttonTestPos)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving first makes the stored settings match the fields before the ping starts.
                savePosSettings();
                PosTerminalHelper.pingPosTerminalAsync();

            }
        });

        ((Button) rootView.findViewById(R.id.buttonScan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePosSettings();
                // open IP dialog
                SelectIpDialogFragment selectIpDialogFragment = new SelectIpDialogFragment();
                // Request code 100 and the tag passed below let onConfirmed recognise this
                // dialog's result.
                selectIpDialogFragment.setTargetFragment(ConfigPosFragment.this, 100);
                selectIpDialogFragment.C2(Q(), "tag_SelectIpDialogFragment");
            }
        });
    }


    /**
     * Colour, label and presence icon all follow one flag: green, connected and online when
     * reachable, otherwise red, not connected and offline; nothing happens once p0 gives no view.
     */
    private void updateConnectionStatus(boolean isReachable) {
        View rootView = p0();
        if (rootView == null) {
            return;
        }

        TextView connectionStatus = rootView.findViewById(R.id.posTerminalTestResult);
        connectionStatus.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), isReachable ? R.color.green : R.color.red));
        if (isReachable) {
            connectionStatus.setText(R.string.label_connected);
        } else {
            connectionStatus.setText(R.string.label_not_connected);
        }
        connectionStatus.setCompoundDrawablesWithIntrinsicBounds(isReachable ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0, 0, 0);
    }


    private void bindPosSettings(View rootView) {
        ViewUtils.setChecked2(rootView, R.id.posTerminalUse, AppSettings.isPosTerminalUse());
        ViewUtils.setViewText(rootView, R.id.posTerminalIp, AppSettings.getPosTerminalIp());
        // An empty stored port shows 3000 in the field, which the next save then stores.
        ViewUtils.setViewText(rootView, R.id.posTerminalPort, TextUtils.isEmpty(AppSettings.getPosTerminalPort()) ? "3000" : AppSettings.getPosTerminalPort());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_config_pos_detail, container, false);

        bindPosSettings(rootView);
        setupButtons(rootView);

        PosTerminalHelper.pingPosTerminalAsync();
        return rootView;
    }

    @Override
    public void b1() {
        super.b1();
        // While unregistered, ping results are no longer delivered to this fragment.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        savePosSettings();
    }

    @Override
    public void g1() {
        super.g1();
        // Registering before the ping lets its result event reach onEventMainThread.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        PosTerminalHelper.pingPosTerminalAsync();
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver on the main thread, where updateConnectionStatus can
     * touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PosTerminalHelper.PingResult event) {
        updateConnectionStatus(event.reachable);
    }
}
