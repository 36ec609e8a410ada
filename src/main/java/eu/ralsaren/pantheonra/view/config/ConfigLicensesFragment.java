/*
 * Lists the devices licensed under the account, fetched from the cloud, and lets the user start a
 * license deactivation. A retained WorkerFragment runs a ReadCloudData AsyncTask, caches the
 * DevicesInfo it returns and passes it to this fragment's dataReceived while a listener is
 * attached. onResume attaches and requests data, and onPause detaches. Deactivation goes through a
 * yes/no dialog and a LicenseWorkerFragment found by tag. That worker's status codes drive a
 * progress dialog and, on status 2, a wipe of local settings, database, license and preferences,
 * then a restart at HomeActivity.
 */
package eu.ralsaren.pantheonra.view.config;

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

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.cloud.CloudController;
import eu.ralsaren.pantheonra.cloud.types.DeviceLicenseInfo;
import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.config.ConfigController;
import eu.ralsaren.pantheonra.database.DbSession;
import app.mode.LicenseManager;
import eu.ralsaren.pantheonra.security.LicenseService;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleYesNoDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import eu.ralsaren.pantheonra.view.startup.LicenseWorkerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the yes/no listener to receive the deactivation confirmation and
 * IStatusChangedListener to receive the license worker's integer status codes.
 */
public class ConfigLicensesFragment extends HelpFragment implements IDialogYesNoListenerCompat, LicenseWorkerFragment.IStatusChangedListener {
    /**
     * The refresh item uses the literal id 15, so this constant must stay different from it.
     */
    private static final int MENU_DEACTIVATE = Menu.FIRST;

    private static final String TAG_DEACTIVATE = "tag_deactivate";

    /**
     * The tags are how the retained workers are found again after the fragment is recreated, so
     * they must not be reused for other fragments.
     */
    private static final String TAG_WORKER = "worker_fragment";
    private static final String TAG_LICENSE_WORKER = "tag_license_worker_fragment";

    /**
     * These states are consumed only by setVisibility, which shows exactly one of progress, error
     * or content.
     */
    private static final int DATA_LOADING = 0;
    private static final int DATA_FINISHED = 1;
    private static final int DATA_ERROR = 2;

    private MyListAdapter mAdapter;
    /**
     * Shared with mAdapter, which keeps this same reference, so dataReceived refills it in place
     * rather than assigning a new list.
     */
    private ArrayList<DeviceLicenseInfo> mList;

    private WorkerFragment mFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Load retained fragment
        mFragment = (WorkerFragment) getFragmentManager().findFragmentByTag(TAG_WORKER);
        // If not retained (or first time running), we need to create
        // and initialize.
        if (mFragment == null) {
            mFragment = new WorkerFragment();
            getFragmentManager().beginTransaction().add(mFragment, TAG_WORKER).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_licenses_detail, container, false);

