/*
 * Runs the company unit form: bind attaches change listeners and the premise type spinner to the
 * inflated view, fillForm copies the stored unit from AppSettings into it, and readForm copies it
 * back. Saving validates by country, lays the form over a copy of the stored unit, and hands both
 * to SaveUnitTask, which passes them to Fiskal or saves locally and then reports on the UI thread.
 * The options menu is rebuilt from canDeactivate and needsDeactivation, which both compare the
 * form with the stored unit through hasUnsavedChanges. bind must run before any method that reads
 * view or activity, and menu stays null until the fragment prepares its menu.
 */
package ui.companyunit;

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

import task.BackgroundTask;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PremiseType;
import error.AppException;
import app.model.CompanyUnit;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.util.ChangeNotifier;
import app.util.ViewHelper;

import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.validation.EditTextValidator;
import app.validation.ValidationResult;

import java.util.ArrayList;

public class CompanyUnitController {

    /**
     * Spinner entries in position order. In both fillForm and readForm, positions 0, 1 and 2 stand
     * for PremiseType A, B and C, and position 3 for no type.
     */
    private static final String[] PREMISE_TYPE_KEYS = {"premise_type_a", "premise_type_b", "premise_type_c", "premise_type_d"};
    /**
     * Set by the fragment's onPrepareOptionsMenu; until then updateOptionsMenu does nothing.
     */
    protected Menu menu;

    private View view;
    private Fragment fragment;
    private Activity activity;
    /**
     * Watches the form fields attached in bind; once bind has set its listener, each change
     * rebuilds the options menu.
     */
    private ChangeNotifier fieldGroup = new ChangeNotifier();

    /**
     * Shown by submitCompanyUnit just before the task starts and dismissed in
     * SaveUnitTask.onPostExecute.
     */
    public ProgressDialog progressDialog;

    private boolean confirmed;
    private String lastValue = "";
    /**
     * Tag of the premise type layer shown in mapContainer; the spinner listener sets it to
     * "Mobile", "Stationary", "Pos" or "Imobile" for positions 0 to 3.
     */
    private String selectedType = "Movable";
    private ViewGroup mapContainer;

    /**
     * Only stores the fragment. view and activity stay null until bind, so readForm, validation
     * and submission need bind to have run.
     */
    public CompanyUnitController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void bind(Fragment fragment, View view) {
        this.view = view;
        this.fragment = fragment;
        this.activity = fragment.getActivity();

        // Each listed field reports edits through fieldGroup, so typing can switch the menu
        // between its two items.
        fieldGroup.attachListeners((ViewGroup) view,
                R.id.edit_street_name,
                R.id.edit_street_number,
                R.id.edit_post_code,
                R.id.edit_town,
                R.id.edit_region,
                R.id.edit_premise_other_types_of_unit_desc,
                R.id.edit_premise_working_hours,
                R.id.edit_cadastral_number,
                R.id.edit_building_number,
                R.id.edit_building_section_number,
                R.id.spinner_premise_type
        );
        // Elsewhere an edit to the description does not trigger a menu update by itself, though
        // readForm still reads the field.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            fieldGroup.attachListeners((ViewGroup) view, R.id.edit_company_unit_description);
        }
        fieldGroup.enable();
        fieldGroup.setListener(new ChangeNotifier.ChangeListener() {
            @Override
            public void onChanged() {
                updateOptionsMenu();
            }
        });


