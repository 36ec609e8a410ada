/*
 * Sets up card payments through the Moneta web service: the user picks a card payment type,
 * imports a PKCS12 certificate into app-private storage, unlocks it with a password and logs in
 * with a PIN. AppSettings holds the chosen payment type code, the password, the PIN and the last
 * login reply as JSON, and importing a new certificate wipes all four. The login runs in a
 * MonetaWorkerFragment that is added without a container and found by tag, and it reports back
 * through statusChanged while this fragment is resumed. The steps run in order: certificate file,
 * then keystore password, then PIN, because the login button stays hidden until the certificate
 * file exists.
 */
package eu.ralsaren.pantheonra.view.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.OnItemSelectedListenerWrapper;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragmentCompat;
import eu.ralsaren.webservice.moneta.LogInWs;
import eu.ralsaren.webservice.moneta.MonetaUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigMonetaFragment extends HelpFragment implements IDialogYesNoListenerCompat  {

    private static String LOG = ConfigMonetaFragment.class.getSimpleName();

    /**
     * Name of the copied certificate inside the app's private files; openKeystore and
     * setLoginDataVisibility look for this exact name.
     */
    public static final String MONETA_CERT_FILENAME = "moneta_cert.p12";

    /**
     * Request codes are matched in onActivityResult and used as dialog target codes, so they must
     * stay distinct.
     */
    private static final int REQUEST_CERTIFICATE_FILE = 101;
    private static final int REQUEST_CERTIFICATE_PASSWORD = 102;
    private static final int REQUEST_PIN = 103;

    /**
     * Dialog tags, not request codes, decide which branch onDialogPositiveClick runs.
     */
    private static final String TAG_CERTIFICATE_PASSWORD = "tag_certificate_password";
    private static final String TAG_PIN = "tag_pin";
    private static final String TAG_BACKUP_WORKER = "tag_worker";

    /**
     * Looked up or created in onCreate, and assumed non-null by every later callback.
     */
    private MonetaWorkerFragment mWorker;


    /**
     * The last successful login reply, or null when none is stored, it failed to parse, or a new
     * certificate was imported.
     */
    private LogInWs loginData;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginData = loadLoginData();
        // Passing true creates the worker if none is found, so onResume can call it without a null
        // check.
        mWorker = getWorkerFragment(true);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The worker gets a listener only while this fragment is resumed, so status updates never
        // reach a paused fragment.
        mWorker.setListener(this);
        // Replays the current status so any change made while paused still shows.
        statusChanged(mWorker.getStatus());
    }


    @Override
    public void onPause() {
        super.onPause();
        mWorker.setListener(null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_config_moneta_detail, container, false);

        //populate payment types
        ArrayList<PaymentType> types = PaymentType.query();
        // Filters in place through the iterator, because removing from the list inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<PaymentType> iter = types.iterator();
        while (iter.hasNext()) {
            PaymentType type = iter.next();
            if (type.payment_method != PaymentMethod.CARD) iter.remove();
        }
        // A placeholder shown as "..." is put first and selected by default, so the spinner can
        // show that no payment type is chosen.
        PaymentType emptyPaymentType = new PaymentType();
        emptyPaymentType.name="...";
        types.add(0, emptyPaymentType);
        PaymentType selected = emptyPaymentType;
        // A stored code replaces the placeholder selection with the matching saved type.
        if (AppSettings.getMonetaPaymentType()!=null) {
            selected = PaymentType.getByCode(AppSettings.getMonetaPaymentType());
        }
        ViewUtil.setSpinnerEntity(rootView, R.id.spinPaymentType, getActivity(), types, selected);

        //buttons
        rootView.findViewById(R.id.buttonLoadCertificate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                // The picker opens in the external documents directory and returns the chosen path
                // under the same "file_path" extra.
                intent.putExtra("file_path", FileUtil.getExternalDocumentsDir().getAbsolutePath());
                startActivityForResult(intent, REQUEST_CERTIFICATE_FILE);
            }
        });
        rootView.findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN is typed into a note dialog whose positive click comes back here through
                // the target fragment and TAG_PIN.
                NoteDialogFragmentCompat dialog = NoteDialogFragmentCompat.getInstance("PIN", null, false);
                dialog.setTargetFragment(ConfigMonetaFragment.this, REQUEST_PIN);
                dialog.show(getFragmentManager(), TAG_PIN);
            }
        });

        Spinner spin = rootView.findViewById(R.id.spinPaymentType);
        // The position is read after setSpinnerEntity has applied the saved selection, and is
        // handed to the wrapper together with the listener.
        int selectedPosition = spin.getSelectedItemPosition();
        spin.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Long selectedId = ViewUtil.getSpinnerEntityId(getView(), R.id.spinPaymentType, PaymentType.class);
                // A null id clears the stored code. Otherwise the entity is reloaded by id so its
                // code, not its id, is saved.
                if (selectedId==null) AppSettings.setMonetaPaymentType(null, true);
                else {
                    PaymentType selected = PaymentType.get(selectedId);
                    AppSettings.setMonetaPaymentType(selected.code, true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }, selectedPosition));

        setLoginDataVisibility(rootView);
        setLoginDataView(rootView);
        return rootView;
    }


    /**
     * No certificate hides the login button and details and shows a red status. With a
     * certificate, the status turns green, the button shows, and the details show only when
     * loginData is set.
     */
    private void setLoginDataVisibility(View rootView) {
        boolean privateFileExists = FileUtil.privateFileExists(MONETA_CERT_FILENAME);
        if (!privateFileExists) {
            ViewUtil.setVisibility(rootView, R.id.layoutLoginDetails, View.GONE);
            ViewUtil.setVisibility(rootView, R.id.buttonLogin, View.GONE);
            statusUpdateView(rootView, R.id.textCertificateStatus, getString(R.string.label_moneta_no_certificate), false);
        } else {
            statusUpdateView(rootView, R.id.textCertificateStatus, getString(R.string.label_moneta_certificate_loaded), true);
            ViewUtil.setVisibility(rootView, R.id.buttonLogin, View.VISIBLE);
            ViewUtil.setVisibility(rootView, R.id.layoutLoginDetails, loginData!=null ? View.VISIBLE : View.GONE);
        }
    }


    private void setLoginDataView(View rootView) {
        // When loginData is null the text fields are left untouched, so setLoginDataVisibility
        // must hide their layout.
        if (loginData!=null) {
            ViewUtil.setText(rootView, R.id.textName, loginData.Name);
            ViewUtil.setText(rootView, R.id.textCustomName, loginData.CustomName);
            ViewUtil.setText(rootView, R.id.textMid, loginData.Mid);
            ViewUtil.setLong(rootView, R.id.textPid, loginData.Pid.longValue());
        }
    }


    private LogInWs loadLoginData() {
        String stringData = AppSettings.getMonetaLoginJson();
        // Null or empty JSON means nothing was saved. Bad JSON is logged and shown in a toast, and
        // the method also returns null.
        if (!TextUtils.isEmpty(stringData)) {
            try {
                return MonetaUtil.fromJson(new JSONObject(stringData), new LogInWs());
            } catch (JSONException e) {
                Log.errorWithThrowable(LOG, "error loading login data from config", e);
                ViewUtil.toast(R.string.toast_moneta_error_loading_old_data);
            }
        }
        return null;
    }


    private void saveLoginData(LogInWs data) {
        // A null result is ignored, so an earlier saved login stays in place.
        if (data==null) return;
        try {
            AppSettings.setMonetaLoginJson(MonetaUtil.toJson(data).toString(), true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, "error saving login data to config", e);
            ViewUtil.toast(R.string.toast_moneta_error_saving_login_data);
            // If serializing fails, the stored JSON is cleared so an older login reply is not
            // kept.
            AppSettings.setMonetaLoginJson(null, true);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code or a cancelled picker is ignored here.
        if (requestCode==REQUEST_CERTIFICATE_FILE && resultCode == Activity.RESULT_OK) {
            try {
                // The copy runs first, so a failed copy throws before the reset and the old
                // settings and certificate data stay.
                FileUtil.deployFile(data.getStringExtra("file_path"), MONETA_CERT_FILENAME);
                // The stored password, login reply, payment type and PIN belonged to the previous
                // certificate, so all are cleared before asking for the new password.
                resetMonetaData();
                loginData = null;

                NoteDialogFragmentCompat dialog = NoteDialogFragmentCompat.getInstance("Keystore password", null, false);
                dialog.setTargetFragment(this, REQUEST_CERTIFICATE_PASSWORD);
                dialog.show(getFragmentManager(), TAG_CERTIFICATE_PASSWORD);
            } catch (PantheonError e) {
                Log.errorWithThrowable(LOG, "error copying license to private dir", e);
                ViewUtil.toast(R.string.toast_moneta_error_loading_keystore);
            }
        }
    }


    private KeyStore openKeystore(String password) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException  {
        // The stream is closed by try-with-resources even when load throws, for example on a wrong
        // password.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getActivity().openFileInput(MONETA_CERT_FILENAME)) {
            // A null password is turned into an empty char array before loading.
            keyStore.load(in, password!=null ? password.toCharArray() : new char[0]);
        }
        // The password is saved only after load succeeds, so a rejected password is never stored.
        AppSettings.setMonetaPass(password, true);
        return keyStore;
    }


    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        // The password is checked by actually opening the keystore. On any failure,
        // setLoginDataVisibility is skipped and the stored password stays cleared from the
        // certificate import.
        if (TAG_CERTIFICATE_PASSWORD.equals(dialog.getTag())) {
            String password = ((NoteDialogFragmentCompat) dialog).getNote();
            try {
                openKeystore(password);
                AppSettings.setMonetaPass(password, true);
                setLoginDataVisibility(getView());
            } catch (KeyStoreException e) {
                Log.errorWithThrowable(LOG, "error opening keystore", e);
                ViewUtil.toast(R.string.toast_moneta_error_opening_keystore);
            } catch (CertificateException e) {
                Log.errorWithThrowable(LOG, "error opening keystore", e);
                ViewUtil.toast(R.string.toast_moneta_error_opening_keystore);
            } catch (IOException e) {
                Log.errorWithThrowable(LOG, "error opening keystore", e);
                ViewUtil.toast(R.string.toast_moneta_error_opening_keystore);
            } catch (NoSuchAlgorithmException e) {
                Log.errorWithThrowable(LOG, "error opening keystore", e);
                ViewUtil.toast(R.string.toast_moneta_error_opening_keystore);
            }
        }

        if (TAG_PIN.equals(dialog.getTag())) {
            String pin = ((NoteDialogFragmentCompat) dialog).getNote();
            // The PIN is stored before the keystore is opened, so it is kept even if opening the
            // keystore or creating the service fails.
            AppSettings.setMonetaPin(pin, true);
            try {
                // The keystore is reopened with the saved password on every login rather than
                // being kept in a field.
                KeyStore keyStore = openKeystore(AppSettings.getMonetaPass());
                // The service must be created before logIn. The result arrives later through
                // statusChanged, not from these calls.
                mWorker.createService(keyStore, AppSettings.getMonetaPass());
                mWorker.logIn(pin);
            } catch (KeyStoreException e) {
                Log.errorWithThrowable(LOG, "error opening keystore", e);
                ViewUtil.toast(R.string.toast_moneta_error_opening_keystore);
            } catch (CertificateException e) {
                Log.errorWithThrowable(LOG, "error opening keystore", e);
                ViewUtil.toast(R.string.toast_moneta_error_opening_keystore);
            } catch (IOException e) {
                Log.errorWithThrowable(LOG, "error opening keystore", e);
                ViewUtil.toast(R.string.toast_moneta_error_opening_keystore);
            } catch (NoSuchAlgorithmException e) {
                Log.errorWithThrowable(LOG, "error opening keystore", e);
                ViewUtil.toast(R.string.toast_moneta_error_opening_keystore);
            } catch (PantheonError pantheonError) {
                Log.errorWithThrowable(LOG, "moneta service not created", pantheonError);
                ViewUtil.toast(R.string.toast_moneta_error_calling_ws);
            }
        }
    }


    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }


    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }



    /**
     * Each setter is called with true, like every other AppSettings write in this fragment.
     */
    private void resetMonetaData() {
        AppSettings.setMonetaPass(null, true);
        AppSettings.setMonetaLoginJson(null, true);
        AppSettings.setMonetaPaymentType(null, true);
        AppSettings.setMonetaPin(null, true);
    }


    /**
     * Called from onResume and, while resumed, by the worker. Status 2 and unknown values fall
     * through the switch without changing any view.
     */
    public void statusChanged(int status) {
        // worker states: 0 idle, 1 running, 3 error, 4 done
        switch (status) {
            case 0: {
                setLoginDataVisibility(getView());
                ViewUtil.setVisibility(getView(), R.id.progress, View.GONE);
                ViewUtil.setVisibility(getView(), R.id.error, View.GONE);
                break;
            }
            case 1: {
                // While a login runs, old details are hidden and only the progress view is shown.
                ViewUtil.setVisibility(getView(), R.id.layoutLoginDetails, View.GONE);
                ViewUtil.setVisibility(getView(), R.id.progress, View.VISIBLE);
                ViewUtil.setVisibility(getView(), R.id.error, View.GONE);
                break;
            }
            case 3: {
                ViewUtil.setVisibility(getView(), R.id.layoutLoginDetails, View.GONE);
                ViewUtil.setVisibility(getView(), R.id.progress, View.GONE);
                ViewUtil.setVisibility(getView(), R.id.error, View.VISIBLE);
                // The error text is fetched from the worker at display time, so it always matches
                // the latest failure.
                ViewUtil.setText(getView(), R.id.error, mWorker.getError());
                break;
            }
            case 4: {
                // On status 4 the result replaces loginData and is stored first. Visibility is
                // then recomputed, so details appear only if the certificate still exists and the
                // result is non-null.
                loginData = mWorker.getResult();
                saveLoginData(loginData);
                setLoginDataVisibility(getView());
                ViewUtil.setVisibility(getView(), R.id.progress, View.GONE);
                ViewUtil.setVisibility(getView(), R.id.error, View.GONE);
                setLoginDataView(getView());
                break;
            }
        }
    }


    private MonetaWorkerFragment getWorkerFragment(boolean create) {
        // Checking by tag first reuses a worker already in the fragment manager instead of adding
        // a second one with the same tag.
        MonetaWorkerFragment worker = (MonetaWorkerFragment)getFragmentManager().findFragmentByTag(TAG_BACKUP_WORKER);
        if (worker == null && create) {
            worker = new MonetaWorkerFragment();
            getFragmentManager()
                    .beginTransaction()
                    .add(worker, TAG_BACKUP_WORKER)
                    .commit();
        }
        return worker;
    }


    /**
     * For example, isOk true gives green text with the online icon on the left of the label, and
     * false gives red text with the offline icon.
     */
    private void statusUpdateView(View rootView, int resource, String text, boolean isOk) {
        int pictureResource;
        int color;
        if (isOk) {
            pictureResource = android.R.drawable.presence_online;
            color = R.color.green;
        } else {
            pictureResource = android.R.drawable.presence_offline;
            color = R.color.red;
        }
        TextView status = ((TextView) rootView.findViewById(resource));
        status.setTextColor(ContextCompat.getColor(getActivity(), color));
        status.setText(text);
        status.setCompoundDrawablesWithIntrinsicBounds(pictureResource, 0, 0, 0);
    }

}
