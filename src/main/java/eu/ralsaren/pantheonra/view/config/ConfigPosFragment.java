/*
 * Edits the POS terminal settings (use flag, IP and port) and shows whether the terminal answers.
 * Connection tests run asynchronously through PosTerminalHelper and report back as TerminalTest
 * events on the EventBus. This fragment receives those events only between onResume and onPause.
 * Fields are saved on pause, before each test or scan, and after an IP is picked in
 * SelectIpDialogFragment.
 */
package eu.ralsaren.pantheonra.view.config;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfigPosFragment extends HelpFragment implements IDialogYesNoListenerCompat {

    private static final String LOG = ConfigPosFragment.class.getSimpleName();

    private static final String TAG_SELECT_IP_DIALOG_FRAGMENT = "tag_SelectIpDialogFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_config_pos_detail, container, false);

        writeToView(rootView);

        setActions(rootView);
        PosTerminalHelper.testTerminalAsync();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration pairs with the unregister in onPause. A result posted while the fragment is
        // not registered does not reach it, so a new test is started here to refresh the status.
        EventBus.getDefault().register(this);
        PosTerminalHelper.testTerminalAsync();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        save();
    }

    private void setActions(View rootView) {
        Button button = (Button) rootView.findViewById(R.id.buttonTestPos);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving first stores the field values in AppSettings before the test starts.
                save();
                PosTerminalHelper.testTerminalAsync();
            }
        });

        button = (Button) rootView.findViewById(R.id.buttonScan);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                SelectIpDialogFragment dialog = new SelectIpDialogFragment();
                // Setting the target fragment lets the dialog report its choice back through
                // onDialogPositiveClick.
                dialog.setTargetFragment(ConfigPosFragment.this, 100);
                dialog.show(getFragmentManager(), TAG_SELECT_IP_DIALOG_FRAGMENT);
            }
        });
    }

    private void writeToView(View view) {
        ViewUtil.setChecked(view, R.id.posTerminalUse, AppSettings.isPosTerminalUse());
        ViewUtil.setText(view, R.id.posTerminalIp, AppSettings.getPosTerminalIp());
        // The port falls back to "3000" when the stored value is null or empty.
        ViewUtil.setText(view, R.id.posTerminalPort, TextUtils.isEmpty(AppSettings.getPosTerminalPort()) ? "3000" : AppSettings.getPosTerminalPort());
    }

    private void save() {
        View view = getView();

        if (view == null) {
            return;
        }

        AppSettings.setPosTerminalUse(ViewUtil.getChecked(view, R.id.posTerminalUse), true);
        AppSettings.setPosTerminalIp(ViewUtil.getText(view, R.id.posTerminalIp), true);
        AppSettings.setPosTerminalPort(ViewUtil.getText(view, R.id.posTerminalPort), true);
    }

    /**
     * A live terminal gets green text, the connected label and the online icon; otherwise it gets
     * red, not connected and the offline icon. Nothing happens when the view is gone.
     */
    private void terminalConnectingUpdateView(boolean isConnected) {
        View view = getView();
        if (view != null) {
            TextView status = (TextView) view.findViewById(R.id.posTerminalTestResult);
            status.setTextColor(ContextCompat.getColor(getActivity(), isConnected ? R.color.green : R.color.red));
            if (isConnected) {
                status.setText(R.string.label_connected);
            } else {
                status.setText(R.string.label_not_connected);
            }
            status.setCompoundDrawablesWithIntrinsicBounds(isConnected ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0, 0, 0);
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PosTerminalHelper.TerminalTest test) {
        terminalConnectingUpdateView(test.isConnected);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The tag check makes sure only the IP selection dialog fills the IP field. The chosen IP
        // is saved immediately.
        if (TAG_SELECT_IP_DIALOG_FRAGMENT.equals(dialog.getTag())) {
            ViewUtil.setText(getView(), R.id.posTerminalIp, ((SelectIpDialogFragment) dialog).getSelectedIp());
            save();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }
}
