/*
 * Shows the device licenses fetched from the cloud service as a list, with the number of available
 * licenses next to the number of activated devices, and lets the user deactivate this device. A
 * nested WorkerFragment, found or added under the tag "worker_fragment", runs DevicesTask in the
 * background, caches the DevicesInfo result and pushes it to showDevices through attachParent.
 * Deactivation goes through a confirmation dialog tagged "tag_deactivate" and then a
 * LicenseWorkerFragment, whose states reach onStateChanged. Those states drive a progress dialog
 * and, for state 2, wipe local settings, database, license and preferences before returning to
 * HomeActivity. Both workers are attached to this fragment in g1 and detached in b1.
 */
package app.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import db.DbSession;
import app.dialog.CompatConfirmDialogFragment;
import app.dialog.CompatProgressDialogFragment;
import app.dialog.QuantityDialogListener;
import app.settings.AppSettings;
import app.settings.ConfigController;
import app.ui.HelpFragment;
import app.util.FileUtil;
import app.util.ViewUtils;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudApi;
import eu.ralsaren.pantheonra.cloud.types.DeviceLicenseInfo;
import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;
import eu.ralsaren.pantheonra.security.LicenseService;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import eu.ralsaren.pantheonra.view.startup.LicenseWorkerFragment;
import app.mode.LicenseManager;
import license.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class ConfigLicensesFragment extends HelpFragment implements QuantityDialogListener, LicenseWorkerFragment.StateListener {
	/**
	 * ArrayAdapter that binds each DeviceLicenseInfo to a row inflated from layoutId, reusing
	 * inflated rows through a view holder.
	 */
	private class LicenseAdapter extends ArrayAdapter<DeviceLicenseInfo> {
		private LayoutInflater inflater = null;
		private int layoutId = 0;
		
		/**
		 * Caches the row's TextViews in the row's tag, so findViewById runs for them only when a
		 * row is first inflated.
		 */
		private class LicenseViewHolder {
			TextView title;
			TextView enabled;
			TextView activated;
			TextView password;
		}
		
		public LicenseAdapter(Context context, int layoutId, List<DeviceLicenseInfo> objects) {
			super(context, layoutId, objects);
			this.inflater = LayoutInflater.from(context);
			this.layoutId = layoutId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LicenseViewHolder  holder;
			
			// A null convertView means no recycled row is available, so one is inflated and its
			// holder is stored with setTag; otherwise the holder stored earlier is read back.
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, parent, false);
				holder = new LicenseViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.enabled = (TextView) convertView.findViewById(R.id.enabled);
				holder.password = (TextView) convertView.findViewById(R.id.password);
				holder.activated = (TextView) convertView.findViewById(R.id.activated);
				convertView.setTag(holder);
			} else {
				holder = (LicenseViewHolder)convertView.getTag();
			}
			
		    DeviceLicenseInfo item = getItem(position);
		    
		    holder.title.setText(item.description);
		    // Enabled and activated states appear only as a right-hand drawable, online or
		    // offline; both lines use the same mapping even though the next condition is written
		    // inverted.
		    holder.enabled.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.is_enabled ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0);
		    holder.activated.setCompoundDrawablesWithIntrinsicBounds(0, 0, ! item.is_activated ? android.R.drawable.presence_offline : android.R.drawable.presence_online, 0);
		    // Device passwords appear only when Settings reports a master device; other devices
		    // get an empty string, so a recycled row never keeps an earlier password.
		    holder.password.setText(Settings.isMasterDevice() ? item.password : "");
		    
		    // pos_icon is not cached in the holder, so this lookup runs on every bind.
		    ImageView posIcon = (ImageView) convertView.findViewById(R.id.pos_icon);
		    
		    // Marks the row whose device_uid equals the uid of AppSettings.getPosDevice(); the
		    // drawable is cleared otherwise because rows are recycled.
		    if (item.device_uid.equals(AppSettings.getPosDevice().uid)) 
		    	posIcon.setImageResource(R.drawable.ic_pos_active);
		    else
		    	posIcon.setImageDrawable(null);
		    
		    return convertView;
		}
	}
	
	/**
	 * Keeps the device list load apart from this fragment's view: it starts DevicesTask, keeps the
	 * last DevicesInfo and passes it to the attached ConfigLicensesFragment through showDevices.
	 */
	public static class WorkerFragment extends Fragment {
		/**
		 * Fetches the device list off the main thread; an AppException is turned into a
		 * DevicesInfo whose error holds the exception message, so the failure still reaches
		 * onPostExecute as a result.
		 */
		public static class DevicesTask extends AsyncTask<Void, Void, DevicesInfo> {
			/**
			 * While this is null, onPostExecute drops the result instead of delivering it.
			 */
			private WorkerFragment owner = null;
			@Override
			protected DevicesInfo doInBackground(Void... params) {
				try {
					return CloudApi.getDeviceList();
				} catch (AppException err) {
					DevicesInfo list = new DevicesInfo();
					list.error = err.getMessage();
					return list;
				}
			}
			@Override
			protected void onPostExecute(DevicesInfo list) {
				super.onPostExecute(list);
				if (owner != null)
					owner.onDevicesLoaded(list);
			}
			public void attachOwner(WorkerFragment workerFragment) {
				this.owner = workerFragment;
			}
		}
	    
		/**
		 * Last loaded result; null means nothing has been loaded yet, and loadDevices uses that to
		 * decide whether to fetch.
		 */
		private DevicesInfo devices = null;
		private ConfigLicensesFragment parent = null;
	    /**
	     * Guards startLoading so at most one DevicesTask runs at a time; onDevicesLoaded resets
	     * it.
	     */
	    private boolean loading = false;
	    private DevicesTask task = null;
	    
	    private void startLoading() {
	    	if (! loading) {
		    	loading = true;
		    	task = new DevicesTask();
		    	task.attachOwner(this);
		    	task.execute();
	    	}
	    }
	    
	    /**
	     * parent is null while no ConfigLicensesFragment is attached; the result then stays in
	     * devices until the next loadDevices.
	     */
	    private void notifyParent() {
	    	if (parent != null)
	    		parent.showDevices(devices);
	    }
	    
		@Override
		public void L0(Bundle savedInstanceState) {
			super.L0(savedInstanceState);
			e2(true);
		}
	    
		@Override
		public void Q0() {
			super.Q0();
			if (task != null)
				task.attachOwner(null);
		}
	    
		/**
		 * Called on the main thread from DevicesTask.onPostExecute; clearing loading lets a later
		 * refresh start a new task.
		 */
		public void onDevicesLoaded(DevicesInfo devices) {
	    	this.loading = false;
	    	this.devices = devices;
	    	notifyParent();
	    }
	    
	    /**
	     * A cached list is delivered at once; a fetch starts only while devices is null.
	     */
	    public void loadDevices() {
	    	if (devices == null)
	    		startLoading();
	    	else
	    		notifyParent();
	    }
	    
	    /**
	     * Reloads the list even when one is cached and also asks LicenseService for a forced
	     * license check; if a load is already running, only the check is requested.
	     */
	    public void refreshLicenses() {
	    	startLoading();
	    	LicenseService.requestForcedLicenseCheck(x());
	    }
	    
	    public void attachParent(ConfigLicensesFragment fragment) {
	    	parent = fragment;
	    }
	    
	}
	
	private LicenseAdapter licenseAdapter;
	private WorkerFragment licenseWorker = null;
	
	private ArrayList<DeviceLicenseInfo> licenses;
	
	/**
	 * Looks up the LicenseWorkerFragment under "tag_license_worker_fragment"; with create set, a
	 * missing one is added under that tag, so repeated calls share one instance.
	 */
	private LicenseWorkerFragment findLicenseWorker(boolean create) {
		LicenseWorkerFragment worker = (LicenseWorkerFragment) Q().j0("tag_license_worker_fragment");

		if (worker == null && create) {
			worker = new LicenseWorkerFragment();
			Q().m()
				.d(worker, "tag_license_worker_fragment")
				.f();
		}
		return worker;
	}
	
	/**
	 * Key 0 shows only the progress view, 1 shows the quantity text and the list, and 2 shows only
	 * the error view; any other key changes nothing.
	 */
	private void updateViewState(int key, View layout) {
		switch (key) {
			case 0: // Start.
				ViewUtils.setVisibility(layout, R.id.licenseQuantity, View.GONE);
				ViewUtils.setVisibility(layout, R.id.licenseList, View.GONE);
				ViewUtils.setVisibility(layout, R.id.error, View.GONE);
				ViewUtils.setVisibility(layout, R.id.progress, View.VISIBLE);
				break;
			case 1: // Success.
				ViewUtils.setVisibility(layout, R.id.licenseQuantity, View.VISIBLE);
				ViewUtils.setVisibility(layout, R.id.licenseList, View.VISIBLE);
				ViewUtils.setVisibility(layout, R.id.error, View.GONE);
				ViewUtils.setVisibility(layout, R.id.progress, View.GONE);
				break;
			case 2: // Error.
				ViewUtils.setVisibility(layout, R.id.licenseQuantity, View.GONE);
				ViewUtils.setVisibility(layout, R.id.licenseList, View.GONE);
				ViewUtils.setVisibility(layout, R.id.error, View.VISIBLE);
				ViewUtils.setVisibility(layout, R.id.progress, View.GONE);
				break;
		}
	}
	
	/**
	 * A new "please wait" dialog is created only when none is registered under "tag_progress", so
	 * repeated state 1 callbacks do not stack dialogs; hiding needs D0() to be true.
	 */
	private void showProgress(boolean display) {
		CompatProgressDialogFragment diag = (CompatProgressDialogFragment) Q().j0("tag_progress");
		if (display) {
			if (diag == null) {
				diag = CompatProgressDialogFragment.newInstance(null, k0(R.string.label_please_wait), false);
				diag.C2(Q(), "tag_progress");
			}
		} else if (diag != null && D0()) {
			diag.p2();
		}
	}
	
	@Override
	public void L0(Bundle savedInstanceState) {
		super.L0(savedInstanceState);
		Y1(true);
		// Reuses a WorkerFragment already registered under "worker_fragment", which keeps its
		// cached device list; a new one is added only when none exists.
		licenseWorker = (WorkerFragment) Q().j0("worker_fragment");
		if (licenseWorker == null) {
			licenseWorker = new WorkerFragment();
			Q().m()
				.d(licenseWorker, "worker_fragment")
				.f();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
		// Item id 1 opens the deactivate confirmation and id 15 reloads the list; Z0 dispatches on
		// these same ids.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_deactivate)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 15, 1, R.string.menu_refresh)
			.setIcon(R.drawable.ic_reload_grey)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, mi);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_config_licenses_detail, container, false);
		
		ListView list = (ListView) layout.findViewById(R.id.licenseList);
		// licenses backs the adapter; showDevices replaces its contents in place and calls
		// notifyDataSetChanged rather than creating a new adapter.
		licenses = new ArrayList<DeviceLicenseInfo>();
		list.setAdapter(licenseAdapter = new LicenseAdapter(x(), R.layout.list_item_license, licenses));
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// On a master device a tap shows the company tax number together with the device's
				// password as its device code; other devices only get a warning toast.
				if (Settings.isMasterDevice()) {
					DeviceLicenseInfo item = (DeviceLicenseInfo) parent.getItemAtPosition(position);
					ViewUtils.showMessage(
						k0(R.string.label_tax_number) + ": " + AppSettings.getCompanyOib() + "\n" +
						k0(R.string.label_device_code) + ": " + item.password
					);
				} else {
					ViewUtils.showToast(R.string.toast_registration_info_warning);
				}
			}
		});
		
		return layout;
	}
	
	@Override
	public void onConfirmed(DialogFragment dialog) {
		// Only the deactivate confirmation is handled; dialogs with any other tag are ignored.
		if ("tag_deactivate".equals(dialog.m0())) {
			// The listener is set before startActivation so onStateChanged receives the worker's
			// states from the first one.
			LicenseWorkerFragment worker = findLicenseWorker(true);
			worker.setListener(this);
			worker.startActivation();
		}
	}
	
	@Override
	public void onCancelled(DialogFragment dialog) {
		// Ignore.
	}
	
	@Override
	public void onDismissed(DialogFragment dialog) {
		// Ignore.
	}

	@Override
	public boolean Z0(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				// The tag "tag_deactivate" is what onConfirmed checks to start deactivation.
				CompatConfirmDialogFragment diag = CompatConfirmDialogFragment.newInstance(
					k0(R.string.menu_deactivate),
					x().getString(R.string.label_deactivate_question)
				);
				diag.g2(this, 101);
				diag.C2(Q(), "tag_deactivate");
				return true;
			case 15:
				// The progress view is shown before refreshLicenses, so the old list stays hidden
				// until showDevices delivers the new one.
				updateViewState(0, p0()); // Start.
				licenseWorker.refreshLicenses();
				return true;
		}
		return super.Z0(item);
	}
	
	@SuppressLint("CommitPrefEdits")
	@Override
	public void onStateChanged(int state) {
		switch (state) {
			case 0:
				showProgress(false);
				break;
			case 1:
				showProgress(true);
				break;
			case 2:
				showProgress(false);
				// Services are stopped first, then the settings files go, the database is deleted
				// after its session is closed, then settings, license file, config, login and
				// shared preferences are cleared, and Site.detect runs last on the cleared state.
				PantheonRAApplication.stopServices();
				FileUtil.deletePrivateFile(Site.getPrefix() + "settings.json");
				FileUtil.deletePrivateFile(Site.getPrefix() + "settings.sig");
				DbSession.closeSession();
				PantheonRAApplication.getContext().deleteDatabase(Site.getDatabaseFilename());
				Settings.clear();
				LicenseManager.deleteLicenseFile();
				ConfigController.clear();
				LoginManager.logout();
				PantheonRAApplication.getPreferences().edit().clear().commit();
				Site.detect();
				// Exit.
				Intent exit = new Intent(x(), HomeActivity.class);
				exit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				exit.putExtra("exit", true);
				h2(exit);
				x().finish();
				break;
			case 5:
				showProgress(false);
				break;
		}
	}
	
	@Override
	public void b1() {
		// Detaches this fragment from both workers so their results are not delivered here until
		// g1 attaches it again.
		super.b1();
		licenseWorker.attachParent(null);
		if (findLicenseWorker(false) != null)
			findLicenseWorker(false).setListener(null);
	}
	
	@Override
	public void g1() {
		// The device view starts in progress, loadDevices delivers the cached list or starts a
		// fetch, and the LicenseWorkerFragment's current state is replayed through onStateChanged
		// so the progress dialog matches it.
		super.g1();
		updateViewState(0, p0());
		licenseWorker.attachParent(this);
		licenseWorker.loadDevices();
		if (findLicenseWorker(false) != null) {
			findLicenseWorker(false).setListener(this);
			onStateChanged(findLicenseWorker(false).getState());
		}
	}

	@SuppressLint("SetTextI18n")
	public void showDevices(DevicesInfo list) {
		// With no view the result is dropped here; WorkerFragment still holds it and shows it on
		// the next loadDevices.
		if (p0() == null)
			return;
		
		// A null result, a null list or an empty list all lead to the error view, showing the
		// server error text when there is one and a generic label otherwise.
		if (list == null || list.devices == null || list.devices.size() == 0) {
			updateViewState(2, p0()); // Error.
			if (list != null && ! TextUtils.isEmpty(list.error))
				ViewUtils.setText(p0(), R.id.error, list.error);
			else
				ViewUtils.setText(p0(), R.id.error, k0(R.string.label_error));
		} else {
			licenses.clear();
			licenses.addAll(list.devices);
			licenseAdapter.notifyDataSetChanged();
			
			// Example: license_count 3 with four activated entries gives actives 4, which exceeds
			// 3 and turns the text red; 3 or fewer stays black.
			int actives = 0;
			
			for (DeviceLicenseInfo item : licenses)
				if (item.is_activated)
					actives++;
			
			TextView tvQuantity = (TextView) p0().findViewById(R.id.licenseQuantity);
			tvQuantity.setText(
				k0(R.string.label_available_licenses) + " " + String.valueOf(list.license_count) + "\n"
				+ k0(R.string.label_active_devices) + String.valueOf(actives)
			);
			tvQuantity.setTextColor(ContextCompat.getColor(
				x(),
				actives > list.license_count ? R.color.red : R.color.black
			));
			updateViewState(1, p0()); // Success.
		}
	}
}
