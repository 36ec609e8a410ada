/*
 * Edits the fiscal service endpoint settings and starts certificate work. When the view is built,
 * the three URL inputs and the optional training toggle are filled from AppSettings. The URL
 * inputs are written back only on pause, while the toggle stores its value on every change. A
 * button runs CertificateWorkTask with the hosting activity.
 */
package app.fiscal.ui;

import eu.ralsaren.pantheonra.R;
import app.util.ViewHelper;

import app.config.AppSettings;
import app.ui2.HelpFragment;
import fiscal.CertificateWorkTask;
import org.greenrobot.eventbus.EventBus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

public class CertificateSettingsFragment extends HelpFragment
{

    /**
     * Reads from getView(), so it works only while the fragment still has its view, as it does
     * when onPause calls it.
     */
    private void saveSettings() {
        View view = getView();

        AppSettings.setFiskalInvoiceUrlRs(ViewHelper.readText(view, R.id.inputFiscalUrl1), true);
        AppSettings.setFiskalTaxUrlRs(ViewHelper.readText(view, R.id.inputFiscalUrl2), true);
        AppSettings.setFiskalPingUrlRs(ViewHelper.readText(view, R.id.inputFiscalUrlPing), true);
    }

    private void loadSettings(View view) {
        ViewHelper.setTextById(view, R.id.inputFiscalUrl1, AppSettings.getFiskalInvoiceUrlRs());
        ViewHelper.setTextById(view, R.id.inputFiscalUrl2, AppSettings.getFiskalTaxUrlRs());
        ViewHelper.setTextById(view, R.id.inputFiscalUrlPing, AppSettings.getFiskalPingUrlRs());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certificate_settings, container, false);
        loadSettings(view);
        Button button = (Button) view.findViewById(R.id.buttonGenerateSertFS);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                new CertificateWorkTask(getActivity(), "cert_async").execute();
            }
        });

        // The layout may not contain the training toggle; when it is absent the check skips both
        // its setup and its listener.
        CompoundButton trainingView = (CompoundButton) view.findViewById(R.id.toggleFiscalTraining);
        if (trainingView != null) {
            // The state is set before the listener is attached, so loading the stored value does
            // not immediately write it back.
            trainingView.setChecked(AppSettings.isFiskalTraining());
            trainingView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.setFiskalTraining(isChecked, true);
                }
            });
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here rather than on each edit means typed URLs reach AppSettings whenever the
        // fragment leaves the foreground.
        saveSettings();

        EventBus.getDefault().unregister(this);
    }
}
