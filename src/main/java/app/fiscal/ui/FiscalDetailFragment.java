/*
 * Edits the fiscal device registration record held in AppSettings, and registers or deactivates it
 * through FiscalService on a background task. The currentEnu field is the shared state: saveEnu
 * and the task's callback replace or update it, and applyEnuFieldState and onCreateOptionsMenu
 * derive the UI from its isActive and hasPendingRequests flags. Field values travel one way into
 * the view through fillEnuFields and back through readEnuFields. Saving, registering and the task
 * callback all end in saveEnu, which re-reads the view before storing. The manual-input switch
 * sets manualInput, which decides whether the code field is editable and whether a save may mark
 * the record active directly.
 */
package app.fiscal.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;

import app.entity.PosDeviceEnuEntity;
import app.settings.AppSettings;
import app.invoice2.EnuRequest;
import app.invoice2.EnuResponse;
import app.invoice2.RegistrationPayload;
import app.dialog.SupportDatePickerFragment;
import app.dialog.ProgressDialogFragment;
import app.util.ViewUtils;
import app.util.FormatUtil;
import app.enums.RegimeType;
import task.BackgroundTask;
import app.money.FiscalService;
import app.ui.HelpFragment;
import error.AppException;

import eu.ralsaren.pantheonra.R;

import java.util.Calendar;
import java.util.Date;

