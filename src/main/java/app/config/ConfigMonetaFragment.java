/*
 * Configures card payments through the Moneta service: a picked PKCS12 file is copied to private
 * storage as "moneta_cert.p12" and unlocked with a password, a card payment type is chosen, and a
 * login is done with a PIN. A MonetaLoginFragment worker, found or added under "tag_worker",
 * performs the login and reports through onStep, whose state 4 stores the LogInWs result as JSON
 * in AppSettings. Dialog answers reach onConfirmed and are told apart by tag:
 * "tag_certificate_password" for the keystore password and "tag_pin" for the PIN. Password, PIN,
 * payment type code and login JSON all live in AppSettings and are cleared together when a new
 * certificate is loaded.
 */
package app.config;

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

import app.dialog.InputDialogFragment;
import app.dialog.QuantityDialogListener;
import app.entity.PaymentType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.settings.AppSettings;
import app.ui.HelpFragment;
import app.util.FileUtil;
import app.util.ItemSelectedFilter;
import app.util.ViewUtils;
import error.AppException;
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

public class ConfigMonetaFragment extends HelpFragment implements QuantityDialogListener {
	private static String TAG = "ConfigMonetaFragment";

	private MonetaLoginFragment worker;
	private LogInWs loginData;
	
	/**
	 * Repeated calls share the one worker registered under "tag_worker"; with create set, a
	 * missing one is added.
	 */
	private MonetaLoginFragment findWorker(boolean create) {
		MonetaLoginFragment result = (MonetaLoginFragment) Q().j0("tag_worker");
		if (result == null && create) {
			result = new MonetaLoginFragment();
			Q().m()
				.d(result, "tag_worker")
				.f();
		}
		return result;
	}
	
