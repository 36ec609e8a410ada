/*
 * Shows the company settings stored in AppSettings, lets the user edit them and writes most of
 * them back when the fragment pauses. Turning the VAT switch opens a confirmation dialog, and the
 * switch is held at its old value until the user answers. On confirmation the VAT setting flips
 * and a background thread recomputes every product's net price inside one database transaction,
 * then posts a sticky completion event. The fragment is registered with EventBus only between
 * onResume and onPause; when the event arrives it removes the event, looks up the progress dialog
 * by tag and starts a sync. Non-master devices get a disabled form, and some rows are hidden
 * depending on the configured country.
 */
package app.config;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.cloud.SyncType;
import eu.ralsaren.pantheonra.monitor.Log;

import app.entity.CountryEntity;
import app.entity.Product;
import app.enums.Country;
import app.enums.R1R2Option;
import app.settings.AppSettings;
import db.DbSession;
import app.dialog.CompatConfirmDialogFragment;
import app.dialog.CompatProgressDialogFragment;
import app.dialog.QuantityDialogListener;
import app.money.PolicyFactory;
import app.money.StornoOperations;
import app.ui.HelpFragment;
import app.util.FormatUtil;
import app.util.ViewUtils;
import eu.ralsaren.pantheonra.Settings;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

public class CompanyDetailFragment extends HelpFragment implements QuantityDialogListener
{
    /**
     * One listener instance is shared by the VAT switch and the dialog callbacks, which read and
     * set its pending flag and toggle view.
     */
    private VatCheckListener vatListener = new VatCheckListener();

    /**
     * Runs on a plain thread created in startRecalculation. All products are loaded before the
     * transaction starts and each one is saved inside it.
     */
    private class RecalculateTask implements Runnable
    {
        private final StornoOperations calculator;

        public RecalculateTask(StornoOperations calculator)
        {
            this.calculator = calculator;
        }

