/*
 * Screen for miscellaneous settings: thumbnails, GPS recording, internal documents, tables, unique
 * OIB, insurance with its account payment type, and the fiscal log folder. It also offers buttons
 * for diagnostics, clearing all data and resetting the location. populateFields loads the values
 * into the view in onCreateView, and saveSettings writes the checkboxes, payment type and log path
 * back in onPause. A folder picked through FilePickerActivity (request 101) is stored at once in
 * onActivityResult. Diagnostics writes the users and two user link tables to the debug log and
 * sends a crash-report message.
 */
package app.settings;

import eu.ralsaren.pantheonra.enums.Modules;
import eu.ralsaren.pantheonra.enums.Thumbnails;
import app.config.AppSettings;
import app.config.ConfigController;
import db.DbSession;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.Settings;
import app.location.LocationTracker;
import app.mode.LicenseManager;
import app.mode.LicenseType;
import app.model.PaymentType;
import app.model.UserEntity;
import app.ui2.HelpFragment;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.ViewHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.MonitorService;
import eu.ralsaren.pantheonra.view.FilePickerActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

public class OtherConfigFragment extends HelpFragment {
	private static String TAG = "ConfigOtherFragment";
	Timer timer;
	/**
	 * Set to this in onCreateView; the picker click starts the activity through it so the result
	 * returns to this fragment's onActivityResult.
	 */
	Fragment owner;
	/**
	 * Kept so onActivityResult can write the chosen path into the field.
	 */
	View rootView;

	/**
	 * Each dump has its own try, so a failing query still lets the others and the report run; the
	 * network check only chooses which toast is shown, and the report is flushed either way.
	 */
	private void runDiagnostics() {
		try {
			for(UserEntity u : UserEntity.findAll()) {
				Log.debug(TAG, "user id=" + u.rowId + ", uid=" + u.userUid + ", user_name=" + u.getBaseUsername());
			}
		} catch (Exception e) {
			Log.debug(TAG, "Error 1: " + e);
		}

		try {
			Cursor c = DbSession.getDatabase().rawQuery("SELECT user_id, group_id FROM tRA_SetUserGroup order by user_id, group_id", null);
			// moveToFirst returns false on an empty result, so an empty table logs nothing.
			for(boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
				Log.debug(TAG, "tRA_SetUserGroup user=" + c.getLong(0) + ", group=" + c.getLong(1));
			}
			c.close();
		} catch (Exception e) {
			Log.debug(TAG, "Error 2: " + e);
		}

		try {
			Cursor c = DbSession.getDatabase().rawQuery("SELECT parent_user_id, child_user_id FROM tRA_SetUserUser order by parent_user_id, child_user_id", null);
			for(boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
				Log.debug(TAG, "tRA_SetUserUser parent=" + c.getLong(0) + ", child=" + c.getLong(1));
			}
			c.close();
		} catch (Exception e) {
			Log.debug(TAG, "Error 3: " + e);
		}

		CrashReporter.reportMessage("Troubleshooting request");
		CrashReporter.flushReport();

		if(!hasNetwork()) {
			ViewHelper.showLongToast(R.string.error_no_network);
		} else {
			ViewHelper.showLongToastById(R.string.config_diag_sent);
		}
	}

	private void populateFields(View parent) {
		ViewHelper.fillEnumSpinnerInView(parent, R.id.thumbnails, getActivity(), Thumbnails.class, AppSettings.getThumbnails());
		ViewHelper.setCheckedInView(parent, R.id.config_record_gps, LocationTracker.isEnabled());
		ViewHelper.setCheckedInView(parent, R.id.config_internal_doc, AppSettings.isInternalDocumentEnabled());
		// Tables are hidden for the RA license type, and table management needs its module and any
		// country but Montenegro. The insurance page applies only to Slovenia; elsewhere its
		// checkbox is shown unchecked, so saving stores false.
		ViewHelper.setVisibilityBool(parent, R.id.config_page_use_tables, LicenseManager.getLicenseType() != LicenseType.RA);
		ViewHelper.setCheckedInView(parent, R.id.config_use_tables, AppSettings.isUseTables());
		ViewHelper.setVisibilityBool(parent, R.id.config_page_tables, LicenseManager.isFeatureAllowed(Modules.TABLE_MANAGEMENT) && isNotMontenegro());
		ViewHelper.setCheckedInView(parent, R.id.config_use_oib, AppSettings.isUseUniqueOib());
		ViewHelper.setVisibilityBool(parent, R.id.config_page_insurance, AppSettings.getCountry() == Country.SLOVENIA);
		ViewHelper.setCheckedInView(parent, R.id.config_use_insurance, AppSettings.isVetInsuranceUse() && AppSettings.getCountry() == Country.SLOVENIA);

		ViewHelper.setTextById(parent, R.id.config_fisk_log_path, AppSettings.getFiskalLogSavePath());
		ViewHelper.setCheckedInView(parent, R.id.config_fisk_log_save, AppSettings.isFiskalLogSaveYn());

		// Only ACCOUNT payment types are offered, with a "..." placeholder at index 0 for none.
		// The stored value is a paymentTypeUid, looked up through get().
		ArrayList<PaymentType> source = PaymentType.findAll();
		Iterator<PaymentType> iterator = source.iterator();

		while(iterator.hasNext()) {
			PaymentType paymentType = iterator.next();

			if(paymentType.paymentMethod != PaymentMethod.ACCOUNT) {
				iterator.remove();
			}
		}

		PaymentType placeholder = new PaymentType();
		placeholder.name = "...";
		source.add(0, placeholder);

		PaymentType current = AppSettings.getVetInsurancePaymentType() != null ? new PaymentType().get(AppSettings.getVetInsurancePaymentType()) : placeholder;
		ViewHelper.fillSpinnerFromList(parent, R.id.payment_type, getActivity(), source, current);
	}