	/**
	 * Returns null when no JSON is stored or when it fails to parse; the parse failure also shows
	 * a toast.
	 */
	private LogInWs loadLoginData() {
		String json = AppSettings.getMonetaLoginJson();
		if (! TextUtils.isEmpty(json)) {
			try {
				return MonetaUtil.fromJson(new JSONObject(json), new LogInWs());
			} catch (JSONException err) {
				Log.debugWithThrowable(TAG, "error loading login data from config", err);
				ViewUtils.showToast(R.string.toast_moneta_error_loading_old_data);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * A null password is passed to load as an empty char array; the password is saved to
	 * AppSettings only after load returns, since a wrong password makes load throw first.
	 */
	private KeyStore openKeystore(String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = x().openFileInput("moneta_cert.p12")) {
			keyStore.load(in, password == null ? new char[0] : password.toCharArray());
		}
		AppSettings.setMonetaPass(password, true);
		return keyStore;
	}
	
	/**
	 * Clears all four AppSettings values tied to a certificate, so a new certificate starts
	 * without the old password, login, payment type or PIN.
	 */
	private void clearCredentials() {
		AppSettings.setMonetaPass(null, true);
		AppSettings.setMonetaLoginJson(null, true);
		AppSettings.setMonetaPaymentType(null, true);
		AppSettings.setMonetaPin(null, true);
	}
	
	/**
	 * A null login is ignored; if JSON conversion fails, the stored login JSON is cleared instead
	 * of keeping the previous one.
	 */
	private void saveLoginData(LogInWs data) {
		if (data == null)
			return;
		
		try {
			JSONObject json = MonetaUtil.toJson(data);
			AppSettings.setMonetaLoginJson(json.toString(), true);
		} catch (JSONException err) {
			Log.debugWithThrowable(TAG, "error saving login data to config", err);
			ViewUtils.showToast(R.string.toast_moneta_error_saving_login_data);
			AppSettings.setMonetaLoginJson(null, true);
		}
	}
	
	private void showLoginDetails(View layout) {
		if (loginData != null) {
			ViewUtils.setText(layout, R.id.textName, loginData.Name);
			ViewUtils.setText(layout, R.id.textCustomName, loginData.CustomName);
			ViewUtils.setText(layout, R.id.textMid, loginData.Mid);
			// loginData.Pid must be non-null here, since intValue is called on it before it is
			// widened to long.
			ViewUtils.setNumber(layout, R.id.textPid, (long) loginData.Pid.intValue());
		}
	}
	
	/**
	 * Without the certificate file, the login button and details are hidden and the status is red;
	 * with it, the login button is shown and the details only when loginData is non-null.
	 */
	private void updateCertificateState(final View layout) {
		if (FileUtil.fileExists("moneta_cert.p12") == false) {
			ViewUtils.setVisibility(layout, R.id.layoutLoginDetails, View.GONE);
			ViewUtils.setVisibility(layout, R.id.buttonLogin, View.GONE);
			setStatus(layout, R.id.textCertificateStatus, k0(R.string.label_moneta_no_certificate), false);
		} else {
			setStatus(layout, R.id.textCertificateStatus, k0(R.string.label_moneta_certificate_loaded), true);
			ViewUtils.setVisibility(layout, R.id.buttonLogin, View.VISIBLE);
			ViewUtils.setVisibility(layout, R.id.layoutLoginDetails, loginData != null ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setStatus(final View layout, int res, String title, boolean state) {
		// true gives green text with the online icon, false red text with the offline icon, drawn
		// to the left of the text.
		int img = state ? android.R.drawable.presence_online : android.R.drawable.presence_offline;
		int col = state ? R.color.green : R.color.red;
		TextView tv = (TextView) layout.findViewById(res);
		tv.setTextColor(ContextCompat.getColor(x(), col));
		tv.setText(title);
		tv.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// 101 is the request code the certificate button gives FilePickerActivity; the chosen
			// path comes back in the "file_path" extra.
			case 101: {
				if (resultCode == Activity.RESULT_OK) {
					String keystorePath = data.getStringExtra("file_path");
					try {
						// After the copy, the old credentials are cleared because they belong to
						// the previous certificate, then the password dialog opens with request
						// code 102; on AppException only a toast is shown and stored credentials
						// stay.
						FileUtil.deployFile(keystorePath, "moneta_cert.p12");
						/* Clear old data. */
						clearCredentials();
						loginData = null;
						/* Prompt for password. */
						InputDialogFragment input = InputDialogFragment.newInstance(
							"Keystore password", null, false
						);
						input.g2(ConfigMonetaFragment.this, 102);
						input.C2(Q(), "tag_certificate_password");
						break;
					} catch (AppException err) {
						Log.debugWithThrowable(TAG, "error copying license to private dir", err);
						ViewUtils.showToast(R.string.toast_moneta_error_loading_keystore);
					}
				}
				break;
			}
		}
	}
	
	@Override
	public void L0(Bundle savedInstanceState) {
		super.L0(savedInstanceState);
		// Stored login data is read before the view is built so updateCertificateState and
		// showLoginDetails can use it.
		loginData = loadLoginData();
		worker = findWorker(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_config_moneta_detail, container, false);
		/* Payment types. */
		ArrayList<PaymentType> paymentTypes = PaymentType.listAll();
		// Keeps only payment types whose paymentMethod is CARD.
		Iterator iterator = paymentTypes.iterator();
		while (iterator.hasNext()) {
			if (((PaymentType) iterator.next()).paymentMethod != PaymentMethod.CARD) {
				iterator.remove();
			}
		}

		// A placeholder named "..." at position 0 is preselected when no payment type code is
		// stored; otherwise the stored code is looked up with findByCode.
		PaymentType paymentType = new PaymentType();
		paymentType.name = "...";
		paymentTypes.add(0, paymentType);
		paymentType = AppSettings.getMonetaPaymentType() == null ? paymentType : PaymentType.findByCode(AppSettings.getMonetaPaymentType());
		ViewUtils.fillSpinner(layout, R.id.spinPaymentType, x(), paymentTypes, paymentType);
		/* Add listeners. */
		layout.findViewById(R.id.buttonLoadCertificate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(x(), FilePickerActivity.class);
				// The picker starts in the documents directory, passed under the same "file_path"
				// key that onActivityResult reads back.
				intent.putExtra("file_path", FileUtil.getDocumentsDir().getAbsolutePath());
				j2(intent, 101);
			}
		});
		layout.findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The PIN dialog uses request code 103 and the tag "tag_pin", which onConfirmed
				// checks.
				InputDialogFragment pin = InputDialogFragment.newInstance(
					"PIN", null, false
				);
				pin.g2(ConfigMonetaFragment.this, 103);
				pin.C2(Q(), "tag_pin");
			}
		});
		/* Assign listener. */
		Spinner spinner = (Spinner) layout.findViewById(R.id.spinPaymentType);
		// The position selected after fillSpinner is passed to ItemSelectedFilter along with the
		// listener.
		final int ssp = spinner.getSelectedItemPosition();
		spinner.setOnItemSelectedListener(new ItemSelectedFilter(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				Long pid = ViewUtils.getSelectedId(
					p0(), R.id.spinPaymentType, PaymentType.class
				);
				// A null id clears the stored payment type; otherwise the selected type's code is
				// stored.
				if (pid == null) {
					AppSettings.setMonetaPaymentType(null, true);
				} else {
					AppSettings.setMonetaPaymentType(PaymentType.findById(pid).code, true);
				}
			}
			@Override
			public void onNothingSelected(final AdapterView<?> parent) {}
		}, ssp));
		/* Update state and show login details. */
		updateCertificateState(layout);
		showLoginDetails(layout);
		return layout;
	}
	
	@Override
	public void onConfirmed(DialogFragment dialog) {
		if ("tag_certificate_password".equals(dialog.m0())) {
			// A keystore that opens with the given password refreshes the view so the login button
			// appears; a failure shows a toast and changes nothing else.
			String password = ((InputDialogFragment) dialog).getInput();
			try {
				openKeystore(password);
				AppSettings.setMonetaPass(password, true);
				updateCertificateState(p0());
			} catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException err) {
				Log.debugWithThrowable(TAG, "error opening keystore", err);
				ViewUtils.showToast(R.string.toast_moneta_error_opening_keystore);
			}
		} else if ("tag_pin".equals(dialog.m0())) {
			String pin = ((InputDialogFragment) dialog).getInput();
			// The PIN is stored before the keystore opens, so it is kept even when opening fails;
			// the keystore is reopened with the stored password and the service is initialised
			// with it before logIn.
			AppSettings.setMonetaPin(pin, true);
			try {
				KeyStore keyStore = openKeystore(AppSettings.getMonetaPass());
				/* Init the service before logging in. */
				worker.initService(keyStore, AppSettings.getMonetaPass());
				worker.logIn(pin);
			} catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException err) {
				Log.debugWithThrowable(TAG, "error opening keystore", err);
				ViewUtils.showToast(R.string.toast_moneta_error_opening_keystore);
			} catch (AppException err) {
				Log.debugWithThrowable(TAG, "moneta service not created", err);
				ViewUtils.showToast(R.string.toast_moneta_error_calling_ws);
			}
		}
	}
	
	public void onStep(int state) {
		// State 0 refreshes the certificate view, 1 shows progress, 3 shows the worker's error
		// message and 4 applies a successful login; other states change nothing.
		switch (state) {
			case 0:
				updateCertificateState(p0());
				ViewUtils.setVisibility(p0(), R.id.progress, View.GONE);
				ViewUtils.setVisibility(p0(), R.id.error, View.GONE);
				break;
			case 1:
				ViewUtils.setVisibility(p0(), R.id.layoutLoginDetails, View.GONE);
				ViewUtils.setVisibility(p0(), R.id.progress, View.VISIBLE);
				ViewUtils.setVisibility(p0(), R.id.error, View.GONE);
				break;
			case 3:
				ViewUtils.setVisibility(p0(), R.id.layoutLoginDetails, View.GONE);
				ViewUtils.setVisibility(p0(), R.id.progress, View.GONE);
				ViewUtils.setVisibility(p0(), R.id.error, View.VISIBLE);
				ViewUtils.setText(p0(), R.id.error, worker.getErrorMessage());
				break;
			case 4:
				// The result is saved before the view updates, so loadLoginData finds it when the
				// fragment is created again.
				loginData = worker.getLogInResult();
				saveLoginData(loginData);
				updateCertificateState(p0());
				ViewUtils.setVisibility(p0(), R.id.progress, View.GONE);
				ViewUtils.setVisibility(p0(), R.id.error, View.GONE);
				showLoginDetails(p0());
				break;
		}
	}
	
	@Override
	public void b1() {
		// Stops worker state delivery to this fragment; g1 sets it again.
		super.b1();
		worker.setStateListener(null);
	}
	
	@Override
	public void g1() {
		// Re-registers this fragment and replays worker.getState() through onStep, so the view
		// matches a login that changed state while detached.
		super.g1();
		worker.setStateListener(this);
		onStep(worker.getState());
	}
	
	@Override
	public void onCancelled(DialogFragment dialog) {
		// Ignore.
	}
	
	@Override
	public void onDismissed(DialogFragment dialog) {
		// Ignore.
	}
	
}
