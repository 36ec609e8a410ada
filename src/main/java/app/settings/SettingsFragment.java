package app.settings;

import app.enums.R1R2Option;
import app.dialog.CompatConfirmDialogFragment;
import app.dialog.QuantityDialogListener;
import app.dialog.ProgressSupportDialogFragment;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.Settings;
import app.model.Country;
import app.model.Product;
import app.money.BillingFactory;
import app.money.InvoiceHandler;
import app.ui2.HelpFragment;
import app.api.TransferDirection;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import db.DbSession;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for the company settings
 */
public class SettingsFragment extends HelpFragment implements QuantityDialogListener {

	/**
	 * One listener instance serves both the VAT switch and the dialog callbacks. Its shown flag
	 * decides whether a toggle opens the confirmation dialog, so the callbacks must reset it when
	 * they finish.
	 */
	private PriceWarningListener priceWarningListener = new PriceWarningListener();

	/**
	 * The progress dialog is tagged "tag_progress" so that onRecalculateComplete can find and
	 * dismiss it. The work runs on a plain thread, off the UI thread.
	 */
	private void startRecalculation() {
		ProgressSupportDialogFragment.newInstance(null, getString(R.string.recalculating_prices), false)
			.show(this.getFragmentManager(), "tag_progress");

		// Start task for calculating
		new Thread(new RecalculateTask(BillingFactory.createBillingStrategy())).start();
	}

	/**
	 * Static nested class, so the worker thread holds no reference to the fragment and keeps
	 * running if the screen is left.
	 */
	private static class RecalculateTask implements Runnable {
		private final InvoiceHandler calculator;

		public RecalculateTask(InvoiceHandler calculator) {
			this.calculator = calculator;
		}

		@Override
		public void run() {
			ArrayList<Product> products = Product.listItemsFiltered(true);

			boolean hasError = false;
			// All products are saved in one transaction. The per-product catch keeps one failed
			// save from aborting the rest. The transaction is marked successful even when hasError
			// is set, so the saves that succeeded are kept.
			DbSession.beginTransaction2();
			try {
				for (Product product : products) {
					// The price without tax is derived from the tax-inclusive price, the fee and
					// the commission using the product's tax group.
					product.price = calculator.computeTotal(product.taxGroupId, product.priceWithTax, product.priceFee,
						product.priceCommission);

					// Price without tax must not exceed the price with tax
					if (product.price.greaterThan(product.priceWithTax)) {
						Log.debug("log", product.productName + " price warning: " + product.priceWithTax + " w/o tax: " + product.price);
						// Clamp example: priceWithTax 10.00 and a computed 10.50 stores 10.00.
						product.price = product.priceWithTax;
					}

					try {
						product.save();
					} catch (Exception e) {
						Log.warnWithThrowable("RECALCULATE_PRODUCT_PRICES", "Error saving " + product.productName + " price: " + product.priceWithTax + " w/o tax: " + product.price, e);
						hasError = true;
					}
				}

				DbSession.markTransactionSuccessful();
			} finally {
				// Runs in finally, so the transaction is ended even when computeTotal throws. Such
				// an exception then leaves run, and no result event is posted.
				DbSession.endTransaction2();
			}

			// Wait before posting the result
			SystemClock.sleep(5000);
			// Posted as sticky so the result survives while the fragment is paused and
			// unregistered. It is delivered as soon as onResume registers again.
			EventBus.getDefault().postSticky(new RecalculateResult(hasError));

			if (hasError) {
				ViewHelper.showShortToastById(R.string.recalculation_error);
			}
		}
	}

	/**
	 * Event for recalculation result
	 */
	public static class RecalculateResult {
		/**
		 * True when at least one product failed to save.
		 */
		public boolean hasError;

		public RecalculateResult(boolean hasError) {
			this.hasError = hasError;
		}
	}

	/**
	 * Runs from onPause, so leaving the screen persists the edited fields. The VAT flag is not
	 * written here; it changes only through the confirmation dialog.
	 */
	private void saveSettingsFromView() {
		View rootView = getView();

		String name = ViewHelper.readText(rootView, R.id.companyName);
		AppSettings.setCompanyName(name, true);

		String address = ViewHelper.readText(rootView, R.id.companyAddress);
		AppSettings.setCompanyAddress(address, true);

		String town = ViewHelper.readText(rootView, R.id.companyTown);
		AppSettings.setCompanyTown(town, true);

		// If no country matches the selected id, null is stored as the company country.
		Country selectedCountry = Country.findById(ViewHelper.readSpinnerLong(rootView, R.id.country, Country.class));
		AppSettings.setCompanyCountry(selectedCountry != null ? selectedCountry.countryCode : null, true);

		String mb = ViewHelper.readText(rootView, R.id.companyMb);
		AppSettings.setCompanyMb(mb, true);

		String bank = ViewHelper.readText(rootView, R.id.companyBankAccount);
		AppSettings.setCompanyBankAccount(bank, true);

		String email = ViewHelper.readText(rootView, R.id.companyEmail);
		AppSettings.setCompanyEmail(email, true);

		// Exported invoice type
		AppSettings.setCompanyR1r2(ViewHelper.getSelectedEnum(rootView, R.id.exported_compnay_r1r2_spinner, R1R2Option.class), true);

		// Vat notification settings
		AppSettings.setVatNotificationSwitch(ViewHelper.isCheckedInView(rootView, R.id.vat_notification_switch), true);
	}

