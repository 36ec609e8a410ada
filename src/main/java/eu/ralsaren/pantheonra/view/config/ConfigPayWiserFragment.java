/*
 * Edits the PayWiser settings: API key, user name, password and the card payment type used for
 * PayWiser. The text fields are loaded from AppSettings when the view is created and saved on
 * onPause. The payment type is stored as soon as the spinner selection changes, so save does not
 * touch it.
 */
package eu.ralsaren.pantheonra.view.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.util.OnItemSelectedListenerWrapper;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.HelpFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class ConfigPayWiserFragment extends HelpFragment {

    public static final String TAG_PRICE_WARNING = "tag_price_warning";
    public static final String TAG_PROGRESS = "tag_progress";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_config_pay_wiser, container, false);

        writeToView(rootView);

        Spinner spin = (Spinner) rootView.findViewById(R.id.spinPaymentType);

        // Read after writeToView has set the stored selection, so it is the position of the saved
        // payment type or of the placeholder. It is handed to the wrapper together with the
        // listener.
        int selectedPosition = spin.getSelectedItemPosition();

        spin.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Long selectedId = ViewUtil.getSpinnerEntityId(getView(), R.id.spinPaymentType, PaymentType.class);

                // A null id clears the stored PayWiser payment type. Otherwise the type's code,
                // not its id, is stored, which matches the getByCode lookup used when loading.
                if (selectedId == null)
                    AppSettings.setPayWiserPaymentType(null, true);
                else {
                    PaymentType selected = PaymentType.get(selectedId);
                    AppSettings.setPayWiserPaymentType(selected.code, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }, selectedPosition));


        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        save();
    }

    private void writeToView(View view) {
        ViewUtil.setText(view, R.id.api_key, AppSettings.getPayWiserApiKey());
        ViewUtil.setText(view, R.id.user_name, AppSettings.getPayWiserUserName());
        ViewUtil.setText(view, R.id.password, AppSettings.getPayWiserPassword());

        ArrayList<PaymentType> types = PaymentType.query();
        Iterator<PaymentType> iter = types.iterator();
        while (iter.hasNext()) {
            PaymentType type = iter.next();
            // Keeps only CARD types whose name is exactly "PayWiser"; the name comparison is
            // case-sensitive.
            if (type.payment_method != PaymentMethod.CARD || !type.name.equals("PayWiser")) {
                iter.remove();
            }
        }

        PaymentType emptyPaymentType = new PaymentType();
        emptyPaymentType.name = "...";
        // The placeholder at position 0 is the default selection when no payment type code is
        // stored.
        types.add(0, emptyPaymentType);

        PaymentType selected = emptyPaymentType;
        if (AppSettings.getPayWiserPaymentType() != null) {
            selected = PaymentType.getByCode(AppSettings.getPayWiserPaymentType());
        }

        ViewUtil.setSpinnerEntity(view, R.id.spinPaymentType, getActivity(), types, selected);

    }

    /**
     * Only the three text fields are written here, because the spinner listener has already saved
     * the payment type.
     */
    private void save() {
        View view = getView();

        AppSettings.setPayWiserApiKey(ViewUtil.getText(view, R.id.api_key), true);
        AppSettings.setPayWiserUserName(ViewUtil.getText(view, R.id.user_name), true);
        AppSettings.setPayWiserPassword(ViewUtil.getText(view, R.id.password), true);
    }

}