        @Override public void run()
        {
            // Set when any product fails to save. The loop keeps going after a failure, and the
            // transaction is still marked successful.
            boolean hasErrors = false;

            ArrayList<Product> products = Product.getAll(true);
            // endTransaction2 sits in finally, so the transaction is closed even on an exception.
            // markReady failures are caught, so only an exception from the price calculation or
            // comparison skips markTransactionSuccessful.
            DbSession.beginTransaction2();
            try {
                for (Product product : products)
                {
                    // The net price is derived from the gross price, fee and commission for the
                    // product's tax group. It uses the policy that was created when the task was
                    // built.
                    product.price = calculator.calculatePriceWithoutTax(
                            product.taxGroupId,
                            product.priceWithTax,
                            product.priceFee,
                            product.priceCommission);

                    // A net price above the gross price is clamped to the gross price. For
                    // example, gross 10.00 with a computed net of 10.50 is stored as 10.00.
                    if (product.price.exceeds(product.priceWithTax) == true)
                    {
                        Log.debug("log", product.name + " price warning: " + product.priceWithTax + " w/o tax: " + product.price);
                        product.price = product.priceWithTax;
                    }
                    try { product.markReady(); }
                    catch (Exception e) {
                        Log.errorWithThrowable("RECALCULATE_PRODUCT_PRICES", "Error saving " + product.name +
                                                                " price: " + product.priceWithTax +
                                                                " w/o tax: " + product.price, e);
                        hasErrors = true;
                    }
                }
                DbSession.markTransactionSuccessful();
            } finally { DbSession.endTransaction2(); }

            // This blocks only the worker thread, for five seconds, before the completion event is
            // posted.
            SystemClock.sleep(5000L);
            // The event is sticky, so a fragment that is paused, and therefore unregistered, still
            // receives it when onResume registers it again.
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new RecalculateCompleteEvent(hasErrors));
            if (hasErrors == true)
                ViewUtils.showToast(R.string.toast_error_recalculate_prices);
        }
    }

    /**
     * The tag "tag_progress" must match the lookup in onRecalculateComplete, or the dialog will
     * not be found there.
     */
    private void startRecalculation()
    {
        CompatProgressDialogFragment frag = CompatProgressDialogFragment.newInstance(null /* title */,
                getString(R.string.label_recalculating_prices) /* message */,
                false);
        frag.C2(Q(), "tag_progress");
        // The policy is created here, after onConfirmed has already flipped the VAT setting. The
        // thread is not tied to the fragment's lifecycle, and its result comes back only through
        // the event.
        Thread t = new Thread(new RecalculateTask(PolicyFactory.create()));
        t.start();
    }

    private class VatCheckListener implements CompoundButton.OnCheckedChangeListener
    {
        /**
         * Pending is true from the moment the dialog is opened until it is confirmed or cancelled.
         * While it is true, onCheckedChanged returns at once, so setChecked calls made by this
         * code do not reopen the dialog.
         */
        public boolean pending;
        private CompoundButton toggleView;

        public CompoundButton getToggleView()
        {
            return toggleView;
        }

        public void setToggleView(CompoundButton toggleView)
        {
            this.toggleView = toggleView;
        }

        /**
         * The setChecked call here fires onCheckedChanged again, so callers must have pending set.
         * The switch is updated even when the view is gone; only the text update is skipped. The
         * text is the on or off label followed by the shared warning.
         */
        public void updateVatInfo(CompoundButton buttonView, boolean isChecked)
        {
            buttonView.setChecked(isChecked);
            View v = getView();
            if (v == null)
                return;
            TextView vatInfoTxt = v.findViewById(R.id.company_vat_info);
            if (isChecked)
                vatInfoTxt.setText(getString(R.string.label_company_vat_on) + " " + getString(R.string.label_company_vat_warning));
            else
                vatInfoTxt.setText(getString(R.string.label_company_vat_off) + " " + getString(R.string.label_company_vat_warning));

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (pending == true)
                return;
            pending = true;
            final CompatConfirmDialogFragment frag;
            // Serbia gets its own warning text; every other country gets the generic one.
            if (AppSettings.isSerbia()) {
                frag = CompatConfirmDialogFragment.newInstance(
                        getString(R.string.label_company_settings),
                        getString(R.string.label_company_vat_warning_rs));
            } else {
                frag = CompatConfirmDialogFragment.newInstance(
                        getString(R.string.label_company_settings),
                        getString(R.string.label_company_vat_warning));
            }
            // Remembers the switch so the dialog callbacks can reach it later.
            setToggleView(buttonView);
            // keep the old state until the change is confirmed
            updateVatInfo(getToggleView(), !isChecked);
            frag.g2(CompanyDetailFragment.this, 101);
            // The tag "tag_price_warning" is the value that onConfirmed and onCancelled compare
            // against.
            frag.C2(Q(), "tag_price_warning");
        }
    }

    /**
     * Called from onPause and needs the view to still exist. Each setter gets true as its second
     * argument. The VAT flag is not written here; onConfirmed stores it.
     */
    private void saveCompanyFields()
    {
        View v = getView();
        AppSettings.setCompanyName(ViewUtils.getText(v, R.id.company_name), true);
        AppSettings.setCompanyAddress(ViewUtils.getText(v, R.id.company_address), true);
        AppSettings.setCompanyTown(ViewUtils.getText(v, R.id.company_town), true);
        CountryEntity countryEntity = ViewUtils.getSpinnerItem(v, R.id.company_country_spinner, CountryEntity.class);
        countryEntity = CountryEntity.resolve(countryEntity);
        // If resolve returns null, a null country code is stored.
        String countryCode = (countryEntity != null)? countryEntity.countryCode : null;
        AppSettings.setCompanyCountry(countryCode, true);
        AppSettings.setCompanyMb(ViewUtils.getText(v, R.id.company_mb), true);
        AppSettings.setCompanyBankAccount(ViewUtils.getText(v, R.id.company_bank_account), true);
        AppSettings.setCompanyEmail(ViewUtils.getText(v, R.id.company_email), true);
        AppSettings.setCompanyR1R2(ViewUtils.getSpinnerEnum(v, R.id.company_r1r2, R1R2Option.class), true);
        AppSettings.setNotificationsEnabled(ViewUtils.isChecked(v, R.id.notification_switch), true);
    }

    /**
     * Builds the country list. For Montenegro the "ME" entry is moved to the front, and the
     * placeholder is then put at index 0, giving the order [unknown, ME, ...]. A null selection
     * falls back to the placeholder.
     */
    private void setupCountrySpinner(View rootView, CountryEntity selectedCountryEntity)
    {
        ArrayList<CountryEntity> countryList = CountryEntity.getAll();
        Country activeCountry = AppSettings.getCountry(); // get country
        if (activeCountry == Country.MONTENEGRO)
        { // Montenegro is listed first
            CountryEntity eMNE = CountryEntity.findByCode("ME");
            countryList.remove(eMNE);
            countryList.add(0, eMNE);
        }
        CountryEntity entity = new CountryEntity();
        entity.id = 0L; // placeholder entry for an unknown country
        entity.country = getString(R.string.label_unknown);
        countryList.add(0, entity); // always enable option unknown...
        if (selectedCountryEntity == null)
            selectedCountryEntity = entity;

        ViewUtils.setSpinnerItems(rootView,
                    R.id.company_country_spinner,
                    x(),
                    countryList, // list of items
                    selectedCountryEntity); // set active value to old/default value
    }

    /**
     * An empty or null stored country code leads to a null entity, so the placeholder is selected.
     * onCreateView calls this method before the VAT listener is attached, so the setChecked here
     * does not open the dialog.
     */
    private void bindCompanyFields(View rootView)
    {
        ViewUtils.setText(rootView, R.id.company_name, AppSettings.getCompanyName());
        ViewUtils.setText(rootView, R.id.company_address, AppSettings.getCompanyAddress());
        ViewUtils.setText(rootView, R.id.company_town, AppSettings.getCompanyTown());

        String countryCode = AppSettings.getCompanyCountry();
        CountryEntity countryEntity = !FormatUtil.isEmpty(countryCode)?
                                       CountryEntity.findByCode(countryCode) :
                                       null;
        setupCountrySpinner(rootView, countryEntity);

        ViewUtils.setText(rootView, R.id.company_mb, AppSettings.getCompanyMb());
        ViewUtils.setText(rootView, R.id.company_oib, AppSettings.getCompanyOib());
        ViewUtils.setText(rootView, R.id.company_bank_account, AppSettings.getCompanyBankAccount());
        ViewUtils.setText(rootView, R.id.company_email, AppSettings.getCompanyEmail());
        ViewUtils.setChecked(rootView, R.id.company_vat, AppSettings.isVatEnabled());
        if (AppSettings.isVatEnabled() == true) {
            ViewUtils.setText(rootView,
                    R.id.company_vat_info,
                    getString(R.string.label_company_vat_on) + " " + getString(R.string.label_company_vat_warning));
        }
        else {
            ViewUtils.setText(rootView,
                    R.id.company_vat_info,
                    getString(R.string.label_company_vat_off) + " " + getString(R.string.label_company_vat_warning));
        }

        // The commission switch is set only when commission sales are enabled. Otherwise its row
        // and divider are hidden.
        if (AppSettings.isCommissionSalesEnabled() == true) {
            ViewUtils.setChecked(rootView, R.id.commission_sales, AppSettings.isCommissionSalesEnabled());
        }
        else {
            View commission_sales_container = rootView.findViewById(R.id.commission_sales_container);
            commission_sales_container.setVisibility(View.GONE);
            View commission_sales_divider = rootView.findViewById(R.id.commission_sales_divider);
            commission_sales_divider.setVisibility(View.GONE);
        }

        ViewUtils.setSpinnerEnum(rootView, R.id.company_r1r2, x(), R1R2Option.class, AppSettings.getCompanyR1R2());
        ViewUtils.setChecked(rootView, R.id.notification_switch, AppSettings.isNotificationsEnabled());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_config_company_detail, container, false);
        bindCompanyFields(rootView);
		// Every view in the layout is disabled on a non-master device.
		if (Settings.isMasterDevice() == false)
            ViewUtils.setEnabled(rootView, false);

        // The R1/R2 row appears only for Croatia.
        if (AppSettings.getCountry() != Country.CROATIA) {
            ViewUtils.setVisibility(rootView, R.id.company_r1r2_container, View.GONE);
            ViewUtils.setVisibility(rootView, R.id.company_r1r2_divider, View.GONE);
        }

        Switch vatSwitch = rootView.findViewById(R.id.company_vat);
        Switch notificationSwitch = rootView.findViewById(R.id.notification_switch);
        // The listener is attached only after bindCompanyFields has set the initial state.
        vatListener.setToggleView(vatSwitch);
        vatSwitch.setOnCheckedChangeListener(vatListener);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The notification flag is saved at once, and saveCompanyFields writes it again on
                // pause.
                AppSettings.setNotificationsEnabled(isChecked, true);
            }
        });
        // The VAT row is hidden for Serbia and Kosovo.
        if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO)
            ViewUtils.setVisibility(rootView, R.id.vatCheckLayout, View.GONE);
        // The town and country rows appear only for Montenegro.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            ViewUtils.setVisibility(rootView, R.id.layout_company_town, View.GONE);
            ViewUtils.setVisibility(rootView, R.id.layout_company_country, View.GONE);
        }

        return rootView;
    }

    @Override
    public void onConfirmed(DialogFragment dialog)
    {
        // The stored VAT flag is inverted rather than set from the switch, because the switch
        // still shows the old value while the dialog is open.
        if ("tag_price_warning".equals(dialog.m0()) == true) {
            AppSettings.setVatEnabled(!AppSettings.isVatEnabled(), true);
            startRecalculation();
            // pending is set (a recreated fragment starts with it false), so the setChecked inside
            // it does not reopen the dialog. Clearing pending first would reopen it.
            this.vatListener.pending = true;
            this.vatListener.updateVatInfo(this.vatListener.getToggleView(), AppSettings.isVatEnabled());
            this.vatListener.pending = false;
        }
    }

    @Override
    public void onDismissed(DialogFragment dialog)
    {
    }

    @Override
    public void onCancelled(DialogFragment dialog)
    {
        // Puts the switch back to the stored value while pending is still true, so no dialog
        // opens; pending is cleared only afterwards.
        if ("tag_price_warning".equals(dialog.m0()) == true) {
            ViewUtils.setChecked(getView(), R.id.company_vat, AppSettings.isVatEnabled());
            this.vatListener.pending = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Fields are saved before unregistering. Events posted while the fragment is paused stay
        // sticky until it registers again.
        saveCompanyFields();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering delivers any sticky RecalculateCompleteEvent that was posted while the
        // fragment was paused.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * The event carries no fields. The task reports errors only through its own toast.
     */
    public static class RecalculateCompleteEvent
    {
        public RecalculateCompleteEvent(boolean hasErrors)
        {

        }
    }

    // This method will be called when a RecalculateCompleteEvent is posted
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRecalculateComplete(RecalculateCompleteEvent event)
    {
        // Removing the sticky event stops it from being delivered again on the next registration.
        org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(event);
        DialogFragment frag = (DialogFragment)Q().j0("tag_progress");
        // The lookup can return null, hence the check before acting on the dialog.
        if (frag != null)
            frag.p2();

        // A sync of type BOTH starts after every completion, whether or not errors occurred.
        SyncDataService.start(x(), SyncType.BOTH);
    }
}