    /**
     * Fills the country spinner
     * @param v View
     * @param selectedCountry Country to select, or null for the placeholder entry
     */
    private void setupCountrySpinner(View v, Country selectedCountry) {
        // Setup country combo
        ArrayList<Country> countryList = Country.listSortedByName();

        // Move Montenegro to the top of the list
        if (
            AppSettings.getCountry() == app.enums.Country.MONTENEGRO
        ) {
            // The entry is removed before it is reinserted, so it appears once at the top instead
            // of twice.
            Country montenegro = Country.findByCountryCode("ME");
            countryList.remove(montenegro);
            countryList.add(0, montenegro);
        }

		// The placeholder has id 0. It is added after the reordering above, so it always sits at
		// index 0, above any promoted country.
		Country emptyCountry = new Country();
		emptyCountry.rowId = 0L;
		emptyCountry.country = getString(R.string.profile_select_country);

		// Placeholder entry at the top of the list
		countryList.add(0, emptyCountry);

        // With no stored country, the placeholder is preselected.
        if (selectedCountry == null) {
            selectedCountry = emptyCountry;
        }

		ViewHelper.fillSpinnerFromList(v, R.id.country, getActivity(), countryList, selectedCountry);
	}

	private void bindSettingsToView(View v) {
		ViewHelper.setTextById(v, R.id.companyName, AppSettings.getCompanyName());
		ViewHelper.setTextById(v, R.id.companyAddress, AppSettings.getCompanyAddress());
		ViewHelper.setTextById(v, R.id.companyTown, AppSettings.getCompanyTown());

        String companyCountry = AppSettings.getCompanyCountry();
        // An empty or missing stored code selects the placeholder. Otherwise the lookup result is
        // passed as it is.
        setupCountrySpinner(v, Format.isEmpty(companyCountry) ? null : Country.findByCountryCode(companyCountry));

		ViewHelper.setTextById(v, R.id.companyMb, AppSettings.getCompanyMb());
		ViewHelper.setTextById(v, R.id.companyOib, AppSettings.getCompanyOib());
		ViewHelper.setTextById(v, R.id.companyBankAccount, AppSettings.getCompanyBankAccount());
		ViewHelper.setTextById(v, R.id.companyEmail, AppSettings.getCompanyEmail());
 		ViewHelper.setCheckedInView(v, R.id.companyVatSwitch, AppSettings.isCompanyVat());
		// Set the vat state description text
		if (AppSettings.isCompanyVat()) {
			ViewHelper.setTextById(v, R.id.vatAlias, getString(R.string.vat_state) + " " + getString(R.string.vat_state_included));
		} else {
			ViewHelper.setTextById(v, R.id.vatAlias, getString(R.string.vat_state_not) + " " + getString(R.string.vat_state_included));
		}

		// The switch is shown only when commission sales are on, so it is always checked whenever
		// it is visible.
		if (AppSettings.isCommissionSales()) {
			ViewHelper.setCheckedInView(v, R.id.export_commission_sales_switch, AppSettings.isCommissionSales());
		} else {
			// Hide entire layout
			v.findViewById(R.id.commissionSalesLayout).setVisibility(View.GONE);
			v.findViewById(R.id.commissionSalesDesc).setVisibility(View.GONE);
		}

		// Add spinner for exported invoice type
		ViewHelper.fillEnumSpinnerInView(v, R.id.exported_compnay_r1r2_spinner, getActivity(), R1R2Option.class, AppSettings.getCompanyR1r2());

		// Vat notification switch set
		ViewHelper.setCheckedInView(v, R.id.vat_notification_switch, AppSettings.isVatNotificationSwitch());
	}

	/**
	 * Rolls back the vat state UI
	 */
	@Override
	public void onCancelled(DialogFragment dialog) {
		// The switch was already reverted in onCheckedChanged. This reapplies the saved value, and
		// clearing shown lets the next toggle ask again.
		if ("tag_price_warning".equals(dialog.getTag())) {
			// Restore the switch to the saved state
			ViewHelper.setCheckedInView(getView(), R.id.companyVatSwitch, AppSettings.isCompanyVat());
			// Allow the showing of the dialog when switching the switch
			priceWarningListener.shown = false;
		}
	}

	/**
	 * Flip the vat state and start recalculating prices in background
	 */
	@Override
	public void onConfirmed(DialogFragment dialog) {
		if ("tag_price_warning".equals(dialog.getTag())) {
			// Save the change to vat state
			boolean futureVatState = !AppSettings.isCompanyVat();
			AppSettings.setCompanyVat(futureVatState, true);

			// The setting is saved before recalculation starts. shown is set for the switch update
			// below (a recreated fragment starts with it false) and cleared only after it, because
			// setChecked fires onCheckedChanged again, and a false flag at that point would reopen
			// the dialog.
			startRecalculation();

			// Show the new vat state on the switch
			priceWarningListener.shown = true;
			priceWarningListener.updateSwitchState(priceWarningListener.getButton(), AppSettings.isCompanyVat());
			// Allow the showing of the dialog when switching the switch
			priceWarningListener.shown = false;
		}
	}