        ((Spinner) view.findViewById(R.id.spinner_premise_type)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // After the tag is chosen, switchToState shows that layer. The menu and
                // deactivation text are then refreshed, because canDeactivate's form comparison
                // includes the premise type that readForm reads from the spinner.
                if (position == 3) {
                    selectedType = "Imobile";
                } else {
                    if (position == 0) {
                        selectedType = "Mobile";
                    } else if (position == 1) {
                        selectedType = "Stationary";
                    } else if (position == 2) {
                        selectedType = "Pos";
                    }
                }
                TagStateMachine.getInstance().switchToState(mapContainer, selectedType);
                refreshMenuAndView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        mapContainer = view.findViewById(R.id.company_unit_map_layout);
        // Every tagged layer is hidden first, so setupMapLayers leaves only the current country's
        // layers visible; for a country it does not handle, all stay hidden.
        TagStateMachine.getInstance().hideAll(mapContainer);
        setupMapLayers(view);
        // refreshPremiseView later keeps this text and the spinner state in step with
        // canDeactivate.
        if (!canDeactivate()) {
            ViewHelper.setTextById(view, R.id.textview_premise_deactivation_disabled, fragment.getString(R.string.text_premise_deactivation_disabled));
            ViewHelper.setEnabledById(view, R.id.spinner_premise_type, AppSettings.getCountry() == Country.SLOVENIA);
        }

    }

