package app.paymenttypes;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;

import app.model.PaymentType;
import app.config.AppSettings;

import java.util.List;

/**
 * Payment types settings controller
 */
public class PaymentTypesController {

    private View view;
    private Fragment fragment;
    private Activity activity;
    private List<PaymentTypeItem> items;
    private ListView listView;
    private PaymentTypeAdapter adapter;
    private PaymentTypeRepository repository;

    /**
     * All controllers share one repository instance.
     */
    public PaymentTypesController() {
        repository = PaymentTypeRepository.getInstance();
    }

    /**
     * Gets the name (code) of the default payment type.
     * @return The code of the default payment type
     */
    private String getSelectedName() {
        // The first row flagged as default wins. The result is null if no row is flagged, and save
        // then stores null as the preferred type.
        for (PaymentTypeItem item : items) {
            if (item.isDefault) {
                return item.paymentType.code;
            }
        }

        // No default payment type
        return null;
    }

    /**
     * Binds the list of payment types to the view
     * @param fragment Fragment
     * @param view View
     */
    public void bind(final Fragment fragment, View view) {
        this.view = view;
        this.fragment = fragment;
        // This must run before save, which reads the items list set below. Calling save first
        // throws a NullPointerException.
        this.activity = fragment.getActivity();

        // The adapter's listeners change this same list in place, so save writes exactly what the
        // user toggled.
        items = repository.buildItems(PaymentType.findAll(), AppSettings.getPreferredPaymentType(), AppSettings.getActivePaymentTypes());

        listView = (ListView) this.view.findViewById(R.id.listViewItems);

        adapter = new PaymentTypeAdapter(activity, R.layout.list_item_config_payment_type, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * Save the settings
     */
    protected void save() {
        // Preferred type first, then the enabled list. Both are taken from the items list built in
        // bind.
        AppSettings.setPreferredPaymentType(getSelectedName(), true);
        AppSettings.setActivePaymentTypes(repository.getEnabledTypes(items), true);
    }
}
