/*
 * Shows and edits one partner record, and can fill the form from a company registry search.
 * writeToView copies mEntity into the form, with tax-number splitting, spinners and GDPR masking.
 * readFromView copies the form back into a Partner. isDirty and validate work from that form data
 * before save stores the partner and its clerk link. searchForPartner starts an asynchronous SOAP
 * request whose callbacks show a progress dialog, then fill the form or offer a choice dialog
 * backed by PartnerStorage. The searching flag stops overlapping requests. A confirmed
 * right-to-forget wipes the partner's personal fields and locks the form.
 */
package eu.ralsaren.pantheonra.view.partner;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.cloud.ApiClient;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Clerk;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PartnerDataLog;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.StorageFragment;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.undo.UndoToken;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;
import app.dialog.FullDialogListener;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragment;
import app.dialog.ConfirmDialogFragment;
import app.dialog.SingleChoiceDialogFragment;
import eu.ralsaren.pantheonra.view.masterdetail.DetailFragment;
import eu.ralsaren.webservice.compreg.CompRegUnit3Data;
import eu.ralsaren.webservice.compreg.IWsdl2CodeEvents;
import eu.ralsaren.webservice.compreg.ServiceCompReg;
import eu.ralsaren.webservice.compreg.VectorCompRegUnit3Data;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Receives the registry callbacks through IWsdl2CodeEvents and dialog results through
 * FullDialogListener. The confirm dialog and the partner choice dialog both target this fragment
 * with request code 101, so the callbacks tell them apart by fragment tag only.
 */
public class PartnerDetailFragment extends DetailFragment<Partner> implements IWsdl2CodeEvents, FullDialogListener {

    /**
     * Bundle keys for the selected spinner ids. 0 is stored for no selection, which is also the id
     * of the "unknown" entry both spinners put first.
     */
    public static final String CLERK_SPINNER_STATE = "clerk_spinner";
    public static final String COUNTRY_SPINNER_STATE = "country_spinner";

    /**
     * Fragment tags that the dialog callbacks, onResume and Wsdl2CodeEndedRequest use to find or
     * tell apart the dialogs this fragment shows.
     */
    private static final String TAG_RIGHT_TO_FORGET = "tag_right_to_forget";
    private static final String TAG_PARTNER_SELECTION = "tag_partner_selection";
    private static final String TAG_PROGRESS = "tag_progress";

    /**
     * Maximum for partner name field length.
     */
    private static int NAME_LENGTH = 200;
    /**
     * Maximum for partner street field length.
     */
    private static int STREET_LENGTH = 200;
    /**
     * Maximum for partner street number field length.
     */
    private static int STREET_NO_LENGTH = 20;
    /**
     * Maximum for partner zip code field length.
     */
    private static int ZIP_CODE_LENGTH = 20;
    /**
     * Maximum for partner town field length.
     */
    private static int TOWN_LENGTH = 200;
    /**
     * Maximum for partner region field length.
     */
    private static int REGION_LENGTH = 200;
    /**
     * Set when a registry request starts. It is cleared on a single match, on a failure to start,
     * when the request ends, and when the choice dialog is confirmed, dismissed by another choice
     * or cancelled. While it is set, further search clicks do nothing.
     */
    private boolean searching = false;

    public PartnerDetailFragment() {
    }


    @Override
    public void onResume() {
        super.onResume();
        // Dismisses any progress dialog still registered under TAG_PROGRESS, such as one restored
        // with the fragment manager, so it does not stay on screen after the fragment resumes.
        DialogFragment d = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
        if (d != null) {
            d.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // getSpinnerEntityId may give null. That case is saved as 0, so on restore the "unknown"
        // entry is selected.
        Long countryId = ViewUtil.getSpinnerEntityId(getView(), R.id.country_spinner, Country.class);
        Long userId = ViewUtil.getSpinnerEntityId(getView(), R.id.clerk_spinner, User.class);

        outState.putLong(COUNTRY_SPINNER_STATE, countryId == null ? 0 : countryId);
        outState.putLong(CLERK_SPINNER_STATE, userId == null ? 0 : userId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.debug("PartnerDetailFragment", "onCreateView");

        View rootView = inflater.inflate(
                R.layout.fragment_partner_detail, container, false);

        // On first creation the whole form is filled from mEntity. On recreation only the two
        // spinners are rebuilt, from the ids saved in onSaveInstanceState, because their adapters
        // are created in code rather than restored with the view.
        if (savedInstanceState == null) {
            writeToView(mEntity, rootView);
        } else {
            setClerkSpinner(savedInstanceState.getLong(CLERK_SPINNER_STATE, 0), rootView);
            setCountrySpinner(savedInstanceState.getLong(COUNTRY_SPINNER_STATE, 0), rootView);
        }

        // The registry search is offered only for a partner not yet saved (id null). writeToView
        // applies the same rule again when it refills the form.
        ViewUtil.setVisibility(rootView, R.id.buttonSearch, mEntity.id == null ? View.VISIBLE : View.GONE);

        // Without the PARTNER permission every view under the root is disabled, so the form is
        // read-only.
        if (!Login.hasPermission(Permission.PARTNER)) {
            ViewUtil.deepEnabled(rootView, false);
        }

        rootView.findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartnerDetailFragment.this.searchForPartner();
            }
        });