    /**
     * Both items are removed and then re-added from the current state, so the findItem checks
     * before adding are always true. Id 5 (routed to saveCompanyUnit by the base fragment) appears
     * when canDeactivate holds, and id 16 (routed to deactivateCompanyUnit) when needsDeactivation
     * holds. For a stored unit the two conditions exclude each other: an active, unchanged unit
     * with no pending requests gets id 16, and an edited one gets id 5. In Montenegro an unchanged
     * active unit gets neither.
     */
    protected void updateOptionsMenu() {
        if (menu == null) return;

        // Without fiscal support the menu is emptied, including any items the fragment added
        // itself.
        if (!AppSettings.isFiscalAvailable()) {
            menu.clear();
            return;
        }
        if (menu.findItem(16) != null) {
            menu.removeItem(16);
        }
        if (menu.findItem(5) != null) {
            menu.removeItem(5);
        }

        if (canDeactivate() && menu.findItem(5) == null) {
            menu.add(0, 5, 2, R.string.button_deactivate_premise)
                    .setIcon(R.drawable.ic_save_white_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (needsDeactivation() && menu.findItem(16) == null) {
            menu.add(0, 16, 3, R.string.menu_edit_company_unit)
                    .setIcon(R.drawable.ic_save_white_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    /**
     * Validates the form and, if it is valid, submits the company unit.
     *
     * @param confirmedly whether the save was requested by the user
     */
    protected void saveCompanyUnit(boolean confirmedly) {
        // An invalid form stops here with nothing submitted. A valid one is submitted as a save,
        // never as a deactivation.
        if (!validateForm()) return;
        Log.debug("Config", "save company unit");
        submitCompanyUnit(confirmedly, false);
    }

    /**
     * Only opens the confirmation dialog; the deactivation is submitted from its Yes button.
     */
    protected void deactivateCompanyUnit(final boolean confirmedly) {
        Log.debug("Config", "deactivate company unit");
        showDeactivateDialog();
    }

    public void save() {
        saveCompanyUnit(true);
    }

    /**
     * Returns early when the fragment has no activity. Otherwise invalidating the options menu
     * leads the fragment back to onPrepareOptionsMenu, which rebuilds it through
     * updateOptionsMenu.
     */
    public void refreshMenuAndView() {
        if (fragment == null || fragment.getActivity() == null) return;
        fragment.requireActivity().invalidateOptionsMenu();
        refreshPremiseView();
    }

    /**
     * Does nothing unless the fragment is added and the view holds the deactivation text.
     * Otherwise it picks the enabled or disabled text from canDeactivate.
     */
    public void refreshPremiseView() {
        if (fragment != null && fragment.isAdded() && view != null && view.findViewById(R.id.textview_premise_deactivation_disabled) != null) {
            String deactivationMessage = fragment.getString(canDeactivate() ? R.string.text_premise_deactivation_enabled : R.string.text_premise_deactivation_disabled);
            ViewHelper.setTextById(view, R.id.textview_premise_deactivation_disabled, deactivationMessage);
            ViewHelper.setEnabledById(view, R.id.spinner_premise_type, AppSettings.getCountry() == Country.SLOVENIA);
        }
    }

    /**
     * Copies the stored unit, lays the current form over the copy, and restores rowId and
     * companyUnitUid so those never count as changes; it then compares the two with equals. With
     * no stored unit it reports no unsaved changes.
     */
    protected boolean hasUnsavedChanges() {
        CompanyUnit currentUnit = AppSettings.getCompanyUnit();
        if (currentUnit == null) return false;

        CompanyUnit formUnit = new CompanyUnit(currentUnit, true);
        readForm(formUnit, view);
        formUnit.rowId = currentUnit.rowId;
        formUnit.companyUnitUid = currentUnit.companyUnitUid;

        return !currentUnit.equals(formUnit);
    }

    /**
     * Carries one submission to SaveUnitTask and back: the units and flags go in, and any
     * AppException comes out for onPostExecute to report.
     */
    private class UnitChangeRequest {
        boolean deactivating;
        /**
         * Holds the confirmed flag of submitCompanyUnit, passed to Fiskal as performFiscal. The
         * success message follows deactivating, not this flag.
         */
        boolean forceReplace;

        CompanyUnit currentUnit;
        CompanyUnit newUnit;

        AppException error;
    }

    /**
     * Once the unit has a reference the field is disabled, so the reference can be typed only
     * while it is null.
     */
    public void fillForm(CompanyUnit companyUnit, View container) {
        if (companyUnit == null || container == null) return;

        ViewHelper.setTextById(container, R.id.edit_company_unit_ref, companyUnit.companyUnitRef);
        if (companyUnit.companyUnitRef != null) container.findViewById(R.id.edit_company_unit_ref).setEnabled(false);
        ViewHelper.setTextById(container, R.id.edit_company_unit_description, companyUnit.description);
        ViewHelper.setTextById(container, R.id.edit_street_name, companyUnit.street);
        ViewHelper.setTextById(container, R.id.edit_street_number, companyUnit.streetNum);
        ViewHelper.setTextById(container, R.id.edit_post_code, companyUnit.zipCode);
        ViewHelper.setTextById(container, R.id.edit_town, companyUnit.town);
        ViewHelper.setTextById(container, R.id.edit_region, companyUnit.region);
        ViewHelper.setTextById(container, R.id.edit_premise_other_types_of_unit_desc, companyUnit.otherTypesOfUnitDesc);
        ViewHelper.setTextById(container, R.id.edit_premise_working_hours, companyUnit.workingHours);
        ViewHelper.setTextById(container, R.id.edit_cadastral_number, companyUnit.cadastralNumber);
        ViewHelper.setTextById(container, R.id.edit_building_number, companyUnit.buildingNumber);
        ViewHelper.setTextById(container, R.id.edit_building_section_number, companyUnit.buildingSectionNumber);

        // The spinner adapter is rebuilt on every call from PREMISE_TYPE_KEYS, and the selection
        // below uses the positions those keys define. A non-null type other than A, B or C leaves
        // the adapter's default selection.
        Spinner spinner = container.findViewById(R.id.spinner_premise_type);
        ArrayList<String> typeList = new ArrayList<>();
        for (String type : PREMISE_TYPE_KEYS) {
            typeList.add(localizedEnumName(type));
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(container.getContext(), android.R.layout.simple_spinner_item, typeList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        PremiseType premiseType = companyUnit.premiseType;
        if (premiseType != null) {
            if (premiseType == PremiseType.PREMISE_TYPE_A) {
                spinner.setSelection(0);
            } else if (premiseType == PremiseType.PREMISE_TYPE_B) {
                spinner.setSelection(1);
            } else if (premiseType == PremiseType.PREMISE_TYPE_C) {
                spinner.setSelection(2);
            }
        } else {
            spinner.setSelection(3);
        }
        // This part writes to the view set by bind, not to container, so it expects bind to have
        // run on the same view.
        if (!canDeactivate()) {
            TextView premiseDeactivationDisabledView = view.findViewById(R.id.textview_premise_deactivation_disabled);
            if (premiseDeactivationDisabledView != null) {
                ViewHelper.setTextById(view, R.id.textview_premise_deactivation_disabled, fragment.getString(R.string.text_premise_deactivation_disabled));
            }
            ViewHelper.setEnabledById(view, R.id.spinner_premise_type, AppSettings.getCountry() == Country.SLOVENIA);
        }
    }

    /**
     * Reads form into given object.
     *
     * @param companyUnit CompanyUnit to be filled in.
     */
    protected void readForm(CompanyUnit companyUnit, View view) {
        // Null arguments leave companyUnit unchanged. The spinner is found through activity rather
        // than view, so it is read only when the view is in the activity's layout. If it is
        // missing or has no selection, premiseType keeps its current value.
        if (companyUnit == null || view == null) return;
        companyUnit.companyUnitRef = ViewHelper.readText(view, R.id.edit_company_unit_ref);
        companyUnit.description = ViewHelper.readText(view, R.id.edit_company_unit_description);
        companyUnit.street = ViewHelper.readText(view, R.id.edit_street_name);
        companyUnit.streetNum = ViewHelper.readText(view, R.id.edit_street_number);
        companyUnit.zipCode = ViewHelper.readText(view, R.id.edit_post_code);
        companyUnit.town = ViewHelper.readText(view, R.id.edit_town);
        companyUnit.region = ViewHelper.readText(view, R.id.edit_region);
        companyUnit.otherTypesOfUnitDesc = ViewHelper.readText(view, R.id.edit_premise_other_types_of_unit_desc);
        companyUnit.workingHours = ViewHelper.readText(view, R.id.edit_premise_working_hours);
        companyUnit.cadastralNumber = ViewHelper.readText(view, R.id.edit_cadastral_number);
        companyUnit.buildingNumber = ViewHelper.readText(view, R.id.edit_building_number);
        companyUnit.buildingSectionNumber = ViewHelper.readText(view, R.id.edit_building_section_number);
        Spinner spinner = activity.findViewById(R.id.spinner_premise_type);
        if (spinner != null && spinner.getSelectedItem() != null) {
            if (spinner.getSelectedItemPosition() == 0)
                companyUnit.premiseType = PremiseType.PREMISE_TYPE_A;
            else if (spinner.getSelectedItemPosition() == 1)
                companyUnit.premiseType = PremiseType.PREMISE_TYPE_B;
            else if (spinner.getSelectedItemPosition() == 2)
                companyUnit.premiseType = PremiseType.PREMISE_TYPE_C;
            else if (spinner.getSelectedItemPosition() == 3)
                companyUnit.premiseType = null;
        }
    }

    /**
     * Slovenia and Croatia have their own rules; every other country passes without any check.
     */
    public boolean validateForm() {
        if (AppSettings.getCountry() == Country.SLOVENIA) {
            return validateConfig();
        }

        if (AppSettings.getCountry() == Country.CROATIA) {
            return validateCroatia();
        }
        return true;
    }

    /**
     * Every field is checked even after one fails, so validateRequired runs on each; the result is
     * true only if all pass.
     */
    private boolean validateAllFields() {
        ArrayList<EditText> editArrayList = new ArrayList<>();
        editArrayList.add((EditText) view.findViewById(R.id.edit_company_unit_ref));
        editArrayList.add((EditText) view.findViewById(R.id.edit_street_name));
        editArrayList.add((EditText) view.findViewById(R.id.edit_street_number));
        editArrayList.add((EditText) view.findViewById(R.id.edit_post_code));
        editArrayList.add((EditText) view.findViewById(R.id.edit_town));
        editArrayList.add((EditText) view.findViewById(R.id.edit_region));

        boolean formValid = true;
        for (EditText editView : editArrayList) {
            ValidationResult valid = EditTextValidator.validateRequired(editView);
            if (valid != ValidationResult.OK) formValid = false;
        }
        return formValid;
    }

    /**
     * Used for Croatia when the other-types description is filled; then only the reference, that
     * description and the working hours are required.
     */
    private boolean validateCroatiaFields() {
        ArrayList<EditText> editArrayList = new ArrayList<>();
        editArrayList.add((EditText) view.findViewById(R.id.edit_company_unit_ref));
        editArrayList.add((EditText) view.findViewById(R.id.edit_premise_other_types_of_unit_desc));
        editArrayList.add((EditText) view.findViewById(R.id.edit_premise_working_hours));

        boolean formValid = true;
        for (EditText editView : editArrayList) {
            ValidationResult valid = EditTextValidator.validateRequired(editView);
            if (valid != ValidationResult.OK) formValid = false;
        }
        return formValid;
    }

    /**
     * Position 3, the entry with no premise type, needs the full address and numeric building
     * data; any other position needs only the unit reference.
     */
    private boolean validateConfig() {
        Spinner spinner = activity.findViewById(R.id.spinner_premise_type);
        int selectedPosition = spinner.getSelectedItemPosition() ;
        if (selectedPosition == 3) {
            return validatePremiseFields();
        }
        return validateBasicFields();
    }

    /**
     * Six text fields must pass validateRequired, and the cadastral, building and section numbers
     * must pass validateNumber. All nine are checked even after a failure.
     */
    private boolean validatePremiseFields() {
        ArrayList<EditText> editArrayList = new ArrayList<>();
        ArrayList<EditText> editNumbersArrayList = new ArrayList<>();
        editArrayList.add((EditText) view.findViewById(R.id.edit_company_unit_ref));
        editArrayList.add((EditText) view.findViewById(R.id.edit_street_name));
        editArrayList.add((EditText) view.findViewById(R.id.edit_street_number));
        editArrayList.add((EditText) view.findViewById(R.id.edit_post_code));
        editArrayList.add((EditText) view.findViewById(R.id.edit_town));
        editArrayList.add((EditText) view.findViewById(R.id.edit_region));
        editNumbersArrayList.add((EditText) view.findViewById(R.id.edit_cadastral_number));
        editNumbersArrayList.add((EditText) view.findViewById(R.id.edit_building_number));
        editNumbersArrayList.add((EditText) view.findViewById(R.id.edit_building_section_number));

        boolean formValid = true;
        for (EditText editView : editArrayList) {
            ValidationResult valid = EditTextValidator.validateRequired(editView);
            if (valid != ValidationResult.OK)
                formValid = false;
        }
        for (EditText editView : editNumbersArrayList) {
            ValidationResult valid = EditTextValidator.validateNumber(editView);
            if (valid != ValidationResult.OK)
                formValid = false;
        }
        return formValid;
    }

    private boolean validateBasicFields() {

        ArrayList<EditText> editArrayList = new ArrayList<>();
        editArrayList.add((EditText) view.findViewById(R.id.edit_company_unit_ref));

        boolean formValid = true;
        for (EditText editView : editArrayList) {
            ValidationResult valid = EditTextValidator.validateRequired(editView);
            if (valid != ValidationResult.OK)
                formValid = false;
        }
        return formValid;
    }

    /**
     * With no stored unit it returns before any dialog or task. newUnit is a copy of the stored
     * unit with the form laid over it, and the stored unit itself is not changed here. The
     * progress dialog opens before the task starts and is closed by the task's onPostExecute.
     */
    protected void submitCompanyUnit(final boolean confirmed, boolean deactivating) {
        UnitChangeRequest request = new UnitChangeRequest();
        request.deactivating = deactivating;
        request.forceReplace = confirmed;

        CompanyUnit currentUnit = AppSettings.getCompanyUnit();

        request.currentUnit = currentUnit;
        if (currentUnit == null) return;

        CompanyUnit newUnit = new CompanyUnit(currentUnit, false);
        request.newUnit = newUnit;
        readForm(newUnit, view);

        BackgroundTask task = new SaveUnitTask(activity);

        progressDialog = ProgressDialog.show(activity, fragment.getString(R.string.messagebox_header_info),
                fragment.getString(R.string.proccessing_message), true);
        task.execute(new UnitChangeRequest[]{request});
    }

    /**
     * True only for a stored, active unit with no pending requests whose form matches it, with
     * fiscal support and outside Montenegro. This is when the item with id 16 is offered.
     */
    private boolean needsDeactivation() {
        if (!AppSettings.isFiscalAvailable()) return false;
        if (AppSettings.getCountry() == Country.MONTENEGRO) return false;

        CompanyUnit unit = AppSettings.getCompanyUnit();

        return unit != null && !hasUnsavedChanges() && !unit.hasPendingRequests && unit.isActive;
    }

    /**
     * True with fiscal support when the stored unit has form changes or pending requests, or is
     * inactive. It selects the item with id 5 and the enabled deactivation text.
     */
    private boolean canDeactivate() {
        if (!AppSettings.isFiscalAvailable()) return false;

        CompanyUnit unit = AppSettings.getCompanyUnit();

        return unit != null && (hasUnsavedChanges() || unit.hasPendingRequests || !unit.isActive);
    }

    /**
     * Looks up the string resource named "enum_" plus the key, for example "enum_premise_type_a"
     * for "premise_type_a". getIdentifier returns 0 when no such resource exists, and then the raw
     * key is shown.
     */
    private String localizedEnumName(String s) {
        Resources resources = PantheonRAApplication.getContext().getResources();
        int strId = resources.getIdentifier("enum_" + s, "string", PantheonRAApplication.getContext().getPackageName());
        if (strId != 0) {
            return resources.getString(strId);
        } else {
            return s;
        }
    }

    /**
     * Runs the change off the UI thread and reports the outcome on the UI thread; only
     * AppException is caught and turned into an error message.
     */
    private class SaveUnitTask extends BackgroundTask<UnitChangeRequest, Void, UnitChangeRequest> {

        public SaveUnitTask(Activity activity) {
            super(activity);
        }

        @Override
        protected UnitChangeRequest doInBackground(UnitChangeRequest... requests) {
            // submitCompanyUnit passes exactly one request.
            UnitChangeRequest request = requests[0];
            try {
                // With fiscal support outside Montenegro, the change goes through Fiskal.
                // Otherwise the form is copied into the stored unit and persisted locally, and
                // Montenegro also marks the unit active.
                if (AppSettings.isFiscalAvailable() && AppSettings.getCountry() != Country.MONTENEGRO) {
                    Fiskal fiscalManager = new Fiskal();
                    fiscalManager.handleCompanyUnitChangeAndCommit(request.currentUnit, request.newUnit, request.forceReplace, request.deactivating);
                } else {
                    if (AppSettings.getCountry() == Country.MONTENEGRO) {
                        request.currentUnit.copyFrom(request.newUnit, false);
                        request.currentUnit.isActive = true;
                        request.currentUnit.save();
                    } else {
                        request.currentUnit.copyFrom(request.newUnit, false);
                        request.currentUnit.save();
                    }

                }
            } catch (AppException e) {
                Log.errorWithThrowable("Config", "Cannot handle company unit change", e);
                request.error = e;
            }

            return request;
        }


        @Override
        protected void onPostExecute(UnitChangeRequest unitChangeRequest) {
            super.onPostExecute(unitChangeRequest);
            // deactivating selects the deactivation-request message, otherwise the saved message.
            // On error, the exception message is appended to the failure text.
            if (unitChangeRequest.error == null) {
                if (unitChangeRequest.deactivating) {
                    ViewHelper.showShortToast(AppSettings.getCountry() != Country.MONTENEGRO ? R.string.text_premise_deactivation_request_sent : R.string.label_premise_deactivation_requested);
                } else {
                    ViewHelper.showShortToast(R.string.text_company_unit_saved_success);
                }
            } else {
                ViewHelper.showLongMessage((AppSettings.getCountry() != Country.MONTENEGRO ? activity.getString(R.string.text_error_save_company_unit) :
                        activity.getString(R.string.label_save_company_unit_failed))
                        + unitChangeRequest.error.getMessage());
            }
            // The menu and deactivation text are rebuilt from the stored unit as it stands after
            // the change.
            updateOptionsMenu();
            refreshPremiseView();
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {

            }

        }
    }

    /**
     * Shows the layers tagged for the current country and hides the other countries' tags. Kosovo
     * and Montenegro share the "Serbia" tag and also show "Imobile". For any other country no
     * layer is touched, so all stay as hideAll left them.
     */
    private void setupMapLayers(View currentView) {
        if (AppSettings.getCountry() == Country.CROATIA) {
            // Croatia only
            TagStateMachine.getInstance().show(mapContainer, "Croatia", "Stationary", "Mobile", "Pos", "Imobile");
            TagStateMachine.getInstance().hide(mapContainer, "Slovenia");
            TagStateMachine.getInstance().hide(mapContainer, "Serbia");
        } else if (AppSettings.getCountry() == Country.SLOVENIA) {
            // Slovenia only
            TagStateMachine.getInstance().show(mapContainer, "Slovenia");
            TagStateMachine.getInstance().hide(mapContainer, "Croatia");
            TagStateMachine.getInstance().hide(mapContainer, "Serbia");
        } else if (AppSettings.isKosovo() || AppSettings.getCountry() == Country.MONTENEGRO) {
            // Serbia/Montenegro
            TagStateMachine.getInstance().show(mapContainer, "Serbia", "Imobile");
            TagStateMachine.getInstance().hide(mapContainer, "Croatia");
            TagStateMachine.getInstance().hide(mapContainer, "Slovenia");
        }
    }

    /**
     * Yes submits the current form as a confirmed deactivation and then opens the message from
     * showErrorDialog; No only dismisses.
     */
    private void showDeactivateDialog() {
        CompanyUnit unit = AppSettings.getCompanyUnit();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(fragment.getString(R.string.pref_title_premise_deactivate));
        builder.setMessage(fragment.getString(R.string.dialog_message_deactivate_premise));
        builder.setPositiveButton(fragment.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitCompanyUnit(true, true);
                confirmed = true;
                showErrorDialog();
            }
        });
        builder.setNegativeButton(fragment.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmed = false;
            }
        });

        AlertDialog dialog = builder.create();
        // Button colours are set when the dialog is shown, after its buttons exist.
        dialog.setOnShowListener(d -> styleDialogButtons(dialog, d));
        dialog.show();
    }

    private static void styleDialogButtons(AlertDialog dialog, DialogInterface d) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Color.BLACK);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Color.BLACK);
    }

    /**
     * Shows a single message whose OK button only dismisses it.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setMessage(R.string.dialog_message_no_internet_accept_premise_change);
        builder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Croatia needs either the full address or, when the other-types description is filled, the
     * reference, description and working hours. An empty description with an empty town fails,
     * while a filled description with an empty town can pass.
     */
    private boolean validateCroatia() {

        String otherTypesDesc = ViewHelper.readText(view, R.id.edit_premise_other_types_of_unit_desc);
        if (TextUtils.isEmpty(otherTypesDesc)) {
            return validateAllFields();
        } else return validateCroatiaFields();

    }
}
