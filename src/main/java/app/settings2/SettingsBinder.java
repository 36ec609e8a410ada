/*
 * Wires the settings screen. bind must run once the fragment's view exists, because it looks up
 * two switches, a label and a container in that view. The switches start from the saved PIN-login
 * and PIN-bill-close settings. The shared MapController puts the container into a pin or no-pin
 * state, depending on whether the current user has a PIN. Each click writes the new checked value
 * back to the settings.
 */
package app.settings2;

import eu.ralsaren.pantheonra.R;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.AppSettings;
import app.mode.SessionManager;
import app.state.MapController;

public class SettingsBinder {

    private View root;

    private Activity activity;

    private MapController tracker = MapController.getInstance();

    private Switch pinSwitch;

    private Switch biometricSwitch;

    private ViewGroup container;

    private TextView pinLabel;

    private Fragment fragment;

    public void bind(Fragment fragment, View view) {
        this.root = view;
        this.fragment = fragment;
        this.activity = fragment.getActivity();

        container = (ViewGroup) root.findViewById(R.id.settingsContainer);
        pinSwitch = (Switch) root.findViewById(R.id.settings7u);
        biometricSwitch = (Switch) root.findViewById(R.id.unfreezeBillClose);
        pinLabel = (TextView) root.findViewById(R.id.settings5z);

        pinSwitch.setChecked(AppSettings.isPinLogin());
        biometricSwitch.setChecked(AppSettings.isPinBillClose());

        if (SessionManager.getCurrentUser().hasPin() == true) {
            tracker.applyState(container, "pinState");
        } else {
            tracker.applyState(container, "noPinState");
        }

        pinSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The PIN check runs again on every click. For a user without a PIN, the login
                // switch flips on screen but the setting is not saved.
                if (SessionManager.getCurrentUser().hasPin() == true) {
                    AppSettings.setPinLogin(((Switch)v).isChecked(), true);
                }
            }
        });

        biometricSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setPinBillClose(((Switch)v).isChecked(), true);
            }
        });
    }
}
