/*
 * Shows the cloud's list of devices under this company's license and lets the user transfer the
 * license away from this device, which wipes local data. A retained DevicesWorkerFragment runs the
 * fetch in an AsyncTask and caches the result; onResume makes this fragment its owner, onPause
 * detaches it, and the worker pushes results into showDevices. A separate WorkerFragment found by
 * tag runs the deactivation; its state callbacks drive a progress dialog and, on state 2, a full
 * local reset followed by a restart at HomeActivity.
 */
package app.settings;

import app.config.AppSettings;
import app.config.ConfigController;
import app.dialog.CompatConfirmDialogFragment;
import app.dialog.QuantityDialogListener;
import app.dialog.ProgressSupportDialogFragment;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import app.mode.LicenseManager;
import app.mode.SessionManager;
import app.ui2.HelpFragment;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.ViewHelper;
import db.DbSession;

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
import androidx.fragment.app.FragmentManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.cloud.types.DeviceLicenseInfo;
import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;
import eu.ralsaren.pantheonra.security.LicenseService;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import eu.ralsaren.pantheonra.view.startup.WorkerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives confirm-dialog results through QuantityDialogListener and deactivation progress through
 * WorkerStateListener; the two menu ids below are matched in onOptionsItemSelected.
 */
public class DeviceLicenseFragment extends HelpFragment implements QuantityDialogListener, WorkerFragment.WorkerStateListener {
	private static final int MENU_DEACTIVATE = 1;
	private static final int MENU_REFRESH_DEVICES = 15;

	/**
	 * The adapter wraps the devices list by reference, so showDevices refills that same list in
	 * place and then notifies the adapter.
	 */
	private DeviceListAdapter adapter;
	/**
	 * Looked up by tag in onCreate, so a recreated fragment reuses the retained instance that may
	 * already hold data or a running fetch.
	 */
	private DevicesWorkerFragment worker = null;

	private ArrayList<DeviceLicenseInfo> devices;

	/**
	 * With create false this only returns an existing worker or null, so lifecycle callbacks can
	 * rebind to it without starting anything; create true adds a new headless worker under the
	 * same tag.
	 */
	private WorkerFragment findOrCreateLicenseWorker(boolean create) {
		WorkerFragment worker = (WorkerFragment) this.getFragmentManager().findFragmentByTag("tag_license_worker_fragment");
		if (worker == null && create) {
			worker = new WorkerFragment();
			this.getFragmentManager().beginTransaction()
				.add(worker, "tag_license_worker_fragment")
				.commit();
		}
		return worker;
	}

	/**
	 * State 0 shows only the loading view, 1 shows the license count and the device list, and 2
	 * shows only the status text; any other value leaves the visibilities unchanged.
	 */
	private void updateButtonVisibility(int state, View rootView) {
		switch (state) {
			case 0:
				ViewHelper.setVisibilityById(rootView, R.id.licenseCount, View.GONE);
				ViewHelper.setVisibilityById(rootView, R.id.deviceListView, View.GONE);
				ViewHelper.setVisibilityById(rootView, R.id.deviceStatusText, View.GONE);
				ViewHelper.setVisibilityById(rootView, R.id.loadingView, View.VISIBLE);
				break;
			case 1:
				ViewHelper.setVisibilityById(rootView, R.id.licenseCount, View.VISIBLE);
				ViewHelper.setVisibilityById(rootView, R.id.deviceListView, View.VISIBLE);
				ViewHelper.setVisibilityById(rootView, R.id.deviceStatusText, View.GONE);
				ViewHelper.setVisibilityById(rootView, R.id.loadingView, View.GONE);
				break;
			case 2:
				ViewHelper.setVisibilityById(rootView, R.id.licenseCount, View.GONE);
				ViewHelper.setVisibilityById(rootView, R.id.deviceListView, View.GONE);
				ViewHelper.setVisibilityById(rootView, R.id.deviceStatusText, View.VISIBLE);
				ViewHelper.setVisibilityById(rootView, R.id.loadingView, View.GONE);
				break;
		}
	}

