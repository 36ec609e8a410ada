/*
 * Shows and edits one partner record: a form that loads a Partner into its fields (bindView),
 * reads them back into a Partner (populateView), checks them (isSaveable), detects unsaved edits
 * (isValid) and saves the partner with its clerk assignment (saveEntity). It can also fill the
 * form from a company registry web service. The search starts from a button or a "search"
 * argument, runs asynchronously and reports back through the WsCallback methods, with one record
 * filling the form and several offered in a choice dialog. A confirm dialog handles the "right to
 * forget" action, which clears the partner's personal data and locks the form. Dialog results come
 * back through the FullDialogListener methods and are told apart by fragment tag.
 */
package app.partner;

import app.api.ApiClient;
import app.config.AppSettings;
import app.edit.SaveResult;
import app.dialog.ConfirmDialogFragment;
import app.dialog.SingleChoiceDialogFragment;
import app.dialog.FullDialogListener;
import app.dialog.ProgressDialogFragment;
import app.mode.Permission;
import app.mode.SessionManager;
import app.model.ClerkAssignment;
import app.model.Country;
import app.model.Partner;
import app.model.PartnerDataLog;
import app.model.UserEntity;
import app.money.Money;
import app.soap.CompRegClient;
import app.soap.CompanyRecord;
import app.soap.CompanyRecordList;
import app.soap.WsCallback;
import app.util.RetainedFragment;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;
import app.view.DetailFragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Locale;

public class PartnerDetailFragment extends DetailFragment<Partner> implements WsCallback, FullDialogListener {

	/**
	 * Upper bound in characters for the name, first name and last name fields, checked in
	 * isSaveable.
	 */
	private static int maxNameLength = 200;
	/**
	 * Upper bound for the street field.
	 */
	private static int maxAddressLength = 200;
	/**
	 * isSaveable checks the street number field against this bound.
	 */
	private static int maxPostalLength = 20;
	/**
	 * isSaveable checks the zip code field against this bound.
	 */
	private static int maxRegionLength = 20;
	private static int maxEmailLength = 200;
	/**
	 * Set while a registry request or its selection dialog is open, so that a second button press
	 * starts no overlapping request.
	 */
	private boolean requestPending = false;

	/**
	 * Fills the country spinner and selects countryId, where 0 selects a placeholder entry with
	 * rowId 0 that stands for no country. When the app runs for Montenegro, "ME" is moved to the
	 * front before the placeholder is inserted, so the order becomes placeholder, Montenegro, then
	 * the rest.
	 */
	private void fillCountrySpinner(final long countryId, View view) {
		ArrayList<Country> countryList = Country.listAll();
		Country allCountriesCountry = new Country();

		if (AppSettings.getCountry() == app.enums.Country.MONTENEGRO) {
			Country montenegro = Country.findByCountryCode("ME");
			countryList.remove(montenegro);
			countryList.add(0, montenegro);
		}

		allCountriesCountry.rowId = 0L;
		allCountriesCountry.country = getString(R.string.report_all_inparentheses);
		countryList.add(0, allCountriesCountry);

		Country selectedCountry = allCountriesCountry;
		if (countryId != 0L) {
			selectedCountry = Country.findById(countryId);
		}

		ViewHelper.fillSpinnerFromList(view, R.id.countrySpinner, getActivity(), countryList,
				selectedCountry);
	}

	/**
	 * Applies the right to forget to a partner. The old code becomes the name, every personal and
	 * identifying field is cleared, isActive is set false and rightToForget is set before the row
	 * is saved. Detaching and reattaching the fragment rebuilds its view, so onCreateView disables
	 * the fields and onCreateOptionsMenu leaves out the forget item.
	 */
	private void reloadPartner(Partner partner) {

		if (partner == null)
			return;

		// Runs before code is nulled on the next line, so the record keeps its code as its only
		// name.
		partner.name = partner.code;

		partner.code = null;
		partner.fiscalNumber = null;
		partner.isActive = false;
		partner.firstName = null;
		partner.lastName = null;
		partner.street = null;
		partner.streetNum = null;
		partner.zipCode = null;
		partner.town = null;
		partner.margin = null;
		partner.email = null;
		partner.countryId = null;
		partner.oib = null;

		partner.rightToForget = true;
		partner.saveInTransaction();
		getFragmentManager().beginTransaction().
				detach(PartnerDetailFragment.this).attach(PartnerDetailFragment.this).
				commit();

		bindView(partner, getView());
	}

