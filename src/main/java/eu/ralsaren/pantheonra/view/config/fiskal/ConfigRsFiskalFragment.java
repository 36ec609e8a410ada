/*
 * Edits the three fiscal server URLs stored in AppSettings and a training-mode flag. The URLs are
 * written into the form when the view is built and written back to AppSettings in onPause. The
 * training switch saves as soon as it changes, and the fetch button starts a FetchTaxRates task.
 */
package eu.ralsaren.pantheonra.view.config.fiskal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.taxrates.FetchTaxRates;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.HelpFragment;

import org.greenrobot.eventbus.EventBus;

public class ConfigRsFiskalFragment extends HelpFragment {

    private View cachedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_config_rs_fiskal_detail, container, false);

        writeToView(rootView);

        Button b = (Button) rootView.findViewById(R.id.fetch_tax_rate_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FetchTaxRates dl = new FetchTaxRates(getActivity(), "cert_async");
                dl.execute();
            }
        });

        // The training switch may be missing from the layout, so it is wired only when found.
        CompoundButton test = (CompoundButton) rootView.findViewById(R.id.testMode);
        if (test != null) {
            test.setChecked(AppSettings.isFiskalTraining());
            test.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.setFiskalTraining(isChecked, true);
                }
            });
        }

        return rootView;
    }




    /**
     * Reads all three URL fields from the current view and stores them. This relies on the view
     * still existing, which holds during onPause.
     */
    private void save() {
        View view = getView();
        AppSettings.setFiskalInvoiceUrlRs(ViewUtil.getText(view, R.id.server), true);
        AppSettings.setFiskalTaxUrlRs(ViewUtil.getText(view, R.id.tax_server), true);
        AppSettings.setFiskalPingUrlRs(ViewUtil.getText(view, R.id.check_connection), true);
    }

    private void writeToView(View view) {
        ViewUtil.setText(view, R.id.server, AppSettings.getFiskalInvoiceUrlRs());
        ViewUtil.setText(view, R.id.tax_server, AppSettings.getFiskalTaxUrlRs());
        ViewUtil.setText(view, R.id.check_connection, AppSettings.getFiskalPingUrlRs());
    }

    /**
     * Leaving the screen is the only place the URL fields are saved, since the fragment has no
     * save button.
     */
    @Override
    public void onPause() {
        super.onPause();
        save();
        EventBus.getDefault().unregister(this);
    }
}