        ListView l = (ListView) rootView.findViewById(R.id.licenseList);
        // A fresh empty list is made for each new view; onResume fills it again from the worker's
        // cache.
        mList = new ArrayList<>();
        mAdapter = new MyListAdapter(getActivity(), R.layout.list_item_license, mList);
        l.setAdapter(mAdapter);

        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // get the clicked DeviceLicenseInfo
                if (Settings.isMasterDevice()) {
                    DeviceLicenseInfo item = (DeviceLicenseInfo) parent.getItemAtPosition(position);
                    ViewUtil.toastLong(getString(R.string.label_tax_number) + ": " + AppSettings.getCompanyOib() + "\n" + getString(R.string.label_device_code) + ": " + item.password);
                } else {
                    ViewUtil.toast(R.string.toast_registration_info_warning);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Deactivate and refresh menu items
        menu.add(0, MENU_DEACTIVATE, 0, R.string.menu_deactivate).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Refresh uses the raw id 15, which onOptionsItemSelected matches by the same literal.
        menu.add(0, 15, 1, R.string.menu_refresh).setIcon(R.drawable.ic_reload_grey).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case MENU_DEACTIVATE:
                SimpleYesNoDialogFragmentCompat d = SimpleYesNoDialogFragmentCompat.getInstance(getString(R.string.menu_deactivate), getActivity().getString(R.string.label_deactivate_question));
                // The target fragment routes the dialog result to onDialogPositiveClick, which
                // tells dialogs apart by tag, not by the request code 101.
                d.setTargetFragment(this, 101);
                d.show(getFragmentManager(), TAG_DEACTIVATE);
                return true;
            case 15:
                // The progress view stays up until the worker answers through dataReceived.
                setVisibility(DATA_LOADING, getView());
                mFragment.refresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the worker already holds data, getData delivers it at once, so this loading state is
        // replaced in the same call.
        setVisibility(DATA_LOADING, getView());

        mFragment.setListener(this);
        mFragment.getData();

        // The status is replayed on resume so a change that happened while paused, such as a
        // finished deactivation, is still handled.
        if (getLicenseWorkerFragment(false) != null) {
            getLicenseWorkerFragment(false).setListener(this);
            statusChanged(getLicenseWorkerFragment(false).getStatus());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching stops the worker from calling into a paused fragment; a result arriving
        // meanwhile is cached in mData and delivered on the next getData.
        mFragment.setListener(null);

        if (getLicenseWorkerFragment(false) != null) {
            getLicenseWorkerFragment(false).setListener(null);
        }
    }

    private void setVisibility(int dataStatus, View view) {
        switch (dataStatus) {
            case DATA_LOADING:
                ViewUtil.setVisibility(view, R.id.licenseQuantity, View.GONE);
                ViewUtil.setVisibility(view, R.id.licenseList, View.GONE);
                ViewUtil.setVisibility(view, R.id.error, View.GONE);
                ViewUtil.setVisibility(view, R.id.progress, View.VISIBLE);
                break;
            case DATA_FINISHED:
                ViewUtil.setVisibility(view, R.id.licenseQuantity, View.VISIBLE);
                ViewUtil.setVisibility(view, R.id.licenseList, View.VISIBLE);
                ViewUtil.setVisibility(view, R.id.error, View.GONE);
                ViewUtil.setVisibility(view, R.id.progress, View.GONE);
                break;
            case DATA_ERROR:
                ViewUtil.setVisibility(view, R.id.licenseQuantity, View.GONE);
                ViewUtil.setVisibility(view, R.id.licenseList, View.GONE);
                ViewUtil.setVisibility(view, R.id.error, View.VISIBLE);
                ViewUtil.setVisibility(view, R.id.progress, View.GONE);
                break;
        }
    }

    public void dataReceived(DevicesInfo data) {
        if (getView() == null) {
            return;
        }

        // A null result, a null device list and an empty list all show the error view. An error
        // message carried in the result, such as one from a PantheonError, is preferred over the
        // generic label.
        if (data == null || data.devices == null || data.devices.size() == 0) {
            setVisibility(DATA_ERROR, getView());

            if (data != null && !TextUtils.isEmpty(data.error)) {
                ViewUtil.setText(getView(), R.id.error, data.error);
            } else {
                ViewUtil.setText(getView(), R.id.error, getString(R.string.label_error));
            }

            return;
        }

        // Clearing and refilling the shared list, then notifying, updates the adapter without
        // replacing it.
        mList.clear();
        mList.addAll(data.devices);
        mAdapter.notifyDataSetChanged();

        // The label turns red when activated devices exceed the license count: 3 active on 2
        // licenses is red, while 2 on 2 stays black.
        int activeDevices = 0;
        for (DeviceLicenseInfo dev : mList) {
            if (dev.is_activated) {
                activeDevices++;
            }
        }
        TextView label = (TextView) getView().findViewById(R.id.licenseQuantity);
        label.setText(getString(R.string.label_available_licenses) + " " + String.valueOf(data.license_count) + "\n" + getString(R.string.label_active_devices) + String.valueOf(activeDevices));
        label.setTextColor(ContextCompat.getColor(getActivity(), activeDevices > data.license_count ? R.color.red : R.color.black));

        setVisibility(DATA_FINISHED, getView());
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the deactivate dialog, recognised by its tag, triggers any action.
        if (TAG_DEACTIVATE.equals(dialog.getTag())) {
            // Passing true creates the worker on first use. The listener is set before
            // deactivate() so the first status callbacks reach this fragment.
            LicenseWorkerFragment f = getLicenseWorkerFragment(true);
            f.setListener(this);
            f.deactivate();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    /**
     * With create false this returns null when no worker exists, which lets onResume and onPause
     * check for one without creating it.
     */
    private LicenseWorkerFragment getLicenseWorkerFragment(boolean create) {
        LicenseWorkerFragment f = (LicenseWorkerFragment) getFragmentManager().findFragmentByTag(TAG_LICENSE_WORKER);
        if (f == null && create) {
            // If not retained (or first time running), create a new fragment
            f = new LicenseWorkerFragment();
            getFragmentManager().beginTransaction().add(f, TAG_LICENSE_WORKER).commit();
        }

        return f;
    }

    private void showProgressDialog(boolean show) {
        FragmentManager fm = getFragmentManager();
        // Looking the dialog up by tag keeps repeated show requests from stacking dialogs and lets
        // a hide request find the one shown earlier.
        SimpleProgressBarDialogFragmentCompat fp = (SimpleProgressBarDialogFragmentCompat) fm.findFragmentByTag("tag_progress");
        if (show) {
            if (fp == null) {
                SimpleProgressBarDialogFragmentCompat.getInstance(null, getString(R.string.label_please_wait), false).show(fm, "tag_progress");
            }
        } else {
            if (fp != null) {
                try {
                    // State-loss dismissal allows hiding after the instance state is saved; any
                    // exception here is swallowed.
                    fp.dismissAllowingStateLoss();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void statusChanged(int status) {
        // Codes 0 and 5 hide the progress dialog and 1 shows it. Code 2 performs the local wipe,
        // and any other code is ignored.
        switch (status) {
            case 0:
                showProgressDialog(false);
                break;
            case 1:
                showProgressDialog(true);
                break;
            case 2:
                // license deactivated: wipe local data and restart from the home screen
                showProgressDialog(false);
                // Services are stopped first. The DB session is closed before its file is deleted,
                // and the file names use the current Site prefix before Site.detect runs again.
                PantheonRAApplication.stopServices();
                FileUtil.deleteFileFromPrivateDir(Site.getPrefix() + "settings.json");
                FileUtil.deleteFileFromPrivateDir(Site.getPrefix() + "settings.sig");
                DbSession.close();
                PantheonRAApplication.getContext().deleteDatabase(Site.getDatabaseFilename());
                Settings.clear();
                LicenseManager.deleteLicenseFile();
                ConfigController.clear();
                Login.clear();
                PantheonRAApplication.getPreferences().edit().clear().commit();
                Site.detect();
                // CLEAR_TOP with the "exit" extra sends the user back to HomeActivity, and
                // finishing this activity removes it from the back stack.
                Intent i = new Intent(getActivity(), HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("exit", true);
                startActivity(i);
                getActivity().finish();
                break;
            case 5:
                showProgressDialog(false);
                break;
        }
    }

    /**
     * Headless and retained across configuration changes, it owns the cached result and the
     * background task. mTaskRunning keeps loads from overlapping, and mListener may be null while
     * the UI is paused.
     */
    public static class WorkerFragment extends Fragment {
        private DevicesInfo mData = null;
        private ConfigLicensesFragment mListener = null;
        private boolean mTaskRunning = false;
        private ReadCloudData mTask = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Retain this fragment across configuration changes
            setRetainInstance(true);
        }

        public void setListener(ConfigLicensesFragment listener) {
            mListener = listener;
        }

        /**
         * The first call loads and later calls replay the cache, including a cached error result,
         * until refresh is called. A null result leaves mData null, so the next call loads again.
         */
        public void getData() {
            if (mData == null) {
                loadData();
            } else {
                returnData();
            }
        }

        private void returnData() {
            if (mListener != null) {
                mListener.dataReceived(mData);
            }
        }

        /**
         * Refresh ignores the cache but still starts no second task while one is running; it also
         * queues an immediate license check.
         */
        public void refresh() {
            loadData();
            LicenseService.enqueueImmediateCheck(getActivity());
        }

        private void loadData() {
            if (!mTaskRunning) {
                mTaskRunning = true;
                mTask = new ReadCloudData();
                mTask.setListener(this);
                mTask.execute();
            }
        }

        /**
         * Clears the running flag before caching and forwarding, so a refresh issued from the
         * listener can start a new load.
         */
        public void dataLoaded(DevicesInfo data) {
            mTaskRunning = false;
            mData = data;
            returnData();
        }

        /**
         * Detaching the task keeps its onPostExecute from calling back into this destroyed
         * fragment.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mTask != null) {
                mTask.setListener(null);
            }
        }

        /**
         * Declared static so the task holds no implicit outer reference; its only link back is the
         * listener set explicitly.
         */
        public static class ReadCloudData extends AsyncTask<Void, Void, DevicesInfo> {
            private WorkerFragment mListener = null;

            public void setListener(WorkerFragment listener) {
                mListener = listener;
            }

            @Override
            protected DevicesInfo doInBackground(Void... params) {
                try {
                    return CloudController.getDevicesList();
                } catch (PantheonError e) {
                    DevicesInfo i = new DevicesInfo();
                    i.error = e.getMessage();
                    return i;
                }
            }

            @Override
            protected void onPostExecute(DevicesInfo result) {
                super.onPostExecute(result);

                // onPostExecute runs on the main thread, so dataLoaded and the view updates that
                // follow run there too.
                if (mListener != null) {
                    mListener.dataLoaded(result);
                }
            }
        }
    }

    private class MyListAdapter extends ArrayAdapter<DeviceLicenseInfo> {
        private LayoutInflater mInflater;
        private int mResourceId;

        public MyListAdapter(Context context, int resource, List<DeviceLicenseInfo> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
            mResourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is nothing to recycle. Its child views are
            // cached in a ViewHolder tag so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(mResourceId, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.enabled = (TextView) convertView.findViewById(R.id.enabled);
                holder.activated = (TextView) convertView.findViewById(R.id.activated);
                holder.password = (TextView) convertView.findViewById(R.id.password);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // set the item values
            DeviceLicenseInfo item = getItem(position);
            holder.title.setText(item.description);
            int checkYes = android.R.drawable.presence_online;
            int checkNo = android.R.drawable.presence_offline;
            // The enabled and activated flags are shown as online or offline presence icons on the
            // right side of each row.
            holder.enabled.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.is_enabled ? checkYes : checkNo, 0);
            holder.activated.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.is_activated ? checkYes : checkNo, 0);
            // An empty string, not a skipped call, is needed so a recycled row never keeps a
            // password from an earlier item on a non-master device.
            holder.password.setText(Settings.isMasterDevice() ? item.password : "");

			// show POS icon
            ImageView iv = (ImageView) convertView.findViewById(R.id.pos_icon);
            // The row whose device_uid matches the configured POS device gets the POS icon. All
            // other rows clear it, since a recycled view may still carry it.
            if(item.device_uid.equals(AppSettings.getPosDevice().deviceUid)) {
                iv.setImageResource(R.drawable.ic_pos_active);
            } else {
                iv.setImageDrawable(null);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView enabled;
            TextView activated;
            TextView password;
        }
    }

}