	/**
	 * Returns the StorageFragment under "tag_storage", adding one if none exists. onResult writes
	 * the registry matches into it and onConfirm reads them back by the index chosen in the
	 * dialog.
	 */
	private StorageFragment getStorageFragment() {
		FragmentManager fm = getFragmentManager();
		StorageFragment storageFragment = (StorageFragment) fm.findFragmentByTag("tag_storage");
		if (storageFragment == null) {
			storageFragment = new StorageFragment();
			fm.beginTransaction().add(storageFragment, "tag_storage").commit();
		}

		return storageFragment;
	}

	/**
	 * Compares the clerk picked in the spinner with the stored ClerkAssignment of this partner. A
	 * spinner value of 0 (the placeholder) or null counts as no clerk. For example, spinner 5 with
	 * stored 5 gives false, spinner 0 with stored 3 gives true, and spinner 0 with no stored
	 * assignment gives false.
	 */
	private boolean isClerkChanged() {

		Long spinnerClerkId = ViewHelper.readSpinnerLong(getView(), R.id.clerkSpinner, UserEntity.class);
		Long listedClerkId = null;

		if (entity.rowId != null) {
			ClerkAssignment clerkAssignment = ClerkAssignment.findByPartnerId(entity.rowId);

			if (clerkAssignment != null) {
				listedClerkId = clerkAssignment.userId;
			}
		}

		boolean retValue = false;

		if (spinnerClerkId != null && spinnerClerkId != 0L) {
			retValue = !spinnerClerkId.equals(listedClerkId);
		} else {
			retValue = listedClerkId != null ? true : false;
		}

		return retValue;
	}

	/**
	 * Starts an asynchronous registry lookup built from the name, VAT number, street, town and zip
	 * code fields currently on screen. Without a network it only shows a toast and leaves
	 * requestPending unchanged.
	 */
	private void checkRegistry() {

		if (ApiClient.isNetworkAvailable()) {

			// Only one registry call runs at a time. The flag is cleared in onFinish, after a
			// single result is shown, when the selection dialog is confirmed, cancelled or
			// dismissed, and when the request cannot be started.
			if (!requestPending) {
				requestPending = true;

				String companyName = ViewHelper.readText(getView(), R.id.name);
				String companyVatCode = ViewHelper.readText(getView(), R.id.vatCode);
				String address = ViewHelper.readText(getView(), R.id.street);
				String city = ViewHelper.readText(getView(), R.id.town);
				String postcode = ViewHelper.readText(getView(), R.id.zipCode);
				// Country code sent to the registry: "HR" when no app country is set, and "SI" for
				// any app country the switch does not list.
				String country = "HR";

				if (AppSettings.getCountry() != null) {
					switch (AppSettings.getCountry()) {
						case SLOVENIA:
							country = "SI";
							break;
						case CROATIA:
							country = "HR";
							break;
						case KOSOVO:
							country = "XK";
							break;
						case SERBIA:
							country = "RS";
							break;
						default:
							country = "SI";
							break;
					}
				}

				CompRegClient ws = new CompRegClient(this, "https://registry.example/WSPrs/CompReg.asmx", 15);

				try {
					// The result arrives later through onRequestStart, onResult, onError and
					// onFinish, not as a return value. Only an exception thrown while starting the
					// call is handled here, and it clears the flag so the button works again.
					ws.fetchAsync(null, companyVatCode, companyName, address, null, null, null,
							postcode, city, null,
							null, null, country, 10, 1, "YOUR_USERNAME", "YOUR_PASSWORD", "YOUR_APP_ID", "A");
				} catch (Exception ex) {
					ex.printStackTrace();
					requestPending = false;
					ViewHelper.showLongMessage(ex.toString());
				}

			}
		} else {
			ViewHelper.showLongToastById(R.string.err_no_connection_registry);
		}
	}

