/*
 * Lets the user install a PKCS12 client certificate, unlock it with its password, log in to a
 * card-payment web service with a PIN, and choose which card payment type that service uses.
 * Picking a file through FilePickerActivity (request 101) copies it into private storage as
 * moneta_cert.p12, clears the stored password, login, payment type and PIN, and then asks for the
 * keystore password. Confirming the password loads the keystore to check it. The login button asks
 * for a PIN and hands the opened keystore to a LogInFragment worker, which reports its progress
 * through onWorkerStateChanged while this fragment is resumed. A successful login is stored as
 * JSON in AppSettings and read back in onCreate.
 */
package app.settings;

import app.config.AppSettings;
import app.dialog.PasswordDialogFragment;
import app.dialog.QuantityDialogListener;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import error.AppException;
import app.model.PaymentType;
import app.ui2.HelpFragment;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.ItemSelectedFilter;
import app.util.ViewHelper;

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

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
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

public class MonetaConfigFragment extends HelpFragment implements QuantityDialogListener {
	private static String TAG = "ConfigMonetaFragment";
	
	/**
	 * Last successful login, read from settings in onCreate or taken from the worker after a
	 * login; null means not logged in, which hides the logout button and leaves the account fields
	 * unfilled.
	 */
	private LogInWs login;
	/**
	 * Worker fragment looked up by tag before a new one is created, so an existing worker and its
	 * state are reused instead of duplicated.
	 */
	private LogInFragment worker;
	
