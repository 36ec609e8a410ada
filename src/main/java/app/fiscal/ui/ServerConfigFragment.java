/*
 * Shows and edits the three fiscal server addresses kept in AppSettings, loading them into the
 * view on creation and writing them back when the screen pauses. A button starts a
 * FetchTaxRatesTask. A training-mode switch, if the layout has one, writes its state to
 * AppSettings on each toggle rather than waiting for pause.
 */
package app.fiscal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import app.settings.AppSettings;
import app.util.ViewUtils;
import app.fiscal.FetchTaxRatesTask;
import app.ui.HelpFragment;

import eu.ralsaren.pantheonra.R;

public class ServerConfigFragment extends HelpFragment {

    /**
     * Persists, not toggles: each of the three text fields is read and written to its matching
     * AppSettings URL setting.
     */
    private void setServerFieldsEnabled() {
        View v = getView();

        String testLabel = ViewUtils.readNonEmptyTextFromView(v, R.id.server);
        AppSettings.setFiscalInvoiceUrlRs(testLabel, true);
        testLabel = ViewUtils.readNonEmptyTextFromView(v, R.id.tax_server);
        AppSettings.setFiscalTaxUrlRs(testLabel, true);
        testLabel = ViewUtils.readNonEmptyTextFromView(v, R.id.check_connection);
        AppSettings.setFiscalPingUrlRs(testLabel, true);
    }

    private void showServerSettings(View v) {
        ViewUtils.setViewText(v, R.id.server, AppSettings.getFiscalInvoiceUrlRs());
        ViewUtils.setViewText(v, R.id.tax_server, AppSettings.getFiscalTaxUrlRs());
        ViewUtils.setViewText(v, R.id.check_connection, AppSettings.getFiscalPingUrlRs());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_config_rs_fiskal_detail, container, false);

        showServerSettings(v);

        Button button = v.findViewById(R.id.fetch_tax_rate_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FetchTaxRatesTask(getActivity(), "cert_async").execute();
            }
        });

        CompoundButton testModeSwitch = v.findViewById(R.id.testMode);
        // Layouts without the switch simply skip training-mode control.
        if (testModeSwitch != null) {
            testModeSwitch.setChecked(AppSettings.isFiscalTraining());
            testModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.setFiscalTraining(isChecked, true);
                }
            });
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // persist the edited server addresses when leaving the screen
        setServerFieldsEnabled();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}