        // A partner already anonymised by deleteGdpr keeps its form locked. This holds even for
        // users who have the PARTNER permission.
        if (mEntity.right_to_forget) {
            ViewUtil.setEnabled(rootView, R.id.name, false);
            ViewUtil.setEnabled(rootView, R.id.code, false);
            ViewUtil.setEnabled(rootView, R.id.fiscal_number, false);
            ViewUtil.setEnabled(rootView, R.id.first_name, false);
            ViewUtil.setEnabled(rootView, R.id.last_name, false);
            ViewUtil.setEnabled(rootView, R.id.street, false);
            ViewUtil.setEnabled(rootView, R.id.street_num, false);
            ViewUtil.setEnabled(rootView, R.id.zip_code, false);
            ViewUtil.setEnabled(rootView, R.id.town, false);
            ViewUtil.setEnabled(rootView, R.id.margin, false);
            ViewUtil.setEnabled(rootView, R.id.email, false);
            ViewUtil.setEnabled(rootView, R.id.oibPrefix, false);
            ViewUtil.setEnabled(rootView, R.id.oib, false);
            ViewUtil.setEnabled(rootView, R.id.is_active, false);
            ViewUtil.setEnabled(rootView, R.id.is_vat, false);
            ViewUtil.setEnabled(rootView, R.id.clerk_spinner, false);
            ViewUtil.setEnabled(rootView, R.id.country_spinner, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The "search" argument starts a registry lookup right away, but only on first creation,
        // so recreating the fragment does not send the request again.
        if (savedInstanceState == null && getArguments() != null
                && getArguments().containsKey("search")) {
            searchForPartner();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // For an anonymised partner the base class menu items are left out entirely.
        if (!mEntity.right_to_forget) {
            super.onCreateOptionsMenu(menu, inflater);
        }
        // The right-to-forget item, id 10, is added only if all of these hold: the partner is not
        // yet anonymised, the partner's GDPR check passes, the current user has is_gdpr, and the
        // partner is saved with a code. The code is required because deleteGdpr copies it into the
        // name.
        if (!mEntity.right_to_forget && mEntity.checkGDPRPermission() && Login.getCurrentUser().is_gdpr && mEntity.id != null && mEntity.code != null) {
            menu.add(Menu.NONE, 10, 2, R.string.menu_delete).setIcon(R.drawable.ic_trash)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Matches the item id 10 added in onCreateOptionsMenu. The wipe itself runs only when
            // the confirm dialog reports back to onConfirm under TAG_RIGHT_TO_FORGET.
            case 10:
                ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(
                        getString(R.string.label_right_to_forget_partner),
                        getString(R.string.label_right_to_forget_partner_detail));
                fragment.setTargetFragment(this, 101);
                fragment.show(getFragmentManager(), TAG_RIGHT_TO_FORGET);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void writeToView(Partner partner, View view) {
        if (partner == null) {
            return;
        }

        ViewUtil.setText(view, R.id.name, partner.name);
        ViewUtil.setText(view, R.id.code, partner.code);
        ViewUtil.setText(view, R.id.fiscal_number, partner.fiscal_number);
        ViewUtil.setChecked(view, R.id.is_active, partner.is_active);
        ViewUtil.setText(view, R.id.first_name, partner.first_name);
        ViewUtil.setText(view, R.id.last_name, partner.last_name);
        ViewUtil.setText(view, R.id.street, partner.street);
        ViewUtil.setText(view, R.id.street_num, partner.street_num);
        ViewUtil.setText(view, R.id.zip_code, partner.zip_code);
        ViewUtil.setText(view, R.id.town, partner.town);
        ViewUtil.setChecked(view, R.id.is_vat, partner.is_vat);
        // Margin is stored as a fraction and shown as a percentage: 0.15 is shown as 15.
        // readFromView divides by 100 to reverse this.
        ViewUtil.setBDecimal(view, R.id.margin, partner.margin == null ? null : partner.margin.multiply(BDecimal.HUNDRED));
        ViewUtil.setText(view, R.id.email, partner.email);
        ViewUtil.setVisibility(view, R.id.buttonSearch, partner.id == null ? View.VISIBLE : View.GONE);
        // A tax number longer than two characters whose first two characters are in
        // TaxValidator.COUNTRY_VAT_CODES is split into the prefix field and the trimmed remainder.
        // For example, "AB 123" with "AB" in that set shows "AB" and "123". Any other value,
        // including one of two characters or fewer, goes whole into the number field with an empty
        // prefix.
        if (partner.oib != null && partner.oib.length() > 2) {
            String prefix = partner.oib.substring(0, 2);

            if (TaxValidator.COUNTRY_VAT_CODES.contains(prefix)) {
                ViewUtil.setText(view, R.id.oibPrefix, prefix);
                ViewUtil.setText(view, R.id.oib, partner.oib.substring(2, partner.oib.length()).trim());
            } else {
                ViewUtil.setText(view, R.id.oibPrefix, null);
                ViewUtil.setText(view, R.id.oib, partner.oib);

            }
        } else {
            ViewUtil.setText(view, R.id.oibPrefix, null);
            ViewUtil.setText(view, R.id.oib, partner.oib);
        }

        // The clerk spinner selects the user of the partner's first Clerk record. An unsaved
        // partner, or one without a clerk, gets 0, which selects the "unknown" entry.
        long clerkUserId = 0;
        if (partner.id != null) {
            Clerk clerk = Clerk.queryFirstByPartner(partner.id);
            clerkUserId = clerk != null ? clerk.user_id : 0;
        }

        // A partner without a country selects the "unknown" country entry, whose id is 0.
        long defaultCountryId = 0;
        setClerkSpinner(clerkUserId, view);
        setCountrySpinner(partner.anCountryId != null ? partner.anCountryId : defaultCountryId, view);

        User currentUser = Login.getCurrentUser();
        // All masks are cleared first, so a form refilled for another partner or user does not
        // keep masks from a previous fill.
        ViewUtil.resetMask(view, R.id.code);
        ViewUtil.resetMask(view, R.id.fiscal_number);
        ViewUtil.resetMask(view, R.id.first_name);
        ViewUtil.resetMask(view, R.id.last_name);
        ViewUtil.resetMask(view, R.id.street);
        ViewUtil.resetMask(view, R.id.street_num);
        ViewUtil.resetMask(view, R.id.zip_code);
        ViewUtil.resetMask(view, R.id.town);
        ViewUtil.resetMask(view, R.id.margin);
        ViewUtil.resetMask(view, R.id.email);
        ViewUtil.resetMask(view, R.id.oibPrefix);
        ViewUtil.resetMask(view, R.id.oib);
        // The check uses mEntity, not the partner argument. A GDPR user sees the real values, and
        // each fill of a saved partner writes a PartnerDataLog entry. Every other user sees the
        // sensitive fields masked. The name field is not masked.
        if (mEntity.id != null && mEntity.checkGDPRPermission()) {
            if (currentUser.is_gdpr) {
                PartnerDataLog.createPartnerDataLog(currentUser, mEntity);
            } else {
                ViewUtil.maskSensitiveData(view, R.id.code);
                ViewUtil.maskSensitiveData(view, R.id.fiscal_number);
                ViewUtil.maskSensitiveData(view, R.id.first_name);
                ViewUtil.maskSensitiveData(view, R.id.last_name);
                ViewUtil.maskSensitiveData(view, R.id.street);
                ViewUtil.maskSensitiveData(view, R.id.street_num);
                ViewUtil.maskSensitiveData(view, R.id.zip_code);
                ViewUtil.maskSensitiveData(view, R.id.town);
                ViewUtil.maskSensitiveData(view, R.id.margin);
                ViewUtil.maskSensitiveData(view, R.id.email);
                ViewUtil.maskSensitiveData(view, R.id.oibPrefix);
                ViewUtil.maskSensitiveData(view, R.id.oib);
            }
        }
    }

    /**
     * Creates a simple clerks/unknown spinner.
     *
     * @param selectedItemId the user's id
     * @param view           the root view
     */
    private void setClerkSpinner(long selectedItemId, View view) {
        // Builds the list from all users, with a placeholder "unknown" user of id 0 at index 0. An
        // id of 0 selects that placeholder; any other id is looked up with User.get.
        ArrayList<User> users = User.query();
        User empty = new User();
        empty.setUserName(getString(R.string.label_unknown));
        empty.id = 0L;
        users.add(0, empty);

        User selected = empty;
        if (selectedItemId != 0) {
            selected = User.get(selectedItemId);
        }
        ViewUtil.setSpinnerEntity(view, R.id.clerk_spinner, getActivity(), users, selected);
    }

    /**
     * Creates a simple countries/unknown spinner.
     *
     * @param selectedItemId the country's id
     * @param view           the root view
     */
    private void setCountrySpinner(long selectedItemId, View view) {
        ArrayList<Country> countries = Country.queryAllSortByName();
        Country emtpyCountry = new Country();
        // In a Montenegro app the "ME" country is moved to the top. The "unknown" entry is
        // inserted before it afterwards, so the order is unknown, ME, then the rest by name.
        if(AppSettings.getCountry() == app.enums.Country.MONTENEGRO){
            Country defaultCountry = Country.getByCode("ME");
            countries.remove(defaultCountry);
            countries.add(0,defaultCountry);
        }
        emtpyCountry.id = 0L;
        emtpyCountry.acCountry = getString(R.string.label_unknown);
        countries.add(0, emtpyCountry);

        Country selected = emtpyCountry;
        if (selectedItemId != 0) {
            selected = Country.get(selectedItemId);
        }
        ViewUtil.setSpinnerEntity(view, R.id.country_spinner, getActivity(), countries, selected);
    }

    @Override
    protected void readFromView(Partner partner, View view) {
        if (partner == null) {
            return;
        }

        partner.name = ViewUtil.getText(view, R.id.name);
        partner.code = ViewUtil.getText(view, R.id.code);
        partner.fiscal_number = ViewUtil.getText(view, R.id.fiscal_number);
        partner.is_active = ViewUtil.getChecked(view, R.id.is_active);
        partner.first_name = ViewUtil.getText(view, R.id.first_name);
        partner.last_name = ViewUtil.getText(view, R.id.last_name);
        partner.street = ViewUtil.getText(view, R.id.street);
        partner.street_num = ViewUtil.getText(view, R.id.street_num);
        partner.zip_code = ViewUtil.getText(view, R.id.zip_code);
        partner.town = ViewUtil.getText(view, R.id.town);
        partner.is_vat = ViewUtil.getChecked(view, R.id.is_vat);
        BDecimal margin = ViewUtil.getBDecimal(view, R.id.margin);
        // Converts the entered percentage back to a fraction: 15 becomes 0.15.
        partner.margin = margin == null ? null : margin.divP(BDecimal.HUNDRED);
        partner.email = ViewUtil.getText(view, R.id.email);
        partner.anCountryId = ViewUtil.getSpinnerEntityId(view, R.id.country_spinner, Country.class);

        // The "unknown" country entry (id 0) is stored as no country at all.
        if (partner.anCountryId == 0) {
            partner.anCountryId = null;
        }
        // Rebuilds the stored tax number as prefix plus number, for example "AB" and "123" give
        // "AB123". It is then upper-cased, so a stored value always has upper-case letters.
        if (ViewUtil.getText(view, R.id.oibPrefix) != null) {
            partner.oib = ViewUtil.getText(view, R.id.oibPrefix) + ViewUtil.getText(view, R.id.oib);
        } else {
            partner.oib = ViewUtil.getText(view, R.id.oib);
        }

        if (partner.oib != null) {
            partner.oib = partner.oib.toUpperCase();
        }

    }

    @Override
    protected boolean checkPermission() {
        return Login.hasPermission(Permission.PARTNER);
    }

    /**
     * Saves the partner entity itself. Also, if the selected clerk changed, saves the clerk entity.
     *
     * @return the undo token of the saved partner
     */
    @Override
    protected UndoToken save() {
        // The partner is saved first. saveClerk then reads mEntity.id and writes the clerk link
        // only when the spinner selection differs from the stored clerk.
        UndoToken undoToken = super.save();
        if (isClerkDirty()) {
            saveClerk();
        }
        return undoToken;
    }

    @Override
    protected boolean isDirty() {
        if (mEntity == null) {
            Log.debug("PartnerDetailFragment", "no change");
            return false;
        }

        // A partner never saved always counts as changed, even if no field was touched.
        if (mEntity.id == null) {
            Log.debug("PartnerDetailFragment", "dirty new: " + String.valueOf(mEntity));
            return true;
        }

        // The form is read into a fresh Partner, and id and partner_uid are copied over because
        // the form has no fields for them. Partner.equals then decides whether anything the user
        // edited differs from mEntity.
        Partner partner = new Partner();
        readFromView(partner, getView());
        partner.id = mEntity.id;
        partner.partner_uid = mEntity.partner_uid;
        boolean dirty = !mEntity.equals(partner);
        Log.debug("PartnerDetailFragment", "dirty Partner:" + dirty + ": " + String.valueOf(mEntity));


        // A change in the clerk spinner alone also makes the form dirty, because the clerk is
        // stored apart from the partner.
        return dirty || isClerkDirty();

    }

    /**
     * Returns true if the user in the clerks/unknown spinner was changed.
     *
     * @return true if the current user selection in the view is different than the current user in the database
     */
    private boolean isClerkDirty() {
        Long clerkUserId = ViewUtil.getSpinnerEntityId(getView(), R.id.clerk_spinner, User.class);
        Long currentClerkUserId = null;
        if (mEntity.id != null) {
            // Looks up the stored clerk again on every call; save calls isClerkDirty right after
            // isDirty may have done the same.
            Clerk currentClerk = Clerk.queryFirstByPartner(mEntity.id);
            if (currentClerk != null) {
                currentClerkUserId = currentClerk.user_id;
            }
        }

        // Null-safe comparison. Having no selection or the "unknown" entry (id 0) and no stored
        // clerk counts as unchanged. Any other selected id is compared with the stored user id.
        return clerkUserId != null && clerkUserId != 0 ? !clerkUserId.equals(currentClerkUserId) : currentClerkUserId != null;
    }

    /**
     * Saves the currently selected user from the clerks spinner.
     */
    protected void saveClerk() {
        // The "unknown" entry (id 0) means no clerk. With no clerk selected, an existing Clerk
        // record is deleted. Otherwise the existing record is updated, or a new one is created
        // with a fresh uid, and it is linked to the partner and the chosen user.
        Long clerkUserId = ViewUtil.getSpinnerEntityId(getView(), R.id.clerk_spinner, User.class);
        if (clerkUserId != null && clerkUserId == 0) {
            clerkUserId = null;
        }
        Clerk clerk = null;
        if (mEntity.id != null) {
            clerk = Clerk.queryFirstByPartner(mEntity.id);
        }
        if (clerkUserId != null) {
            if (clerk == null) {
                clerk = new Clerk();
                clerk.clerk_uid = Format.getNewUid();
            }
            clerk.partner_id = mEntity.id;
            clerk.user_id = clerkUserId;
            clerk.saveAndCommit();
        } else if (clerk != null) {
            clerk.deleteAndCommit();
        }
    }

    @Override
    protected boolean validate() {
        // Builds the tax number exactly as readFromView does, so the value checked is the one that
        // would be stored.
        String oib;
        if (ViewUtil.getText(getView(), R.id.oibPrefix) != null) {
            oib = ViewUtil.getText(getView(), R.id.oibPrefix) + ViewUtil.getText(getView(), R.id.oib);
        } else {
            oib = ViewUtil.getText(getView(), R.id.oib);
        }
        if (oib != null) {
            oib = oib.toUpperCase();
        }

        // Tax number checks run only when a number was entered. The validator uses the selected
        // country, or the app's configured country when none is selected. With neither, the
        // format is not checked.
        if (!Format.isEmpty(oib)) {

            Long countryId = ViewUtil.getSpinnerEntityId(getView(), R.id.country_spinner, Country.class);
            Country country = null;
            if(countryId != null) {
                country = Country.get(countryId);
            }

            TaxValidator taxValidator;

            if (country == null){
                // With no country selected and no country configured for the app, taxValidator
                // stays null, and only the uniqueness check below applies.
                taxValidator = AppSettings.getCountry() == null ? null : new TaxValidator(AppSettings.getCountry().getCode(), true);
            } else{
                taxValidator = new TaxValidator(country);
            }
            // Partners from other countries skip the tax number checks in a Montenegro app.
            boolean skipOibCheck = false;
            if(countryId != 0 && country.acCountryCode2 != null) {
                boolean isPartnerAcCounter2 = country.acCountryCode2.toLowerCase(Locale.ROOT).equals("MNE".toLowerCase(Locale.ROOT));
                boolean isAppLocalMne = AppSettings.getCountry() == app.enums.Country.MONTENEGRO;

                if (!isPartnerAcCounter2 && isAppLocalMne){
                    skipOibCheck = true;
                }
            }

            // An invalid tax number stops validation with a toast before any other field is
            // checked.
            if (!skipOibCheck && taxValidator != null && !taxValidator.validate(oib)) {
                ViewUtil.toastError(R.string.toast_tax_number_not_valid);
                return false;
            }
            // When this check runs, a tax number already held by another partner object blocks the
            // save. A match is allowed only if it is the very object being edited.
            if (!skipOibCheck && !AppSettings.isUseUniqueOib()) {
                Partner partner = Partner.getPartnerByOib(oib);

                if (partner != null && partner != mEntity) {
                    ViewUtil.toastError(R.string.toast_tax_number_already_used);

                    return false;
                }
            }
        }

        // The name is required and at most NAME_LENGTH characters. The other text fields are
        // optional but limited to their own maximums. The first failing check shows a single toast
        // and returns false.
        if (TextUtils.isEmpty(ViewUtil.getText(getView(), R.id.name))) {
            ViewUtil.toastError(R.string.toast_error_no_partner_name);
            return false;
        }
        if (ViewUtil.getText(getView(), R.id.name).length() > NAME_LENGTH) {
            ViewUtil.toastError(R.string.toast_error_partner_name_too_long);
            return false;
        }
        if (!TextUtils.isEmpty(ViewUtil.getText(getView(), R.id.first_name)) && ViewUtil.getText(getView(), R.id.first_name).length() > NAME_LENGTH) {
            ViewUtil.toastError(R.string.toast_error_partner_first_name_too_long);
            return false;
        }
        if (!TextUtils.isEmpty(ViewUtil.getText(getView(), R.id.last_name)) && ViewUtil.getText(getView(), R.id.last_name).length() > NAME_LENGTH) {
            ViewUtil.toastError(R.string.toast_error_partner_last_name_too_long);
            return false;
        }
        if (!TextUtils.isEmpty(ViewUtil.getText(getView(), R.id.street)) && ViewUtil.getText(getView(), R.id.street).length() > STREET_LENGTH) {
            ViewUtil.toastError(R.string.toast_error_street_name_too_long);
            return false;
        }
        if (!TextUtils.isEmpty(ViewUtil.getText(getView(), R.id.street_num)) && ViewUtil.getText(getView(), R.id.street_num).length() > STREET_NO_LENGTH) {
            ViewUtil.toastError(R.string.toast_error_street_no_name_too_long);
            return false;
        }
        if (!TextUtils.isEmpty(ViewUtil.getText(getView(), R.id.zip_code)) && ViewUtil.getText(getView(), R.id.zip_code).length() > ZIP_CODE_LENGTH) {
            ViewUtil.toastError(R.string.toast_error_zip_code_too_long);
            return false;
        }
        if (!TextUtils.isEmpty(ViewUtil.getText(getView(), R.id.town)) && ViewUtil.getText(getView(), R.id.town).length() > TOWN_LENGTH) {
            ViewUtil.toastError(R.string.toast_error_town_too_long);
            return false;
        }
        // The margin is entered as a percentage and must lie between 0 and 100, inclusive: 150 or
        // -5 is rejected, while an empty field passes.
        Double discount = ViewUtil.getDouble(getView(), R.id.margin);
        if (discount != null && (discount > 100 || discount < 0)) {
            ViewUtil.toastError(R.string.toast_discount_warning);
            return false;
        }
        return true;
    }

    /**
     * @return the master field name
     */
    @Override
    protected String getEntityIDField() {
        // Field name the base class uses to link records to this partner.
        return "partner_id";
    }


    /**
     * Sends name, tax number without prefix, street, zip code and town from the form to the
     * company registry. The registry's country comes from the app's configured country: no country
     * means Croatia, and a country not listed falls back to Slovenia.
     */
    private void searchForPartner() {
        if (ApiClient.isNetworkAvailable()) {
            if (!searching) {
                searching = true;

                String name = ViewUtil.getText(getView(), R.id.name);
                String vat = ViewUtil.getText(getView(), R.id.oib);
                String address = ViewUtil.getText(getView(), R.id.street);
                String town = ViewUtil.getText(getView(), R.id.town);
                String zip_code = ViewUtil.getText(getView(), R.id.zip_code);
                String cBranch = "A";
                // country code of the company registry to search in
                String cLocalization;
                if (AppSettings.getCountry() == null) {
                    cLocalization = "HR";
                } else {
                    switch (AppSettings.getCountry()) {
                        case CROATIA:
                            cLocalization = "HR";
                            break;
                        case SLOVENIA:
                            cLocalization = "SI";
                            break;
                        case SERBIA:
                            cLocalization = "RS";
                            break;
                        case KOSOVO:
                            cLocalization = "XK";
                            break;
                        default:
                            cLocalization = "SI";
                            break;
                    }
                }

                String sUsername = "YOUR_USERNAME";
                String sPassword = "YOUR_PASSWORD";
                String cSerialNo = "YOUR_SERIAL_NO";

                ServiceCompReg ws = new ServiceCompReg(this, "https://compreg.example/WSPrs/CompReg.asmx", 15);
                try {
                    // The call returns at once. Progress, results and errors arrive through the
                    // Wsdl2Code callbacks below.
                    ws.getCompRegUnit3Async(null, vat, name, address, null, null, null,
                            zip_code, town, null, null, null, cLocalization, 10,
                            1, sUsername, sPassword, cSerialNo, cBranch);
                } catch (Exception e) {
                    // A failure to start the request clears searching, so the user can search
                    // again, and shows the error if the fragment is still attached.
                    e.printStackTrace();
                    searching = false;
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // Without a network connection only a toast is shown, and searching is left unchanged.
            ViewUtil.toast(R.string.toast_no_internet_warning);
        }
    }

    @Override
    public void Wsdl2CodeStartedRequest() {
        // The progress dialog is registered under TAG_PROGRESS so that Wsdl2CodeEndedRequest and
        // onResume can find and dismiss it.
        SimpleProgressBarDialogFragment d = SimpleProgressBarDialogFragment.getInstance(null, getString(R.string.label_searching), false);
        d.show(getFragmentManager(), TAG_PROGRESS);
    }

    @Override
    public void Wsdl2CodeFinished(String methodName, Object Data) {
        // Nothing is done if there is no data or the fragment has no fragment manager anymore.
        // With zero results the form is left as it was.
        if (Data != null && getFragmentManager() != null) {

            VectorCompRegUnit3Data resultArray = (VectorCompRegUnit3Data) Data;
            // A single match goes straight into the form. Several matches are kept in
            // PartnerStorage, and a choice dialog with the first match preselected is shown.
            // onConfirm later reads the chosen entry back from that storage.
            if (resultArray.size() == 1) { //there is a single match - write to view
                CompRegUnit3Data result = (CompRegUnit3Data) resultArray.get(0);
                setCopRegUnitResult(result);
                searching = false;

            } else if (resultArray.size() > 1) { // multiple matches, launch a choice dialog
                ArrayList<Object> partnerList = new ArrayList<Object>();
                for (int i = 0; i < resultArray.size(); i++) {
                    partnerList.add(resultArray.get(i));
                }

                getStorage().setPartnerList(partnerList);

                SingleChoiceDialogFragment d = SingleChoiceDialogFragment.newInstance(getActivity().getString(R.string.label_choose_partner), partnerList, partnerList.get(0));
                d.setTargetFragment(this, 101);

                d.show(getFragmentManager(), TAG_PARTNER_SELECTION);
            }
        }

    }

    /**
     * Anonymises the partner: the name becomes the partner's code, and every other personal field,
     * the country and the margin are cleared. right_to_forget is set and the record is committed.
     * Detaching and reattaching rebuilds the view and menu, so the locked state set up in
     * onCreateView and onCreateOptionsMenu takes effect. The wiped values are then written into
     * the current view.
     */
    private void deleteGdpr(Partner partner) {
        if (partner == null) {
            return;
        }
        partner.name = (partner.code);
        partner.code = null;
        partner.fiscal_number = null;
        partner.is_active = false;
        partner.first_name = null;
        partner.last_name = null;
        partner.street = null;
        partner.street_num = null;
        partner.zip_code = null;
        partner.town = null;
        partner.margin = null;
        partner.email = null;
        partner.anCountryId = null;
        partner.anCountryId = null;
        partner.oib = null;
        partner.right_to_forget = true;


        partner.saveAndCommit();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this).attach(this).commit();
        writeToView(partner, getView());
    }

    @Override
    public void Wsdl2CodeFinishedWithException(final Exception ex) {
        // Called on the request's worker thread, so the message is shown on the UI thread.
        final Activity activity = getActivity();
        if (ex != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, ex.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void Wsdl2CodeEndedRequest() {
        // Clears searching for any finished request, whatever its result. The dialog lookup is
        // skipped when the fragment has no fragment manager, since it is no longer attached.
        searching = false;
        if (getFragmentManager() != null) {
            DialogFragment d = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
            if (d != null) {
                d.dismiss();
            }
        }
    }

    /**
     * Copies the trimmed registry values into the form only; nothing is saved until the user
     * saves. Country and clerk are left untouched.
     */
    private void setCopRegUnitResult(CompRegUnit3Data result) {

        ViewUtil.setText(getView(), R.id.name, Format.getTrimmed(result.acFullName));
        ViewUtil.setText(getView(), R.id.oibPrefix, Format.getTrimmed(result.acVATCodePrefix));
        ViewUtil.setText(getView(), R.id.oib, Format.getTrimmed(result.acVatCode));
        ViewUtil.setText(getView(), R.id.street, Format.getTrimmed(result.acStreet));
        ViewUtil.setText(getView(), R.id.street_num, Format.getTrimmed(result.acHouseNo));
        ViewUtil.setText(getView(), R.id.zip_code, Format.getTrimmed(result.acPostCode));
        ViewUtil.setText(getView(), R.id.town, Format.getTrimmed(result.acPost));
        boolean isVat;
        // In a Slovenian app the VAT flag follows whether the result has a VAT prefix. Elsewhere
        // it follows whether the result has a VAT number at all.
        if (AppSettings.getCountry() == app.enums.Country.SLOVENIA) {
            isVat = !Format.isEmpty(result.acVATCodePrefix);
        } else {
            isVat = !Format.isEmpty(result.acVatCode);
        }
        ViewUtil.setChecked(getView(), R.id.is_vat, isVat);

    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        if (TAG_PARTNER_SELECTION.equals(dialog.getTag())) {
            searching = false;
            // The chosen index is applied only if the stored list exists and holds that index.
            // Otherwise the form stays as it was.
            int selected = ((SingleChoiceDialogFragment) dialog).getSelectedIndex();

            ArrayList<Object> partnerList = getStorage().getPartnerList();
            if (partnerList != null && partnerList.size() > selected) {
                setCopRegUnitResult((CompRegUnit3Data) partnerList.get(selected));
            }
        } else if (TAG_RIGHT_TO_FORGET.equals(dialog.getTag())) {
            // Runs only after the user confirmed the right-to-forget dialog opened from menu item
            // 10.
            deleteGdpr(mEntity);
        }
    }


    @Override
    public void onOtherChosen(DialogFragment dialog) {
        // Closing the choice dialog without a pick still clears searching, so a new search can
        // start.
        if (TAG_PARTNER_SELECTION.equals(dialog.getTag())) {
            searching = false;
        }

    }

    @Override
    public void onCancelled(DialogFragment dialog) {
        if (TAG_PARTNER_SELECTION.equals(dialog.getTag())) {
            searching = false;
        }
    }

    /**
     * Finds the storage fragment by tag, or adds a new one. The commit is not executed at once, so
     * the fragment manager may not list the new fragment until the transaction runs.
     */
    private PartnerStorage getStorage() {
        PartnerStorage storage = (PartnerStorage) getFragmentManager().findFragmentByTag("tag_storage");
        if (storage == null) {
            storage = new PartnerStorage();
            getFragmentManager().beginTransaction().add(storage, "tag_storage").commit();
        }
        return storage;
    }

    /**
     * Holds the registry results between the search callback that shows the choice dialog and
     * onConfirm, which reads the chosen entry back by index.
     */
    public static class PartnerStorage extends StorageFragment {
        private ArrayList<Object> partnerList;

        public ArrayList<Object> getPartnerList() {
            return partnerList;
        }

        public void setPartnerList(ArrayList<Object> partnerList) {
            this.partnerList = partnerList;
        }
    }

}