	/**
	 * Fills the clerk spinner with all users behind a placeholder entry with rowId 0, and selects
	 * currentClerkId. A value of 0 selects the placeholder.
	 */
	private void fillClerkSpinner(long currentClerkId, View view) {

		ArrayList<UserEntity> userList = UserEntity.findAll();

		UserEntity allClerks = new UserEntity();
		allClerks.setUsername(getString(R.string.report_all_inparentheses));

		// fake id for all users
		allClerks.rowId = 0L;
		userList.add(0, allClerks);

		UserEntity currentClerk = allClerks;
		if (currentClerkId != 0L)
			currentClerk = UserEntity.findById(currentClerkId);

		ViewHelper.fillSpinnerFromList(view, R.id.clerkSpinner, getActivity(), userList,
				currentClerk);
	}

	/**
	 * Copies a registry record into the form. Null values become empty text, and the record's post
	 * field goes into the town field. For Slovenia the VAT checkbox follows whether a VAT prefix
	 * is present. For other countries it follows whether a VAT code is present.
	 */
	private void showPartnerDetails(CompanyRecord companyRecord) {
		ViewHelper.setTextById(getView(), R.id.name, Format.nvl(companyRecord.fullName, ""));
		ViewHelper.setTextById(getView(), R.id.countryCode, Format.nvl(companyRecord.vatCodePrefix, ""));
		ViewHelper.setTextById(getView(), R.id.vatCode, Format.nvl(companyRecord.vatCode, ""));
		ViewHelper.setTextById(getView(), R.id.street, Format.nvl(companyRecord.street, ""));
		ViewHelper.setTextById(getView(), R.id.streetNum, Format.nvl(companyRecord.houseNo, ""));
		ViewHelper.setTextById(getView(), R.id.zipCode, Format.nvl(companyRecord.postCode, ""));
		ViewHelper.setTextById(getView(), R.id.town, Format.nvl(companyRecord.post, ""));

		boolean hasVatNumber = false;

		if (AppSettings.getCountry() == app.enums.Country.SLOVENIA) {
			hasVatNumber = !Format.isEmpty(companyRecord.vatCodePrefix);
		} else {
			hasVatNumber = !Format.isEmpty(companyRecord.vatCode);
		}

		ViewHelper.setCheckedInView(getView(), R.id.partnerVatCheck, hasVatNumber);
	}

	/**
	 * The base class gets the result of the PARTNER permission check here, the same check
	 * onCreateView uses to disable the whole form.
	 */
	@Override
	protected boolean isNewEntity() {
		return SessionManager.hasPermission(Permission.PARTNER);
	}

	@Override
	protected String getEntityKey() {
		return "partner_id";
	}

