/*
 * Shows and edits the fiscal device (EnuDevice) held in AppSettings, and registers or deactivates
 * it through Fiskal on a background task. onCreateView fills the form from the stored device, and
 * setRestrictions locks fields according to the device's is_active and has_pending_requests flags.
 * save copies the form into a device, persists it, stores it in AppSettings and makes it the
 * fragment's current device. The register and deactivate buttons save first, build a request with
 * getEnuRequest and hand it to RegisterTask. On success, RegisterTask sets the flags, saves again
 * and rebuilds the options menu, and the menu then offers either Save or New.
 */
package eu.ralsaren.pantheonra.view.config.fiskal;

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

import eu.ralsaren.fiscalization.me.FiskalME;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.enums.EnuType;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import task.BackgroundTask;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.dialog.DatePickerDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragment;

import java.util.Calendar;
import java.util.Date;

public class ConfigMeFiskalFragment extends HelpFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Fragment tag for the progress dialog, so onPostExecute can find and dismiss the dialog that
     * onPreExecute showed.
     */
    private static final String TAG_PROGRESS = "registration_progress";
    /**
     * Current device, or null before any device exists. It is shared by the menu, the buttons and
     * RegisterTask, and it is replaced by every save.
     */
    private EnuDevice enuDevice;
    private static final String TAG_DATE_PICKER_DIALOG = "tag_date_picker_dialog";

    /**
     * Mirrors the custom-server switch. It is set only by that switch's listener.
     */
    public Boolean fiskalServer = false;
    /**
     * True while the manual-input switch is on. It decides whether the ENU code field can be
     * edited and whether checkManualEntry can pass.
     */
    private Boolean manualInput = false;

    private String FISKAL_URL_PROD = "https://efi.tax.gov.me/fs-v1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained, so a registration still running when the screen turns reaches the new view
        // and closes its progress dialog.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_config_me_fiskal_detail, container, false);

        // The device is read from Config on first creation and whenever the field is empty. A null
        // device shows the empty form.
        if (savedInstanceState == null || enuDevice == null) {
            enuDevice = AppSettings.getEnuDevice();
        }

        writeToView(rootView, enuDevice);
        if (enuDevice != null) {
            setRestrictions(enuDevice, rootView);
        }

        Button buttonRegister = (Button) rootView.findViewById(R.id.register_enu_button);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleregisterOrDeactivate(false);
            }
        });

        Button buttonDeactivate = (Button) rootView.findViewById(R.id.deactivate_enu_button);
        buttonDeactivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleregisterOrDeactivate(true);
            }
        });

        TextView tvDateFrom = (TextView) rootView.findViewById(R.id.textEnuValidFrom);
        tvDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the manual-input switch off, both the minimum and the maximum date are
                // today, so only today can be picked. With it on, any date up to today can be
                // picked.
                DatePickerDialogFragmentCompat f = DatePickerDialogFragmentCompat.getInstance(null, ConfigMeFiskalFragment.this);
                f.setMaxDate(new Date());
                if (!manualInput){
                    f.setMinDate(new Date());
                }
                f.show(getFragmentManager(), TAG_DATE_PICKER_DIALOG);
            }
        });

        final TextView tvEnuCode = (TextView) rootView.findViewById(R.id.textEnuCode);
        Switch cbManualInput = (Switch) rootView.findViewById(R.id.manual_input);

        cbManualInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Manual input enables the ENU code field and hides the register section, because
                // the code is then typed in rather than returned by registration.
                manualInput = isChecked;
                tvEnuCode.setEnabled(isChecked);
                ViewUtil.setVisibility(rootView, R.id.register_enu_layout, !isChecked);
            }
        });

        Switch cbFiskalServer = (Switch) rootView.findViewById(R.id.cb_use_custom_fiskal_server);

        cbFiskalServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on stores the status and points Fiskal at the configured
                // server URL. Turning it off stores the status and points Fiskal back at the
                // production address.
                if (isChecked) {
                    fiskalServer = true;
                    AppSettings.getFiskalUrlServer();
                    AppSettings.setUseCustomFiskalUrl(fiskalServer, true);
                    Fiskal.setFiskalServerProd(AppSettings.getFiskalUrlServer());

                } else {
                    fiskalServer = false;
                    AppSettings.setUseCustomFiskalUrl(fiskalServer, true);
                    Fiskal.setFiskalServerProd("https://" + Fiskal.HOSTNAME_PROD_ME + "/fs-v1");
                }
            }
        });


        return rootView;

    }

    @Override
    public void onResume() {
       super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // An inactive device with pending requests is the state a successful deactivation leaves
        // behind. For that state the menu offers New (id 1) instead of Save (id 2).
        if (enuDevice != null && !enuDevice.is_active && enuDevice.has_pending_requests) {
            menu.add(Menu.NONE, 1, 1, R.string.menu_new)
                    .setIcon(R.drawable.ic_plus_grey)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        } else {
            menu.add(Menu.NONE, 2, 1, R.string.menu_save)
                    .setIcon(android.R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        }


        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Item ids match those given in onCreateOptionsMenu: 2 saves the current device and 1
        // starts a new one.
        if (item.getItemId() == 2) {
            save(enuDevice);
        }


        if (item.getItemId() == 1) {
            createNew();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * A null device fills the form with blank fields, the STANDARD type and fixed software code
     * and maintainer values. The manual-input section is shown for a null device, or for a device
     * that is neither active nor pending.
     */
    private void writeToView(View rootView, EnuDevice enuDevice) {

        if (enuDevice != null) {
            ViewUtil.setChecked(rootView, R.id.cb_use_custom_fiskal_server, AppSettings.isUseCustomFiskalUrl());
            ViewUtil.setVisibility(rootView, R.id.manual_input_layout, (!enuDevice.is_active && !enuDevice.has_pending_requests));
            ViewUtil.setTextSafe(rootView, R.id.et_custom_fiskal_server, FISKAL_URL_PROD);
            ViewUtil.setTextSafe(rootView, R.id.textEnuPib, enuDevice.pib);
            ViewUtil.setTextSafe(rootView, R.id.textBusinessPremiseCode, enuDevice.business_premise_code);
            ViewUtil.setTextSafe(rootView, R.id.textEnuNumber, enuDevice.enu_number);
            ViewUtil.setTextSafe(rootView, R.id.textSoftwareCode, enuDevice.software_code);
            ViewUtil.setTextSafe(rootView, R.id.textSoftwareMaintainer, enuDevice.software_maintainer);
            ViewUtil.setTextSafe(rootView, R.id.textEnuValidFrom, Format.localDate(enuDevice.valid_from));
            ViewUtil.setTextSafe(rootView, R.id.textEnuValidTo, Format.localDate(enuDevice.valid_to));
            ViewUtil.setTextSafe(rootView, R.id.textEnuCode, enuDevice.enu_code);
            ViewUtil.setSpinnerEnum(rootView, R.id.spinnerEnuType, getActivity(), EnuType.class, EnuType.fromCode(enuDevice.type));
        } else {


            ViewUtil.setVisibility(rootView, R.id.manual_input_layout, true);
            ViewUtil.setChecked(rootView, R.id.cb_use_custom_fiskal_server, AppSettings.isUseCustomFiskalUrl());
            ViewUtil.setTextSafe(rootView, R.id.textEnuPib, "");
            ViewUtil.setTextSafe(rootView, R.id.textBusinessPremiseCode, "");
            ViewUtil.setTextSafe(rootView, R.id.textEnuNumber, "");

            ViewUtil.setTextSafe(rootView, R.id.textSoftwareCode, "fx572oi508");
            ViewUtil.setTextSafe(rootView, R.id.textSoftwareMaintainer, "wd703oe147");

            ViewUtil.setTextSafe(rootView, R.id.textEnuValidFrom, "");
            ViewUtil.setTextSafe(rootView, R.id.textEnuValidTo, "");
            ViewUtil.setTextSafe(rootView, R.id.textEnuCode, "");
            ViewUtil.setSpinnerEnum(rootView, R.id.spinnerEnuType, getActivity(), EnuType.class, EnuType.STANDARD);
        }
    }

    /**
     * Copies every form field onto the given device and does nothing for null. The spinner must
     * have a selection, because getCode is called on it directly.
     */
    protected void readFromView(EnuDevice enuDevice) {

        if (enuDevice == null) {
            return;
        }
        enuDevice.pib = ViewUtil.getText(getView(), R.id.textEnuPib);
        enuDevice.business_premise_code = ViewUtil.getText(getView(), R.id.textBusinessPremiseCode);
        enuDevice.enu_number = ViewUtil.getText(getView(), R.id.textEnuNumber);
        enuDevice.software_code = ViewUtil.getText(getView(), R.id.textSoftwareCode);
        enuDevice.software_maintainer = ViewUtil.getText(getView(), R.id.textSoftwareMaintainer);
        enuDevice.valid_from = Format.configDate(ViewUtil.getText(getView(), R.id.textEnuValidFrom));
        enuDevice.valid_to = Format.configDate(ViewUtil.getText(getView(), R.id.textEnuValidTo));
        EnuType type = ViewUtil.getSpinnerEnum(getView(), R.id.spinnerEnuType, EnuType.class);
        enuDevice.type = type.getCode();
        enuDevice.enu_code = ViewUtil.getText(getView(), R.id.textEnuCode);

    }

    /**
     * Clears the form, then saves it as a brand-new device with a fresh UUID. That device replaces
     * the old one as current and in AppSettings. The menu is rebuilt so Save replaces New.
     */
    private void createNew() {
        writeToView(getView(), null);
        save(null);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * A null device makes save create one with a fresh UUID, so the register and deactivate
     * buttons work before anything has been stored.
     */
    private void save(EnuDevice enuDevice) {
        if (enuDevice == null) {
            enuDevice = new EnuDevice();
            enuDevice.enu_device_uid = Format.getNewUUid();
        }
        readFromView(enuDevice);

        // Links the device to the current POS device. This throws if AppSettings has no POS
        // device.
        enuDevice.device_id = AppSettings.getPosDevice().rowId;

        // A complete manual entry (see checkManualEntry) counts as already registered. It is
        // marked active with pending requests, and the form switches from the manual section to
        // the register section.
        if (checkManualEntry(enuDevice)) {
            enuDevice.is_active = true;
            enuDevice.has_pending_requests = true;

            ViewUtil.setVisibility(getView(), R.id.manual_input_layout, false);
            ViewUtil.setVisibility(getView(), R.id.register_enu_layout, true);
        }

        enuDevice.save();
        AppSettings.setEnuDevice(enuDevice, true);
        // Later calls such as handleregisterOrDeactivate and onPostExecute read the field, so the
        // field must point at the saved device.
        this.enuDevice = enuDevice;
        setRestrictions(enuDevice, getView());
        ViewUtil.toast(getText(R.string.toast_stored));
    }

    private void setRestrictions(EnuDevice enuDevice, View view) {

        // An active or pending device is treated as registered, and its identifying fields are
        // locked.
        boolean enable = enuDevice.is_active || enuDevice.has_pending_requests ? true : false;

        ViewUtil.setEnabled(view, R.id.textEnuPib, !enable);
        ViewUtil.setEnabled(view, R.id.textBusinessPremiseCode, !enable);
        ViewUtil.setEnabled(view, R.id.textEnuNumber, !enable);
        ViewUtil.setEnabled(view, R.id.textSoftwareCode, !enable);

        ViewUtil.setEnabled(view, R.id.textEnuValidFrom, !enable);

        // The ENU code can be edited only on an unlocked device while manual input is on. For
        // example, a new device with manual input on has an editable code, and the same device
        // after registration does not.
        ViewUtil.setEnabled(view, R.id.textEnuCode, !enable && manualInput);

        ViewUtil.setEnabled(view, R.id.spinnerEnuType, !enable);

        if (enuDevice.is_active) {
            ViewUtil.setVisibility(view, R.id.deactivate_enu_button, View.VISIBLE);
        } else {
            ViewUtil.setVisibility(view, R.id.deactivate_enu_button, View.GONE);
        }


        // After a deactivation (inactive but pending), registering again is hidden and the
        // remaining fields are locked too. In every other state the maintainer and valid-to fields
        // stay editable.
        if (!enuDevice.is_active && enuDevice.has_pending_requests) {
            ViewUtil.setVisibility(view, R.id.register_enu_button, View.GONE);
            ViewUtil.setEnabled(view, R.id.textSoftwareMaintainer, false);
            ViewUtil.setEnabled(view, R.id.textEnuValidTo, false);

        } else {
            ViewUtil.setVisibility(view, R.id.register_enu_button, View.VISIBLE);
            ViewUtil.setEnabled(view, R.id.textSoftwareMaintainer, true);
            ViewUtil.setEnabled(view, R.id.textEnuValidTo, true);
        }
    }

    /**
     * Accepts only an unregistered device with manual input on, every text field filled and a
     * valid-from date. A valid-to date must not be set, so a deactivated entry cannot be
     * re-entered as active.
     */
    private boolean checkManualEntry(EnuDevice enuDevice) {
        return manualInput
                && !enuDevice.is_active
                && !enuDevice.has_pending_requests
                && !Format.isEmpty(enuDevice.enu_code)
                && !Format.isEmpty(enuDevice.pib)
                && !Format.isEmpty(enuDevice.business_premise_code)
                && !Format.isEmpty(enuDevice.enu_number)
                && !Format.isEmpty(enuDevice.software_code)
                && !Format.isEmpty(enuDevice.software_maintainer)
                && enuDevice.valid_from != null
                && enuDevice.valid_to == null;
    }

    /**
     * Saves first so the device exists and holds the form values. This call may create the device,
     * and its result is read back through the field on the next lines. getEnuRequest fills in
     * missing dates and saves again before the task starts.
     */
    private void handleregisterOrDeactivate(boolean is_deactivate) {


        SaveBag bag = new SaveBag();
        save(enuDevice);
        readFromView(enuDevice);
        final FiskalME.EnuRequest enuRequest = getEnuRequest(enuDevice, is_deactivate);

        bag.deactivate = is_deactivate;
        bag.enuRequest = enuRequest;


        // The flag passed to the task only chooses the progress label. The request itself and the
        // SaveBag carry what is sent and how the result is applied.
        RegisterTask task = new RegisterTask(getActivity(), is_deactivate);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bag);


    }

    /**
     * Carries the request into the background task and carries back either the response or the
     * error, so that onPostExecute can act on the UI thread.
     */
    private class SaveBag {
        boolean deactivate;
        FiskalME.EnuRequest enuRequest;
        FiskalME.EnuReposnse enuResponse;
        public PantheonError error;
    }

    private class RegisterTask extends BackgroundTask<ConfigMeFiskalFragment.SaveBag, Void, ConfigMeFiskalFragment.SaveBag> {

        private boolean is_deactivated;

        public RegisterTask(Activity activity, boolean is_deactivated) {
            super(activity);
            this.is_deactivated = is_deactivated;
        }

        @Override
        protected ConfigMeFiskalFragment.SaveBag doInBackground(ConfigMeFiskalFragment.SaveBag... params) {
            // Registration and deactivation use the same registerEnu call. For a deactivation, the
            // request differs in carrying a valid-to date. Only PantheonError is caught, and it is
            // passed back in the bag instead of being thrown.
            ConfigMeFiskalFragment.SaveBag bag = params[0];
            try {
                Fiskal fiscal = new Fiskal();

                FiskalME.EnuReposnse enuResponse = fiscal.registerEnu(bag.enuRequest);
                bag.enuResponse = enuResponse;
                return bag;
            } catch (PantheonError e) {
                bag.error = e;
                e.printStackTrace();
                return bag;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SimpleProgressBarDialogFragment f = SimpleProgressBarDialogFragment.getInstance(
                    null,
                    getString(is_deactivated ? R.string.label_deactivate_enu_device : R.string.label_register_enu_device),
                    false
            );
            // Shown by tag so that onPostExecute, which may run in a recreated view, can look it
            // up through the fragment manager.
            f.show(getFragmentManager(), TAG_PROGRESS);
        }

        @Override
        protected void onPostExecute(ConfigMeFiskalFragment.SaveBag bag) {
            super.onPostExecute(bag);
            View view = getView();
            // If the view is gone, the method returns before the progress dialog is dismissed and
            // before any result is applied.
            if (view == null) return;

            DialogFragment f = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
            if (f != null) {
                f.dismissAllowingStateLoss();
            }

            // A reply without an error list counts as success. Registration sets is_active,
            // deactivation clears it, and both set has_pending_requests. With no response at all,
            // or an error list, only a toast is shown, and the device is left as it was.
            if (bag.error == null) {
                FiskalME.EnuReposnse response = bag.enuResponse;
                if (response != null) {
                    if (response.greske == null) {
                        ViewUtil.setTextSafe(view, R.id.textEnuCode, response.enuCode);
                        enuDevice.enu_code = response.enuCode;
                        if (!bag.deactivate) {
                            enuDevice.is_active = true;
                        } else {
                            enuDevice.is_active = false;
                        }
                        enuDevice.has_pending_requests = true;
                        writeToView(getView(), enuDevice);


                        // Persists the new flags and code. setRestrictions inside save then locks
                        // the form, and the rebuilt menu reflects the new state.
                        save(enuDevice);
                        getActivity().invalidateOptionsMenu();
                    } else {
                        ViewUtil.toastErrorLong(getString(R.string.error_enu_register) + ": " + response.getGreska().porukaGreske);
                    }
                } else {
                    ViewUtil.toastError(R.string.error_enu_register);
                }
            } else {
                ViewUtil.toastError(bag.error.getMessage());
            }

        }
    }

    /**
     * A missing valid-from date defaults to now. A deactivation with no valid-to date gets now as
     * its end date. The dates are written onto the device and saved before the request is built,
     * so the stored device matches what is sent.
     */
    private FiskalME.EnuRequest getEnuRequest(EnuDevice enuDevice, boolean is_deactivate) {

        if (enuDevice.valid_from == null) {
            enuDevice.valid_from = new Date();
        }
        if (is_deactivate && enuDevice.valid_to == null) {
            enuDevice.valid_to = new Date();
        }

        enuDevice.device_id = AppSettings.getPosDevice().rowId;
        FiskalME.Enu enu =
                new FiskalME.Enu(
                        enuDevice.pib,
                        enuDevice.business_premise_code,
                        enuDevice.enu_number,
                        enuDevice.software_code,
                        enuDevice.software_maintainer,
                        enuDevice.valid_from,
                        enuDevice.valid_to,
                        EnuType.fromCode(enuDevice.type)
                );

        enuDevice.save();

        FiskalME.EnuRequest enuRequest = new FiskalME.EnuRequest(enu);

        return enuRequest;

    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The DatePicker month is zero-based, like Calendar's, so it can be passed straight
        // through. Only the valid-from text changes; the device takes the date on the next
        // readFromView.
        Calendar c = Calendar.getInstance();
        c.set(year, month, dayOfMonth);
        Date dateFrom = c.getTime();
        ViewUtil.setTextSafe(getView(), R.id.textEnuValidFrom, Format.localDate(dateFrom));
    }
}
