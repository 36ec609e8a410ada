/*
 * Drives the fiscalization settings screen: bind takes the fragment and its inflated view, fills
 * the widgets from AppSettings, and wires listeners that write each change straight back to
 * AppSettings. Certificate and password state is recomputed from FiscalService in
 * updateCertificateStatus, which runs at bind time, after a password is entered, and when the base
 * fragment calls it. The password, PAC and background-time dialogs are shown with the fragment as
 * target, and the fragment passes their results back into onPasswordEntered, setPac and
 * onTimeChanged. A connection test runs FiscalService.testConnection off the main thread and
 * reports into the status views and connectionOk. The view, fragment and activity fields are null
 * until bind runs, so the other methods need bind first.
 */
package app.fiscal.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationBroadcastReceiver;

import ui.FiscalConfigListener;

import app.dialog.PasswordDialogFragment;
import app.dialog.TextInputDialogFragment;
import app.dialog.TimePickerDialogFragment;

import app.enums.Country;

import certificate.CertificateLoader;

import app.money.FiscalService;

import app.settings.AppSettings;

import task.BackgroundTask;

import app.util.ViewUtils;

import error.AppException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FiscalConfigController{

    private Activity activity;
    private Fragment fragment;
    private FiscalConfigListener listener;

    /**
     * Formats and parses the background time as 24-hour, two-digit hours and minutes, e.g. 21:05;
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Request codes passed with setTargetFragment so dialog results are tied to the owning
     * fragment; the Integer values are unboxed at the call.
     */
    private static final Integer REQUEST_PASSWORD = 1000;
    private static final Integer REQUEST_PAC = 1001;

    /**
     * Set in bind to the most recently bound controller; getInstance returns null before any bind
     * and the last one bound afterwards.
     */
    private static FiscalConfigController instance;

    private View rootView;
    private View connectionSpinner;
    private TextView connectionStatus;
    private Button testButton;
    /**
     * Result of the last connection test; false until a test completes without an exception.
     */
    private boolean connectionOk = false;
    
    public static FiscalConfigController getInstance(){
        return instance;
    }

    /**
     * Appends the stored timeout in brackets to the label text, so a stored 12 gives the label
     * followed by (12).
     */
    private void updateTimeoutLabel(View rootView){
        if (rootView == null){
            return;
        }
        String text = activity.getString(R.string.label_timeout) + " (" + AppSettings.getFiskalTimeout() + ")";
        ViewUtils.setViewText(rootView, R.id.timeout_label, text);
    }

    private void bindValues(View rootView){
        ViewUtils.setViewText(rootView, R.id.password, AppSettings.getFiskalPassword());
        // The seekbar runs 5 below the stored timeout, so a stored 12 becomes progress 7, and
        // anything under 5 clamps to progress 0; the seekbar listener adds the 5 back.
        int timeout = AppSettings.getFiskalTimeout() - 5;
        if (timeout <0){
            timeout = 0;
        }
        ViewUtils.setSeekProgress(rootView, R.id.timeout_seekbar, timeout);
        updateTimeoutLabel(rootView);

        ViewUtils.setChecked2(rootView, R.id.veto, AppSettings.isFiskalVeto());
        ViewUtils.setChecked2(rootView, R.id.autoCashRegisterClose, AppSettings.isAutoCashRegClose());
        ViewUtils.setChecked2(rootView, R.id.cbFiscalizationEnable, AppSettings.isFiscalizationEnabled());
        // The enable checkbox is filled with the stored flag and then passed View.GONE through
        // setChildVisibility.
        ViewUtils.setChildVisibility(rootView, R.id.cbFiscalizationEnable, View.GONE);

        ViewUtils.setViewText(rootView, R.id.demoCertificateVAT, AppSettings.getFiskalAlternateVat());
    }

    /**
     * Rebuilds the certificate and password status from FiscalService and the password field, and
     * does nothing before bind. With reinstallFlag true the certificate cache is cleared before
     * validatePassword runs.
     */
    public void updateCertificateStatus(boolean reinstallFlag){
        if (rootView == null){
            return;
        }
        
        Button installCertificateButton = (Button) rootView.findViewById(R.id.install_certificate_button);
        TextView textStatus = (TextView) rootView.findViewById(R.id.certificate_status);
        TextView textPasswordStatus = (TextView) rootView.findViewById(R.id.password_status);
        FiscalService p = new FiscalService();
        if (p.isConfigured()) {
            String password = ViewUtils.readNonEmptyTextFromView(rootView, R.id.password);
            if (reinstallFlag){
                CertificateLoader.clearCache();
            }
            boolean passwordValid = p.validatePassword(password);
            boolean productionEnv = p.isProductionEnvironment();
            boolean proxyEnabled = AppSettings.isFiskalOverProxy();

            // The status text is the exists label, a newline, then a bracketed part: with a valid
            // password it starts with the production or test label, otherwise it holds only a
            // space and the keystore name; the proxy label is appended when proxying is on.
            StringBuilder sb = new StringBuilder(fragment.k0(R.string.label_cetrificate_exists));
            sb.append("\n");
            if (passwordValid && productionEnv){
                sb.append("(");
                sb.append(fragment.k0(R.string.label_production));
            }else if (passwordValid){
                sb.append("(");
                sb.append(fragment.k0(R.string.label_test));
            }else{
                sb.append("(");
            }

            sb.append(" ");
            sb.append(AppSettings.getFiskalKeystore());
            sb.append(")");

            if (proxyEnabled){
                sb.append(" ");
                sb.append(fragment.k0(R.string.label_proxy));
            }
            
            // The demo VAT label and field are shown only for a valid password outside production;
            // every other case, including a missing certificate, hides them.
            int label = View.GONE;
            if (passwordValid && !productionEnv){
                label = View.VISIBLE;
            }
            
            ViewUtils.setChildVisibility(rootView, R.id.textDemoCertificateVAT, label);
            ViewUtils.setChildVisibility(rootView, R.id.demoCertificateVAT, label);
            
            installCertificateButton.setText(rootView.getResources().getString(R.string.label_reinstall_certificate));
            textStatus.setTextColor(ContextCompat.getColor(activity, R.color.green));
            textStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);

            if (passwordValid){
                textPasswordStatus.setTextColor(ContextCompat.getColor(activity, R.color.green));
                textPasswordStatus.setText(R.string.label_password_correct);
                textPasswordStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                // Only a password that validates is persisted here, so a wrong entry does not
                // overwrite the stored one.
                AppSettings.setFiskalPassword(password, true);
            }else{
                textPasswordStatus.setTextColor(ContextCompat.getColor(activity, R.color.pantheon_red));
                textPasswordStatus.setText(R.string.label_password_incorrect);
                textPasswordStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
            }

            textStatus.setText(sb.toString());
        } else {
            installCertificateButton.setText(rootView.getResources().getString(R.string.label_install_certificate));
            
            textStatus.setTextColor(ContextCompat.getColor(activity, R.color.pantheon_red));
            textStatus.setText(R.string.label_certificate_doesnt_exist);
            textStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);

            textPasswordStatus.setTextColor(ContextCompat.getColor(activity, R.color.pantheon_red));
            textPasswordStatus.setText(R.string.label_certificate_doesnt_exist);
            textPasswordStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
            
            ViewUtils.setChildVisibility(rootView, R.id.textDemoCertificateVAT, View.GONE);
            ViewUtils.setChildVisibility(rootView, R.id.demoCertificateVAT, View.GONE);
        }
    }
    
    public boolean isConnectionOk(){
        return connectionOk;
    }

    /**
     * Shows the PAC in its field and saves it to AppSettings at once, as given.
     */
    public void setPac(String s){
        ViewUtils.setViewText(rootView, R.id.pac, s);
        AppSettings.setFiskalPacRs(s, true);
    }

    /**
     * Called with the password from the dialog; the status is then recomputed with reinstallFlag
     * true, which validates the password and persists it if it is correct.
     */
    public void onPasswordEntered(String password){
        CertificateLoader.clearCache();
        ViewUtils.setViewText(rootView, R.id.password, password);
        updateCertificateStatus(true);
    }

    public void onTimeChanged(TimePicker view, int hour, int minute) {
        // Calendar.getInstance starts from now, so only hour and minute change; the stored Date
        // keeps today's date and the current seconds. Picking 7 and 30 shows 07:30.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        TextView panel = (TextView)rootView.findViewById(R.id.autoFiscalBackgroundTime);
        panel.setText(timeFormat.format(cal.getTime()));
        AppSettings.setFiskalBackgroundAutoTime(cal.getTime(), true);
    }

    /**
     * Must run before the other methods, with a fragment whose activity implements
     * FiscalConfigListener, or the cast below throws ClassCastException. The fields are assigned
     * first because bindValues and updateCertificateStatus read the view, fragment and activity.
     */
    public void bind(Fragment fragment, View rootView){
        this.rootView = rootView;
        this.fragment = fragment;
        this.activity = fragment.x();
        instance = this;
        this.listener = (FiscalConfigListener) activity;

        bindValues(this.rootView);
        updateCertificateStatus(false);

        // connectionStatus, connectionSpinner and testButton are only assigned here, so
        // testConnection requires bind to have run; the spinner starts hidden until a test runs.
        connectionStatus = (TextView) rootView.findViewById(R.id.echo_status);
        connectionSpinner = this.rootView.findViewById(R.id.connection_testing_spinner);
        connectionSpinner.setVisibility(View.GONE);

        Button installCertificateButton = (Button) this.rootView.findViewById(R.id.install_certificate_button);
        // Certificate installation is left to the activity through the listener.
        installCertificateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInstallCertificateRequested();
            }
        });

        TextView tvPassword = (TextView) this.rootView.findViewById(R.id.password);
        tvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordDialogFragment dialog = PasswordDialogFragment.newInstance(activity.getString(R.string.label_password), null, false);
                // The password dialog reports to the fragment, whose onConfirmed passes the
                // entered text to onPasswordEntered.
                dialog.setTargetFragment(FiscalConfigController.this.fragment, REQUEST_PASSWORD);
                dialog.C2(FiscalConfigController.this.fragment.Q(), "tag_password");
            }
        });

        
        TextView tvPac = (TextView) this.rootView.findViewById(R.id.pac);
        
        // Outside Serbia the PAC title and field are made INVISIBLE, which keeps their layout
        // space; the click listener below is still attached.
        if (AppSettings.getCountry() != Country.SERBIA){
            ((TextView) this.rootView.findViewById(R.id.pac_title)).setVisibility(View.INVISIBLE);
            tvPac.setVisibility(View.INVISIBLE);
        }
        
        tvPac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputDialogFragment dialog = TextInputDialogFragment.newInstance(activity.getString(R.string.label_pac), null);
                dialog.setTargetFragment(FiscalConfigController.this.fragment, REQUEST_PAC);
                dialog.C2(FiscalConfigController.this.fragment.Q(), "tag_pac");
            }
        });

        testButton = (Button) this.rootView.findViewById(R.id.button_test_fiskal);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testConnection();
            }
        });

        // This listener is attached after bindValues set the progress, so the initial fill does
        // not resave the timeout.
        SeekBar seekBar = (SeekBar) this.rootView.findViewById(R.id.timeout_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (FiscalConfigController.this.rootView == null){
                    return;
                }
                // Progress is read back from the view rather than taken from the argument.
                // Progress 7 gives 12, and progress 30 would give 35 and clamp to 30; every change
                // is saved, whether or not the user made it.
                Integer value = ViewUtils.readSeekProgress(FiscalConfigController.this.rootView, R.id.timeout_seekbar);
                int timeout = value == null ? 0 : value;
                timeout += 5; //Prvih 5 su nevalidni
                // Keeps the stored timeout within 5 to 30, whatever range the seekbar allows.
                if (timeout < 5){
                    timeout = 5;
                }
				if (timeout > 30){
					timeout = 30;
				}
                AppSettings.setFiskalTimeout(timeout, true);
                updateTimeoutLabel(FiscalConfigController.this.rootView);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Each checkbox writes its new state straight to AppSettings, with no confirmation step.
        CompoundButton cb = (CompoundButton) this.rootView.findViewById(R.id.veto);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setFiskalVeto(isChecked, true);
            }
        });

        cb = (CompoundButton) this.rootView.findViewById(R.id.autoCashRegisterClose);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setAutoCashRegClose(isChecked, true);
            }
        });

        cb = (CompoundButton) this.rootView.findViewById(R.id.cbFiscalizationEnable);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setFiskalActive(isChecked, true);
            }
        });

        // autoFiscalization and autoFiscalBackgroundTime may be absent from the layout, hence the
        // null checks; the stored value is set before the listener, so it is not resaved.
        cb = (CompoundButton) this.rootView.findViewById(R.id.autoFiscalization);
        if (cb != null) {
            cb.setChecked(AppSettings.isFiskalBackgroundAuto());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.setFiskalBackgroundAuto(isChecked, true);
                }
            });
        }

        TextView panel = (TextView)this.rootView.findViewById(R.id.autoFiscalBackgroundTime);
        if (panel != null){
            Date date = AppSettings.getFiskalBackgroundAutoTime();
            // With no stored time the panel shows the current time, which is only displayed;
            // nothing is saved until a time is picked.
            panel.setText(timeFormat.format(date == null ? new Date() : date));

            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView panel = (TextView)v;
                    String buf = panel.getText().toString();
                    // Empty or unparsable text leaves date null, and the picker then opens on the
                    // current time.
                    Date date = null;
                    if (!TextUtils.isEmpty(buf)){
                        try {
                            date = timeFormat.parse(buf);
                        } catch (ParseException ex) {
                        }
                    }
                    // The fragment is passed to the picker, and FiscalConfigFragment's onTimeSet
                    // forwards a chosen time to onTimeChanged.
                    DialogFragment dialog = TimePickerDialogFragment.newInstance(date == null ? new Date() : date, FiscalConfigController.this.fragment);
                    dialog.C2(FiscalConfigController.this.fragment.Q(), "tag_timepicker");
                }
            });
        }
    }

    /**
     * Empties the field and the certificate cache without recomputing status, so the status views
     * keep their old text until updateCertificateStatus runs.
     */
    public void clearPassword(){
        ViewUtils.setViewText(rootView, R.id.password, "");
        CertificateLoader.clearCache();
    }

    /**
     * Saves the demo VAT field and reschedules the alarm through FiscalizationBroadcastReceiver;
     * the base fragment calls this from b1.
     */
    public void resetFiscalization(){
        AppSettings.setFiskalAlternateVat(ViewUtils.readNonEmptyTextFromView(rootView, R.id.demoCertificateVAT), true);
        FiscalizationBroadcastReceiver.scheduleAlarm();
    }

    /**
     * Sets the field only; nothing is validated, persisted or cleared.
     */
    public void setPasswordText(String password){
        ViewUtils.setViewText(rootView, R.id.password, password);
    }

    /**
     * The button is hidden while testing so it cannot start a second test, and onPostExecute shows
     * it again.
     */
    public void testConnection(){
        connectionSpinner.setVisibility(View.VISIBLE);
        testButton.setVisibility(View.GONE);
        connectionStatus.setVisibility(View.GONE);
        // THREAD_POOL_EXECUTOR lets the test run in parallel with other AsyncTasks instead of
        // queuing behind them on the serial executor.
        ConnectionTestTask task = new ConnectionTestTask(activity);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inner class, so that after the work finishes it can update the controller's views and
     * connectionOk.
     */
    private class ConnectionTestTask extends BackgroundTask<Void, Void, AppException> {

        public ConnectionTestTask(Activity activity) {
            super(activity);
        }

        /**
         * Errors are returned rather than thrown, so onPostExecute on the main thread can show
         * them; null means the test passed.
         */
        @Override
        protected AppException doInBackground(Void... args) {
            try {
                FiscalService service = new FiscalService();
                service.testConnection();
                return null;
            } catch (AppException ex) {
                ex.printStackTrace();
                return ex;
            }
        }

        @Override
        protected void onPostExecute(final AppException ex) {
            super.onPostExecute(ex);
            // Skips the UI update when no view is bound.
            if (rootView == null){
                return;
            }
            testButton.setVisibility(View.VISIBLE);
            connectionSpinner.setVisibility(View.GONE);
            connectionStatus.setVisibility(View.VISIBLE);
            if (connectionStatus != null) {
                // Success turns the status green and sets connectionOk. Failure appends the
                // exception message directly to the not-ok label, repeats it in a short toast and
                // clears connectionOk.
                if (ex == null) {
                    connectionStatus.setText(R.string.label_connection_ok);
                    connectionStatus.setTextColor(ContextCompat.getColor(activity, R.color.green));
                    connectionStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                    connectionOk = true;
                } else {
                    connectionStatus.setText(getActivity().getString(R.string.label_connection_not_ok) + ex.getMessage());
                    connectionStatus.setTextColor(ContextCompat.getColor(activity, R.color.pantheon_red));
                    connectionStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
                    ViewUtils.showShortToastText(getActivity().getString(R.string.label_connection_not_available) + ex.getMessage());
                    connectionOk = false;
                }
            }
        }
    }
}