	/**
	 * Writes the partner into the form. The stored OIB is split into a two-letter country prefix
	 * and the rest when its first two characters are in TaxValidator.COUNTRY_VAT_CODES. Any other
	 * OIB, including one of two characters or fewer, goes whole into the VAT field.
	 */
	@Override
	protected void bindView(final Partner partner, View view) {

		if (partner == null)
			return;

		ViewHelper.setTextById(view, R.id.name, partner.name);
		ViewHelper.setTextById(view, R.id.code, partner.code);
		ViewHelper.setTextById(view, R.id.fiscalNumber, partner.fiscalNumber);
		ViewHelper.setCheckedInView(view, R.id.isActive, partner.isActive);
		ViewHelper.setTextById(view, R.id.firstName, partner.firstName);
		ViewHelper.setTextById(view, R.id.lastName, partner.lastName);
		ViewHelper.setTextById(view, R.id.street, partner.street);
		ViewHelper.setTextById(view, R.id.streetNum, partner.streetNum);
		ViewHelper.setTextById(view, R.id.zipCode, partner.zipCode);
		ViewHelper.setTextById(view, R.id.town, partner.town);

		ViewHelper.setCheckedInView(view, R.id.partnerVatCheck, partner.isVat);

		Money partnerMargin = partner.margin;
		// The margin is stored as a fraction and shown as a percentage, so a stored 0.15 appears
		// as 15.
		ViewHelper.setNumberText(view, R.id.partnerMargin, partnerMargin == null ? null :
				partnerMargin.multiply(Money.ONE_HUNDRED));
		ViewHelper.setTextById(view, R.id.partnerEmail, partner.email);
		// The registry search button is offered only for partners that have not been saved yet.
		ViewHelper.setVisibilityById(view, R.id.partnerExistButton, partner.rowId != null ? View.GONE : View.VISIBLE);

		String oib = partner.oib;
		boolean hasOibCountryCode = oib != null && oib.length() > 2;

		if (hasOibCountryCode) {
			String oibCountryCodeFromPartner = partner.oib.substring(0, 2);

			boolean hasValidOibCountryCode = TaxValidator.COUNTRY_VAT_CODES.contains(oibCountryCodeFromPartner);

			if (hasValidOibCountryCode) {
				ViewHelper.setTextById(view, R.id.countryCode, oibCountryCodeFromPartner);

				String partnerOibAsPrefix = partner.oib;
				// For example, an OIB whose first two letters are a listed prefix, followed by
				// eleven digits, shows the prefix in the country field and the eleven digits,
				// trimmed, in the VAT field.
				ViewHelper.setTextById(view, R.id.vatCode, partnerOibAsPrefix.substring(2, partnerOibAsPrefix.length()).trim());
			} else {
				ViewHelper.setTextById(view, R.id.countryCode, null);
				ViewHelper.setTextById(view, R.id.vatCode, partner.oib);
			}
		} else {
			ViewHelper.setTextById(view, R.id.countryCode, null);
			ViewHelper.setTextById(view, R.id.vatCode, partner.oib);
		}

		long defaultClerkId = 0L;
		if (partner.rowId != null) {

			ClerkAssignment clerkAssignment = ClerkAssignment.findByPartnerId(partner.rowId);
			if (clerkAssignment != null)
				defaultClerkId = clerkAssignment.userId;
		}

		fillClerkSpinner(defaultClerkId, view);

		long defaultCountryId = 0L;
		if (partner.countryId != null)
			defaultCountryId = partner.countryId;

		fillCountrySpinner(defaultCountryId, view);

		UserEntity currentUser = SessionManager.getCurrentUser();

		// Every sensitive field is unmasked first, so binding the same view again leaves no mask
		// from an earlier binding on it.
		ViewHelper.unmaskText(view, R.id.code);
		ViewHelper.unmaskText(view, R.id.fiscalNumber);
		ViewHelper.unmaskText(view, R.id.firstName);
		ViewHelper.unmaskText(view, R.id.lastName);
		ViewHelper.unmaskText(view, R.id.street);
		ViewHelper.unmaskText(view, R.id.streetNum);
		ViewHelper.unmaskText(view, R.id.zipCode);
		ViewHelper.unmaskText(view, R.id.town);
		ViewHelper.unmaskText(view, R.id.partnerMargin);
		ViewHelper.unmaskText(view, R.id.partnerEmail);
		ViewHelper.unmaskText(view, R.id.countryCode);
		ViewHelper.unmaskText(view, R.id.vatCode);

		// The check reads the fragment's entity, not the partner argument. Users with the GDPR
		// flag see the data, and each such view is logged through PartnerDataLog.
		if (entity.rowId != null && !entity.hasNoOib()) {
			if (currentUser.isGdpr) {
				PartnerDataLog.logPartnerChange(currentUser, entity);
			} else {
				// users without GDPR access only see masked personal data
				ViewHelper.maskText(view, R.id.code);
				ViewHelper.maskText(view, R.id.fiscalNumber);
				ViewHelper.maskText(view, R.id.firstName);
				ViewHelper.maskText(view, R.id.lastName);
				ViewHelper.maskText(view, R.id.street);
				ViewHelper.maskText(view, R.id.streetNum);
				ViewHelper.maskText(view, R.id.zipCode);
				ViewHelper.maskText(view, R.id.town);
				ViewHelper.maskText(view, R.id.partnerMargin);
				ViewHelper.maskText(view, R.id.partnerEmail);
				ViewHelper.maskText(view, R.id.countryCode);
				ViewHelper.maskText(view, R.id.vatCode);
			}
		}
	}

