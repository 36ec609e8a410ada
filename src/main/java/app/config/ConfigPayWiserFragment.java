/*
 * Edits the card payment provider's API key, user name and password, and the payment type used for
 * it. bindSettings fills the three text fields and a spinner limited to card payment types with
 * one exact provider name, headed by a placeholder. b1 writes the text fields back through
 * saveSettings. The spinner's choice is stored separately as soon as it is selected, keyed by
 * payment type code rather than id.
 */
package app.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import entity.PaymentType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.settings.AppSettings;
import app.ui.HelpFragment;
import app.util.ItemSelectedFilter;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ConfigPayWiserFragment extends HelpFragment {

    /**
     * Stores only the three text fields; the payment type is saved by the spinner listener
     * instead.
     */
    private void saveSettings() {
        View rootView = p0();
        AppSettings.setPayWiserApiKey(ViewUtils.readNonEmptyTextFromView(rootView, R.id.api_key), true);
        AppSettings.setPayWiserUserName(ViewUtils.readNonEmptyTextFromView(rootView, R.id.user_name), true);
        AppSettings.setPayWiserPassword(ViewUtils.readNonEmptyTextFromView(rootView, R.id.password), true);
    }


    private void bindSettings(View rootView) {
        ViewUtils.setViewText(rootView, R.id.api_key, AppSettings.getPayWiserApiKey());
        ViewUtils.setViewText(rootView, R.id.user_name, AppSettings.getPayWiserUserName());
        ViewUtils.setViewText(rootView, R.id.password, AppSettings.getPayWiserPassword());

        // The list is filtered in place, then given a placeholder so that having no payment type
        // is a selectable choice.
        ArrayList<PaymentType> paymentTypes = PaymentType.listAll();

        // clear all payment types except pay wiser cards payment types
        for (Iterator<PaymentType> iterator = paymentTypes.iterator(); iterator.hasNext(); ) {
            PaymentType paymentType = iterator.next();
            // Kept rows must be cards and carry a name equal to the provider name exactly; a name
            // with different case or spacing is dropped.
            if (paymentType.paymentMethod != PaymentMethod.CARD || !paymentType.name.equals("PayWiser")) {
                iterator.remove();
            }
        }

        // add empty as first option
        PaymentType empty = new PaymentType();
        empty.name = "...";
        paymentTypes.add(0, empty);
        PaymentType selectedPayment = empty;
        // The stored value is a payment type code, so the lookup goes through findByCode and not
        // by id.
        if (AppSettings.getPayWiserPaymentType() != null) {
            selectedPayment = PaymentType.findByCode(AppSettings.getPayWiserPaymentType());
        }
        ViewUtils.fillSpinnerFromListById(rootView, R.id.spinPaymentType, x(), paymentTypes, selectedPayment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_config_pay_wiser, container, false);

        bindSettings(rootView);

        Spinner mySpinner = ((Spinner) rootView.findViewById(R.id.spinPaymentType));
        // The position selected right after binding is captured and handed to ItemSelectedFilter
        // together with the listener.
        int lastItemSelectedPossition = mySpinner.getSelectedItemPosition();
        mySpinner.setOnItemSelectedListener(new ItemSelectedFilter(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the id through p0 rather than the local rootView; a null id stores null,
                // otherwise the row's code is stored immediately.
                Long paymentTypeId = ViewUtils.readSpinnerItemId(p0(), R.id.spinPaymentType, PaymentType.class);
                if (paymentTypeId == null) {
                    AppSettings.setPayWiserPaymentType(null, true);
                }
                else {
                    AppSettings.setPayWiserPaymentType(PaymentType.findById(paymentTypeId).code, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }, lastItemSelectedPossition));

        return rootView;
    }

    @Override
    public void b1() {
        super.b1();
        saveSettings();
    }

}
