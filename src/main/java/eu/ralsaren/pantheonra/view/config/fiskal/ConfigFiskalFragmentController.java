/*
 * Runs the fiscalization settings screen on Android: it fills the views from AppSettings, writes
 * each change back as the user makes it, and checks the installed certificate, its password and
 * its expiry date off the UI thread. render must be called first, because it stores the fragment,
 * activity and root view that every other method and task reads, and it publishes the controller
 * through the static instance. A password check runs in ValidateCertificateTask, and only a valid
 * password is saved and passed on to CheckExpirationTask. TestTask runs the echo test and records
 * the outcome in fiskalTested. save persists the alternate VAT value and then calls
 * scheduleDailyAlarm.
 */
package eu.ralsaren.pantheonra.view.config.fiskal;

import lombok.SneakyThrows;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import eu.ralsaren.fiscalization.hr.PrivKey;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationBroadcastReceiver;
import app.util.ViewHelper;
import task.BackgroundTask;
import eu.ralsaren.pantheonra.view.IcertificateInstaller;
import eu.ralsaren.pantheonra.view.IfragmentController;
import app.dialog.PasswordDialogFragment;
import app.dialog.TextInputDialogFragment;
import app.dialog.TimePickerDialogFragment;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConfigFiskalFragmentController implements IfragmentController {

    /**
     * Fragment-manager tag for the background-time picker shown from the autoFiscalBackgroundTime
     * click handler.
     */
    public static final String TAG_TIMEPICKER = "tag_timepicker";

    /**
     * Request codes given to setTargetFragment, so that the host fragment can tell whether a
     * result came from the password dialog or the PAC dialog.
     */
    private static final Integer REQUEST_PASSWORD = 1000;
    private static final Integer REQUEST_PAC = 1001;

    private static final String TAG_PASSWORD = "tag_password";
    private static final String TAG_PAC = "tag_pac";

    private Activity hostActivity;
    private Fragment hostFragment;
    private View rootView;
    /**
     * False until a TestTask finishes with no error, and set back to false when a later test
     * fails.
     */
    private boolean fiskalTested = false;
    private TextView echoStatus;
    private Button testConnectionBtn;
    private View connectionSpinner;
    private TextView dateOfExpiration;
    /**
     * Looked up in checkAndSaveValidPassword, then hidden by ValidateCertificateTask and again by
     * CheckExpirationTask.
     */
    private ProgressBar progressBar;

    /**
     * Bounds of the stored timeout. Seekbar position 0 stands for MIN_TIMEOUT, so position 10
     * means 15.
     */
    private static final int MIN_TIMEOUT = 5;
    private static final int MAX_TIMEOUT = 30;

    /**
     * Shared 24-hour formatter, used by the render click handler and by onTimeSet. Locale.US keeps
     * the digits ASCII so parse can read back what format wrote. SimpleDateFormat keeps internal
     * state, so this instance must not be used from two threads at once.
     */
    private SimpleDateFormat sdf =
            new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Holds the controller most recently passed to render, together with its views, until the next
     * render replaces it.
     */
    private static ConfigFiskalFragmentController _instance;

    /**
     * Returns null if render has never run.
     */
    public static ConfigFiskalFragmentController getInstance() {
        return _instance;
    }

    private IcertificateInstaller mInstaller;

    @Override
    public void render(Fragment frag, View view) {
        // These fields are assigned before writeToView and checkAndSaveValidPassword run, because
        // both use rootView and hostActivity.
        rootView = view;
        hostFragment = frag;
        hostActivity = hostFragment.getActivity();
        _instance = this;
        // Throws ClassCastException unless the hosting activity implements IcertificateInstaller.
        mInstaller = (IcertificateInstaller) hostActivity;

        // Saved values are written into the views before any listener below is attached, so
        // filling them in does not trigger write-backs to AppSettings.
        writeToView(rootView);
        // false keeps any cached private key; only a newly entered password clears it.
        checkAndSaveValidPassword(false);

        echoStatus = view.findViewById(R.id.echo_status);
        connectionSpinner = rootView.findViewById(R.id.connection_testing_spinner);
        connectionSpinner.setVisibility(View.GONE);

        Button b = rootView.findViewById(R.id.install_certificate_button);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInstaller.installCertificate();
            }
        });


        TextView password = rootView.findViewById(R.id.password);

        password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordDialogFragment f = PasswordDialogFragment.
                        newInstance(hostActivity.getString(R.string.label_password), null, false);
                // The dialog's result is delivered to hostFragment under REQUEST_PASSWORD.
                f.setTargetFragment(hostFragment, REQUEST_PASSWORD);
                f.show(hostFragment.getFragmentManager(), TAG_PASSWORD);
            }
        });


        TextView pac = rootView.findViewById(R.id.pac);

        // The PAC row is shown only for Serbia. INVISIBLE keeps its layout space, and the listener
        // below stays attached but an invisible view receives no clicks.
        if (AppSettings.getCountry() != Country.SERBIA) {
            TextView pacTitle = rootView.findViewById(R.id.pac_title);
            pacTitle.setVisibility(View.INVISIBLE);
            pac.setVisibility(View.INVISIBLE);
        }

        pac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputDialogFragment f = TextInputDialogFragment.
                        newInstance(hostActivity.getString(R.string.label_pac), null);
                f.setTargetFragment(hostFragment, REQUEST_PAC);
                f.show(hostFragment.getFragmentManager(), TAG_PAC);
            }
        });

        testConnectionBtn = rootView.findViewById(R.id.button_test_fiskal);
        testConnectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testConnection();
            }
        });

        SeekBar seek = ((SeekBar) rootView.findViewById(R.id.timeout_seekbar));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (rootView == null) {
                    return;
                }

                // The value is read back through ViewHelper rather than from the progress argument.
                // A null value counts as position 0.
                Integer v = ViewHelper.readProgress(rootView, R.id.timeout_seekbar);
                if (v == null) {
                    v = 0;
                }

                // Shifts the position back into timeout units; position 7 gives 12.
                v = v + MIN_TIMEOUT;

                // Position 26 gives 31, which is clamped to 30. The lower clamp only matters if
                // the helper returns a negative value.
                if (v < MIN_TIMEOUT) {
                    v = MIN_TIMEOUT;
                }
                if (v > MAX_TIMEOUT) {
                    v = MAX_TIMEOUT;
                }

                // Persisted on every progress change, including each step while dragging.
                AppSettings.setFiskalTimeout(v, true);
                updateTimeoutLabel(rootView);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        CompoundButton veto = rootView.findViewById(R.id.veto);
        veto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle below persists its new state at once; none of them waits for save.
                AppSettings.setFiskalVeto(isChecked, true);
            }
        });

        CompoundButton autoCashRegisterClose = rootView.findViewById(R.id.autoCashRegisterClose);
        autoCashRegisterClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setAutoCashRegClose(isChecked, true);
            }
        });

        // The initial checked state comes from isLicenseValidForCountry in writeToView, while user
        // changes are stored through setFiskalActive.
        CompoundButton cbFiscalizationEnable = rootView.findViewById(R.id.cbFiscalizationEnable);
        cbFiscalizationEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setFiskalActive(isChecked, true);
            }
        });

        CompoundButton auto = rootView.findViewById(R.id.autoFiscalization);
        // The automatic-fiscalization views are optional in the layout. The checked state is set
        // before the listener is attached, so it is not written back.
        if (auto != null) {
            auto.setChecked(AppSettings.isFiskalBackgroundAuto());
            auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.setFiskalBackgroundAuto(isChecked, true);
                }
            });
        }

        final TextView autoTime = rootView.findViewById(R.id.autoFiscalBackgroundTime);
        if (autoTime != null) {
            Date date = AppSettings.getFiskalBackgroundAutoTime();
            // Shows the stored time, or the current time when none is stored.
            autoTime.setText(sdf.format(date == null ? new Date() : date));

            autoTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the displayed HH:mm text back to seed the picker. Empty or unparsable
                    // text falls back to now; for example "07:30" parses to a Date whose hour and
                    // minute are 7 and 30.
                    String time = ((TextView) v).getText().toString();
                    Date d = null;
                    if (!TextUtils.isEmpty(time)) {
                        try {
                            d = sdf.parse(time);
                        } catch (ParseException ignore) {
                        }
                    }

                    if (d == null) {
                        d = new Date();
                    }

                    TimePickerDialogFragment f = TimePickerDialogFragment.
                            newInstance(d, hostFragment);
                    f.show(hostFragment.getFragmentManager(), TAG_TIMEPICKER);
                }
            });
        }
    }

    /**
     * Only the alternate VAT value is saved here, because the other settings were stored as they
     * were edited.
     */
    public void save() {
        AppSettings.setFiskalAlternateVat(
                ViewHelper.readText(rootView, R.id.demoCertificateVAT), true);

        // Runs after the VAT write.
        FiscalizationBroadcastReceiver.scheduleDailyAlarm();
    }

    /**
     * Copies stored settings into the views. The timeout is shifted down to a seekbar position: a
     * stored 12 gives 7, and anything below 5 gives 0. There is no upper clamp here.
     */
    private void writeToView(View view) {
        ViewHelper.setTextById(view, R.id.password, AppSettings.getFiskalPassword());

        Integer timeout = AppSettings.getFiscalTimeout();
        int smallTimeout = timeout - MIN_TIMEOUT;
        if (smallTimeout < 0) {
            smallTimeout = 0;
        }

        ViewHelper.setSeekBarProgress(view, R.id.timeout_seekbar, smallTimeout);
        updateTimeoutLabel(view);

        ViewHelper.setCheckedInView(view, R.id.veto, AppSettings.isFiskalVeto());
        ViewHelper.setCheckedInView(view, R.id.autoCashRegisterClose, AppSettings.isAutoCashRegClose());
        ViewHelper.setCheckedInView(view, R.id.cbFiscalizationEnable, AppSettings.isLicenseValidForCountry());
        ViewHelper.setTextById(view, R.id.demoCertificateVAT,
                AppSettings.getFiskalAlternateVat());
    }

    /**
     * Reads the timeout back from AppSettings rather than the seekbar, so the label shows the
     * clamped value that was actually stored.
     */
    private void updateTimeoutLabel(View view) {
        if (view == null) {
            return;
        }

        ViewHelper.setTextById(view, R.id.timeout_label,
                hostActivity.getString(R.string.label_timeout) + " (" + AppSettings.getFiscalTimeout() + ")");

    }

    /**
     * Does nothing before render. Otherwise it shows the progress bar and "please wait" texts,
     * then validates on a worker thread. With clearCertificate true, the cached PrivKey is cleared
     * in the background before the password is checked.
     */
    public void checkAndSaveValidPassword(boolean clearCertificate) {
        if (rootView == null) {
            return;
        }

        progressBar = rootView.findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

        TextView certificateStatus = rootView.findViewById(R.id.certificate_status);
        TextView passwordStatus = rootView.findViewById(R.id.password_status);
        if (certificateStatus != null) {
            certificateStatus.setText(hostActivity.getString(R.string.label_please_wait));
        }
        if (passwordStatus != null) {
            passwordStatus.setText(hostActivity.getString(R.string.label_please_wait));
        }

        // The thread pool lets this run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
        new ValidateCertificateTask(clearCertificate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Gathers certificate facts in the background and renders them on the UI thread. Any exception
     * leaves the remaining fields at false or null, which shows up as a missing certificate or a
     * wrong password.
     */
    private class ValidateCertificateTask extends AsyncTask<Void, Void, CertificateValidationResult> {

        private final boolean clearCertificate;

        ValidateCertificateTask(boolean clearCertificate) {
            this.clearCertificate = clearCertificate;
        }

        @Override
        protected CertificateValidationResult doInBackground(Void... voids) {
            CertificateValidationResult r = new CertificateValidationResult();

            try {
                // Copied to a local once, so the null check and the later use see the same view.
                View view = rootView;
                if (view == null) {
                    return r;
                }

                Fiskal fiskal = new Fiskal();
                r.hasCertificate = fiskal.hasCertificate();
                r.password = ViewHelper.readText(view, R.id.password);

                if (clearCertificate) {
                    PrivKey.clear();
                }

                // Production, proxy and path are looked up only when a certificate exists;
                // otherwise they keep their defaults.
                if (r.hasCertificate) {
                    r.isPasswordValid = fiskal.isValidPassword(r.password);
                    r.isInProduction = fiskal.isInProduction();
                    r.isFiskalOverProxy = AppSettings.isFiskalOverProxy();
                    r.keyStorePath = AppSettings.getkeyStorePath();
                }
            } catch (Exception ignored) {
            }

            return r;
        }

        @Override
        protected void onPostExecute(CertificateValidationResult r) {
            View view = rootView;
            if (view == null) {
                return;
            }

            // Skips all UI work when the fragment is detached or has no context. In that case the
            // progress bar is left as it was.
            if (hostFragment == null || !hostFragment.isAdded() || hostFragment.getContext() == null) {
                return;
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            Button b = view.findViewById(R.id.install_certificate_button);
            TextView certificateStatus = view.findViewById(R.id.certificate_status);
            TextView passwordStatus = view.findViewById(R.id.password_status);
            dateOfExpiration = view.findViewById(R.id.date_of_expiration);

            if (r.hasCertificate) {
                StringBuilder statusText = new StringBuilder(
                        view.getResources().getString(R.string.label_cetrificate_exists))
                        .append("\n");

                // Examples: a valid production certificate gives "(<production label> <path>)",
                // and a wrong password gives just "( <path>)" with no mode label.
                if (r.isPasswordValid && r.isInProduction) {
                    statusText.append("(").append(view.getResources().getString(R.string.label_production));
                } else if (r.isPasswordValid) {
                    statusText.append("(").append(view.getResources().getString(R.string.label_test));
                } else {
                    statusText.append("(");
                }

                statusText.append(" ").append(r.keyStorePath).append(")");

                if (r.isFiskalOverProxy) {
                    statusText.append(" ").append(view.getResources().getString(R.string.label_proxy));
                }

                // The demo VAT label and field are shown only for a valid password on a
                // non-production certificate.
                ViewHelper.setVisibilityById(view, R.id.textDemoCertificateVAT,
                        r.isPasswordValid && !r.isInProduction ? View.VISIBLE : View.GONE);
                ViewHelper.setVisibilityById(view, R.id.demoCertificateVAT,
                        r.isPasswordValid && !r.isInProduction ? View.VISIBLE : View.GONE);

                b.setText(view.getResources().getString(R.string.label_reinstall_certificate));
                certificateStatus.setTextColor(ContextCompat.getColor(hostActivity, R.color.green));
                certificateStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);

                if (r.isPasswordValid) {
                    passwordStatus.setTextColor(ContextCompat.getColor(hostActivity, R.color.green));
                    passwordStatus.setText(R.string.label_password_correct);
                    passwordStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                    // The password is persisted only after it has validated against the
                    // certificate.
                    AppSettings.setFiskalPassword(r.password, true);

                    // The expiry lookup uses the same password and runs on AsyncTask's default
                    // serial executor.
                    new CheckExpirationTask().execute(r.password);
                } else {
                    passwordStatus.setTextColor(ContextCompat.getColor(hostActivity, R.color.pantheon_red));
                    passwordStatus.setText(R.string.label_password_incorrect);
                    passwordStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
                }

                certificateStatus.setText(statusText.toString());
            } else {
                b.setText(view.getResources().getString(R.string.label_install_certificate));
                certificateStatus.setTextColor(ContextCompat.getColor(hostActivity, R.color.pantheon_red));
                certificateStatus.setText(R.string.label_certificate_doesnt_exist);
                certificateStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
                passwordStatus.setTextColor(ContextCompat.getColor(hostActivity, R.color.pantheon_red));
                passwordStatus.setText(R.string.label_certificate_doesnt_exist);
                passwordStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);

                ViewHelper.setVisibilityById(view, R.id.textDemoCertificateVAT, View.GONE);
                ViewHelper.setVisibilityById(view, R.id.demoCertificateVAT, View.GONE);
            }
        }
    }

    /**
     * Plain carrier from doInBackground to onPostExecute. Defaults of false and null mean "not
     * determined".
     */
    private static class CertificateValidationResult {
        boolean hasCertificate;
        boolean isPasswordValid;
        boolean isInProduction;
        boolean isFiskalOverProxy;
        String password;
        String keyStorePath;
    }

    /**
     * Clears the field and the cached key, but does not re-run validation or remove the saved
     * password.
     */
    public void resetPasswordField() {
        ViewHelper.setTextById(rootView, R.id.password, "");
        PrivKey.clear();
    }

    /**
     * Sets only the text; no validation or save follows.
     */
    public void setPasswordField(String password) {
        ViewHelper.setTextById(rootView, R.id.password, password);
    }

    /**
     * GONE removes the status row from the layout instead of just hiding it.
     */
    public void setPasswordStatusVisibility(boolean val) {
        TextView passwordStatus = rootView.findViewById(R.id.password_status);
        if (val) {
            passwordStatus.setVisibility(View.VISIBLE);
        } else {
            passwordStatus.setVisibility(View.GONE);
        }
    }

    public boolean isFiskalTested() {
        return fiskalTested;
    }

    /**
     * Hides the button while the spinner shows, so a second test cannot be started until TestTask
     * restores it.
     */
    public void testConnection() {
        connectionSpinner.setVisibility(View.VISIBLE);
        testConnectionBtn.setVisibility(View.GONE);
        echoStatus.setVisibility(View.GONE);
        TestTask task = new TestTask(hostActivity);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class TestTask extends BackgroundTask<Void, Void, PantheonError> {

        public TestTask(Activity activity) {
            super(activity);
        }

        /**
         * SneakyThrows lets checked exceptions other than PantheonError escape without being
         * declared. Only PantheonError is turned into a result.
         */
        @Override
        @SneakyThrows
        protected PantheonError doInBackground(Void... params) {
            try {
                new Fiskal().testEcho();
            } catch (PantheonError e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PantheonError e) {
            super.onPostExecute(e);

            View view = rootView;
            if (view == null) {
                return;
            }

            // Button, spinner and status are restored whatever the outcome.
            testConnectionBtn.setVisibility(View.VISIBLE);
            connectionSpinner.setVisibility(View.GONE);
            echoStatus.setVisibility(View.VISIBLE);

            if (echoStatus != null) {
                if (e == null) {
                    echoStatus.setText(R.string.label_connection_ok);
                    echoStatus.setTextColor(ContextCompat.getColor(hostActivity, R.color.green));
                    echoStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                    fiskalTested = true;
                } else {
                    // The error message is appended directly to the label with no separator, and
                    // is also shown through ViewHelper.showShortMessage.
                    echoStatus.setText(getActivity().getString(R.string.label_connection_not_ok) + e.getMessage());
                    echoStatus.setTextColor(ContextCompat.getColor(hostActivity, R.color.pantheon_red));
                    echoStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
                    ViewHelper.
                            showShortMessage(getActivity().getString(R.string.label_connection_not_available) + e.getMessage());
                    fiskalTested = false;
                }
            }
        }
    }

    /**
     * Keeps today's date and the current seconds and changes only hour and minute; picking 22:05
     * stores today at 22:05. The label shows only HH:mm, but the full Date is saved.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);

        TextView autoTime = rootView.findViewById(R.id.autoFiscalBackgroundTime);
        autoTime.setText(sdf.format(c.getTime()));

        AppSettings.setFiskalBackgroundAutoTime(c.getTime(), true);
    }

    /**
     * Clears the cached key, shows the new password, then validates with clearCertificate true so
     * the key is also cleared in the background before checking.
     */
    public void onPasswordSet(String password) {
        PrivKey.clear();

        ViewHelper.setTextById(rootView, R.id.password, password);
        checkAndSaveValidPassword(true);
    }

    /**
     * Saved as entered, with no validation.
     */
    public void onPacSet(String pac) {
        ViewHelper.setTextById(rootView, R.id.pac, pac);
        AppSettings.setFiskalPacRs(pac, true);
    }

    /**
     * Opens the file from the app's private files directory, loads it as PKCS12 with the password
     * and returns the chosen certificate's notAfter date. A missing argument, an empty password, a
     * wrong password, a missing file, a path openFileInput rejects or a non-X509 entry all give
     * null.
     */
    public static Date getCertificateExpirationDate(Context context, String filePath, String password) {
        if (context == null || filePath == null || password == null || password.isEmpty()) {
            return null;
        }

        try {
            try (InputStream pfxFileStream = context.openFileInput(filePath)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(pfxFileStream, password.toCharArray());

                // Prefer the first key entry; otherwise the last alias is used
                String alias = null;
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    alias = aliases.nextElement();
                    if (keyStore.isKeyEntry(alias)) {
                        break;
                    }
                }

                // Reached only when the keystore has no aliases at all.
                if (alias == null) {
                    return null;
                }

                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

                return cert != null ? cert.getNotAfter() : null;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks up the expiry date and formats it as text. The cache fields belong to this task
     * instance, and a hit needs the same path and password within one minute of the last
     * successful lookup.
     */
    private class CheckExpirationTask extends AsyncTask<String, Void, String> {

        private Date cachedExpirationDate;
        private String cachedFilePath;
        private String cachedPassword;
        private long cachedAtMillis;

        private boolean isCacheValid(String filePath, String password) {
            if (cachedExpirationDate == null) {
                return false;
            }

            // A null argument never matches, even if the cached values are null too.
            if (filePath == null || password == null) {
                return false;
            }

            if (!filePath.equals(cachedFilePath)) {
                return false;
            }

            if (!password.equals(cachedPassword)) {
                return false;
            }

            // 60,000 ms, one minute.
            long maxCacheAgeMs = 60_000L;
            return (System.currentTimeMillis() - cachedAtMillis) < maxCacheAgeMs;
        }

        /**
         * Days are truncated toward zero by TimeUnit: 36 hours ahead gives 1, 12 hours ahead or
         * behind gives 0, and 36 hours past gives -1.
         */
        private String buildResultString(Date expirationDate) {
            long diffInMillis = expirationDate.getTime() - System.currentTimeMillis();
            long differenceDays = TimeUnit.MILLISECONDS.toDays(diffInMillis);

            // Local formatter that shadows the HH:mm field, giving day, month and four-digit year
            // each followed by a dot, in the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy.", Locale.getDefault());
            String expirationDateString = sdf.format(expirationDate);
            String labelExpirationDate = hostActivity.getString(R.string.label_certificate_expires);
            String daysToExpire = hostActivity.getString(R.string.label_days_to_expire);

            return labelExpirationDate + ": " + expirationDateString + "\n" + daysToExpire + " " + differenceDays;
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the password already validated by ValidateCertificateTask.
            String password = params[0];
            if (password == null || password.isEmpty()) {
                return null;
            }

            String filePath = AppSettings.getkeyStorePath();
            try {
                if (isCacheValid(filePath, password)) {
                    return buildResultString(cachedExpirationDate);
                }

                // Any failure here, including an exception thrown while getting the context, ends
                // in the catch below and returns null.
                Date expirationDate = getCertificateExpirationDate(rootView.getContext(), filePath, password);
                if (expirationDate == null) {
                    return null;
                }

                // Only successful lookups are cached, so a failure is retried on the next run.
                cachedExpirationDate = expirationDate;
                cachedFilePath = filePath;
                cachedPassword = password;
                cachedAtMillis = System.currentTimeMillis();

                return buildResultString(expirationDate);
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            View view = rootView;
            if (view == null || hostActivity == null) {
                return;
            }

            // Hidden again here because this task can finish after ValidateCertificateTask; a
            // failure while hiding it is ignored.
            if (progressBar != null) {
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }

            TextView expirationTv = view.findViewById(R.id.date_of_expiration);
            if (expirationTv == null) {
                return;
            }

            if (result != null) {
                expirationTv.setText(result);
            } else {
                // A null result covers an empty password, an unreadable keystore, a missing alias
                // and any exception.
                expirationTv.setText(hostActivity.getString(R.string.label_certificate_check_failed));
            }
        }
    }
}