	@Override
	protected void populateView(final Partner partner, View view) {

		if (partner == null)
			return;

		partner.name = ViewHelper.readText(view, R.id.name);
		partner.code = ViewHelper.readText(view, R.id.code);
		partner.fiscalNumber = ViewHelper.readText(view, R.id.fiscalNumber);
		partner.isActive = ViewHelper.isCheckedInView(view, R.id.isActive);
		partner.firstName = ViewHelper.readText(view, R.id.firstName);
		partner.lastName = ViewHelper.readText(view, R.id.lastName);
		partner.street = ViewHelper.readText(view, R.id.street);
		partner.streetNum = ViewHelper.readText(view, R.id.streetNum);
		partner.zipCode = ViewHelper.readText(view, R.id.zipCode);
		partner.town = ViewHelper.readText(view, R.id.town);

		partner.isVat = ViewHelper.isCheckedInView(view, R.id.partnerVatCheck);
		Money value = ViewHelper.readBigDecimal(view, R.id.partnerMargin);

		partner.margin = value == null ? null : value.dividePrecision(Money.ONE_HUNDRED);

		partner.email = ViewHelper.readText(view, R.id.partnerEmail);

		partner.countryId = ViewHelper.readSpinnerLong(view, R.id.countrySpinner, Country.class);
		if (partner.countryId == 0L)
			partner.countryId = null;

		String oib = null;

		if (ViewHelper.readText(view, R.id.countryCode) != null) {
			oib = ViewHelper.readText(view, R.id.countryCode) + ViewHelper.readText(view, R.id.vatCode);
		} else {
			oib = ViewHelper.readText(view, R.id.vatCode);
		}

		if (oib != null)
			oib = oib.toUpperCase();

		partner.oib = oib;
	}

	/**
	 * Brings the stored clerk assignment in line with the spinner. A clerk selection updates the
	 * existing assignment or creates one with a new uid, and the placeholder deletes any existing
	 * assignment. A new assignment takes entity.rowId, so the method needs the partner saved
	 * first.
	 */
	protected void saveClerkAssignment() {

		Long spinnerClerkId = ViewHelper.readSpinnerLong(getView(), R.id
				.clerkSpinner, UserEntity.class);

		if (spinnerClerkId != null && spinnerClerkId == 0L)
			spinnerClerkId = null;

		ClerkAssignment clerkAssignment = null;

		if (entity.rowId != null)
			clerkAssignment = ClerkAssignment.findByPartnerId(entity.rowId);

		if (spinnerClerkId != null) {
			// something is set (select and save an existing or create new)
			//
			boolean newClerkAssignment = clerkAssignment == null ? true : false;

			if (newClerkAssignment) {
				clerkAssignment = new ClerkAssignment();
				clerkAssignment.clerkUid = Format.getNewUid();
			}

			clerkAssignment.partnerId = entity.rowId;
			clerkAssignment.userId = spinnerClerkId;

			clerkAssignment.saveInTransaction();
		} else {
			// nothing selected, so clear it
			//
			if (clerkAssignment != null) {
				clerkAssignment.deleteInTransaction();
			}
		}
	}

