/*
 * Backs a fiscalization settings panel. It fills the panel's views from AppSettings, writes user
 * changes straight back to AppSettings, and checks status in the background. attach must run
 * first, because it stores the view, fragment and activity that every other method and task reads,
 * and it publishes the panel through the static instance so dialog callbacks can reach it.
 * CheckStatusTask asks Fiskal about the certificate and password, returns a StatusResult and draws
 * it on the UI thread. When the password is valid, it saves the password and starts CertExpiryTask
 * to show the keystore's expiry date. ConnectTask runs an echo test and records the outcome in
 * connected.
 */
package app.fiscal.ui;

import app.config.AppSettings;
import app.dialog.TextInputDialogFragment;
import app.dialog.PasswordDialogFragment;
import app.dialog.TimePickerDialogFragment;
import app.enums.Country;
import error.AppException;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import task.BackgroundTask;
import app.ui2.Dismissable;
import app.util.ViewHelper;

import fiscal2.LoadingOverlay;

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

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationBroadcastReceiver;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FiscalPanel {

    /**
     * Set only by attach, so getInstance returns the most recently attached panel, or null before
     * any attach.
     */
    private static FiscalPanel instance;
    private static final Integer REQUEST_PASSWORD = 1000;
    private static final Integer REQUEST_PAC = 1001;
    /**
     * Writes the label followed by the stored timeout in parentheses, for example a stored 15
     * gives "label (15)". It uses activity, so it must not run before attach has set that field.
     */
    private void showOwnerLabel(View rootView) {
        if (rootView == null) {
            return;
        }
        ViewHelper.setTextById(rootView, R.id.fiscalTimeoutLabel, activity.getString(R.string.opela) + " ("
                + AppSettings.getFiscalTimeout() + ")");
    }
    private View rootView;
    private Fragment fragment;
    private Activity activity;
    private View connectContainer;
    private Button retryButton;
    private TextView statusText;
    private TextView detailsText;
    private ProgressBar progressBar;
    private Dismissable listener;

    /**
     * Written only by ConnectTask.onResult, so it stays false until a connect attempt has
     * finished.
     */
    private boolean connected = false;

    /**
     * Uses a fixed 24-hour pattern and the US locale so that the click handler on fiscalTime can
     * parse back the exact text this formatter wrote.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",
            Locale.US);


    /**
     * Runs inside attach before any listeners are set, so setting the seek bar, switches and text
     * here does not fire the handlers that write back to AppSettings.
     */
    private void bindValues(View v) {
        ViewHelper.setTextById(v, R.id.certPassword, AppSettings.getFiskalPassword());
        // The seek bar holds the timeout minus 5, and the listener adds 5 back. For example, a
        // stored 12 gives progress 7, and a stored 3 gives -2, which is clamped to 0.
        int timeout = AppSettings.getFiscalTimeout();
        timeout -= 5;
        if (timeout < 0) {
            timeout = 0;
        }
        ViewHelper.setSeekBarProgress(v, R.id.fiscalTimeout, timeout);
        showOwnerLabel(v);
        ViewHelper.setCheckedInView(v, R.id.fiscalVeto, AppSettings.isFiskalVeto());

        ViewHelper.setCheckedInView(v, R.id.autoStateSwitch, AppSettings.isAutoCashRegClose());
        // The switch is checked from license validity and then hidden. Its listener in attach
        // would still write setFiskalActive if its state changed.
        ViewHelper.setCheckedInView(v, R.id.enableSwitch, AppSettings.isLicenseValidForCountry());
        ViewHelper.setVisibilityById(v, R.id.enableSwitch, View.GONE);

        ViewHelper.setTextById(v, R.id.alternateVatNumber, AppSettings.getFiskalAlternateVat());
    }

    /**
     * Opens the app-private file named by alias and loads it as a PKCS12 keystore with the given
     * password. It returns null for a null argument, an empty password, an empty keystore, a
     * missing certificate or any exception, such as a wrong password or a missing file, and never
     * throws.
     */
    public static Date readCertificateExpiry(Context context, String alias, String password) {
        if (context == null || alias == null || password == null || password.isEmpty()) {
            return null;
        }
        try (InputStream is = context.openFileInput(alias)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(is, password.toCharArray());
            // Stops at the first key entry; without one, the last alias is used
            String firstAlias = null;
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                firstAlias = e.nextElement();
                if (ks.isKeyEntry(firstAlias)) { break; }
            }
            if (firstAlias == null) return null;
            // A certificate that is not X509 makes the cast throw, and the catch below turns that
            // into null.
            X509Certificate cert = (X509Certificate) ks.getCertificate(firstAlias);
            return cert != null ? cert.getNotAfter() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static FiscalPanel getInstance() {
        return instance;
    }

    /**
     * Shows the spinner and the same placeholder text in both status views, then runs the check on
     * the thread pool instead of AsyncTask's default serial executor. forceLoader only decides
     * whether the loading overlay is reset inside the task.
     */
    public void loadStatus(boolean forceLoader) {
        if (rootView == null) {
            return;
        }
        // Looked up again on each call and kept in the field, because both CheckStatusTask and
        // CertExpiryTask hide this spinner when they finish.
        progressBar = rootView.findViewById(R.id.progress_bar_fiskal);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        TextView statusView = rootView.findViewById(R.id.statusText);
        TextView detailsView = rootView.findViewById(R.id.detailsText);
        if (statusView != null) {
            statusView.setText(activity.getString(R.string.driveState));
        }
        if (detailsView != null) {
            detailsView.setText(activity.getString(R.string.driveState));
        }

        CheckStatusTask checkStatusTask = new CheckStatusTask(forceLoader);
        checkStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Shows the value in the certTag view and stores it in settings.
     */
    public void setPac(String pac) {
       ViewHelper.setTextById(rootView, R.id.certTag, pac);
       AppSettings.setFiskalPacRs(pac, true);
    }

    /**
     * The new text goes into the certPassword view first, because the forced status check reads
     * that view to validate the password.
     */
    public void onPasswordSaved(String pass) {
        LoadingOverlay.reset();
        ViewHelper.setTextById(rootView, R.id.certPassword, pass);
        loadStatus(true);
    }

    /**
     * Only the hour and minute are replaced, so the stored Date keeps today's date and the current
     * seconds. For example, picking 7 and 5 shows "07:05". rootView must already be set by attach.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        ((TextView)rootView.findViewById(R.id.fiscalTime)).setText(timeFormat.format(cal.getTime()));
        AppSettings.setFiskalBackgroundAutoTime(cal.getTime(), true);
    }

    /**
     * The fields and the static instance are set before bindValues and loadStatus because both
     * read rootView and activity. The host activity must implement Dismissable, or the cast below
     * throws ClassCastException.
     */
    public void attach(Fragment fragment, View rootView) {
        this.rootView = rootView;
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        instance = this;
        listener = (Dismissable) activity;
        bindValues(this.rootView);
        loadStatus(false);
        // These views are used only by startConnect and ConnectTask, and the connect container
        // starts hidden until a connect is requested.
        this.statusText = rootView.findViewById(R.id.fiscalConnectStatus);
        connectContainer = this.rootView.findViewById(R.id.fiscalConnectContainer);
        connectContainer.setVisibility(View.GONE);
        Button closeButton = this.rootView.findViewById(R.id.fiskalCancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.dismiss();
            }
        });

        final TextView passwordTextView = rootView.findViewById(R.id.certPassword);
        passwordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordDialogFragment dialogFragment = PasswordDialogFragment.newInstance(activity.getString(R.string.enter_pin), null, false);
                dialogFragment.setTargetFragment(FiscalPanel.this.fragment, REQUEST_PASSWORD); // REQUEST_PASSWORD - Identifies the operation
                dialogFragment.show(FiscalPanel.this.fragment.getFragmentManager(), "tag_password");
            }
        });
        TextView pacTextView = rootView.findViewById(R.id.certTag);
        if (AppSettings.getCountry() != Country.SERBIA) { // PAC is only shown in Serbia
            ((TextView)rootView.findViewById(R.id.tag_label)).setVisibility(View.INVISIBLE);
            pacTextView.setVisibility(View.INVISIBLE);
        }

        pacTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputDialogFragment dialogFragment = TextInputDialogFragment.newInstance(activity.getString(R.string.pac), null);
                dialogFragment.setTargetFragment(FiscalPanel.this.fragment, REQUEST_PAC); // REQUEST_PAC - Identifies the operation
                dialogFragment.show(FiscalPanel.this.fragment.getFragmentManager(), "tag_pac");
            }
        });

        retryButton = this.rootView.findViewById(R.id.fiscalRetry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConnect();
            }
        });
        // Listens to the seek bar and turns every position change into a stored timeout between 5
        // and 30.
        SeekBar timeoutSeekBar = rootView.findViewById(R.id.fiscalTimeout);
        timeoutSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                        if (FiscalPanel.this.rootView == null) {
                            return;
                        }
                        // Reads the progress back from the view instead of using the callback
                        // argument. It adds 5 and clamps the result to 5..30, so progress 0 gives
                        // 5 and progress 25 gives 30.
                        Integer timeout = ViewHelper.readProgress(FiscalPanel.this.rootView, R.id.fiscalTimeout);
                        if (timeout == null) {
                            timeout = 0;
                        }
                        timeout += 5;
                        if (timeout < 5) {
                            timeout = 5;
                        }
                        if (timeout > 30) {
                            timeout = 30;
                        }
                        AppSettings.setFiskalTimeout(timeout, true);
                        // Refreshes the label so it shows the value just saved.
                        FiscalPanel.this.showOwnerLabel(FiscalPanel.this.rootView);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                }
        );

        ((CompoundButton)rootView.findViewById(R.id.fiscalVeto)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean checked) {
                        AppSettings.setFiskalVeto(checked, true);
                    }
                }
        );
        ((CompoundButton)rootView.findViewById(R.id.autoStateSwitch)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean checked) {
                        AppSettings.setAutoCashRegClose(checked, true);
                    }
                }
        );
        ((CompoundButton)rootView.findViewById(R.id.enableSwitch)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean checked) {
                        AppSettings.setFiskalActive(checked, true);
                    }
                }
        );
        // This switch and the fiscalTime view may be absent from the layout, hence the null
        // checks. The checked state is set before the listener, so restoring it does not write
        // back.
        CompoundButton sw = rootView.findViewById(R.id.autoTimeSwitch);
        if (sw != null) {
            sw.setChecked(AppSettings.isFiskalBackgroundAuto());
            sw.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton view, boolean checked) {
                            AppSettings.setFiskalBackgroundAuto(checked, true);
                        }
                    }
            );
        }
        TextView fiscalTimeTextView = rootView.findViewById(R.id.fiscalTime);
        if (fiscalTimeTextView != null) {
            // If no time has been saved yet, it shows the current time.
            Date d = AppSettings.getFiskalBackgroundAutoTime();
            if (d == null) {
                d = new Date();
            }
            fiscalTimeTextView.setText(timeFormat.format(d));
            fiscalTimeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Seeds the picker with the time currently shown. An empty or unparseable text
                    // falls back to the current time, and the fragment is passed so the picker can
                    // report back to it.
                    Date time = null;
                    String text = ((TextView)v).getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        try {
                            time = timeFormat.parse(text);
                        } catch (ParseException e) {
                            // ignore
                        }
                    }
                    if (time == null) {
                        time = new Date();
                    }
                    TimePickerDialogFragment.newInstance(time, FiscalPanel.this.fragment)
                            .show(FiscalPanel.this.fragment.getFragmentManager(), "tag_timepicker");

                }
            });
        }
    }

    /**
     * Empties the certPassword view and resets the loading overlay.
     */
    public void clearStatus() {
        ViewHelper.setTextById(rootView, R.id.certPassword, "");
        LoadingOverlay.reset();
    }

    /**
     * Saves the alternate VAT text as it is shown in the view and schedules the daily
     * fiscalization alarm again.
     */
    public void onEnabledChanged(){
        AppSettings.setFiskalAlternateVat(ViewHelper.readText(rootView, R.id.alternateVatNumber), true);
        FiscalizationBroadcastReceiver.scheduleDailyAlarm();
    }

    /**
     * The status text is written into the certPassword view.
     */
    public void showStatus(String status) {
        ViewHelper.setTextById(rootView, R.id.certPassword, status);
    }

    /**
     * Requires attach, which sets connectContainer, retryButton and statusText. Retry and status
     * stay hidden until ConnectTask.onResult shows them again.
     */
    public void startConnect() {
        connectContainer.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        new ConnectTask(activity).executeOn(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Takes the password as its only argument and produces a formatted expiry text. A null result
     * is shown as an invalid certificate.
     */
    private class CertExpiryTask extends AsyncTask<String, Void, String> {

        /**
         * The cache fields belong to this task instance.
         */
        private Date expiry;
        private String cachedSubject;
        private String cachedPac;
        private long cachedAt;

        /**
         * toDays truncates toward zero, so an expiry 36 hours away shows 1 day, and one 36 hours
         * past shows -1.
         */
        private String formatExpiry(Date d) {
            long days = TimeUnit.MILLISECONDS.toDays(d.getTime() - System.currentTimeMillis());
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy.", Locale.getDefault());
            return activity.getString(R.string.validCert) + ": " +
                    df.format(d) +
                    "\n" + activity.getString(R.string.daysLeft) + " " + days;
        }

        /**
         * A cached date is used only for the same keystore path and password, and only within 60
         * seconds of being read.
         */
        private boolean isCacheValid(String subject, String pac) {
            if (expiry == null) return false;
            if (subject == null || pac == null) return false;
            if (!subject.equals(cachedSubject)) return false;
            if (!pac.equals(cachedPac)) return false;
            return (System.currentTimeMillis() - cachedAt) < 60_000; // 1 min cache
        }

        @Override
        protected String doInBackground(String... pacs) {
            // At least one argument must be passed. A null or empty password skips the keystore
            // read entirely.
            String pac = pacs[0];
            if (pac == null || pac.isEmpty()) {
                return null;
            }
            // The keystore path doubles as the file name that readCertificateExpiry opens with
            // openFileInput.
            String subject = AppSettings.getkeyStorePath();
            try {
                if (isCacheValid(subject, pac)) {
                    // Već ima kesirano, odmah vrati
                    return formatExpiry(expiry);
                }
                Date d = readCertificateExpiry(rootView.getContext(), subject, pac);
                if (d == null) return null;
                expiry = d;
                cachedSubject = subject;
                cachedPac = pac;
                cachedAt = System.currentTimeMillis();
                return formatExpiry(d);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String details) {
            // The panel may have lost its view or activity while the task was running.
            if (rootView == null || activity == null) {
                return;
            }
            if (progressBar != null) {
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception ignore) {
                }
            }
            // Shows the expiry text, or the invalid-certificate message when the result is null.
            TextView detailsView = rootView.findViewById(R.id.certExpiryText);
            if (detailsView == null) {
                return;
            }
            if (details != null) {
                detailsView.setText(details);
            } else {
                detailsView.setText(activity.getString(R.string.invalidCert));
            }
        }
    }

    /**
     * Runs the Fiskal checks off the UI thread and hands a StatusResult to onPostExecute, which
     * paints the status, details and alternate VAT views.
     */
    private class CheckStatusTask extends AsyncTask<Void, Void, StatusResult> {

        private final boolean forceLoader;

        CheckStatusTask(boolean forceOverlayLoader) {
            this.forceLoader = forceOverlayLoader;
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            StatusResult result = new StatusResult();
            try {
                // Takes a local copy of rootView so the null check and the read below use the same
                // view.
                View v = rootView;
                if (v == null) return result;

                Fiskal buyer = new Fiskal();
                result.online = buyer.hasCertificate();
                // The password is read from the certPassword view and is later validated and saved
                // under this field.
                result.pac = ViewHelper.readText(v, R.id.certPassword);
                if (forceLoader) {
                    LoadingOverlay.reset();
                }

                // Without a certificate, the remaining flags stay false and subject stays null, so
                // onPostExecute takes its offline branch.
                if (result.online) {
                    result.certValid = buyer.isValidPassword(result.pac);
                    if (buyer.isInProduction()) {
                        result.certExpired = true;
                    } else {
                        result.certExpired = false;
                    }
                    if (AppSettings.isFiskalOverProxy()) {
                        result.pacSet = true;
                    } else {
                        result.pacSet = false;
                    }
                    result.subject = AppSettings.getkeyStorePath();
                }
            } catch (Exception e) {
                // ignore
            }
            return result;
        }

        @Override
        protected void onPostExecute(StatusResult result) {
            View root = rootView;
            // Stops if the fragment has been detached, since the colors and strings below need a
            // live context.
            if (root == null || fragment == null || !fragment.isAdded() || fragment.getContext() == null) return;

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            Button closeButton = root.findViewById(R.id.fiskalCancel);
            TextView statusView = root.findViewById(R.id.statusText);
            TextView detailsView = root.findViewById(R.id.detailsText);
            detailsText = root.findViewById(R.id.certExpiryText);

            // For an online, valid, unexpired certificate with the proxy flag on, the status reads
            // the online label, a newline, then "(valid label path) pac label". With an invalid
            // password it reads "( path)".
            if (result.online) {
                StringBuilder sbuf = new StringBuilder(root.getResources().getString(R.string.onLine));
                sbuf.append("\n");

                if (result.certValid && result.certExpired) {
                    sbuf.append("(").append(root.getResources().getString(R.string.expired_cert));
                } else if (result.certValid) {
                    sbuf.append("(").append(root.getResources().getString(R.string.valid_cert));
                } else {
                    sbuf.append("(");
                }
                sbuf.append(" ").append(result.subject).append(")");

                if (result.pacSet) {
                    sbuf.append(" ").append(root.getResources().getString(R.string.pacValid));
                }

                // The alternate VAT inputs are shown only for a valid, unexpired certificate, and
                // are hidden in every other case.
                ViewHelper.setVisibilityById(root, R.id.alternateVatLayout, (result.certValid && !result.certExpired) ? View.VISIBLE : View.GONE);
                ViewHelper.setVisibilityById(root, R.id.alternateVatNumber, (result.certValid && !result.certExpired) ? View.VISIBLE : View.GONE);

                closeButton.setText(root.getResources().getString(R.string.close));
                statusView.setTextColor(ContextCompat.getColor(activity, R.color.config_color_green_dark));
                statusView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);

                if (result.certValid) {
                    detailsView.setTextColor(ContextCompat.getColor(activity, R.color.config_color_green_dark));
                    detailsView.setText(R.string.cert_resolve_pass);
                    detailsView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                    // The password is saved to settings only after Fiskal has accepted it, and
                    // then its expiry is looked up on AsyncTask's default serial executor.
                    AppSettings.setFiskalPassword(result.pac, true);

                    CertExpiryTask task = new CertExpiryTask();
                    task.execute(result.pac);

                } else {
                    detailsView.setTextColor(ContextCompat.getColor(activity, R.color.config_color_red_dark));
                    detailsView.setText(R.string.invalid_cert_password);
                    detailsView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
                }
                statusView.setText(sbuf.toString());

            } else {
                // When offline, the close button reads cancel, and both status views show the
                // offline text in red.
                closeButton.setText(root.getResources().getString(R.string.cancel));
                statusView.setTextColor(ContextCompat.getColor(activity, R.color.config_color_red_dark));
                statusView.setText(R.string.offLine);
                statusView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);

                detailsView.setTextColor(ContextCompat.getColor(activity, R.color.config_color_red_dark));
                detailsView.setText(R.string.offLine);
                detailsView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);

                ViewHelper.setVisibilityById(root, R.id.alternateVatLayout, View.GONE);
                ViewHelper.setVisibilityById(root, R.id.alternateVatNumber, View.GONE);
            }
        }
    }
    /**
     * BackgroundTask hands the value returned by runInBackground to onResult. A null means the
     * echo test succeeded, and an AppException carries the failure instead of being thrown.
     */
    private class ConnectTask extends BackgroundTask<Void, Void, AppException> {

        public ConnectTask(Activity activity) {
            super(activity);
        }

        @Override
        protected AppException runInBackground(Void... params) {
            try {
                new Fiskal().testEcho();
                return null;
            } catch (AppException e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onResult(AppException result) {
            // Calls the base handling before touching the panel's views.
            super.onResult(result);
            if (FiscalPanel.this.rootView == null) {
                return;
            }
            // Reverses what startConnect hid: retry and status become visible again and the
            // progress container is hidden.
            retryButton.setVisibility(View.VISIBLE);
            connectContainer.setVisibility(View.GONE);

            statusText.setVisibility(View.VISIBLE);
            if (statusText != null) {
                if (result == null) {
                    statusText.setText(R.string.fiscal_connected);
                    statusText.setTextColor(ContextCompat.getColor(activity, R.color.config_color_green_dark));
                    statusText.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                    connected = true;
                } else {
                    // The exception message is appended right after the error label, and the same
                    // message is also shown as a short toast-style notice.
                    statusText.setText(getActivity().getString(R.string.error_occurred) +  result.getMessage());
                    statusText.setTextColor(ContextCompat.getColor(activity, R.color.config_color_red_dark));
                    statusText.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
                    ViewHelper.showShortMessage(getActivity().getString(R.string.fiscal_connect_error) + result.getMessage());
                    connected = false;
                }
            }
        }
    }

    /**
     * Carries the check's outcome from the background thread to onPostExecute. Fields default to
     * false and null, which the UI treats as offline.
     */
    private static class StatusResult {
        boolean online;
        boolean certValid;
        boolean certExpired;
        boolean pacSet;
        String subject;
        String pac;
    }
}