	/**
	 * The tag lookup keeps repeated calls with true from stacking a second dialog, and a call with
	 * false does nothing when no dialog is shown.
	 */
	private void showProgress(boolean visible) {
		FragmentManager manager = getFragmentManager();
		ProgressSupportDialogFragment progress = (ProgressSupportDialogFragment) manager.findFragmentByTag("tag_progress");

		if (visible) {
			if (progress == null) {
				progress = ProgressSupportDialogFragment.newInstance(null, this.getString(R.string.progress_sending_requests), false);
				progress.show(manager, "tag_progress");
			}
		} else {
			if (progress != null) {
				// Allowing state loss lets the dialog be hidden after state is saved; any
				// exception from the dismiss is ignored so the state callback goes on.
				try {
					progress.dismissAllowingStateLoss();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onCancelled(DialogFragment dialog) {

	}

	@Override
	public void onConfirmed(DialogFragment dialog) {
		// Progress and completion of the deactivation come back through onStateChanged.
		if ("tag_deactivate".equals(dialog.getTag())) {
			// Deactivation request
			WorkerFragment fragment = findOrCreateLicenseWorker(true);
			// The listener is set before the sync starts so the first state change reaches
			// onStateChanged.
			fragment.setListener(this);
			fragment.startSync();
		}
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void onStateChanged(int state) {
		// State 1 shows the progress dialog, 0 and 5 hide it, and 2 hides it and then resets all
		// local data; other states are ignored.
		switch (state) {
			case 0:
				showProgress(false);
				break;
			case 1:
				showProgress(true);
				break;
			case 2:
				showProgress(false);

				// Do a factory reset
				PantheonRAApplication.prepareForReset();

				// Delete settings files
				FileUtil.deleteFileFromPrivateDir(Site.getPrefix() + "settings.json");
				FileUtil.deleteFileFromPrivateDir(Site.getPrefix() + "settings.sig");

				// The database session is closed before deleteDatabase so it does not hold the
				// file being removed.
				DbSession.closeSession();

				// Delete the database
				PantheonRAApplication.getContext().deleteDatabase(Site.getDatabaseFilename());

				// Reset app state
				Settings.clear();

				// Remove license file
				LicenseManager.deleteLicenseFile();

				// Remove config controller settings
				ConfigController.clear();

				// Clear login state and shared prefs
				SessionManager.clearLoginState();
				// commit writes the cleared preferences synchronously, before the activity
				// finishes; the CommitPrefEdits suppression on this method covers this call.
				PantheonRAApplication.getPreferences().edit().clear().commit();

				// Clear site config
				Site.clear();

				// Go to main activity in the root of fragment stack
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				// CLEAR_TOP removes the activities above an existing HomeActivity in the task, and
				// the exit extra is left for HomeActivity to handle.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("exit", true);
				startActivity(intent);

				// Kill main activity
				getActivity().finish();
				break;
			case 5:
				showProgress(false);
				break;
		}
	}

	@Override
	public void onDismissed(DialogFragment dialog) {

	}

	/**
	 * Headless fragment retained across recreation (setRetainInstance in onCreate) that owns the
	 * fetch and caches its result, so a new DeviceLicenseFragment gets the cached DevicesInfo
	 * instead of fetching again.
	 */
	public static class DevicesWorkerFragment extends Fragment {
		private DevicesInfo devicesInfo = null;
		private DeviceLicenseFragment owner = null;
		private boolean loading = false;
		private FetchDevicesTask fetchTask = null;

        /**
         * An AppException becomes a DevicesInfo holding only the error text, so the failure still
         * reaches showDevices, which can show the message.
         */
        public static class FetchDevicesTask extends AsyncTask<Void, Void, DevicesInfo> {
			private DevicesWorkerFragment owner = null;

            @Override
            protected DevicesInfo doInBackground(Void... params) {
                try {
                    return CloudService.getDevicesInfo();
                } catch (AppException e) {
                    // Create new result with error message
                    DevicesInfo result = new DevicesInfo();
                    result.error = e.getMessage();
                    return result;
                }
            }

            @Override
            protected void onPostExecute(DevicesInfo info) {
                super.onPostExecute(info);

				// The owner is cleared when the worker is destroyed, so a result that arrives
				// later is dropped.
				if (owner != null) {
					owner.onFetchFinished(info);
				}
            }

			public void setOwner(DevicesWorkerFragment owner) {
				this.owner = owner;
			}
        }

		private void startFetch() {
			// Calls made while a fetch is running are ignored; loading is reset in
			// onFetchFinished, which onPostExecute calls on the main thread.
			if (!loading) {
				loading = true;
				fetchTask = new FetchDevicesTask();
				fetchTask.setOwner(this);
				fetchTask.execute();
			}
		}

		private void notifyOwner() {
			// The owner is null between onPause and onResume; a result that arrives then stays in
			// devicesInfo and is delivered by loadDevicesIfNeeded on the next resume.
			DeviceLicenseFragment owner = this.owner;
			if (owner != null) {
				owner.showDevices(devicesInfo);
			}
		}

		/**
		 * Every result, including one holding only an error, is cached, so later
		 * loadDevicesIfNeeded calls show it again instead of refetching; only deactivateLicenses
		 * forces a new fetch.
		 */
		public void onFetchFinished(DevicesInfo devicesInfo) {
			loading = false;
			this.devicesInfo = devicesInfo;

			notifyOwner();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Detaches the task so its onPostExecute does not call into this destroyed worker.
			if (fetchTask != null) {
				fetchTask.setOwner(null);
			}
		}

		/**
		 * Fetches only while nothing is cached; after that it replays the cached result to the
		 * current owner.
		 */
		public void loadDevicesIfNeeded() {
			if (devicesInfo == null) {
				startFetch();
			} else {
				notifyOwner();
			}
		}

		/**
		 * Starts a new fetch even when data is cached, unless one is already running, and also
		 * requests an immediate check through LicenseService.
		 */
		public void deactivateLicenses() {
			startFetch();

			// Also trigger an immediate license check
			LicenseService.enqueueImmediateCheck(getActivity());
		}

		public void setOwner(DeviceLicenseFragment owner) {
			this.owner = owner;
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

		// Create, or recover the worker object, if exists
		worker = (DevicesWorkerFragment) getFragmentManager().findFragmentByTag("worker_fragment");
		// The worker is added only when the tag lookup finds none, so after recreation the
		// retained instance is reused.
		if (worker == null) {
			worker = new DevicesWorkerFragment();
			getFragmentManager().beginTransaction()
				.add(worker, "worker_fragment")
				.commit();
		}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Order values 0 and 1 put the transfer item before the refresh item.
        menu.add(Menu.NONE, MENU_DEACTIVATE, 0, R.string.license_transfer)
              .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(Menu.NONE, MENU_REFRESH_DEVICES, 1, R.string.refresh_devices).setIcon(R.drawable.ic_refresh_white_36dp)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public void onPause() {
        super.onPause();

		// Free owner reference
		worker.setOwner(null);

		if (findOrCreateLicenseWorker(false) != null) {
			findOrCreateLicenseWorker(false).setListener(null);
		}
	}

	@Override public void onResume() {
		super.onResume();

		// The loading layout goes up first; loadDevicesIfNeeded replaces it right away when a
		// cached result exists, or later when the fetch finishes.
		updateButtonVisibility(0, getView());

		// Set owner and make decision if we want to ask for license information
		worker.setOwner(this);
        worker.loadDevicesIfNeeded();

		if (findOrCreateLicenseWorker(false) != null) {
			findOrCreateLicenseWorker(false).setListener(this);
			// Replays the deactivation worker's current state, so progress or a finished
			// deactivation that happened while paused is handled now.
			onStateChanged(findOrCreateLicenseWorker(false).getState());
		}
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        ListView listView = (ListView) view.findViewById(R.id.deviceListView);
        // Created fresh with each view and handed to the adapter by reference; showDevices refills
        // this same instance.
        devices = new ArrayList<>();
        adapter = new DeviceListAdapter(getActivity(), R.layout.list_item_device_license, devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the master device gets a message with the activation key (the getCompanyOib
				// value) and the tapped device's password; other devices get a toast.
				if (Settings.isMasterDevice()) {
					// Show the activation credentials
					DeviceLicenseInfo info = (DeviceLicenseInfo) parent.getItemAtPosition(position);

					ViewHelper.showLongMessage(getString(R.string.activation_key_desc)
						+ ": " + AppSettings.getCompanyOib() + "\n"
						+ getString(R.string.activation_password_desc) + ": " + info.password);
				} else {
					ViewHelper.showLongToastById(R.string.activation_prewiew);
				}
            }
        });

        return view;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DEACTIVATE:
				// Ask for confirmation
				CompatConfirmDialogFragment dialog = CompatConfirmDialogFragment
					.newInstance(getString(R.string.license_transfer), getActivity().getString(R.string.device_license_deactiv_explanation));
				// The target fragment sends the dialog's confirm and cancel results back here, and
				// onConfirmed checks the tag_deactivate tag given below.
				dialog.setTargetFragment(this, 101);
				dialog.show(this.getFragmentManager(), "tag_deactivate");

                return true;

			case MENU_REFRESH_DEVICES:
				// Show loading state
				updateButtonVisibility(0, getView());
				// Refresh devices from server
				worker.deactivateLicenses();

				return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@SuppressLint("SetTextI18n") public void showDevices(DevicesInfo devicesInfo) {
        // Returns when the view is gone, since every update below needs the inflated layout.
        if (getView() == null) {
            return;
        }

		// A null result, a null list and an empty list all show the status text: the server's
		// error when one is set, otherwise the no-data string.
		if (devicesInfo == null || devicesInfo.devices == null || devicesInfo.devices.size() == 0) {
			// Show invalid view
			updateButtonVisibility(2, getView());

			// Show error from server
			if (devicesInfo != null && !TextUtils.isEmpty(devicesInfo.error)) {
				ViewHelper.setTextById(getView(), R.id.deviceStatusText, devicesInfo.error);
			} else {
				ViewHelper.setTextById(getView(), R.id.deviceStatusText, getString(R.string.no_data));
			}

			return;
		}

		// Activate devices listview
		devices.clear();
        devices.addAll(devicesInfo.devices);
        adapter.notifyDataSetChanged();

		// Count active devices
		int enabledDevices = 0;
		// Counts the devices with is_activated; for example, a license_count of 3 with 4 activated
		// devices colours the text red_deep, while 3 or fewer keeps black_secondary.
		for (DeviceLicenseInfo info : devices) {
			if (info.is_activated) {
				enabledDevices++;
			}
		}

		TextView licenseCountText = (TextView) getView().findViewById(R.id.licenseCount);
		licenseCountText.setText(getString(R.string.total_devices) + " " + String.valueOf(devicesInfo.license_count) + "\n"
				+ getString(R.string.active_devices) + String.valueOf(enabledDevices));

		int color = enabledDevices > devicesInfo.license_count ? R.color.red_deep : R.color.black_secondary;
		licenseCountText.setTextColor(ContextCompat.getColor(getActivity(), color));

        // Show device list, so user can see it
		updateButtonVisibility(1, getView());
	}

    /**
     * Reuses row views through a ViewHolder kept as the view's tag, so the four text views are
     * looked up only when a row is first inflated.
     */
    private class DeviceListAdapter extends ArrayAdapter<DeviceLicenseInfo> {
        private LayoutInflater inflater;
        private int layoutResId;

        public DeviceListAdapter(Context context, int layoutResourceId, List<DeviceLicenseInfo> objects) {
            super(context, layoutResourceId, objects);

            inflater = LayoutInflater.from(context);
            this.layoutResId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();

                holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
                holder.enabledIconView = (TextView) convertView.findViewById(R.id.enabled_icon);
                holder.activationIconView = (TextView) convertView.findViewById(R.id.activation_icon);
                holder.passwordView = (TextView) convertView.findViewById(R.id.password);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceLicenseInfo info = getItem(position);

            holder.descriptionView.setText(info.description);
            // Both status columns use the platform presence icons on the right edge: online when
            // is_enabled (or is_activated) is true, offline otherwise.
            holder.enabledIconView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				info.is_enabled ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0);
            holder.activationIconView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				!info.is_activated ? android.R.drawable.presence_offline : android.R.drawable.presence_online, 0);
            // A recycled row is given an empty string on other devices, so it does not keep a
            // password shown earlier.
            holder.passwordView.setText(Settings.isMasterDevice() ? info.password : "");

			// Add image for current device
			ImageView imageView = (ImageView) convertView.findViewById(R.id.phoneIcon);
			// Marks the row for this device by comparing device_uid with the local device's uid;
			// the else branch clears an icon left over from a recycled row.
			if (info.device_uid.equals(AppSettings.getPosDevice().deviceUid)) {
				imageView.setImageResource(R.drawable.ic_phone_blue_36dp);
			} else {
				imageView.setImageDrawable(null);
			}

            return convertView;
        }

        private class ViewHolder {
            TextView descriptionView;
            TextView enabledIconView;
            TextView activationIconView;
            TextView passwordView;
        }
    }
}