	@Override
	protected boolean isSaveable() {

		String partnerOib;

		if (ViewHelper.readText(getView(), R.id.countryCode) != null) {
			partnerOib = ViewHelper.readText(getView(), R.id.countryCode) + ViewHelper.readText(getView(), R.id.vatCode);
		} else {
			partnerOib = ViewHelper.readText(getView(), R.id.vatCode);
		}

		if (partnerOib != null)
			partnerOib = partnerOib.toUpperCase();

		boolean validate = !Format.isEmpty(partnerOib);

		if (validate) {
			Long countryId = ViewHelper.readSpinnerLong(getView(), R.id.countrySpinner, Country.class);
			Country country = null;

			if (countryId != null) {
				country = Country.findById(countryId);
			}

			// Validation uses the selected country when there is one, and otherwise the app's
			// country. With neither, the OIB format is not checked.
			TaxValidator countryValidator = country == null ? (AppSettings.getCountry() == null ? null :
					new TaxValidator(AppSettings.getCountry().getCode(), false)) :
					new TaxValidator(country.countryCode2, false);
			// When true, both the format check and the duplicate check are skipped for this OIB.
			boolean skipOibCheck = false;

			if (countryId != 0L) {
				String countryCode = country.countryCode2;

				if (countryCode != null) {
					// compared by value with the 2-letter code (== on Strings and "MNE" were always false)
					boolean isMontenegroPartner = "ME".equalsIgnoreCase(countryCode);
					boolean isMontenegroApp = AppSettings.getCountry() == app.enums.Country.MONTENEGRO;

					// exception for non-Montenegrin partners in Montenegro
					if (!isMontenegroPartner && isMontenegroApp) {
						skipOibCheck = true;
					}
				}
			}

			if (!skipOibCheck && countryValidator != null && !countryValidator.validate(partnerOib)) {
				ViewHelper.showShortToastById(R.string.err_oib_invalid);
				return false;
			}

			// The duplicate lookup runs only while AppSettings.isUseUniqueOib() returns false.
			// Partners are compared by reference, so any found partner that is not this very
			// instance blocks the save.
			if (!skipOibCheck && !AppSettings.isUseUniqueOib()) {
				Partner existingPartner = Partner.findByOib(partnerOib);
				if (existingPartner != null &&
						existingPartner != entity) {
					ViewHelper.showShortToastById(R.string.err_oib_exists);
					return false;
				}
			}
		}

		if (TextUtils.isEmpty(ViewHelper.readText(getView(), R.id.name))) {
			ViewHelper.showShortToastById(R.string.err_partner_name_empty);
			return false;
		}

		if (ViewHelper.readText(getView(), R.id.name).length() > maxNameLength) {
			ViewHelper.showShortToastById(R.string.err_partner_name_length);
			return false;
		}

		if (!TextUtils.isEmpty(ViewHelper.readText(getView(), R.id.firstName))
				&& ViewHelper.readText(getView(), R.id.firstName).length() > maxNameLength) {
			ViewHelper.showShortToastById(R.string.err_first_name_length);
			return false;
		}

		if (!TextUtils.isEmpty(ViewHelper.readText(getView(), R.id.lastName))
				&& ViewHelper.readText(getView(), R.id.lastName).length() > maxNameLength) {
			ViewHelper.showShortToastById(R.string.err_last_name_length);
			return false;
		}

		if (!TextUtils.isEmpty(ViewHelper.readText(getView(), R.id.street))
				&& ViewHelper.readText(getView(), R.id.street).length() > maxAddressLength) {
			ViewHelper.showShortToastById(R.string.err_partner_address_length);
			return false;
		}

		if (!TextUtils.isEmpty(ViewHelper.readText(getView(), R.id.streetNum))
				&& ViewHelper.readText(getView(), R.id.streetNum).length() > maxPostalLength) {
			ViewHelper.showShortToastById(R.string.err_partner_postal_length);
			return false;
		}

		if (!TextUtils.isEmpty(ViewHelper.readText(getView(), R.id.zipCode))
				&& ViewHelper.readText(getView(), R.id.zipCode).length() > maxRegionLength) {
			ViewHelper.showShortToastById(R.string.err_partner_region_length);
			return false;
		}

		if (!TextUtils.isEmpty(ViewHelper.readText(getView(), R.id.partnerEmail))
				&& ViewHelper.readText(getView(), R.id.partnerEmail).length() > maxEmailLength) {
			ViewHelper.showShortToastById(R.string.err_partner_email_length);
			return false;
		}

		Double margin = ViewHelper.readDouble(getView(), R.id.partnerMargin);

		if (margin != null) {
			// The margin is entered as a percentage here; populateView divides it by 100 before
			// storing.
			if (margin > 100 || margin < 0) {
				ViewHelper.showShortToastById(R.string.err_partnermargin_invalid);
				return false;
			}
		}

		return true;
	}

