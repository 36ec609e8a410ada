/*
 * Lets the user edit the company unit stored in AppSettings, and report it to or deactivate it
 * with the tax office. render wires a change watcher, the premise-type spinner and the
 * country-specific sections. writeToView fills the form and readFromView copies it back into a
 * CompanyUnit. Comparing a copy filled from the form with the stored unit gives the dirty state.
 * That state drives needFiskalization and canDeactivate, which in turn decide the menu items and
 * the header. Saving validates per country, then runs SaveTask off the UI thread and refreshes the
 * menu, header and progress dialog when it finishes. render must run first, because later calls
 * rely on the activity and view fields it sets.
 */
package eu.ralsaren.pantheonra.view.config.companyunit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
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

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.PremiseType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ViewChangeMultiWatcher;
import eu.ralsaren.pantheonra.util.ViewUtil;
import task.BackgroundTask;
import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;
import eu.ralsaren.pantheonra.util.validation.EditTextValidationHelper;
import eu.ralsaren.pantheonra.util.validation.ValidationResult;
import eu.ralsaren.pantheonra.view.IfragmentController;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment and view passed to render replace the ones given to the constructor.
 */
public class CompanyUnitFragmentController implements IfragmentController {
	
	private Fragment fragment;
	private View view;
	private Activity activity;
	private ViewGroup stateContainer;
	/**
	 * Spinner positions, each mapped to a state tag in the selection listener; position 3 also
	 * stands for a null premise_type in writeToView and readFromView.
	 */
	private static final int STATE_MOBILE = 0;
	private static final int STATE_STATIONARY = 1;
	private static final int STATE_POS = 2;
	private static final int STATE_IMOBILE = 3;

	/**
	 * Keys for the spinner labels, in position order 0 to 3; getString turns each into a localized
	 * label, so this order must match the position constants and the premise-type mapping.
	 */
	private static final String[] spinnerValues = new String[] { "premise_type_a", "premise_type_b", "premise_type_c", "premise_type_d" };
	/**
	 * adjustMenu does nothing while this is null.
	 */
	protected Menu mMenu;
	/**
	 * Shown by save(boolean, boolean) before the task starts and dismissed in
	 * SaveTask.onPostExecute.
	 */
	public ProgressDialog  fursProgressDialog;

	private boolean isDeactivated;

