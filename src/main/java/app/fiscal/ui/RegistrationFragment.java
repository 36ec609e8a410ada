/*
 * Collects the data for registering an ENU device with the fiscal service and runs that
 * registration. The shared field form is the working record: readForm copies the inputs into it,
 * initForm saves it and stores it in AppSettings, and buildRequest turns it into a FiskalME
 * request. startRegistration hands that request to RegistrationTask, which calls
 * Fiskal.registerEnu off the main thread and then writes the returned ENU code and status flags
 * back into the record and the view. The record's isActive and hasPendingRequests flags decide
 * which inputs are locked, which buttons show and whether the menu offers Save or Reset.
 */
package app.fiscal.ui;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;

import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.Format;

import android.app.Activity;
import android.app.DatePickerDialog;
import androidx.fragment.app.DialogFragment;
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

import java.util.Calendar;
import java.util.Date;

import eu.ralsaren.fiscalization.me.FiskalME;

import app.dialog.SupportDatePickerFragment;
import app.dialog.ProgressSupportDialogFragment;

import app.model.PosDeviceEnu;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.EnuType;
import error.AppException;
import app.ui2.HelpFragment;

import task.BackgroundTask;

public class RegistrationFragment extends HelpFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Current device record, shared by the button handlers, the menu and
     * RegistrationTask.onPostExecute; it is null until onCreateView loads it from AppSettings or
     * initForm creates one.
     */
    private PosDeviceEnu form;

    /**
     * Follows the toggleEdit switch: it enables hand entry of the ENU code, is required by
     * isComplete, and removes the upper date limit from the validity picker.
     */
    private Boolean editEnabled = false;

    /**
     * Only displayed, in inputServiceUrl by bindForm; requests go to the server set on Fiskal by
     * the custom URL switch.
     */
    private String serviceUrl = "https://efi.tax.gov.me/fs-v1";

    /**
     * Holds the last state of the custom URL switch.
     */
    public Boolean confirmed = false;

    /**
     * Clears the inputs before calling initForm(null), so the new record with a fresh uid is
     * filled from empty fields; the menu is then rebuilt to match that record's flags.
     */
    private void resetForm(){
        bindForm(getView(), null);
        initForm(null);
        getActivity().invalidateOptionsMenu();
    }


    /**
     * Defaults a missing start date to now, and a missing end date to now only when signing; for
     * example, registering with an empty end date sends a null validTo. The record is saved before
     * returning, so these defaults and the refreshed device id are stored even if the call later
     * fails.
     */
    private FiskalME.EnuRequest buildRequest(final PosDeviceEnu form, final boolean sign)
    {
        if (form.validFrom == null) {
            form.validFrom = new Date();
        }


        if (sign) {
            if (form.validTo == null) {
                form.validTo = new Date();
            }
        }

        form.deviceId = AppSettings.getPosDevice().rowId;


        final FiskalME.Enu request = new FiskalME.Enu(
                form.pib,
                form.businessPremiseCode,
                form.enuNumber,
                form.softwareCode,
                form.softwareMaintainer,
                form.validFrom,
                form.validTo,
                EnuType.fromCode(form.type)
        );

        form.save();

        return new FiskalME.EnuRequest(request);
    }

    /**
     * initForm saves the inputs and may replace form, readForm refreshes that same object, and
     * only then is the request built from it.
     */
    private void startRegistration(boolean sign) {
        initForm(form);
        readForm(form);
        final FiskalME.EnuRequest request = buildRequest(form, sign);

        RegistrationState state = new RegistrationState();
        state.sign = sign;
        state.request = request;

        // Uses the thread pool executor, so the call does not queue behind other AsyncTasks on the
        // default serial executor.
        new RegistrationTask(getActivity(), sign).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RegistrationState[]{state});
    }

    /**
     * Given null, it creates a record with a new uid. The record is marked active and pending only
     * when isComplete holds, which is a hand-entered code with every field filled and no end date;
     * the warning card is then hidden and the registration layout shown. In every case the record
     * is saved, stored as the ENU device and kept as form.
     */
    private void initForm(PosDeviceEnu form) {
        if (form == null) {
            form = new PosDeviceEnu();
            form.enuDeviceUid = Format.getNewUid();
        }

        readForm(form);

        form.deviceId = AppSettings.getPosDevice().rowId;

        if (isComplete(form)) {
            form.isActive = true;
            form.hasPendingRequests = true;
            ViewHelper.setVisibilityBool(getView(), R.id.cardWarning, false);
            ViewHelper.setVisibilityBool(getView(), R.id.layoutRegistration, true);

        }

        form.save();

        AppSettings.setEnuDevice(form, true);

        this.form = form;
        updateVisibility(form, getView());

        ViewHelper.showShortMessage(getText(R.string.msg_data_saved));
    }

    /**
     * An active or pending record locks the identifying inputs, and the ENU code input also needs
     * editEnabled. Active records show the sign button and keep register visible. Pending but
     * inactive records hide register and lock the maintainer and end date inputs. Records that are
     * neither hide sign and leave everything editable.
     */
    private void updateVisibility(PosDeviceEnu form, View view) {
        boolean disabled = form.isActive || form.hasPendingRequests;

        ViewHelper.setEnabledById(view, R.id.inputPibCode, !disabled);
        ViewHelper.setEnabledById(view, R.id.inputBusinessPremiseCode, !disabled);
        ViewHelper.setEnabledById(view, R.id.inputEnuNumber, !disabled);
        ViewHelper.setEnabledById(view, R.id.inputSoftwareCode, !disabled);
        ViewHelper.setEnabledById(view, R.id.inputValidity, !disabled);
        ViewHelper.setEnabledById(view, R.id.inputEnuCode, !disabled && editEnabled);
        ViewHelper.setEnabledById(view, R.id.buttonCertificateType, !disabled);

        if (form.isActive) {
            ViewHelper.setVisibilityById(view, R.id.buttonInitSign, View.VISIBLE);
        } else {
            ViewHelper.setVisibilityById(view, R.id.buttonInitSign, View.GONE);
        }

        if (!form.isActive && form.hasPendingRequests) {
            ViewHelper.setVisibilityById(view, R.id.buttonRegister, View.GONE);
            ViewHelper.setEnabledById(view, R.id.inputSoftwareMaintainer, false);
            ViewHelper.setEnabledById(view, R.id.inputValidityTo, false);
        } else {
            ViewHelper.setVisibilityById(view, R.id.buttonRegister, View.VISIBLE);
            ViewHelper.setEnabledById(view, R.id.inputSoftwareMaintainer, true);
            ViewHelper.setEnabledById(view, R.id.inputValidityTo, true);
        }
    }

    /**
     * With a record, it writes the record's values and shows the warning card only when the record
     * is neither active nor pending. With null, it blanks the inputs, puts fixed text in the
     * software and maintainer inputs, always shows the warning and selects EnuType.STANDARD. Both
     * branches set the custom URL switch from AppSettings.
     */
    private void bindForm(View view, PosDeviceEnu form) {
        if (form != null) {

            ViewHelper.setCheckedInView(view,R.id.toggle_use_custom_url, AppSettings.isUseCustomFiskalUrl());
            boolean visibility =  !form.isActive && !form.hasPendingRequests;
            ViewHelper.setVisibilityBool(view,  R.id.cardWarning, visibility);


            ViewHelper.setTextIfNotNull(view, R.id.inputServiceUrl, serviceUrl);

            ViewHelper.setTextIfNotNull(view, R.id.inputPibCode, form.pib);
            ViewHelper.setTextIfNotNull(view, R.id.inputBusinessPremiseCode, form.businessPremiseCode);
            ViewHelper.setTextIfNotNull(view, R.id.inputEnuNumber, form.enuNumber);
            ViewHelper.setTextIfNotNull(view, R.id.inputSoftwareCode, form.softwareCode);
            ViewHelper.setTextIfNotNull(view, R.id.inputSoftwareMaintainer, form.softwareMaintainer);
            ViewHelper.setTextIfNotNull(view, R.id.inputValidity, Format.localDate(form.validFrom));
            ViewHelper.setTextIfNotNull(view, R.id.inputValidityTo, Format.localDate(form.validTo));
            ViewHelper.setTextIfNotNull(view, R.id.inputEnuCode, form.enuCode);
            ViewHelper.fillEnumSpinnerInView(view, R.id.buttonCertificateType, getActivity(), EnuType.class, EnuType.fromCode(form.type));
        } else {
            boolean visibility =  true;
            ViewHelper.setVisibilityBool(view,  R.id.cardWarning, visibility);

            ViewHelper.setCheckedInView(view,R.id.toggle_use_custom_url, AppSettings.isUseCustomFiskalUrl());
            ViewHelper.setTextIfNotNull(view, R.id.inputPibCode, "");
            ViewHelper.setTextIfNotNull(view, R.id.inputBusinessPremiseCode, "");
            ViewHelper.setTextIfNotNull(view, R.id.inputEnuNumber, "");
            ViewHelper.setTextIfNotNull(view, R.id.inputSoftwareCode, "SOFTWARE_CODE_PLACEHOLDER");
            ViewHelper.setTextIfNotNull(view, R.id.inputSoftwareMaintainer, "MAINTAINER_CODE_PLACEHOLDER");
            ViewHelper.setTextIfNotNull(view, R.id.inputValidity, "");
            ViewHelper.setTextIfNotNull(view, R.id.inputValidityTo, "");
            ViewHelper.setTextIfNotNull(view, R.id.inputEnuCode, "");
            ViewHelper.fillEnumSpinnerInView(view, R.id.buttonCertificateType, getActivity(), EnuType.class, EnuType.STANDARD);
        }
    }

    /**
     * The end date must be empty, so a hand-entered record that has an end date returns false and
     * stays unlocked.
     */
    private boolean isComplete(PosDeviceEnu form) {
        return editEnabled &&  !form.isActive && !form.hasPendingRequests
                && !Format.isEmpty(form.enuCode)
                && !Format.isEmpty(form.pib)
                && !Format.isEmpty(form.businessPremiseCode)
                && !Format.isEmpty(form.enuNumber)
                && !Format.isEmpty(form.softwareCode)
                && !Format.isEmpty(form.softwareMaintainer)
                && form.validFrom != null
                && (form.validTo == null );
    }

    /**
     * Reads values from the input form into the device settings object
     *
     * @param form The PosDevice to store the input data in
     */
    protected void readForm(PosDeviceEnu form)
    {
        // A null record is left as it is, so callers can pass form before one exists.
        if (form == null) {
            return;
        }

        form.pib = ViewHelper.readText(getView(), R.id.inputPibCode);
        form.businessPremiseCode = ViewHelper.readText(getView(), R.id.inputBusinessPremiseCode);
        form.enuNumber = ViewHelper.readText(getView(), R.id.inputEnuNumber);
        form.softwareCode = ViewHelper.readText(getView(), R.id.inputSoftwareCode);
        form.softwareMaintainer = ViewHelper.readText(getView(), R.id.inputSoftwareMaintainer);
        // Dates are parsed from their displayed text with Format.localDate, the same formatting
        // bindForm uses to show them.
        form.validFrom = Format.localDate(ViewHelper.readText(getView(), R.id.inputValidity));
        form.validTo = Format.localDate(ViewHelper.readText(getView(), R.id.inputValidityTo));
        // The spinner's enum is stored by its code, and buildRequest and bindForm turn it back
        // with EnuType.fromCode.
        form.type = ViewHelper.getSelectedEnum(getView(), R.id.buttonCertificateType, EnuType.class).getCode();
        form.enuCode = ViewHelper.readText(getView(), R.id.inputEnuCode);

    }

    /**
     * Carries the request into the background task and the response or caught AppException back
     * out; when both are null, the call returned nothing.
     */
    private class RegistrationState {
        public AppException error;
        FiskalME.EnuRequest request;
        FiskalME.EnuReposnse response;
        boolean sign;
    }

    private class RegistrationTask extends BackgroundTask<RegistrationState, Void, RegistrationState>   {
        private boolean sign;

        public RegistrationTask(Activity activity, boolean sign)  {
            super(activity);
            this.sign = sign;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The message depends on sign, and the dialog is shown under a tag so onPostExecute
            // can find it by that tag.
            ProgressSupportDialogFragment fragment = ProgressSupportDialogFragment.newInstance(null, getString(sign ? R.string.progress_msg_registering_certificate_sign : R.string.progress_msg_registering_certificate), false);
            fragment.show(getFragmentManager(), "registration_progress");
        }

        @Override
        protected RegistrationState doInBackground(RegistrationState... params) {
            // Only the first state passed to execute is used.
            RegistrationState state = params[0];

            try {
                Fiskal client = new Fiskal();

                state.response = client.registerEnu(state.request);
            } catch (AppException e) {
                // The exception is kept in the state instead of being rethrown, so onPostExecute
                // on the main thread chooses the message.
                state.error = e;
                e.printStackTrace();
            }

            return state;
        }

        @Override
        protected void onPostExecute(RegistrationState state) {
            super.onPostExecute(state);

            View view = getView();

            // The task can finish after the fragment has lost its view; it then returns before
            // touching the dialog or the form.
            if (view == null) return;

            DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag("registration_progress");
            // dismissAllowingStateLoss lets the dialog close even if the activity state has
            // already been saved.
            if (fragment != null) fragment.dismissAllowingStateLoss();

            if (state.error == null && state.response != null) {
                if (!state.response.error()) {
                    ViewHelper.setTextIfNotNull(view, R.id.inputEnuCode, state.response.enuCode);
                    form.enuCode = state.response.enuCode;
                    // A plain registration makes the record active, and a sign request leaves it
                    // inactive. Both mark it pending, so after signing the register button is
                    // hidden and the menu offers Reset, while after registering the sign button
                    // shows and the menu keeps Save.
                    if (!state.sign) {
                        form.isActive = true;
                    } else {
                        form.isActive = false;
                    }
                    form.hasPendingRequests = true;
                    // bindForm shows the new values, and initForm then reads them back, saves them
                    // and stores the record; isComplete is false here because the record is
                    // pending.
                    bindForm(getView(), form);
                    initForm(form);
                    getActivity().invalidateOptionsMenu();

                } else {
                    // The service answered with an error, and its message text is appended to the
                    // generic one.
                    ViewHelper.showLongMessage(getString(R.string.msg_connection_error_enuregistration) + ": " + state.response.getGreska().porukaGreske );
                }
            } else if (state.error == null) {
                // No exception was thrown, but no response came back either.
                ViewHelper.showShortToastById(R.string.msg_connection_error_enuregistration);
            } else {
                ViewHelper.showShortMessageCopy(state.error.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained, so a registration still running when the screen turns reaches the new view
        // and closes its progress dialog.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

       // Item id 1 is Reset and is offered only for a pending, inactive record; otherwise id 2 is
       // Save. onOptionsItemSelected matches on these ids.
       if (form != null && !form.isActive && form.hasPendingRequests) {
            menu.add(0, 1, 1, R.string.command_reset)
                    .setIcon(R.drawable.ic_clear_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            menu.add(0, 2, 1, R.string.command_save)
                    .setIcon(android.R.drawable.ic_menu_save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_device, container, false);

        // The stored device is loaded on a fresh create, and on recreation when the field is
        // empty.
        if (savedInstanceState == null || form == null) {
            form = AppSettings.getEnuDevice();
        }

        bindForm(view, form);

        // Without a stored device the inputs stay blank and no inputs are locked.
        if (form != null) {
            updateVisibility(form, view);
        }

        Button buttonRegister = (Button) view.findViewById(R.id.buttonRegister);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegistration(false);
            }
        });

        Button buttonInitSign = (Button) view.findViewById(R.id.buttonInitSign);
        buttonInitSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegistration(true);
            }
        });

        TextView buttonValidity = (TextView) view.findViewById(R.id.inputValidity);
        buttonValidity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportDatePickerFragment fragment = SupportDatePickerFragment.newInstance(null, RegistrationFragment.this);

                // Today is the earliest date. Unless hand editing is on, it is also the latest, so
                // only today can be chosen.
                fragment.setMinDate3(new Date());
                if (!editEnabled) {
                    fragment.setMaxDate3(new Date());
                }

                fragment.show(getFragmentManager(), "tag_date_picker_dialog");
            }
        });




        final TextView enuCodeInput = (TextView) view.findViewById(R.id.inputEnuCode);

        Switch switch_button = (Switch) view.findViewById(R.id.toggleEdit);
        switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning editing on hides the registration layout, so a hand-entered code is
                // stored through Save instead of being sent for registration.
                editEnabled = b;
                enuCodeInput.setEnabled(b);
                ViewHelper.setVisibilityBool(view,  R.id.layoutRegistration, !b);
            }
        });

        Switch switch_url = (Switch) view.findViewById(R.id.toggle_use_custom_url);
        switch_url.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On, the fiscal server comes from AppSettings; off, it is rebuilt from
                // Fiskal.HOSTNAME_PROD_ME. Both cases also store the choice.
                if (isChecked) {
                    confirmed = true;
                    AppSettings.getFiskalUrlServer();
                    AppSettings.setUseCustomFiskalUrl(confirmed, true);
                    Fiskal.setFiskalServerProd(AppSettings.getFiskalUrlServer());
                } else {
                    confirmed = false;
                    AppSettings.setUseCustomFiskalUrl(confirmed, true);
                    Fiskal.setFiskalServerProd("https://" + Fiskal.HOSTNAME_PROD_ME + "/fs-v1");
                }
            }
        });

        return view;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();

        calendar.set(year, month, day);

        Date date = calendar.getTime();

        ViewHelper.setTextIfNotNull(getView(), R.id.inputValidity, Format.localDate(date));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2) {
            initForm(form);
        }

        if (item.getItemId() == 1) {
            resetForm();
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
}