	@Override
	protected boolean isValid() {

		if (entity == null) {
			Log.debug("PartnerDetailFragment", "no change");
			return false;
		}

		if (entity.rowId == null) {
			Log.debug("PartnerDetailFragment", "dirty new: " + entity);
			return true;
		}

		Partner changedPartner = new Partner();
		populateView(changedPartner, getView());
		changedPartner.rowId = entity.rowId;
		changedPartner.partnerUid = entity.partnerUid;
		boolean dirty = !entity.equals(changedPartner);
		Log.debug("PartnerDetailFragment", "dirty Partner:" + dirty + ": " + entity);

		if (!dirty && isClerkChanged())
			dirty = true;

		return dirty;
	}

	@Override
	protected SaveResult saveEntity() {

		SaveResult saveResult = super.saveEntity();

		if (isClerkChanged()) {
			saveClerkAssignment();
		}

		return saveResult;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (!entity.rightToForget) {
			super.onCreateOptionsMenu(menu, inflater);
		}

		if (!entity.rightToForget && !entity.hasNoOib() && SessionManager.getCurrentUser().isGdpr) {
			if (entity.rowId != null && entity.code != null) {
				menu.add(Menu.NONE, 10, 2, R.string.right_to_forget).
						setIcon(R.drawable.ic_delete).
						setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.debug("PartnerDetailFragment", "onCreateView");
		View view = inflater.inflate(R.layout.partner_view, container, false);

		if (savedInstanceState == null) {
			bindView(entity, view);
		} else {
			fillClerkSpinner(savedInstanceState.getLong("clerk_spinner", 0L), view);
			fillCountrySpinner(savedInstanceState.getLong("country_spinner", 0L), view);
		}

		ViewHelper.setVisibilityById(view, R.id.partnerExistButton, entity.rowId != null ? View.GONE : View.VISIBLE);

		if (!SessionManager.hasPermission(Permission.PARTNER)) {
			ViewHelper.setEnabledTree(view, false);
		}

		view.findViewById(R.id.partnerExistButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				checkRegistry();
			}
		});

		// A forgotten partner stays read-only: every field and both spinners are disabled, even
		// for users who hold the PARTNER permission.
		if (entity.rightToForget) {
			ViewHelper.setEnabledById(view, R.id.name, false);
			ViewHelper.setEnabledById(view, R.id.code, false);
			ViewHelper.setEnabledById(view, R.id.fiscalNumber, false);
			ViewHelper.setEnabledById(view, R.id.firstName, false);
			ViewHelper.setEnabledById(view, R.id.lastName, false);
			ViewHelper.setEnabledById(view, R.id.street, false);
			ViewHelper.setEnabledById(view, R.id.streetNum, false);
			ViewHelper.setEnabledById(view, R.id.zipCode, false);
			ViewHelper.setEnabledById(view, R.id.town, false);
			ViewHelper.setEnabledById(view, R.id.partnerMargin, false);
			ViewHelper.setEnabledById(view, R.id.partnerEmail, false);
			ViewHelper.setEnabledById(view, R.id.countryCode, false);
			ViewHelper.setEnabledById(view, R.id.vatCode, false);
			ViewHelper.setEnabledById(view, R.id.isActive, false);
			ViewHelper.setEnabledById(view, R.id.partnerVatCheck, false);
			ViewHelper.setEnabledById(view, R.id.clerkSpinner, false);
			ViewHelper.setEnabledById(view, R.id.countrySpinner, false);
		}

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case 10:
				ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(getString(R.string.dialog_title),
						getString(R.string.confirm_right_to_forget));
				dialog.setTargetFragment(this, 101);
				dialog.show(getFragmentManager(), "tag_right_to_forget");
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onResume() {

		super.onResume();

		DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("tag_progress");

		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		Long spinnerCountryId = ViewHelper.readSpinnerLong(getView(), R.id.countrySpinner, Country.class);
		Long spinnerClerkId = ViewHelper.readSpinnerLong(getView(), R.id.clerkSpinner, UserEntity.class);

		savedInstanceState.putLong("country_spinner",
				spinnerCountryId == null ? 0L : spinnerCountryId);
		savedInstanceState.putLong("clerk_spinner",
				spinnerClerkId == null ? 0L : spinnerClerkId);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState == null && getArguments() != null && getArguments().containsKey("search")) {
			checkRegistry();
		}
	}

