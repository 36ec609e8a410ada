/*
 * Backs the company unit form by binding the stored unit's fields to the view, tracking edits,
 * validating per country and saving in the background. setup must run first, since it stores the
 * root view, fragment and activity that later calls read; fillView then loads the unit. Each
 * tracked edit calls refreshMenu, which works out the report and deactivate actions from the
 * fiscal deadline, pending requests, isActive and hasUnsavedChanges. A menu action leads to
 * submit, which copies the stored unit, overlays the form's values and hands both to SaveTask,
 * whose completion shows a toast, refreshes the menu and dismisses the dialog.
 */
package ui.companyunit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import layout.LayoutRules;

import app.entity.CompanyUnit;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PremiseType;
import app.money.FiscalService;
import app.settings.AppSettings;
import app.util.ChangeNotifier;
import app.util.ViewUtils;
import app.validation.EditTextValidator;
import app.validation.ValidationResult;

import error.AppException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import task.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

public class CompanyUnitHelper {

	/**
	 * Holds the dialog from the latest submit; SaveTask.onPostExecute dismisses it if it is still
	 * showing.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Set by setup; validators, hasUnsavedChanges and submit read the form from it.
	 */
	private View rootView;

	/**
	 * Calls refreshMenu whenever a tracked field changes, so the actions follow edits as they are
	 * made.
	 */
	private ChangeNotifier changeTracker = new ChangeNotifier();

	/**
	 * Assigned from outside before refreshMenu runs; while it is null, refreshMenu does nothing.
	 */
	protected Menu menu;

	private ViewGroup container;
	/**
	 * Last tag passed to applyPremiseTag; the spinner listener replaces it with Imobile, Mobile,
	 * Stationary or Pos.
	 */
	private String premiseTypeTag = "Movable";

	private Fragment fragment;

	private Activity activity;

	/**
	 * Their order fixes spinner positions 0 to 3, which readFieldsFromView and fillView map to
	 * PREMISE_TYPE_A, B, C and null.
	 */
	private static final String[] PREMISE_TYPE_NAMES = new String[] {
			"premise_type_a", "premise_type_b", "premise_type_c", "premise_type_d" };

	// Whether the deactivation action can be offered for the current unit
	private boolean shouldOfferDeactivation() {
		// Never true for Montenegro; for example, an active unit with no pending requests and no
		// edits qualifies, but one edit hides the action.
		if (AppSettings.isFiscalWithinDeadline() 
				&& AppSettings.getCountry() != Country.MONTENEGRO) {
			CompanyUnit unit = AppSettings.getCompanyUnit();
			return unit != null
					&& !hasUnsavedChanges()
					&& !unit.hasPendingRequests
					&& unit.isActive;
		}
		return false;
	}

	/**
	 * These conditions are the exact complement of shouldOfferDeactivation, so outside Montenegro,
	 * with a stored unit and within the deadline, exactly one action is offered.
	 */
	private boolean shouldOfferTaxReport() {
		if (!AppSettings.isFiscalWithinDeadline()) {
			return false;
		}
		CompanyUnit unit = AppSettings.getCompanyUnit();
		return unit != null
				&& (hasUnsavedChanges()
						|| unit.hasPendingRequests
						|| !unit.isActive);
	}