public class FiscalDetailFragment extends HelpFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Set only by the manual-input switch. It gates editing of the code field, the date picker's
     * lower bound, and auto-registration in canAutoRegister.
     */
    private Boolean manualInput = false;
    /**
     * Record being edited. It is loaded from AppSettings on a fresh view and replaced by saveEnu
     * with whatever instance it stored.
     */
    private PosDeviceEnuEntity currentEnu;

    /**
     * Locks the identity fields once the record is active or has pending requests. With neither
     * flag, everything is editable and register shows. Active alone also shows deactivate and
     * keeps maintainer and valid-to editable. Pending without active hides register and locks
     * every field.
     */
    private void applyEnuFieldState(PosDeviceEnuEntity posDeviceEnu, View view) {
        boolean enable = posDeviceEnu.isActive || posDeviceEnu.hasPendingRequests;

        ViewUtils.setEnabledById(view, R.id.textEnuPib, !enable);
        ViewUtils.setEnabledById(view, R.id.textBusinessPremiseCode, !enable);
        ViewUtils.setEnabledById(view, R.id.textEnuNumber, !enable);
        ViewUtils.setEnabledById(view, R.id.textSoftwareCode, !enable);
        ViewUtils.setEnabledById(view, R.id.textEnuValidFrom, !enable);
        // The code field also needs manual mode, so a record without either flag still keeps it
        // read-only until the switch is on.
        ViewUtils.setEnabledById(view, R.id.textEnuCode, !enable && this.manualInput);
        ViewUtils.setEnabledById(view, R.id.spinnerEnuType, !enable);

        if (posDeviceEnu.isActive) {
            ViewUtils.setChildVisibility(view, R.id.deactivate_enu_button, View.VISIBLE);
        } else {
            ViewUtils.setChildVisibility(view, R.id.deactivate_enu_button, View.GONE);
        }

        // Register stays available unless the record only has pending requests, which is the state
        // left after a successful deactivation.
        if (posDeviceEnu.isActive || !posDeviceEnu.hasPendingRequests) {
            ViewUtils.setChildVisibility(view, R.id.register_enu_button, View.VISIBLE);
            ViewUtils.setEnabledById(view, R.id.textSoftwareMaintainer, true);
            ViewUtils.setEnabledById(view, R.id.textEnuValidTo, true);
        } else {
            ViewUtils.setChildVisibility(view, R.id.register_enu_button, View.GONE);
            ViewUtils.setEnabledById(view, R.id.textSoftwareMaintainer, false);
            ViewUtils.setEnabledById(view, R.id.textEnuValidTo, false);
        }
    }

    /**
     * A null record clears the form to defaults for a new entry, with manual input shown and the
     * standard regime selected. Otherwise the manual-input section is shown only when the record
     * is neither active nor pending.
     */
    private void fillEnuFields(View view, PosDeviceEnuEntity enu) {
        if (enu != null) {
            boolean manual = !(enu.isActive || enu.hasPendingRequests);
            ViewUtils.setChildVisible(view, R.id.manual_input_layout, manual);

            ViewUtils.setTextIfNotNull(view, R.id.textEnuPib, enu.pib);
            ViewUtils.setTextIfNotNull(view, R.id.textBusinessPremiseCode, enu.businessPremiseCode);
            ViewUtils.setTextIfNotNull(view, R.id.textEnuNumber, enu.enuNumber);
            ViewUtils.setTextIfNotNull(view, R.id.textSoftwareCode, enu.softwareCode);
            ViewUtils.setTextIfNotNull(view, R.id.textSoftwareMaintainer, enu.softwareMaintainer);
            // Dates are shown in the short format; readEnuFields parses them back with
            // FormatUtil.parseConfigDate, so the two formats have to agree.
            ViewUtils.setTextIfNotNull(view, R.id.textEnuValidFrom, FormatUtil.formatDateShort(enu.validFrom));
            ViewUtils.setTextIfNotNull(view, R.id.textEnuValidTo, FormatUtil.formatDateShort(enu.validTo));
            ViewUtils.setTextIfNotNull(view, R.id.textEnuCode, enu.enuCode);
            ViewUtils.setSpinnerEnum(view, R.id.spinnerEnuType, getActivity(),
                    RegimeType.class, RegimeType.fromCode(enu.type));

        } else {
            ViewUtils.setChildVisible(view, R.id.manual_input_layout, true);

            ViewUtils.setTextIfNotNull(view, R.id.textEnuPib, "");
            ViewUtils.setTextIfNotNull(view, R.id.textBusinessPremiseCode, "");
            ViewUtils.setTextIfNotNull(view, R.id.textEnuNumber, "");
            // Non-empty defaults for the two software fields of a new entry; every other text
            // field starts empty.
            ViewUtils.setTextIfNotNull(view, R.id.textSoftwareCode, "fx572oi508");
            ViewUtils.setTextIfNotNull(view, R.id.textSoftwareMaintainer, "wd703oe147");
            ViewUtils.setTextIfNotNull(view, R.id.textEnuValidFrom, "");
            ViewUtils.setTextIfNotNull(view, R.id.textEnuValidTo, "");
            ViewUtils.setTextIfNotNull(view, R.id.textEnuCode, "");
            ViewUtils.setSpinnerEnum(view, R.id.spinnerEnuType, getActivity(),
                    RegimeType.class, RegimeType.STANDARD);
        }
    }

    /**
     * True only in manual mode, for an unlocked record whose code and all identity fields are
     * non-blank, with a start date and no end date. An entry that already has a valid-to date is
     * therefore never auto-activated.
     */
    private boolean canAutoRegister(PosDeviceEnuEntity enu) {
        return manualInput &&
                !(enu.isActive || enu.hasPendingRequests) &&
                !FormatUtil.isBlank(enu.enuCode) &&
                !FormatUtil.isBlank(enu.pib) &&
                !FormatUtil.isBlank(enu.businessPremiseCode) &&
                !FormatUtil.isBlank(enu.enuNumber) &&
                !FormatUtil.isBlank(enu.softwareCode) &&
                !FormatUtil.isBlank(enu.softwareMaintainer) &&
                enu.validFrom != null &&
                enu.validTo == null;
    }

    /**
     * Clears the form and then saves, so saveEnu builds a fresh record with a new UUID from the
     * empty fields and stores it as the current device. The menu is rebuilt after that so it
     * reflects the new record.
     */
    private void resetToNewEnu() {
        fillEnuFields(getView(), null);
        saveEnu(null);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Mutates the given record, not a copy: a missing start date becomes now, and deactivation
     * also stamps a missing end date with now. The record is then marked ready, and its fields are
     * packed into the request.
     */
    private EnuRequest buildRegistrationRequest(PosDeviceEnuEntity enu, boolean deactivate) {
        if (enu.validFrom == null) {
            enu.validFrom = new Date();
        }
        if (deactivate && enu.validTo == null) {
            enu.validTo = new Date();
        }
        enu.deviceId = AppSettings.getPosDevice().entityId;

        RegistrationPayload regPayload = new RegistrationPayload(
                enu.pib, enu.businessPremiseCode, enu.enuNumber, enu.softwareCode, enu.softwareMaintainer,
                enu.validFrom, enu.validTo, RegimeType.fromCode(enu.type));
        enu.markReady();
        return new EnuRequest(regPayload);
    }

    /**
     * Sends one RegistrationState to FiscalService off the UI thread and applies the outcome on
     * the UI thread. The state object carries the request in and the response or exception back
     * out.
     */
    private class RegisterEnuTask extends BackgroundTask<RegistrationState, Void, RegistrationState> {

        private boolean deactivate;

        public RegisterEnuTask(Activity act, boolean deactivate) {
            super(act);
            this.deactivate = deactivate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable. The tag "registration_progress" is how onPostExecute finds and
            // dismisses it.
            ProgressDialogFragment.newInstance(null,
                    getString(deactivate
                            ? R.string.label_deactivate_enu_device
                            : R.string.label_register_enu_device), false).
                    show(getFragmentManager(), "registration_progress");
        }

        @Override
        protected RegistrationState doInBackground(RegistrationState... regMsg) {
            RegistrationState state = regMsg[0];
            // A failure is stored on the state rather than thrown, so onPostExecute decides what
            // to show.
            try {
                state.response = new FiscalService().submitMontenegroDeposit(state.request);
            } catch (AppException e) {
                state.error = e;
                e.printStackTrace();
            }
            return state;
        }

        @Override
        protected void onPostExecute(RegistrationState regState) {
            super.onPostExecute(regState);
            View view = getView();
            // No view means the fragment is detached, so nothing is updated.
            if (view == null) {
                return;
            }
            DialogFragment pd = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("registration_progress");
            if (pd != null) {
                pd.dismissAllowingStateLoss();
            }
            // Three outcomes: a thrown AppException shows its message; a response carrying an
            // error shows the register error plus that message; no response at all shows the
            // generic register error.
            if (regState.error != null) {
                ViewUtils.showShortCharSequenceToast(regState.error.getMessage());
            } else if (regState.response != null) {
                EnuResponse response = regState.response;
                if (response.error == null) {
                    // The returned code goes into the view. The record is then flagged active for
                    // registration, or inactive for deactivation, and pending in both cases. It is
                    // re-rendered and stored, and the menu is rebuilt from the new flags.
                    ViewUtils.setTextIfNotNull(view, R.id.textEnuCode, response.enuCode);

                    if (!regState.deactivate) {
                        currentEnu.isActive = true;
                    } else {
                        currentEnu.isActive = false;
                    }
                    currentEnu.hasPendingRequests = true;
                    fillEnuFields(getView(), currentEnu);
                    saveEnu(currentEnu);
                    getActivity().invalidateOptionsMenu();
                } else {
                    ViewUtils.showLongToastText(getString(R.string.error_enu_register) +
                            ": " + response.getError().message);
                }
            } else {
                ViewUtils.showShortToastById(R.string.error_enu_register);
            }
        }
    }

    /**
     * Order matters here. The record is first saved, then re-read from the view, and only then
     * turned into a request. Because buildRegistrationRequest may stamp dates onto currentEnu,
     * those stamped dates are what gets sent.
     */
    private void registerOrDeactivateEnu(boolean deactivate) {
        RegistrationState regState = new RegistrationState();
        saveEnu(currentEnu);
        readEnuFields(currentEnu);
        EnuRequest regMsg = buildRegistrationRequest(currentEnu, deactivate);

        // register
        regState.deactivate = deactivate;
        regState.request = regMsg;

        // Uses the thread pool executor, so this task does not queue behind other AsyncTasks on
        // the serial executor.
        new RegisterEnuTask(getActivity(), deactivate)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regState);
    }

    /**
     * Overwrites every editable property of the record from the view; a null record is ignored.
     * The regime comes from the spinner's selected enum, converted to its stored code.
     */
    protected void readEnuFields(PosDeviceEnuEntity currentEnu) {
        if (currentEnu == null) {
            return;
        }
        currentEnu.pib = ViewUtils.readNonEmptyTextFromView(getView(), R.id.textEnuPib);
        currentEnu.businessPremiseCode =
                ViewUtils.readNonEmptyTextFromView(getView(), R.id.textBusinessPremiseCode);
        currentEnu.enuNumber = ViewUtils.readNonEmptyTextFromView(getView(), R.id.textEnuNumber);
        currentEnu.softwareCode = ViewUtils.readNonEmptyTextFromView(getView(), R.id.textSoftwareCode);
        currentEnu.softwareMaintainer =
                ViewUtils.readNonEmptyTextFromView(getView(), R.id.textSoftwareMaintainer);

        currentEnu.validFrom = FormatUtil.parseConfigDate(
                ViewUtils.readNonEmptyTextFromView(getView(), R.id.textEnuValidFrom));
        currentEnu.validTo = FormatUtil.parseConfigDate(
                ViewUtils.readNonEmptyTextFromView(getView(), R.id.textEnuValidTo));
        RegimeType type = ViewUtils.getSpinnerEnum(getView(), R.id.spinnerEnuType, RegimeType.class);

        currentEnu.type = type.getCode();
        currentEnu.enuCode = ViewUtils.readNonEmptyTextFromView(getView(), R.id.textEnuCode);
    }

    /**
     * A null record produces a new entity with a fresh UUID. The view is read into it and the
     * device id is set. Auto-registration then marks it active and pending and swaps manual input
     * for the register layout. Finally it is stored as the current device, kept as currentEnu, and
     * the field locks are refreshed.
     */
    private void saveEnu(PosDeviceEnuEntity currentEnu) {
        if (currentEnu == null) {
            currentEnu = new PosDeviceEnuEntity();
            currentEnu.enuDeviceUid = FormatUtil.newUuid();
        }
        readEnuFields(currentEnu);
        currentEnu.deviceId = AppSettings.getPosDevice().entityId;
        if (canAutoRegister(currentEnu)) {
            currentEnu.isActive = true;
            currentEnu.hasPendingRequests = true;
            ViewUtils.setChildVisible(getView(), R.id.manual_input_layout, false);
            ViewUtils.setChildVisible(getView(), R.id.register_enu_layout, true);
        }
        currentEnu.markReady();
        AppSettings.setEnuDeviceId(currentEnu, true);
        this.currentEnu = currentEnu;
        applyEnuFieldState(currentEnu, getView());
        ViewUtils.showShortToastText(getString(R.string.toast_stored));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Save shows when there is no record, or it is active, or it has no pending requests;
        // otherwise only New shows. Item ids 2 and 1 are the values checked in
        // onOptionsItemSelected.
        if (this.currentEnu == null || (this.currentEnu.isActive || !this.currentEnu.hasPendingRequests)) {
            menu.add(Menu.NONE, 2, 1, R.string.menu_save)
                    .setIcon(android.R.drawable.ic_menu_save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            menu.add(Menu.NONE, 1, 1, R.string.menu_new)
                    .setIcon(R.drawable.ic_plus_grey)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_config_me_fiskal_detail, container, false);
        // The stored record is loaded only on a fresh creation; when state is being restored,
        // whatever currentEnu already holds is used.
        if (savedInstanceState == null) {
            this.currentEnu = AppSettings.getEnuDevice();
        }
        fillEnuFields(v, this.currentEnu);

        // Without a record the form stays in its default, fully editable layout.
        if (this.currentEnu != null) {
            applyEnuFieldState(this.currentEnu, v);
        }

        Button button = v.findViewById(R.id.register_enu_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerOrDeactivateEnu(false);
            }
        });

        Button deactivateButton = v.findViewById(R.id.deactivate_enu_button);
        deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerOrDeactivateEnu(true);
            }
        });

        TextView datePicker = v.findViewById(R.id.textEnuValidFrom);
        datePicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SupportDatePickerFragment picker = SupportDatePickerFragment.newInstance(null,
                        FiscalDetailFragment.this);
                // Dates after today are never allowed. Outside manual mode the minimum is also
                // today, so today is the only selectable date.
                picker.setMaxDate3(new Date());
                if (!manualInput) {
                    picker.setMinDate3(new Date());
                }
                picker.show(getFragmentManager(), "tag_date_picker_dialog");
            }
        });

        final TextView enuCodeT = v.findViewById(R.id.textEnuCode);
        Switch manual = v.findViewById(R.id.manual_input);
        manual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                manualInput = isChecked;
                enuCodeT.setEnabled(isChecked);
                // Manual mode hides the register layout; turning the switch off shows it again.
                ViewUtils.setChildVisible(v, R.id.register_enu_layout, !isChecked);
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // 2 is Save and 1 is New, matching the ids given in onCreateOptionsMenu.
        if (id == 2) {
            saveEnu(this.currentEnu);
        }
        if (id == 1) {
            resetToNewEnu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // DatePicker and Calendar both count months from 0, so the values pass straight through.
        // The time of day stays the current time, since only the date fields are set.
        calendar.set(year, monthOfYear, dayOfMonth);
        Date calended = calendar.getTime();
        ViewUtils.setTextIfNotNull(getView(), R.id.textEnuValidFrom, FormatUtil.formatDateShort(calended));
    }

    /**
     * Carries data between the task phases: the request going out, and the response or exception
     * coming back. The deactivate flag decides which active state a success applies.
     */
    private class RegistrationState {
        EnuRequest request;
        EnuResponse response;
        public AppException error;
        boolean deactivate;
    }
}