	@Override
	public void onRequestStart() {
		DialogFragment dialog = ProgressDialogFragment.newInstance(null,
				getString(R.string.message_reading_from_registry), false);
		dialog.show(getFragmentManager(), "tag_progress");
	}

	@Override
	public void onError(final Exception ex) {
		// Called on the request's worker thread, so the message is shown on the UI thread.
		Activity activity = getActivity();
		if (ex != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewHelper.showLongMessage(ex.toString());
				}
			});
		}
	}

	@Override
	public void onFinish() {

		requestPending = false;

		if (getFragmentManager() != null) {
			DialogFragment progressDialog = (DialogFragment) getFragmentManager().findFragmentByTag("tag_progress");

			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}

	@Override
	public void onResult(String methodName, final Object responseObj) {

		if (responseObj != null && getFragmentManager() != null) {
			final CompanyRecordList companyRecordList = (CompanyRecordList) responseObj;

			if (companyRecordList.size() == 1) {
				showPartnerDetails(companyRecordList.get(0));
				requestPending = false;
			} else if (companyRecordList.size() > 1) {

				ArrayList<Object> partnerList = new ArrayList<Object>();

				for (int p = 0; p < companyRecordList.size(); p++)
					partnerList.add(companyRecordList.get(p));

				getStorageFragment().setPartners(partnerList);

				SingleChoiceDialogFragment dialog = SingleChoiceDialogFragment.newInstance(
						this.getActivity().getString(R.string.debtreg_dialog_partner_title),
						partnerList, partnerList.get(0));
				dialog.setTargetFragment(PartnerDetailFragment.this, 101);
				dialog.show(getFragmentManager(), "tag_partner_selection");
			}
		}
	}

	@Override
	public void onConfirm(DialogFragment dialog) {

		if ("tag_partner_selection".equals(dialog.getTag())) {
			requestPending = false;
			int selectedIndex = ((SingleChoiceDialogFragment) dialog).getSelectedIndex();

			ArrayList<Object> partnerList = getStorageFragment().getPartners();

			if (partnerList != null && partnerList.size() > selectedIndex) {
				CompanyRecord partner = (CompanyRecord) partnerList.get(selectedIndex);
				showPartnerDetails(partner);
			}
		} else if ("tag_right_to_forget".equals(dialog.getTag())) {
			reloadPartner(entity);
		}
	}

	@Override
	public void onOtherChosen(DialogFragment dialog) {

		if ("tag_partner_selection".equals(dialog.getTag()))
			requestPending = false;

	}

	@Override
	public void onCancelled(DialogFragment dialog) {

		if ("tag_partner_selection".equals(dialog.getTag()))
			requestPending = false;

	}

	/**
	 * Holds the registry matches under "tag_storage" between onResult and the choice made in the
	 * dialog, which refers to them only by index.
	 */
	public static class StorageFragment extends RetainedFragment {
		private ArrayList<Object> partners;

		public ArrayList<Object> getPartners() {
			return this.partners;
		}

		public void setPartners(ArrayList<Object> partners) {
			this.partners = partners;
		}
	}
}