	/**
	 * Shows the text in the TextView with the given id: green with the online presence icon when
	 * good, otherwise gray with the offline icon.
	 */
	private void setStatusIndicator(View view, int id, String text, boolean good) {
		int img = android.R.drawable.presence_offline;
		int color = R.color.gray101;
		
		if(good) {
			img = android.R.drawable.presence_online;
			color = R.color.green;
		}
		
		TextView textView = (TextView) view.findViewById(id);
		textView.setTextColor(ContextCompat.getColor(getActivity(), color));
		textView.setText(text);
		textView.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0);
	}
	
	/**
	 * Returns the fragment registered as tag_worker, adding a new one with no container view when
	 * none exists and add is true; the transaction is committed asynchronously, so an immediate
	 * second lookup would not see it yet.
	 */
	private LogInFragment findOrCreateWorker(boolean add) {
		LogInFragment fragment = (LogInFragment) getFragmentManager().findFragmentByTag("tag_worker");
		
		if(fragment == null && add) {
			fragment = new LogInFragment();
			getFragmentManager().beginTransaction().add(fragment, "tag_worker").commit();
		}
		
		return fragment;
	}
	
	/**
	 * Returns null when no login JSON is stored or when it fails to parse; a parse failure is also
	 * logged and reported with a toast.
	 */
	private LogInWs loadLogin() {
		LogInWs result = null;
		String data = AppSettings.getMonetaLoginJson();
		
		if(!TextUtils.isEmpty(data)) {
			try {
				result = MonetaUtil.fromJson(new JSONObject(data), new LogInWs());
			} catch(JSONException je) {
				Log.errorWithThrowable(TAG, "error loading login data from config", je);
				ViewHelper.showShortToast(R.string.moneta_login_read_error);
			}
		}
		
		return result;
	}
	
	/**
	 * A null password is passed as an empty char array; the password is written to settings only
	 * after load returns, so a wrong password (load throws) leaves the stored one unchanged.
	 */
	private KeyStore openKeyStore(String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = getActivity().openFileInput("moneta_cert.p12")) {
			char[] passArray = password == null ? new char[0] : password.toCharArray();
			keyStore.load(in, passArray);
		}
		AppSettings.setMonetaPass(password, true);
		return keyStore;
	}
	
	/**
	 * Used when a new certificate file replaces the old one, so that no password, login or PIN
	 * from the previous certificate is kept.
	 */
	private void clearConfig() {
		AppSettings.setMonetaPass(null, true);
		AppSettings.setMonetaLoginJson(null, true);
		AppSettings.setMonetaPaymentType(null, true);
		AppSettings.setMonetaPin(null, true);
	}
	
	/**
	 * A null login leaves settings as they are; if serialization fails, the stored login is
	 * cleared instead of keeping an older one.
	 */
	private void saveLogin(LogInWs login) {
		if(login == null) return;
		
		try {
			AppSettings.setMonetaLoginJson(MonetaUtil.toJson(login).toString(), true);
		} catch(JSONException je) {
			Log.errorWithThrowable(TAG, "error saving login data to config", je);
			ViewHelper.showShortToast(R.string.moneta_login_save_error);
			AppSettings.setMonetaLoginJson(null, true);
		}
	}
	
	/**
	 * With no login the fields are left as the layout shows them; Pid is narrowed to int before
	 * being shown as a long.
	 */
	private void showLogin(View view) {
		if(login != null) {
			ViewHelper.setTextById(view, R.id.moneta_name, login.Name);
			ViewHelper.setTextById(view, R.id.moneta_app_name, login.CustomName);
			ViewHelper.setTextById(view, R.id.moneta_mid, login.Mid);
			ViewHelper.setLongText(view, R.id.moneta_pid, (long) login.Pid.intValue());
		}
	}
	
	/**
	 * Without the certificate file both buttons are hidden; with it, the login button is shown and
	 * the logout button appears only while a login is held.
	 */
	private void updateCertificateUi(View view) {
		boolean cert = FileUtil.privateFileExists("moneta_cert.p12");
		
		if(!cert) {
			ViewHelper.setVisibilityById(view, R.id.moneta_logout_button, View.GONE);
			ViewHelper.setVisibilityById(view, R.id.moneta_login_button, View.GONE);
			setStatusIndicator(view, R.id.moneta_status, getString(R.string.moneta_no_certificate), false);
		} else {
			setStatusIndicator(view, R.id.moneta_status, getString(R.string.moneta_has_certificate), true);
			ViewHelper.setVisibilityById(view, R.id.moneta_login_button, View.VISIBLE);
			ViewHelper.setVisibilityById(view, R.id.moneta_logout_button, login != null ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onCancelled(DialogFragment dialog) {}
	
	@Override
	public void onConfirmed(DialogFragment dialog) {
		// Password for a freshly installed certificate: a successful keystore open refreshes the
		// status, while a failure only logs and shows a toast, with no new password prompt.
		if("tag_certificate_password".equals(dialog.getTag())) {
			String input = ((PasswordDialogFragment) dialog).getPassword();
			
			try {
				openKeyStore(input);
				AppSettings.setMonetaPass(input, true);
				updateCertificateUi(getView());
			} catch(KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
				Log.errorWithThrowable(TAG, "error opening keystore", e);
				ViewHelper.showShortToast(R.string.moneta_keystore_open_error);
			}
		} else if("tag_pin".equals(dialog.getTag())) {
			// The PIN is saved before the attempt, and the keystore is reopened with the stored
			// password so that the worker gets both the keystore and its password.
			String pin = ((PasswordDialogFragment) dialog).getPassword();
			AppSettings.setMonetaPin(pin, true);
			
			try {
				KeyStore keystore = openKeyStore(AppSettings.getMonetaPass());
				worker.initService(keystore, AppSettings.getMonetaPass());
				worker.logIn(pin);
			} catch(KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
				Log.errorWithThrowable(TAG, "error opening keystore", e);
				ViewHelper.showShortToast(R.string.moneta_keystore_open_error);
			} catch(AppException e) {
				Log.errorWithThrowable(TAG, "moneta service not created", e);
				ViewHelper.showShortToast(R.string.moneta_init_service_error);
			}
		}
	}
	
	@Override
	public void onDismissed(DialogFragment dialog) {}
	
	/**
	 * Maps worker state codes to the UI; code 2 and any other unlisted value change nothing. The
	 * worker calls this through its listener, and onResume calls it once to catch up on changes
	 * made while paused.
	 */
	public void onWorkerStateChanged(int code) {
		switch(code) {
			case 0: // idle
				updateCertificateUi(getView());
				ViewHelper.setVisibilityById(getView(), R.id.moneta_working, View.GONE);
				ViewHelper.setVisibilityById(getView(), R.id.moneta_error, View.GONE);
				break;
			case 1: // working
				ViewHelper.setVisibilityById(getView(), R.id.moneta_logout_button, View.GONE);
				ViewHelper.setVisibilityById(getView(), R.id.moneta_working, View.VISIBLE);
				ViewHelper.setVisibilityById(getView(), R.id.moneta_error, View.GONE);
				break;
			case 3: // failed, show the worker's error message
				ViewHelper.setVisibilityById(getView(), R.id.moneta_logout_button, View.GONE);
				ViewHelper.setVisibilityById(getView(), R.id.moneta_working, View.GONE);
				ViewHelper.setVisibilityById(getView(), R.id.moneta_error, View.VISIBLE);
				ViewHelper.setTextById(getView(), R.id.moneta_error, worker.getErrorMessage());
				break;
			case 4: // logged in
				// The login is taken from the worker and persisted before the certificate UI is
				// refreshed, so the logout button shows for the new login.
				login = worker.getLogInWs();
				saveLogin(login);
				updateCertificateUi(getView());
				ViewHelper.setVisibilityById(getView(), R.id.moneta_working, View.GONE);
				ViewHelper.setVisibilityById(getView(), R.id.moneta_error, View.GONE);
				showLogin(getView());
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 101 is the file picker request; a cancelled pick or any other request is ignored.
		if(requestCode == 101 && resultCode == Activity.RESULT_OK) {
			try {
				// The copy runs first, so if it throws AppException the old settings and the
				// cached login stay untouched.
				FileUtil.deployFile(data.getStringExtra("file_path"), "moneta_cert.p12");
				clearConfig();
				login = null;
				PasswordDialogFragment fragment = PasswordDialogFragment.newInstance("Keystore password", null, false);
				fragment.setTargetFragment(this, 102);
				fragment.show(getFragmentManager(), "tag_certificate_password");
			} catch(AppException e) {
				Log.errorWithThrowable(TAG, "error copying license to private dir", e);
				ViewHelper.showShortToast(R.string.error_file_copy);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The login is loaded here, before onCreateView, so the view can show it straight away.
		this.login = loadLogin();
		this.worker = findOrCreateWorker(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_config_moneta, container, false);
		
		// Only CARD payment types are offered. A nameless-id "..." placeholder is inserted at
		// index 0 to stand for no selection, and it is also preselected when no type code is
		// stored.
		ArrayList<PaymentType> source = PaymentType.findAll();
		Iterator<PaymentType> iterator = source.iterator();
		
		while(iterator.hasNext()) {
			PaymentType paymentType = iterator.next();
			
			if(paymentType.paymentMethod != PaymentMethod.CARD) {
				iterator.remove();
			}
		}
		
		PaymentType placeholder = new PaymentType();
		placeholder.name = "...";
		source.add(0, placeholder);
		
		PaymentType current = AppSettings.getMonetaPaymentType() != null ? PaymentType.findByCode(AppSettings.getMonetaPaymentType()) : placeholder;
		ViewHelper.fillSpinnerFromList(view, R.id.payment_type, getActivity(), source, current);
		
		view.findViewById(R.id.moneta_add_pfx_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FilePickerActivity.class);
				intent.putExtra("file_path", FileUtil.getPrivateDir().getAbsolutePath());
				startActivityForResult(intent, 101);
			}
		});
		
		view.findViewById(R.id.moneta_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordDialogFragment fragment = PasswordDialogFragment.newInstance("PIN", null, false);
				fragment.setTargetFragment(MonetaConfigFragment.this, 103);
				fragment.show(getFragmentManager(), "tag_pin");
			}
		});
		
		Spinner spinner = (Spinner) view.findViewById(R.id.payment_type);
		// The position chosen by fillSpinnerFromList is captured before the listener is attached
		// and passed to ItemSelectedFilter with it.
		int spinnerPosition = spinner.getSelectedItemPosition();
		
		spinner.setOnItemSelectedListener(new ItemSelectedFilter(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// A null id (the placeholder) clears the stored type; otherwise the type's code,
				// not its id, is stored, as findByCode in onCreateView expects.
				Long result = ViewHelper.readSpinnerLong(getView(), R.id.payment_type, PaymentType.class);
				
				if(result == null) {
					AppSettings.setMonetaPaymentType(null, true);
				} else {
					AppSettings.setMonetaPaymentType(PaymentType.findById(result).code, true);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> p1) {}
		}, spinnerPosition));
		
		updateCertificateUi(view);
		showLogin(view);
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The listener is detached while paused so the worker does not call back into a fragment
		// whose view may be gone; onResume reattaches it and replays the current state.
		worker.setListener(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		worker.setListener(this);
		onWorkerStateChanged(worker.getState());
	}
}
