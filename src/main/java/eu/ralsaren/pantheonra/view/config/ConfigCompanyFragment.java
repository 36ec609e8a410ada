/*
 * Edits the company details kept in AppSettings. onCreateView fills the form from the settings and
 * hides or disables parts of it by country and by whether this device is the master device, and
 * onPause writes the fields back through save. Flipping the VAT switch reverts it at once and asks
 * for confirmation. Only a confirmation toggles the stored VAT flag, which save never writes, and
 * then recomputes product prices on a background thread. That thread posts a sticky EventBus
 * message, which this fragment receives while registered between onResume and onPause; the handler
 * closes the progress dialog and starts a two-way sync.
 */
package eu.ralsaren.pantheonra.view.config;

import app.enums.R1R2Option;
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
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import app.api.TransferDirection;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Product;
import app.enums.Country;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.HelpFragment;
import app.dialog.QuantityDialogListener;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragmentCompat;
import app.dialog.CompatConfirmDialogFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfigCompanyFragment extends HelpFragment implements QuantityDialogListener {
    public static final String TAG_PRICE_WARNING = "tag_price_warning";
    public static final String TAG_PROGRESS = "tag_progress";
    /**
     * One listener instance is kept in a field so that onConfirmed and onCancelled can reach its
     * ignoreSwitch flag and the switch it holds.
     */
    private CompanySwitchListener companyListener = new CompanySwitchListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_company_detail, container, false);
        writeToView(rootView);
        // On a non-master device every control is disabled, but save still runs on each pause and
        // writes back the values shown.
        if (!Settings.isMasterDevice()) {
            ViewUtil.deepEnabled(rootView, false);
        }
        if (AppSettings.getCountry() != Country.CROATIA) {
            ViewUtil.setVisibility(rootView, R.id.company_r1r2_container, View.GONE);
            ViewUtil.setVisibility(rootView, R.id.company_r1r2_divider, View.GONE);
        }

        Switch companyVat = rootView.findViewById(R.id.company_vat);
        Switch vatNotification = rootView.findViewById(R.id.notification_switch);
        // The switch is handed to the listener here, before any change, so onConfirmed can reach
        // it through getButton.
        companyListener.setButton(companyVat);
        companyVat.setOnCheckedChangeListener(companyListener);
        vatNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This switch is written on every toggle, and save writes it again on pause.
                AppSettings.setVatNotificationSwitch(isChecked, true);
            }
        });
        if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
            ViewUtil.setVisibility(rootView, R.id.vatCheckLayout, View.GONE);
        }
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            ViewUtil.setVisibility(rootView, R.id.layout_company_town, View.GONE);
            ViewUtil.setVisibility(rootView, R.id.layout_company_country, View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens in onResume, so a sticky result posted while the fragment was
        // paused is delivered when it comes back.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // save reads getView(), which is still set during onPause, so edits are stored whenever
        // the screen is left or sent to the background.
        save();
        EventBus.getDefault().unregister(this);
    }

    private void writeToView(View view) {
        ViewUtil.setText(view, R.id.company_name, AppSettings.getCompanyName());
        ViewUtil.setText(view, R.id.company_address, AppSettings.getCompanyAddress());
        ViewUtil.setText(view, R.id.company_town, AppSettings.getCompanyTown());
        String countryCode = AppSettings.getCompanyCountry();
        app.model.Country country = null;
        // An empty stored code leaves country null, so the spinner selects the "unknown"
        // placeholder.
        if (!Format.isEmpty(countryCode)) country = app.model.Country.findByCountryCode(countryCode);
        setCountrySpinner(view, country);
        ViewUtil.setText(view, R.id.company_mb, AppSettings.getCompanyMb());
        ViewUtil.setText(view, R.id.company_oib, AppSettings.getCompanyOib());
        ViewUtil.setText(view, R.id.company_bank_account, AppSettings.getCompanyBankAccount());
        ViewUtil.setText(view, R.id.company_email, AppSettings.getCompanyEmail());
        ViewUtil.setChecked(view, R.id.company_vat, AppSettings.isCompanyVat());
        if (AppSettings.isCompanyVat()) {
            ViewUtil.setText(view, R.id.company_vat_info, getString(R.string.label_company_vat_on) + " " + getString(R.string.label_company_vat_warning));
        } else {
            ViewUtil.setText(view, R.id.company_vat_info, getString(R.string.label_company_vat_off) + " " + getString(R.string.label_company_vat_warning));
        }
        // The commission row is shown only when commission sales is on. save does not write it
        // back, so here it only shows the setting.
        if (AppSettings.isCommissionSales()) {
            ViewUtil.setChecked(view, R.id.commission_sales, AppSettings.isCommissionSales());
        } else {
            view.findViewById(R.id.commission_sales_container).setVisibility(View.GONE);
            view.findViewById(R.id.commission_sales_divider).setVisibility(View.GONE);
        }

        ViewUtil.setSpinnerEnum(view, R.id.company_r1r2, getActivity(), R1R2Option.class, AppSettings.getCompanyR1r2());
        ViewUtil.setChecked(view, R.id.notification_switch, AppSettings.isVatNotificationSwitch());
    }

    private void setCountrySpinner(View view, app.model.Country selectedCountry) {
        ArrayList<app.model.Country> countries = app.model.Country.listSortedByName();
        // For Montenegro, "ME" is moved to the top and the placeholder is then inserted above it,
        // giving for example [unknown, Montenegro, Albania, ...].
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            app.model.Country defaultCountry = app.model.Country.findByCountryCode("ME");
            countries.remove(defaultCountry);
            countries.add(0, defaultCountry);
        }
        app.model.Country emtpyCountry = new app.model.Country();
        // The placeholder's rowId of 0 is the id that save looks up. When findById finds no
        // country, a null country code is stored.
        emtpyCountry.rowId = 0l;
        emtpyCountry.country = getString(R.string.label_unknown);
        countries.add(0, emtpyCountry);
        app.model.Country selected = emtpyCountry;
        if (selectedCountry != null) selected = selectedCountry;
        ViewUtil.setSpinnerEntity(view, R.id.company_country_spinner, getActivity(), countries, selected);
    }

    private void save() {
        View view = getView();
        AppSettings.setCompanyName(ViewUtil.getText(view, R.id.company_name), true);
        AppSettings.setCompanyAddress(ViewUtil.getText(view, R.id.company_address), true);
        AppSettings.setCompanyTown(ViewUtil.getText(view, R.id.company_town), true);
        long countryID = ViewUtil.getSpinnerEntityId(view, R.id.company_country_spinner, app.model.Country.class);
        app.model.Country country = app.model.Country.findById(countryID);
        AppSettings.setCompanyCountry(country != null ? country.countryCode : null, true);
        AppSettings.setCompanyMb(ViewUtil.getText(view, R.id.company_mb), true);
        AppSettings.setCompanyBankAccount(ViewUtil.getText(view, R.id.company_bank_account), true);
        AppSettings.setCompanyEmail(ViewUtil.getText(view, R.id.company_email), true);
        AppSettings.setCompanyR1r2(ViewUtil.getSpinnerEnum(view, R.id.company_r1r2, R1R2Option.class), true);
        AppSettings.setVatNotificationSwitch(ViewUtil.getChecked(view, R.id.notification_switch), true);
    }

    /**
     * Handles user flips of the VAT switch. It sets ignoreSwitch, puts the switch back to its old
     * state and shows the confirm dialog. ignoreSwitch stays true until onConfirmed or onCancelled
     * clears it, so the reverting setChecked and any further flips do not open more dialogs.
     */
    private class CompanySwitchListener implements CompoundButton.OnCheckedChangeListener {
        private CompoundButton companyVat;
        public boolean ignoreSwitch;

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!ignoreSwitch) {
                ignoreSwitch = true;
                final CompatConfirmDialogFragment f;
                if (AppSettings.isKosovo()) {
                    f = CompatConfirmDialogFragment.newInstance(getString(R.string.label_company_settings), getString(R.string.label_company_vat_warning_rs));
                } else f = CompatConfirmDialogFragment.newInstance(getString(R.string.label_company_settings), getString(R.string.label_company_vat_warning));
                setButton(buttonView);
                // The switch is reverted at once. For example, switching it on sets it back to
                // off, with the "off" label, until the dialog is confirmed. That setChecked
                // re-enters onCheckedChanged, but ignoreSwitch is already true.
                setButtonState(getButton(), !isChecked);
                // The yes/no result comes back to this fragment through
                // QuantityDialogListener. The handlers tell the dialogs apart by tag.
                f.setTargetFragment(ConfigCompanyFragment.this, 101);
                f.show(getFragmentManager(), TAG_PRICE_WARNING);
            }
        }
        /**
         * Sets the switch and its info label together. The label is skipped when the fragment has
         * no view.
         */
        public void setButtonState(CompoundButton buttonView, boolean state) {
            buttonView.setChecked(state);
            View rootView = getView();
            if (rootView != null) {
                TextView tv = rootView.findViewById(R.id.company_vat_info);
                if (state) {
                    tv.setText(getString(R.string.label_company_vat_on) + " " + getString(R.string.label_company_vat_warning));
                } else {
                    tv.setText(getString(R.string.label_company_vat_off) + " " + getString(R.string.label_company_vat_warning));
                }
            }
        }
        public void setButton(CompoundButton b) {
            companyVat = b;
        }
        public CompoundButton getButton() {
            return companyVat;
        }
    }

    private void recalculateProductPrices() {
        final SimpleProgressBarDialogFragmentCompat f = SimpleProgressBarDialogFragmentCompat.getInstance(null, getString(R.string.label_recalculating_prices), false);
        f.show(getFragmentManager(), TAG_PROGRESS);
        // The calculator is fetched here, after onConfirmed has already toggled the VAT flag. The
        // work runs on its own thread.
        new Thread(new PriceRecalculator(BillingFactory.getBillingCalculations())).start();
    }

    private class PriceRecalculator implements Runnable {
        private final IBillingCalculations billingCalculations;
        public PriceRecalculator(IBillingCalculations billingCalculations) {
            this.billingCalculations = billingCalculations;
        }
        @Override
        public void run() {
            // All products from the query are updated inside one DbSession.
            ArrayList<Product> products = Product.query(true);
            boolean error = false;
            DbSession.begin();
            try {
                for (Product p : products) {
                    // The net price is recomputed from the gross price, tax group, fee and
                    // commission.
                    p.price = this.billingCalculations.calculatePrice(p.tax_group_id, p.price_with_tax, p.price_fee, p.price_commission);
                    // The net price is capped at the gross price. For example, with gross 10 and a
                    // computed net of 12, the net is set to 10.
                    if (p.price.above(p.price_with_tax)) {
                        Log.debug("log", p.name + " price warning: " + p.price_with_tax + " w/o tax: " + p.price);
                        p.price = p.price_with_tax;
                    }
                    try {
                        p.save();
                    } catch (Exception e) {
                        Log.warnWithThrowable("RECALCULATE_PRODUCT_PRICES", "Error saving " + p.name + " price: " + p.price_with_tax + " w/o tax: " + p.price, e);
                        error = true;
                    }
                }
                DbSession.success();
            } finally {
                DbSession.end();
            }
            // The thread waits five seconds after the work before reporting, so the progress
            // dialog stays up at least that long.
            SystemClock.sleep(5000);
            // Posted as sticky so the result still reaches this fragment if it registers after the
            // post.
            EventBus.getDefault().postSticky(new PriceRecalculatedMessage(error));
            if (error) ViewUtil.toastError(R.string.toast_error_recalculate_prices);
        }
    }

    public static class PriceRecalculatedMessage {
        public boolean error;
        public PriceRecalculatedMessage(boolean error) {
            this.error = error;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRecalculateComplete(ConfigCompanyFragment.PriceRecalculatedMessage message) {
        // The sticky event is removed so it is not delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(message);
        final DialogFragment f = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
        if (f != null) f.dismiss();
        // The sync starts whether or not any product failed to save.
        SyncDataService.startSync(getActivity(), TransferDirection.BOTH);
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        if (TAG_PRICE_WARNING.equals(dialog.getTag())) {
            // The stored flag is toggled rather than read from the switch, because the switch was
            // reverted and still shows the old state.
            AppSettings.setCompanyVat(!AppSettings.isCompanyVat(), true);
            recalculateProductPrices();
            // ignoreSwitch is set here, so this setChecked does not reopen the dialog. It
            // is cleared only afterwards.
            companyListener.ignoreSwitch = true;
            companyListener.setButtonState(companyListener.getButton(), AppSettings.isCompanyVat());
            companyListener.ignoreSwitch = false;
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
        if (TAG_PRICE_WARNING.equals(dialog.getTag())) {
            // The switch is restored from the unchanged stored flag while ignoreSwitch is still
            // true, so no new dialog opens. The flag is cleared only after that.
            ViewUtil.setChecked(getView(), R.id.company_vat, AppSettings.isCompanyVat());
            companyListener.ignoreSwitch = false;
        }
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
    }
}
