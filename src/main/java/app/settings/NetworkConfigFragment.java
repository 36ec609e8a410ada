/*
 * Edits the POS terminal settings (use flag, IP address, port), saves them, and shows whether the
 * terminal answers. Each test is started with PosTerminalHelper.testTerminalAsync, and its
 * TerminalTest result arrives on the main thread through the default EventBus, which this fragment
 * is registered with only between onResume and onPause. The find-IP button opens
 * SelectIpDialogFragment; the address it returns is written into the IP field and saved.
 */
package app.settings;

import app.config.AppSettings;
import app.dialog.QuantityDialogListener;
import app.ui2.HelpFragment;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import app.util.ViewHelper;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkConfigFragment extends HelpFragment implements QuantityDialogListener {
	/**
	 * Copies the three fields into AppSettings; it does nothing once the view is gone, so it is
	 * safe to call from onPause as well as from clicks and the dialog callback.
	 */
	private void saveIpSettings() {
		View parent = getView();

		if(parent == null) {
			return;
		}

		AppSettings.setPosTerminalUse(ViewHelper.isCheckedInView(parent, R.id.pos_terminal_use), true);
		AppSettings.setPosTerminalIp(ViewHelper.readText(parent, R.id.pos_terminal_ip), true);
		AppSettings.setPosTerminalPort(ViewHelper.readText(parent, R.id.pos_terminal_port), true);
	}

	private void bindButtons(View parent) {
		Button data = (Button) parent.findViewById(R.id.network_refresh);
		data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved first so settings hold the values on screen before the test starts.
				saveIpSettings();
				PosTerminalHelper.testTerminalAsync();
			}
		});

		Button fiskal = (Button) parent.findViewById(R.id.network_find_ip);
		fiskal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved before the dialog opens so typed values are not lost while it is shown.
				saveIpSettings();

				SelectIpDialogFragment fragment = new SelectIpDialogFragment();
				fragment.setTargetFragment(NetworkConfigFragment.this, 100);
				fragment.show(getFragmentManager(), "tag_SelectIpDialogFragment");
			}
		});
	}

	/**
	 * Connected shows green text with the online icon; otherwise gray offline text. Skipped when
	 * there is no view.
	 */
	private void updateStatus(boolean networkAccess) {
		View parent = getView();

		if(parent != null) {
			TextView status = (TextView) parent.findViewById(R.id.network_status);
			status.setTextColor(ContextCompat.getColor(getActivity(),networkAccess ? R.color.green : R.color.gray101));

			if(networkAccess) {
				status.setText(R.string.logged_in);
			} else {
				status.setText(R.string.network_status_offline);
			}

			status.setCompoundDrawablesWithIntrinsicBounds(networkAccess ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0, 0, 0);
		}
	}

	private void populateFields(View parent) {
		ViewHelper.setCheckedInView(parent, R.id.pos_terminal_use, AppSettings.isPosTerminalUse());
		ViewHelper.setTextById(parent, R.id.pos_terminal_ip, AppSettings.getPosTerminalIp());
		// An empty stored port shows 3000, which becomes the stored port at the next save.
		ViewHelper.setTextById(parent, R.id.pos_terminal_port, TextUtils.isEmpty(AppSettings.getPosTerminalPort()) ? "3000" : AppSettings.getPosTerminalPort());
	}

	@Override
	public void onCancelled(DialogFragment dialog) {

	}

	@Override
	public void onConfirmed(DialogFragment dialog) {
		// Only the IP selection dialog is handled; a confirm from any other dialog is ignored.
		if("tag_SelectIpDialogFragment".equals(dialog.getTag())) {
			final SelectIpDialogFragment fragment = (SelectIpDialogFragment) dialog;
			ViewHelper.setTextById(getView(), R.id.pos_terminal_ip, fragment.getSelectedAddress());

			saveIpSettings();
		}
	}

	@Override
	public void onDismissed(DialogFragment dialog) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_config_network, container, false);
		populateFields(v);
		bindButtons(v);
		// onResume starts another test after registering with EventBus.
		PosTerminalHelper.testTerminalAsync();
		return v;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(PosTerminalHelper.TerminalTest event) {
		updateStatus(event.isConnected);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered on pause so results stop reaching a paused fragment; the fields are saved
		// at the same point.
		EventBus.getDefault().unregister(this);
		saveIpSettings();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before the refresh so the resulting TerminalTest can be received.
		EventBus.getDefault().register(this);
		PosTerminalHelper.testTerminalAsync();
	}
}