	@Override
	public void onDismissed(DialogFragment dialog) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		// Values are bound before the listeners are attached further down. Otherwise the
		// programmatic setChecked calls would open the price dialog or save the notification flag.
		bindSettingsToView(v);

		// Read-only when the device is not activated
		if (!Settings.isMasterDevice()) {
			// Disables the whole view tree after binding, so values are still shown but cannot be
			// edited.
			ViewHelper.setEnabledTree(v, false);
		}

		// Hide unneeded views
		if (AppSettings.getCountry() != app.enums.Country.CROATIA) {
			// Hide entire layout
			ViewHelper.setVisibilityById(v, R.id.exported_compnay_r1r2_spinner_layout, View.GONE);
			ViewHelper.setVisibilityById(v, R.id.exported_compnay_r1r2_desc, View.GONE);
		}

		// Attach listener to switch
		final Switch companyVatSwitch = (Switch) v.findViewById(R.id.companyVatSwitch);
		final Switch vatNotificationSwitch = (Switch) v.findViewById(R.id.vat_notification_switch);

		priceWarningListener.setButton(companyVatSwitch);
		companyVatSwitch.setOnCheckedChangeListener(priceWarningListener);
		vatNotificationSwitch.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppSettings.setVatNotificationSwitch(isChecked, true);
				}
			}
		);

		if(AppSettings.getCountry() == app.enums.Country.SERBIA || AppSettings.getCountry() == app.enums.Country.KOSOVO ){
			ViewHelper.setVisibilityById(v, R.id.export_commission_sales_switch_desc, View.GONE);
		}

		if (AppSettings.getCountry() != app.enums.Country.MONTENEGRO) {
			ViewHelper.setVisibilityById(v, R.id.companyCountyHeader, View.GONE);
			ViewHelper.setVisibilityById(v, R.id.companyCountySpinner, View.GONE);
		}

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save data from fields
		saveSettingsFromView();

		// Paired with register in onResume. Events that arrive while paused are not lost, because
		// the recalculation result is sticky.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Delivered on the main thread because it touches the fragment manager and starts a sync.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onRecalculateComplete(RecalculateResult result) {
		// Remove the sticky event so it is handled only once
		EventBus.getDefault().removeStickyEvent(result);

		// The dialog may already be gone, for example after the fragment was recreated, hence the
		// null check.
		DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("tag_progress");
		if (dialog != null) {
			dialog.dismiss();
		}

		// Full cloud sync in both directions
		SyncDataService.startSync(getActivity(), TransferDirection.BOTH);
	}

	@Override
	public void onResume() {
		super.onResume();

		EventBus.getDefault().register(this);
	}

	/**
	 * Listener for toggling the vat state
	 */
	private class PriceWarningListener implements CompoundButton.OnCheckedChangeListener {

		private CompoundButton button;

		public boolean shown;

		public CompoundButton getButton() {
			return button;
		}

		public void setButton(CompoundButton button) {
			this.button = button;
		}

		/**
		 * setChecked re-enters onCheckedChanged. getView can be null once the view is destroyed,
		 * so the text update is skipped then.
		 */
		public void updateSwitchState(CompoundButton button, boolean isChecked) {
			button.setChecked(isChecked);

			View rootView = getView();
			if (rootView != null) {
				// Update text in TextView
				TextView vatAlias = (TextView) rootView.findViewById(R.id.vatAlias);
				if (isChecked) {
					vatAlias.setText(getString(R.string.vat_state) + " " + getString(R.string.vat_state_included));
				} else {
					vatAlias.setText(getString(R.string.vat_state_not) + " " + getString(R.string.vat_state_included));
				}
			}
		}

		/**
		 * Only the first change per dialog opens the confirmation. The nested setChecked from
		 * updateSwitchState re-enters here with shown already true and is ignored.
		 */
		@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!this.shown) {
				this.shown = true;

				CompatConfirmDialogFragment dialog;
				if (AppSettings.isKosovo()) {
					dialog = CompatConfirmDialogFragment.newInstance(getString(R.string.price_warning),
							getString(R.string.kosovo_factura_desc));
				} else {
					dialog = CompatConfirmDialogFragment.newInstance(getString(R.string.price_warning),
							getString(R.string.vat_state_included));
				}
				setButton(buttonView);
				// Restore switch state to original, both in case of cancel and until we commit to toggle
				updateSwitchState(getButton(), !isChecked);
				// The target fragment lets the dialog result reach onDialogConfirm and
				// onDialogCancel. Both identify this dialog by the "tag_price_warning" tag.
				dialog.setTargetFragment(SettingsFragment.this, 101);
				dialog.show(getFragmentManager(), "tag_price_warning");
			}
		}
	}
}