	protected void refreshMenu() {
		if (menu == null) {
			return;
		}

		// Once the deadline check fails, every item in the menu is cleared, not just these two.
		if (!AppSettings.isFiscalWithinDeadline()) {
			menu.clear();
		} else {
			// Both actions are removed and then re-added from the current state, so repeated calls
			// never stack duplicates and stale actions disappear.
			if (menu.findItem(16) != null) {
				menu.removeItem(16);
			}

			if (menu.findItem(5) != null) {
				menu.removeItem(5);
			}

			if (shouldOfferTaxReport()) {
				if (menu.findItem(5) == null) {
					// Order 2 places it ahead of the deactivate action, which uses order 3.
					MenuItem menuReportToTax = menu.add(Menu.NONE,
							5, 2,
							R.string.menu_report_to_tax_office);
					menuReportToTax.setIcon(R.drawable.ic_send_grey);
					menuReportToTax.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
			}

			if (shouldOfferDeactivation() 
					&& menu.findItem(16) == null) {
				MenuItem menuDeactivate = menu.add(Menu.NONE,
						16, 3,
						R.string.menu_deactivate_from_tax_office);
				menuDeactivate.setIcon(R.drawable.ic_send_grey);
				menuDeactivate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
	}

	/**
	 * announce becomes submit's activate argument and reportToTax is forced to true; unlike
	 * saveIfValid, no validation runs first.
	 */
	protected void deactivate(boolean announce) {
		Log.debug("Config", "deactivate company unit");
		submit(announce, true);
	}

	protected boolean hasUnsavedChanges() {
		CompanyUnit unit = AppSettings.getCompanyUnit();
		if (unit == null) {
			return false;
		}
		// Copies the stored unit and overlays the form's values; id and companyUnitUid come from
		// the stored unit, so those two never cause a difference. With no stored unit, the result
		// is false.
		CompanyUnit viewUnit = new CompanyUnit(unit, true);
		readFieldsFromView(viewUnit, rootView);
		viewUnit.id = unit.id;
		viewUnit.companyUnitUid = unit.companyUnitUid;
		boolean result = !unit.equals(viewUnit);
		return result;
	}

	/**
	 * Carries one save from submit through the background thread to onPostExecute; error stays
	 * null on success.
	 */
	private class SaveRequest {
		CompanyUnit unit;
		CompanyUnit modifiedUnit;
		boolean activate;
		AppException error;
		boolean reportToTax;

	}

	private class SaveTask extends BackgroundTask<SaveRequest, Void, SaveRequest> {

		public SaveTask(Activity activity) {
			super(activity);
		}

		@Override
		protected SaveRequest doInBackground(SaveRequest... params) {
			// submit always passes exactly one request.
			SaveRequest request = params[0];
			try {
				// only fiscal devices outside Montenegro synchronize with the fiscal service
				boolean fursRegistration = AppSettings.isFiscalWithinDeadline() 
						&& AppSettings.getCountry() != Country.MONTENEGRO;
				// The fiscal service synchronises the stored and edited units; in Montenegro the
				// edits are copied, the unit is marked active and updated; elsewhere the edits are
				// copied and updated without isActive being set here.
				if (fursRegistration) {
					FiscalService service = new FiscalService();
					service.synchronizeUnit(request.unit, request.modifiedUnit, request.activate, request.reportToTax);
				}
				else if (AppSettings.getCountry() == Country.MONTENEGRO) {
					request.unit.copyFrom(request.modifiedUnit, false);
					CompanyUnit unit = request.unit;
					unit.isActive = true;
					unit.update();
				} else {
					// other devices than fiscal or Montenegro
					request.unit.copyFrom(request.modifiedUnit, false);
					request.unit.update();
				}
			} catch (AppException e) {
				Log.errorWithThrowable("Config", "Cannot handle company unit change", e);
				request.error = e;
			}

			return request;
		}

		@Override
		protected void onPostExecute(SaveRequest requests) {
			super.onPostExecute(requests);

			// With activate set, Montenegro shows the activated message and other countries the
			// second stored message; without it, the plain stored message is shown.
			if (requests.error == null) {
				if (requests.activate) {
					ViewUtils.showShortToast(AppSettings.getCountry() != Country.MONTENEGRO ? R.string.toast_location_stored2 : R.string.toast_location_activated);
				} else {
					ViewUtils.showShortToast(R.string.toast_location_stored);
				}
			} else {
				// The localized prefix is followed directly by the exception message.
				ViewUtils.showLongToastText(
						(AppSettings.getCountry() != Country.MONTENEGRO)
							? activity.getString(R.string.toast_location_store_error) + requests.error.getMessage()
							: activity.getString(R.string.toast_location_store_error2) + requests.error.getMessage());
			}
			// Recomputes the actions from the unit's state after the save.
			refreshMenu();

			try
			{
				// Only a dialog that is still showing is dismissed; any exception while dismissing
				// is swallowed, since the result is already reported.
				if(null!=progressDialog && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}catch(Exception e)
			{
				// failures while dismissing the dialog are ignored
			}
		}
	}

	private String translateEnum(String key) {
		Resources res = PantheonRAApplication.getContext().getResources();
		String packageName = PantheonRAApplication.getContext().getPackageName();
		// getIdentifier returns 0 when no resource named enum_ plus the key exists; the raw key,
		// such as premise_type_a, is then shown instead.
		int id = res.getIdentifier("enum_" + key, "string", packageName);
		return id != 0 ? res.getString(id) : key;
	}

	/**
	 * Croatia shows its own tag plus all four premise tags, Slovenia only its own, and Kosovo and
	 * Montenegro the Serbia and Imobile tags; each hides the other countries' tags, and any other
	 * country is left as applyLayout set it.
	 */
	private void applyCountryCategories(View root) {
		if (AppSettings.getCountry() == Country.CROATIA) {
			LayoutRules.getInstance().showOnly(container, "Croatia", "Stationary", "Mobile", "Pos", "Imobile");
			LayoutRules.getInstance().hideFor(container, "Slovenia");
			LayoutRules.getInstance().hideFor(container, "Serbia");
		} else if (AppSettings.getCountry() == Country.SLOVENIA) {
			LayoutRules.getInstance().showOnly(container, "Slovenia");
			LayoutRules.getInstance().hideFor(container, "Croatia");
			LayoutRules.getInstance().hideFor(container, "Serbia");
		} else if (AppSettings.isKosovo() || AppSettings.getCountry() == Country.MONTENEGRO) {
			LayoutRules.getInstance().showOnly(container, "Serbia", "Imobile");
			LayoutRules.getInstance().hideFor(container, "Croatia");
			LayoutRules.getInstance().hideFor(container, "Slovenia");
		}
	}

	private boolean validateCroatia() {
		String otherTypesOfUnitDesc = ViewUtils.readNonEmptyTextFromView(rootView, R.id.other_types_of_unit_desc);
		// An empty other-types description selects the address checks; any text there switches to
		// the reference, description and working-hours checks.
		if (TextUtils.isEmpty(otherTypesOfUnitDesc)) {
			return validateAddressFields();
		} else {
			return validateOtherTypeFields();
		}
	}

	private boolean validateAddressFields() {
		boolean valid = true;
		ArrayList<EditText> editTextsRequired = new ArrayList<>();
		editTextsRequired.add((EditText)rootView.findViewById(R.id.company_unit_ref));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.street));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.street_num));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.zip_code));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.town));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.region));

		// The loop does not stop at the first failure, so validateRequired runs on every field.
		for (EditText editText : editTextsRequired) {
			if (EditTextValidator.validateRequired(editText) != ValidationResult.OK) {
				valid = false;
			}
		}

		return valid;
	}

	private boolean validateOtherTypeFields() {
		boolean valid = true;
		ArrayList<EditText> editTextsRequired = new ArrayList<>();
		editTextsRequired.add((EditText)rootView.findViewById(R.id.company_unit_ref));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.other_types_of_unit_desc));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.working_hours));

		for (EditText editText : editTextsRequired) {
			if (EditTextValidator.validateRequired(editText) != ValidationResult.OK) {
				valid = false;
			}
		}

		return valid;
	}

	private boolean validateSlovenia() {
		Spinner spinnerType = (Spinner)activity.findViewById(R.id.spinnerPremiseType);
		int position = spinnerType.getSelectedItemPosition();
		// Position 3 is the entry that fillView selects for a null premise type; only it needs the
		// full address and building numbers, and the rest need just the reference.
		if (position == 3) {
			return validateSloveniaPremises();
		}  else {
			return validateMinimalFields();
		}
	}

	private boolean validateSloveniaPremises() {
		boolean valid = true;
		ArrayList<EditText> editTextsRequired = new ArrayList<>();
		ArrayList<EditText> editTextsNumeric = new ArrayList<>();
		editTextsRequired.add((EditText)rootView.findViewById(R.id.company_unit_ref));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.street));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.street_num));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.zip_code));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.town));
		editTextsRequired.add((EditText)rootView.findViewById(R.id.region));
		editTextsNumeric.add((EditText)rootView.findViewById(R.id.cadastralNumber));
		editTextsNumeric.add((EditText)rootView.findViewById(R.id.buildingNumber));
		editTextsNumeric.add((EditText)rootView.findViewById(R.id.buildingSectionNumber));

		for (EditText editText : editTextsRequired) {
			if (EditTextValidator.validateRequired(editText) != ValidationResult.OK) {
				valid = false;
			}
		}

		// The building numbers go through validateNumber, not validateRequired.
		for (EditText editText : editTextsNumeric) {
			if (EditTextValidator.validateNumber(editText) != ValidationResult.OK) {
				valid = false;
			}
		}

		return valid;
	}

	private boolean validateMinimalFields() {
		boolean valid = true;
		ArrayList<EditText> editTextsRequired = new ArrayList<>();
		editTextsRequired.add((EditText)rootView.findViewById(R.id.company_unit_ref));

		for (EditText editText : editTextsRequired) {
			if (EditTextValidator.validateRequired(editText) != ValidationResult.OK) {
				valid = false;
			}
		}

		return valid;
	}

	protected void readFieldsFromView(CompanyUnit unit, View root) {
		if (unit == null || root == null) {
			return;
		}
		// Each text field is copied into the unit; with a null unit or root, nothing changes.
		unit.companyUnitRef = ViewUtils.readNonEmptyTextFromView(root, R.id.company_unit_ref);
		unit.description = ViewUtils.readNonEmptyTextFromView(root, R.id.company_unit_description);
		unit.street = ViewUtils.readNonEmptyTextFromView(root, R.id.street);
		unit.streetNum = ViewUtils.readNonEmptyTextFromView(root, R.id.street_num);
		unit.zipCode = ViewUtils.readNonEmptyTextFromView(root, R.id.zip_code);
		unit.town = ViewUtils.readNonEmptyTextFromView(root, R.id.town);
		unit.region = ViewUtils.readNonEmptyTextFromView(root, R.id.region);
		unit.otherTypesOfUnitDesc = ViewUtils.readNonEmptyTextFromView(root, R.id.other_types_of_unit_desc);
		unit.workingHours = ViewUtils.readNonEmptyTextFromView(root, R.id.working_hours);
		unit.cadastralNumber = ViewUtils.readNonEmptyTextFromView(root, R.id.cadastralNumber);
		unit.buildingNumber = ViewUtils.readNonEmptyTextFromView(root, R.id.buildingNumber);
		unit.buildingSectionNumber = ViewUtils.readNonEmptyTextFromView(root, R.id.buildingSectionNumber);
		// The spinner is found through the activity, not root; with no spinner or no selection,
		// premiseType stays as it was. Positions 0 to 2 give types A to C and position 3 gives
		// null, the reverse of fillView.
		Spinner spinnerType = (Spinner)activity.findViewById(R.id.spinnerPremiseType);
		if (spinnerType != null && spinnerType.getSelectedItem() != null) {
			if (spinnerType.getSelectedItemPosition() == 0) {
				unit.premiseType = PremiseType.PREMISE_TYPE_A;
			}
			else if (spinnerType.getSelectedItemPosition() == 1) {
				unit.premiseType = PremiseType.PREMISE_TYPE_B;
			}
			else if (spinnerType.getSelectedItemPosition() == 2) {
				unit.premiseType = PremiseType.PREMISE_TYPE_C;
			}
			else if (spinnerType.getSelectedItemPosition() == 3) {
				unit.premiseType = null;
			}
		}
	}

	public void setup(Fragment fragment, View root) {
		rootView = root;
		this.fragment = fragment;
		// These three are stored first because everything below, and every later call, reads them.
		activity = fragment.x();

		// The unit reference is never tracked, and the description only in Montenegro, so editing
		// those alone does not refresh the menu.
		changeTracker.attachListeners((ViewGroup)rootView,
				R.id.street,
				R.id.street_num,
				R.id.zip_code,
				R.id.town,
				R.id.region,
				R.id.other_types_of_unit_desc,
				R.id.working_hours,
				R.id.cadastralNumber,
				R.id.buildingNumber,
				R.id.buildingSectionNumber,
				R.id.spinnerPremiseType
		);
		if (AppSettings.getCountry() == Country.MONTENEGRO) {
			changeTracker.attachListeners((ViewGroup)rootView,
					R.id.company_unit_description);
		}

		changeTracker.enable();
		changeTracker.setListener(new ChangeNotifier.ChangeListener() {
			@Override
			public void onChanged() {
				refreshMenu();
			}
		});

		Spinner spinnerType = (Spinner)rootView.findViewById(R.id.spinnerPremiseType);
		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long pos) {
				// Position 0 gives Mobile, 1 Stationary, 2 Pos and 3 Imobile; any other position
				// keeps the previous tag. container is read when the listener fires and is
				// assigned just below.
				if (position == 3) {
					premiseTypeTag = "Imobile";
				}
				else if (position == 0) {
					premiseTypeTag = "Mobile";
				}
				else if (position == 1) {
					premiseTypeTag = "Stationary";
				}
				else if (position == 2) {
					premiseTypeTag = "Pos";
				}
				LayoutRules.getInstance().applyPremiseTag(container, premiseTypeTag);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The base layout goes first so that the country show and hide calls take effect last.
		container = (ViewGroup)rootView.findViewById(R.id.container);
		LayoutRules.getInstance().applyLayout(container);
		applyCountryCategories(rootView);

		// When no report is offered, the header shows the register title and the premise type is
		// locked.
		if (!shouldOfferTaxReport()) {
			ViewUtils.setViewText(rootView, R.id.header_title, fragment.k0(R.string.label_company_unit_title_register));
			ViewUtils.setEnabledById(rootView, R.id.spinnerPremiseType, false);
		}
	}

	public void save() {
		saveIfValid(true);
	}

	protected void saveIfValid(boolean report) {
		// Invalid input stops here, before any dialog or task starts; report becomes submit's
		// activate flag and reportToTax stays false.
		if (!isValid()) {
			return;
		}

		Log.debug("Config", "save company unit");
		submit(report, false);
	}

	// Stores the edited unit in the background while a progress dialog is shown
	protected void submit(boolean activate, boolean reportToTax) {
		SaveRequest request = new SaveRequest();
		request.reportToTax = reportToTax;
		request.activate = activate;
		request.unit = AppSettings.getCompanyUnit();
		// Without a stored unit, nothing is submitted and no dialog appears.
		if (request.unit == null) {
			return;
		}
		// The edits go onto a copy, so request.unit stays as stored until the background task
		// applies them.
		request.modifiedUnit = new CompanyUnit(request.unit, false);
		readFieldsFromView(request.modifiedUnit, rootView);
		SaveTask task = new SaveTask(activity);

		// The dialog is shown before execute so it covers the whole background save.
		progressDialog = ProgressDialog.show(activity, fragment.k0(R.string.label_please_wait),
				fragment.k0(R.string.label_furs_registration_in_progress), true);
		task.execute(request);
	}

	public boolean isValid() {
		if (AppSettings.getCountry() == Country.SLOVENIA) {
			return validateSlovenia();
		} else if (AppSettings.getCountry() == Country.CROATIA) {
			return validateCroatia();
		}
		return true;
	}

	public void fillView(CompanyUnit unit, View root) {
		if (unit == null || root == null) {
			return;
		}
		ViewUtils.setViewText(root, R.id.company_unit_ref, unit.companyUnitRef);
		// Once a reference is stored, its field is disabled so it cannot be edited.
		if (unit.companyUnitRef != null) {
			root.findViewById(R.id.company_unit_ref).setEnabled(false);
		}
		ViewUtils.setViewText(root, R.id.company_unit_description, unit.description);
		ViewUtils.setViewText(root, R.id.street, unit.street);
		ViewUtils.setViewText(root, R.id.street_num, unit.streetNum);
		ViewUtils.setViewText(root, R.id.zip_code, unit.zipCode);
		ViewUtils.setViewText(root, R.id.town, unit.town);
		ViewUtils.setViewText(root, R.id.region, unit.region);
		ViewUtils.setViewText(root, R.id.other_types_of_unit_desc, unit.otherTypesOfUnitDesc);
		ViewUtils.setViewText(root, R.id.working_hours, unit.workingHours);
		ViewUtils.setViewText(root, R.id.cadastralNumber, unit.cadastralNumber);
		ViewUtils.setViewText(root, R.id.buildingNumber, unit.buildingNumber);
		ViewUtils.setViewText(root, R.id.buildingSectionNumber, unit.buildingSectionNumber);
		Spinner spinnerType = (Spinner)root.findViewById(R.id.spinnerPremiseType);
		// The options are built in PREMISE_TYPE_NAMES order so that positions match
		// readFieldsFromView and the spinner listener.
		List<String> premiseTypeOptions = new ArrayList<>();
		for (String key : PREMISE_TYPE_NAMES) {
			premiseTypeOptions.add(translateEnum(key));
		}
		ArrayAdapter<String> dataAdapterType = new ArrayAdapter<>(
				root.getContext(),
				android.R.layout.simple_spinner_item,
				premiseTypeOptions
		);
		dataAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(dataAdapterType);
		PremiseType premiseType = unit.premiseType;
		// A null premise type selects position 3; PREMISE_TYPE_B, for example, selects position 1.
		if (premiseType != null) {
			if (premiseType == PremiseType.PREMISE_TYPE_A) {
				spinnerType.setSelection(0);
			} else if (premiseType == PremiseType.PREMISE_TYPE_B) {
				spinnerType.setSelection(1);
			} else if (premiseType == PremiseType.PREMISE_TYPE_C) {
				spinnerType.setSelection(2);
			}
		} else {
			spinnerType.setSelection(3);
		}

		// Repeats the header and spinner lock from setup after the spinner is repopulated; it uses
		// rootView and fragment, so setup must have run first.
		if (!shouldOfferTaxReport()) {
			TextView tvHeader = (TextView) rootView.findViewById(R.id.header_title);
			if (tvHeader != null) {
				ViewUtils.setViewText(rootView, R.id.header_title, fragment.k0(R.string.label_company_unit_title_register));
			}
			ViewUtils.setEnabledById(rootView, R.id.spinnerPremiseType, false);
		}
	}
}
