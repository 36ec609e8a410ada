/*
 * Edits the API key, username and password for a card payment service and the card payment type it
 * maps to. The text fields are filled from AppSettings in onCreateView and saved in onPause. The
 * payment type is saved as soon as the spinner selection changes.
 */
package app.settings;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.model.PaymentType;
import app.ui2.HelpFragment;
import app.util.ItemSelectedFilter;
import app.util.ViewHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Iterator;

public class PayWiserConfigFragment extends HelpFragment {
	/**
	 * Reads from the current view; it is called from onPause, while the view still exists.
	 */
	private void saveFields() {
		View v = getView();
		AppSettings.setPayWiserApiKey(ViewHelper.readText(v, R.id.api_key), true);
		AppSettings.setPayWiserUserName(ViewHelper.readText(v, R.id.username), true);
		AppSettings.setPayWiserPassword(ViewHelper.readText(v, R.id.password), true);
	}
	
	private void populateFields(View v) {
		ViewHelper.setTextById(v, R.id.api_key, AppSettings.getPayWiserApiKey());
		ViewHelper.setTextById(v, R.id.username, AppSettings.getPayWiserUserName());
		ViewHelper.setTextById(v, R.id.password, AppSettings.getPayWiserPassword());
		
		ArrayList<PaymentType> source = PaymentType.findAll();
		Iterator<PaymentType> iterator = source.iterator();
		
		while(iterator.hasNext()) {
			PaymentType paymentType = iterator.next();
			
			// Keeps only CARD types whose name equals the literal exactly (case-sensitive); a
			// "..." placeholder at index 0 then stands for none.
			if(paymentType.paymentMethod != PaymentMethod.CARD || !paymentType.name.equals("PayWiser")) {
				iterator.remove();
			}
		}
		
		PaymentType placeholder = new PaymentType();
		placeholder.name = "...";
		source.add(0, placeholder);
		
		// The stored value is a type code, looked up with findByCode; the placeholder is
		// preselected when nothing is stored.
		PaymentType current = AppSettings.getPayWiserPaymentType() != null ? PaymentType.findByCode(AppSettings.getPayWiserPaymentType()) : placeholder;
		ViewHelper.fillSpinnerFromList(v, R.id.payment_type, getActivity(), source, current);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_config_paywiser, container, false);
		populateFields(view);
		
		Spinner spinner = (Spinner) view.findViewById(R.id.payment_type);
		// The position set by populateFields is captured and passed to ItemSelectedFilter together
		// with the listener.
		int spinnerPosition = spinner.getSelectedItemPosition();
		
		spinner.setOnItemSelectedListener(new ItemSelectedFilter(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// A null id (the placeholder) clears the stored type; otherwise the type's code is
				// stored, matching the findByCode lookup above.
				Long result = ViewHelper.readSpinnerLong(getView(), R.id.payment_type, PaymentType.class);
				
				if(result == null) {
					AppSettings.setPayWiserPaymentType(null, true);
				} else {
					AppSettings.setPayWiserPaymentType(PaymentType.findById(result).code, true);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> p1) {}
		}, spinnerPosition));
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		saveFields();
	}
}