	/**
	 * Case-insensitive substring test for whether the path contains the app's external files
	 * directory.
	 */
	private boolean isInsideAppDir(String path) {
		return path.toLowerCase().contains(PantheonRAApplication.getContext().getExternalFilesDir(null).getAbsolutePath().toLowerCase());
	}

	private boolean isNotMontenegro() {
		return AppSettings.getCountry() != Country.MONTENEGRO;
	}

	/**
	 * True when the system reports an active network.
	 */
	private boolean hasNetwork() {
		ConnectivityManager connManager = (ConnectivityManager)PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		return !(netInfo == null);
	}

	/**
	 * Nothing is saved when the view is gone; the GPS checkbox switches the tracker directly
	 * rather than storing a flag.
	 */
	private void saveSettings() {
		View parent = getView();

		if(parent != null) {
			if(ViewHelper.isCheckedInView(parent, R.id.config_record_gps)) {
				LocationTracker.enable();
			} else {
				LocationTracker.disable();
			}

			AppSettings.setInternalDocumentEnabled(ViewHelper.isCheckedInView(parent, R.id.config_internal_doc), true);
			AppSettings.setUseTables(ViewHelper.isCheckedInView(parent, R.id.config_use_tables), true);
			AppSettings.setUseUniqueOib(ViewHelper.isCheckedInView(parent, R.id.config_use_oib), true);
			AppSettings.setVetInsuranceUse(ViewHelper.isCheckedInView(parent, R.id.config_use_insurance), true);

			// A null id means the placeholder is selected and clears the stored type.
			Long result = ViewHelper.readSpinnerLong(parent, R.id.payment_type, PaymentType.class);

			if(result != null) {
				AppSettings.setVetInsurancePaymentType(PaymentType.findById(result).paymentTypeUid, true);
			} else {
				AppSettings.setVetInsurancePaymentType(null, true);
			}

			AppSettings.setFiskalLogSavePath(ViewHelper.readText(parent, R.id.config_fisk_log_path), true);
			AppSettings.setFiskalLogSaveYn(ViewHelper.isCheckedInView(parent, R.id.config_fisk_log_save), true);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chosen folder is shown and stored immediately instead of waiting for saveSettings in
		// onPause.
		if(requestCode == 101 && resultCode == Activity.RESULT_OK) {
			String dir = data.getStringExtra("file_path");
			ViewHelper.setTextById(rootView, R.id.config_fisk_log_path, dir);
			AppSettings.setFiskalLogSavePath(dir, true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_config_other, container, false);
		populateFields(root);

		owner = this;
		rootView = root;

		Button diag = (Button) root.findViewById(R.id.config_run_diagnostics);
		diag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runDiagnostics();
			}
		});

		Button clearData = (Button) root.findViewById(R.id.b_clear_data);
		clearData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAllData();
			}
		});

		Button resetPosition = (Button) root.findViewById(R.id.config_position_reset);
		resetPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationTracker.reset(getActivity());
			}
		});

		View pickLicense = root.findViewById(R.id.config_fisk_log_add);

		if(pickLicense != null) {
			pickLicense.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), FilePickerActivity.class);
					intent.putExtra("choose_directory", true);

					final String path = ViewHelper.readText(root, R.id.config_fisk_log_path);

					// The picker starts in the current folder only if it exists inside the app's
					// external directory; otherwise a message is shown and the picker still opens,
					// without a start path.
					if(FileUtil.checkFolderExists(path) && isInsideAppDir(path)) {
						intent.putExtra("file_path", path);
					} else {
						ViewHelper.showShortMessage(getActivity().getString(R.string.dir_not_valid));
					}

					intent.putExtra("title", owner.getString(R.string.select_fiskal_log_dir));
					owner.startActivityForResult(intent, 101);
				}
			});
		}
		
		return root;
	}
	
	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.purge();
			timer = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		saveSettings();
	}
	
	/**
	 * Enables crash handling, clears Settings and ConfigController, and closes the database
	 * session. The next onPause still runs saveSettings, which writes this screen's view values
	 * back.
	 */
	public void clearAllData() {
		MonitorService.setCrashHandling(true);
		Settings.clear();
		ConfigController.clear();
		DbSession.closeSession();
		ViewHelper.showLongToastById(R.string.cleared_data_done);
	}
}