	public CompanyUnitFragmentController(Fragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Reports edits to the watched views so the menu can follow the dirty state.
	 */
	private ViewChangeMultiWatcher viewChangeWatcher = new ViewChangeMultiWatcher();
	private String substateId = "";
	/**
	 * Replaced by one of the four state tags each time the spinner reports a selection.
	 */
	private String stateId = "Movable";
	
	@Override
	public void render(Fragment frag, View view) {
		this.view = view;
		this.fragment = frag;
		this.activity = fragment.getActivity();

		// company_unit_ref is not in this list, so editing it alone does not trigger adjustMenu.
		viewChangeWatcher.watch((ViewGroup) this.view, R.id.street, R.id.street_num, R.id.zip_code, R.id.town, R.id.region,
								R.id.other_types_of_unit_desc, R.id.working_hours,
								R.id.cadastralNumber, R.id.buildingNumber, R.id.buildingSectionNumber,
								R.id.spinnerPremiseType);

		// The description field is also watched only for Montenegro.
		if (AppSettings.getCountry() == Country.MONTENEGRO) {
			viewChangeWatcher.watch((ViewGroup) this.view, R.id.company_unit_description);
		}

		viewChangeWatcher.startWatching();
		// Every reported change rebuilds the menu, because any edit can change what
		// needFiskalization and canDeactivate return.
		viewChangeWatcher.setWatcher(new ViewChangeMultiWatcher.IWatcher() {
			@Override
			public void onChange() {
				adjustMenu();
			}			
		});
		
		Spinner spinner = (Spinner) this.view.findViewById(R.id.spinnerPremiseType);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Positions above 3 leave stateId unchanged; the container is then switched to
				// that tag, and the header and menu are refreshed.
				if (position == STATE_IMOBILE) {
					stateId = "Imobile";
				} else if (position == STATE_MOBILE) {
					stateId = "Mobile";
				} else if (position == STATE_STATIONARY) {
					stateId = "Stationary";
				} else if (position == STATE_POS) {
					stateId = "Pos";
				}

				TagStateMachine.getInstance().switchToState(stateContainer,stateId);
				refreshAfterSpinnerChange();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		// All tagged sections are hidden first; setViewByCountry then shows only the ones for the
		// configured country.
		stateContainer = (ViewGroup) this.view.findViewById(R.id.container);
		TagStateMachine.getInstance().hideAll(stateContainer);
		setViewByCountry(this.view);

		// When no tax-office step is pending, the header shows the register title, and the
		// premise-type spinner stays enabled only for Slovenia.
		if (!needFiskalization()) {
			ViewUtil.setText(this.view, R.id.header_title, fragment.getString(R.string.label_company_unit_title_register));
			ViewUtil.setEnabled(this.view, R.id.spinnerPremiseType, (AppSettings.getCountry() == Country.SLOVENIA?true:false));
		}
	}

	/**
	 * Looks up a string resource named "enum_" plus the key; for example "premise_type_a" is
	 * looked up as "enum_premise_type_a". When no such resource exists the id is 0, and the raw
	 * key is returned as the label.
	 */
	private String getString(String name) {
		Resources res = PantheonRAApplication.getContext().getResources();
		int resId = res.getIdentifier("enum_" + name, "string", PantheonRAApplication.getContext().getPackageName());
		if (resId!=0) return res.getString(resId);
		return name;
	}

	/**
	 * Croatia shows its own tag plus all four premise states; Kosovo and Montenegro share the
	 * Serbia tag plus Imobile. Any other country matches no branch, so everything stays hidden
	 * from the earlier hideAll.
	 */
	private void setViewByCountry(View rootView){
		if(AppSettings.getCountry() == Country.CROATIA){
			TagStateMachine.getInstance().show(stateContainer,"Croatia", "Stationary", "Mobile", "Pos", "Imobile");
			TagStateMachine.getInstance().hide(stateContainer,"Slovenia");
			TagStateMachine.getInstance().hide(stateContainer,"Serbia");
		}else if(AppSettings.getCountry() == Country.SLOVENIA){
			TagStateMachine.getInstance().show(stateContainer,"Slovenia");
			TagStateMachine.getInstance().hide(stateContainer,"Croatia");
			TagStateMachine.getInstance().hide(stateContainer,"Serbia");
		}else if(AppSettings.isKosovo() || AppSettings.getCountry() == Country.MONTENEGRO){
			TagStateMachine.getInstance().show(stateContainer,"Serbia", "Imobile");
			TagStateMachine.getInstance().hide(stateContainer,"Croatia");
			TagStateMachine.getInstance().hide(stateContainer,"Slovenia");
		}
	}
	
	/**
	 * With fiscal support off, the whole menu is cleared. Otherwise items 16 and 5 are first
	 * removed so that re-adding them cannot create duplicates. Item 5 (report) is then added when
	 * needFiskalization is true, and item 16 (deactivate) when canDeactivate is true. With fiscal
	 * support on, the two conditions are exact opposites (except in Montenegro, where deactivation
	 * is never offered), so at most one of the two items appears.
	 */
	protected void adjustMenu(){
		
		if (mMenu==null)
			return;
		
		if (!AppSettings.isFiscalAvailable()) {
			mMenu.clear();
		} else {

			if (mMenu.findItem(16)!=null)
				mMenu.removeItem(16);
			
			if (mMenu.findItem(5)!=null)
				mMenu.removeItem(5);
			
			if (needFiskalization() && mMenu.findItem(5)==null) {	    		

				mMenu.add(0, 5, 2, R.string.menu_report_to_tax_office)
				.setIcon(R.drawable.ic_send_grey)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}		
			
			if (canDeactivate() && mMenu.findItem(16)==null) {
				
				mMenu.add(0, 16, 3, R.string.menu_deactivate_from_tax_office)
						.setIcon(R.drawable.ic_send_grey)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
	}

	/**
	 * Saves with reporting to the tax office requested and without closing.
	 */
	public void save() {
		save(true);
	}
	
	protected void save(boolean reportChangeToFiskal) {
		
		// If validation fails, nothing is saved and no dialog is shown.
		if (!validate())
			return;

		Log.debug("Config", "save company unit");
		
		save(reportChangeToFiskal, false);
		
	}
	
	/**
	 * Carries the inputs to the background thread and the outcome back: companyUnit is the stored
	 * unit, newData is the edited copy, and error is set when a PantheonError is caught.
	 */
	private class SaveBag {
		boolean reportChangeToFiskal;
		boolean close;
		CompanyUnit companyUnit;
		CompanyUnit newData;
		PantheonError error;
	}
	
	private class SaveTask extends BackgroundTask<SaveBag, Void, SaveBag>{

		public SaveTask(Activity activity) {
			super(activity);
		}

		@Override
		protected SaveBag doInBackground(SaveBag... params) {
			SaveBag bag = params[0];
			try {

				if (AppSettings.isFiscalAvailable() && AppSettings.getCountry() != Country.MONTENEGRO)
					(new Fiskal()).handleCompanyUnitChangeAndCommit(bag.companyUnit, bag.newData, bag.reportChangeToFiskal, bag.close);
				else {

					if (AppSettings.getCountry() == Country.MONTENEGRO) {
						bag.companyUnit.copyFrom(bag.newData, false);
						bag.companyUnit.is_active = true;
						bag.companyUnit.saveAndCommit();
					} else {
						bag.companyUnit.copyFrom(bag.newData, false);
						bag.companyUnit.saveAndCommit();
					}
				}
			} catch (PantheonError e) {
				Log.errorWithThrowable("Config", "Cannot handle company unit change", e);
				bag.error = e;
			}
			
			return bag;
		}
		
		@Override
		protected void onPostExecute(SaveBag bag) {
			super.onPostExecute(bag);

			// Toast choice: on success with reporting, a "stored" text, or an "activated" text for
			// Montenegro; on success without reporting, a plain "stored" text; on failure, a
			// country-specific prefix followed by the error message.
			if(bag.error == null){
				if (bag.reportChangeToFiskal) {
					ViewUtil.toast(AppSettings.getCountry() != Country.MONTENEGRO ? R.string.toast_location_stored2 : R.string.toast_location_activated);
				}else{
					ViewUtil.toast(R.string.toast_location_stored);
				}
			}else {
				ViewUtil.toastErrorLong(((Country.MONTENEGRO!=AppSettings.getCountry()) ? CompanyUnitFragmentController.this.activity.getString(R.string.toast_location_store_error)  : CompanyUnitFragmentController.this.activity.getString(R.string.toast_location_store_error2)) + bag.error.getMessage());
			}

			// The save can change is_active and the pending state, so the menu and header are
			// recomputed from the new stored unit.
			adjustMenu();
			refreshHeaderText();
			// Any exception thrown while dismissing the progress dialog is swallowed.
			try {
				if (fursProgressDialog!=null && fursProgressDialog.isShowing()) {
					fursProgressDialog.dismiss();
				}
			} catch (Exception e) {};
		}
	}

	protected void save(boolean reportChangeToFiskal, boolean close) {

		SaveBag bag = new SaveBag();
		bag.close = close;
		bag.reportChangeToFiskal = reportChangeToFiskal;

		// Returns silently when no company unit is stored, before any dialog is shown.
		bag.companyUnit = AppSettings.getCompanyUnit();
		if (bag.companyUnit==null)
			return;

		// The edited copy starts from the stored unit, and the form fields then overwrite it; the
		// stored unit itself changes only in SaveTask.
		bag.newData = new CompanyUnit(bag.companyUnit, false);
		readFromView(bag.newData, view);

		SaveTask task = new SaveTask(activity);
		fursProgressDialog = ProgressDialog.show(activity, fragment.getString(R.string.label_please_wait),
				fragment.getString(R.string.label_furs_registration_in_progress), true);
		task.execute(bag);
	}

	/**
	 * Always goes through the confirmation dialog; the actual save happens in its Yes handler.
	 */
	protected void deactivate(boolean reportChangeToFiskal) {
		Log.debug("Config", "deactivate company unit");

		showDialogForDeactivatingBusiness();
	}

	private void showMessageForDeactivatedBusiness() {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setMessage(R.string.prompt_for_deactivated_business);
		builder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showDialogForDeactivatingBusiness() {
		AppSettings.getCompanyUnit();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(fragment.getString(R.string.menu_deactivate));
		builder.setMessage(fragment.getString(R.string.question_for_deactivate_business));

		// Only Yes saves with close set to true, sets isDeactivated and shows the follow-up
		// message.
		builder.setPositiveButton(fragment.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// This calls the two-flag overload directly, so deactivation skips validate(). The
				// follow-up message appears as soon as the task starts, not after it finishes.
				save(true, true);
				isDeactivated = true;
				showMessageForDeactivatedBusiness();
			}
		});

		builder.setNegativeButton(fragment.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				isDeactivated = false;
			}
		});

		AlertDialog dialog = builder.create();
		// Buttons are only available after the dialog is shown, so their text colour is set in the
		// show listener.
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
			}
		});
		dialog.show();
	}

	/**
	 * Does nothing when either argument is null.
	 */
	public void writeToView(CompanyUnit companyUnit, View view) {
		if (companyUnit==null || view==null)
			return;
		
		ViewUtil.setText(view, R.id.company_unit_ref, companyUnit.company_unit_ref);


		// Once a unit has a reference, the reference field is disabled so it cannot be edited.
		if (companyUnit.company_unit_ref != null) {
			view.findViewById(R.id.company_unit_ref).setEnabled(false);
		}
		ViewUtil.setText(view, R.id.company_unit_description, companyUnit.description);
		ViewUtil.setText(view, R.id.street, companyUnit.street);
		ViewUtil.setText(view, R.id.street_num, companyUnit.street_num);
		ViewUtil.setText(view, R.id.zip_code, companyUnit.zip_code);
		ViewUtil.setText(view, R.id.town, companyUnit.town);
		ViewUtil.setText(view, R.id.region, companyUnit.region);
		ViewUtil.setText(view, R.id.other_types_of_unit_desc, companyUnit.other_types_of_unit_desc);
		ViewUtil.setText(view, R.id.working_hours, companyUnit.working_hours);
		ViewUtil.setText(view, R.id.cadastralNumber, companyUnit.cadastral_number);
		ViewUtil.setText(view, R.id.buildingNumber, companyUnit.building_number);
		ViewUtil.setText(view, R.id.buildingSectionNumber, companyUnit.building_section_number);
		// The adapter and its localized labels are rebuilt on every call.
		Spinner spin = (Spinner) view.findViewById(R.id.spinnerPremiseType);
		List<String> localizedSpinnerValues = new ArrayList<>();
		for (String s:spinnerValues){
			localizedSpinnerValues.add(getString(s));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<> (view.getContext(),
				android.R.layout.simple_spinner_item, localizedSpinnerValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);

		// Maps A, B and C to positions 0, 1 and 2, and null to 3; any other non-null type sets no
		// selection here.
		if(companyUnit.premise_type!=null){

			if(companyUnit.premise_type == PremiseType.PREMISE_TYPE_A){
				spin.setSelection(0);
			}else if(companyUnit.premise_type == PremiseType.PREMISE_TYPE_B){
				spin.setSelection(1);
			}else if(companyUnit.premise_type == PremiseType.PREMISE_TYPE_C){
				spin.setSelection(2);
			}
		}else{
			spin.setSelection(3);
		}


		// The header and spinner updates use this.view from render, not the view parameter.
		if (!needFiskalization()) {

			TextView header = (TextView)this.view.findViewById(R.id.header_title);
			if (header!=null)
				ViewUtil.setText(this.view, R.id.header_title, fragment.getString(R.string.label_company_unit_title_register));

			ViewUtil.setEnabled(this.view, R.id.spinnerPremiseType, (AppSettings.getCountry() == Country.SLOVENIA?true:false));
		}
	}

	/**
	 * Returns early when the fragment is detached or the view is not set, since SaveTask calls
	 * this after background work. Example: a stored unit that is inactive gives the
	 * enum_company_unit title; an active, unchanged unit with no pending request gives the
	 * register title.
	 */
	public void refreshHeaderText() {

		if (fragment==null || !fragment.isAdded() || view==null)
			return;

		TextView header = (TextView)view.findViewById(R.id.header_title);
		if (header==null)
			return;
		
		int textResId;
		if (needFiskalization())
			textResId = R.string.enum_company_unit;
		else
			textResId = R.string.label_company_unit_title_register;
		
		ViewUtil.setText(view, R.id.header_title, fragment.getString(textResId));
		ViewUtil.setEnabled(this.view, R.id.spinnerPremiseType, (AppSettings.getCountry() == Country.SLOVENIA?true:false));
	}

	/**
	 * Text fields are copied from the given view, but the spinner is found through the activity.
	 */
	protected void readFromView(CompanyUnit companyUnit, View view) {
		
		if (companyUnit==null || view==null)
			return;

		companyUnit.company_unit_ref = ViewUtil.getText(view, R.id.company_unit_ref);
		companyUnit.description = ViewUtil.getText(view, R.id.company_unit_description);
		companyUnit.street = ViewUtil.getText(view, R.id.street);
		companyUnit.street_num = ViewUtil.getText(view, R.id.street_num);
		companyUnit.zip_code = ViewUtil.getText(view, R.id.zip_code);
		companyUnit.town = ViewUtil.getText(view, R.id.town);
		companyUnit.region = ViewUtil.getText(view, R.id.region);
		companyUnit.other_types_of_unit_desc = ViewUtil.getText(view, R.id.other_types_of_unit_desc);
		companyUnit.working_hours = ViewUtil.getText(view, R.id.working_hours);
		companyUnit.cadastral_number = ViewUtil.getText(view, R.id.cadastralNumber);
		companyUnit.building_number = ViewUtil.getText(view, R.id.buildingNumber);
		companyUnit.building_section_number = ViewUtil.getText(view, R.id.buildingSectionNumber);
		Spinner spin = (Spinner) (activity.findViewById(R.id.spinnerPremiseType));

		// Reverses the mapping in writeToView. If the spinner is missing or nothing is selected,
		// premise_type keeps the value copied from the source unit.
		if(spin!=null && spin.getSelectedItem()!=null){
			if(spin.getSelectedItemPosition() == 0){
				companyUnit.premise_type = PremiseType.PREMISE_TYPE_A;
			}else if(spin.getSelectedItemPosition() == 1){
				companyUnit.premise_type = PremiseType.PREMISE_TYPE_B;
			}else if(spin.getSelectedItemPosition() == 2){
				companyUnit.premise_type = PremiseType.PREMISE_TYPE_C;
			}else if(spin.getSelectedItemPosition() == 3){
				companyUnit.premise_type = null;
			}
		}
	}

	/**
	 * return true if the form has unsaved data
	 * @return 
	 */
	protected boolean isDirty() {
		
		CompanyUnit old = AppSettings.getCompanyUnit();
		if (old==null)
			return false;
		
		// The stored unit is copied and then overwritten from the form; id and company_unit_uid
		// are put back from the stored unit, so these two fields cannot make the comparison
		// differ.
		CompanyUnit cur = new CompanyUnit(old, true);
		readFromView(cur, view);
		cur.id = old.id;
		cur.company_unit_uid = old.company_unit_uid;
		
		return !(old.equals(cur));
	}
	
	/**
	 * Example: fiscal support on and a stored unit that is active with no pending request gives
	 * false; editing the street in the form makes isDirty, and therefore this method, return true.
	 * It reads the live form on every call.
	 */
	private boolean needFiskalization() {
		
		if (!AppSettings.isFiscalAvailable())
			return false;
		
		CompanyUnit old = AppSettings.getCompanyUnit();
		if (old==null)
			return false;
		
		// changed data or business premise not yet active in tax office
		return isDirty() || old.has_pending_requests || !old.is_active;
	}

	/**
	 * Requires an unchanged form and an active unit with nothing pending, which is the negation of
	 * needFiskalization's condition; it is never true for Montenegro.
	 */
	private boolean canDeactivate() {
		if (!AppSettings.isFiscalAvailable() || AppSettings.getCountry() == Country.MONTENEGRO)
			return false;

		CompanyUnit old = AppSettings.getCompanyUnit();
		if (old==null)
			return false;

		// unchanged data and business premise active in tax office
		return !isDirty() && !old.has_pending_requests && old.is_active;
	}

	/**
	 * Only Slovenia and Croatia have rules; every other country passes.
	 */
	public boolean validate() {
		if(AppSettings.getCountry()== Country.SLOVENIA){
			return validateSI();
		}else if(AppSettings.getCountry()== Country.CROATIA){
			return validateHR();
		}
		return true;
	}

	/**
	 * Position 3, the same position that maps to a null premise type, requires the full address
	 * and numerical land-register fields; every other position needs only the reference.
	 */
	private boolean validateSI() {
		Spinner spin = (Spinner) (activity.findViewById(R.id.spinnerPremiseType));
		if(spin.getSelectedItemPosition() == 3){
			return validateSIImobile();
		}else{
			return validateSIMobile();
		}
	}

	/**
	 * An empty "other types" description is treated as a fixed premise that needs an address;
	 * otherwise the reference, the description and the working hours are required.
	 */
	private boolean validateHR() {
		String otherType = ViewUtil.getText(view, R.id.other_types_of_unit_desc);

		if(TextUtils.isEmpty(otherType)){
			return validateHRImobile();
		}else{
			return validateHRMobile();
		}
	}

	private boolean validateHRImobile() {
		boolean isOK = true;

		ArrayList<EditText> editTexts = new ArrayList<>();
		editTexts.add((EditText) view.findViewById(R.id.company_unit_ref));
		editTexts.add((EditText) view.findViewById(R.id.street));
		editTexts.add((EditText) view.findViewById(R.id.street_num));
		editTexts.add((EditText) view.findViewById(R.id.zip_code));
		editTexts.add((EditText) view.findViewById(R.id.town));
		editTexts.add((EditText) view.findViewById(R.id.region));

		// Every field goes to the helper even after one fails, so all invalid fields are checked
		// instead of only the first one.
		for (EditText editText2:editTexts){
			if (EditTextValidationHelper.validate(editText2)!= ValidationResult.OK)
				isOK = false;
		}

		return isOK;
	}

	private boolean validateHRMobile() {
		boolean isOK = true;

		ArrayList<EditText> editTexts = new ArrayList<>();
		editTexts.add((EditText) view.findViewById(R.id.company_unit_ref));
		editTexts.add((EditText) view.findViewById(R.id.other_types_of_unit_desc));
		editTexts.add((EditText) view.findViewById(R.id.working_hours));

		for (EditText editText2:editTexts){
			if (EditTextValidationHelper.validate(editText2)!= ValidationResult.OK)
				isOK = false;
		}
		return isOK;
	}

	private boolean validateSIImobile() {
		boolean isOK = true;

		ArrayList<EditText> editTexts = new ArrayList<>();
		ArrayList<EditText> numericalEditTexts = new ArrayList<>();
		editTexts.add((EditText) view.findViewById(R.id.company_unit_ref));
		editTexts.add((EditText) view.findViewById(R.id.street));
		editTexts.add((EditText) view.findViewById(R.id.street_num));
		editTexts.add((EditText) view.findViewById(R.id.zip_code));
		editTexts.add((EditText) view.findViewById(R.id.town));
		editTexts.add((EditText) view.findViewById(R.id.region));
		numericalEditTexts.add((EditText) view.findViewById(R.id.cadastralNumber));
		numericalEditTexts.add((EditText) view.findViewById(R.id.buildingNumber));
		numericalEditTexts.add((EditText) view.findViewById(R.id.buildingSectionNumber));


		for (EditText editText:editTexts){
			if (EditTextValidationHelper.validate(editText)!= ValidationResult.OK)
				isOK = false;
		}
		// These three fields go through the numerical validation instead of the plain one.
		for (EditText editText:numericalEditTexts){
			if (EditTextValidationHelper.validateNumerical(editText)!= ValidationResult.OK)
				isOK = false;
		}
		return isOK;
	}

	private boolean validateSIMobile() {
		boolean isOK = true;

		ArrayList<EditText> editTexts = new ArrayList<>();
		editTexts.add((EditText) view.findViewById(R.id.company_unit_ref));

		for (EditText editText:editTexts){
			if (EditTextValidationHelper.validate(editText)!= ValidationResult.OK)
				isOK = false;
		}
		return isOK;
	}

	public void refreshAfterSpinnerChange(){
		// requireActivity throws when the fragment is not attached, so the activity is checked
		// first; invalidating the options menu makes the activity rebuild it.
		if(fragment!= null && fragment.getActivity()!=null) {
			fragment.requireActivity().invalidateOptionsMenu();

			refreshHeaderText();
		}
	}
	
}
