/*
 * Lets the user pick a scale model, pair a Bluetooth scale, test it and see whether it is
 * connected. The fragment binds to ScaleService in onResume and unbinds in onPause. Once bound, it
 * registers itself as the service's IScaleReceiver, so statusChange and weightReceived update the
 * status labels. Detection may first ask to turn Bluetooth on, then opens DeviceListActivity; the
 * chosen address is stored in AppSettings before the service is told to reconnect. A test sends a
 * price to the scale and passes only when a weight comes back, and one "connecting" progress
 * dialog covers these steps until a callback or a 5-second timer closes it.
 */
package eu.ralsaren.pantheonra.view.config;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.bluetooth.libela.ConnectionStatus;
import eu.ralsaren.bluetooth.libela.IScaleReceiver;
import eu.ralsaren.bluetooth.libela.Weight;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.ScaleModel;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragmentCompat;

import java.io.IOException;

public class ConfigScaleFragment extends HelpFragment implements IScaleReceiver {
    private static final String LOG = "ConfigScaleFragment";

    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_ENABLE_BT = 100;

    private boolean mBound = false;
    /**
     * Holds what bindService returned, so onPause unbinds only a connection that was actually
     * requested.
     */
    private boolean mBindRequested = false;
    private ScaleService mService;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment;
     * the 5-second dialog timers run through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to ScaleService, cast the IBinder and get ScaleService instance
            ScaleService.ScaleBinder binder = (ScaleService.ScaleBinder) service;
            mService = binder.getService();
            mBound = true;
            binder.setScaleListener(ConfigScaleFragment.this);
            scaleFoundUpdateView(mService.isScaleAvailable() && mService.isConnected());
            Log.debug(LOG, "onServiceConnected - mService.isScaleAvailable(): " + mService.isScaleAvailable() + " mService.isConnected(): " + mService.isConnected());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    public ConfigScaleFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_scale_detail, container, false);

        writeToView(rootView);
        setActions(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bind to ScaleService
        Intent i = new Intent(getActivity(), ScaleService.class);
        // bindService returns false when the service cannot be bound, and then no unbind happens
        // in onPause.
        mBindRequested = getActivity().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The dialog is closed and the chosen model saved while the view still exists. After that
        // the service is released and its listener removed, so no scale callbacks arrive while
        // paused.
        hideDialog(getView());
        save();
        // Unbinding only when a bind was requested avoids an IllegalArgumentException for an
        // unregistered connection.
        if (mBindRequested) {
            getActivity().unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
        if(mService != null) {
            mService.removeListener();
        }
    }

    private void setActions(View rootView) {

        Button b = (Button)rootView.findViewById(R.id.button_detect_printer);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SDK versions above R, that is Android 12 (API 31) on, need the runtime Bluetooth
                // connect permission. Without it the permission is requested and no scan starts on
                // this tap.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    if (PermissionUtil.hasBluetoothConnectPermission()) {
                        enumerateScales(getView());
                    } else {
                        PermissionUtil.requestBluetoothConnectPermission(getActivity());
                    }
                } else {
                    enumerateScales(getView());
                }
            }
        });

        b = (Button) rootView.findViewById(R.id.button_test_scale);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current spinner choice is stored before the test, so the test runs with the
                // model shown on screen.
                save();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    if (PermissionUtil.hasBluetoothConnectPermission()) {
                        testScale(getView());
                    } else {
                        PermissionUtil.requestBluetoothConnectPermission(getActivity());
                    }
                } else {
                    testScale(getView());
                }
            }
        });

        Spinner spinner = (Spinner) rootView.findViewById(R.id.scale_model);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any change of model is saved at once, not only on pause.
                save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void writeToView(View view) {
        ViewUtil.setSpinnerEnum(view, R.id.scale_model, getActivity(), ScaleModel.class, AppSettings.getScaleModel());
    }

    private void save() {
        View view = getView();
        // With no view there is no spinner to read, so the stored model is left unchanged.
        if(view == null) { return; }
        AppSettings.setScaleModel(ViewUtil.getSpinnerEnum(view, R.id.scale_model, ScaleModel.class), true);
    }

    private void enumerateScales(View view) {
        if(view == null) { return; }

        // The label switches to "searching" before the Bluetooth checks, and the checks then
        // replace it or open another screen.
        scaleConnectingUpdateView();
        enumerateBTScales();
    }

    public void scaleFoundUpdateView(boolean found) {
        // send on uiThread
        View view = getView();
        if(view != null) {
            TextView status = (TextView) view.findViewById(R.id.scale_status);
            status.setTextColor(ContextCompat.getColor(getActivity(), (found ? R.color.green : R.color.red)));
            if (found) {
                status.setText(getString(R.string.label_scale_found_prefix, mService.getScaleName()));
            } else {
                status.setText(R.string.label_scale_not_connected);
            }
            status.setCompoundDrawablesWithIntrinsicBounds((found ? android.R.drawable.presence_online : android.R.drawable.presence_offline), 0, 0, 0);
        }
    }

    private void scaleConnectingUpdateView() {
        // send on uiThread
        View view = getView();
        if(view != null) {
            TextView status = (TextView) view.findViewById(R.id.scale_status);
            status.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            status.setText(R.string.label_searching_for_scale);
            status.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
        }
    }

    private void enumerateBTScales() {
        View view = getView();
        if(view == null) { return; }

        // Get local Bluetooth adapter
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get the device MAC address
        Settings.Secure.getString(PantheonRAApplication.getContext().getContentResolver(), "bluetooth_address");

        // If the adapter is null, then Bluetooth is not supported
        if (btAdapter == null) {
            Log.debug(LOG, "Bluetooth not supported");
            ViewUtil.toastError(R.string.error_bt_not_supported);
            scaleFoundUpdateView(false);
        } else {
            // The enable request is started for REQUEST_ENABLE_BT, but onActivityResult reacts
            // only to REQUEST_CONNECT_DEVICE_SECURE. So after Bluetooth is turned on, the detect
            // button has to be pressed again to scan.
            if (!btAdapter.isEnabled()) {
                Log.debug(LOG, "Trying to enable Bluetooth");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                getBTScale();
            }
        }
    }

    private void getBTScale() {
        View view = getView();
        if(view == null) { return; }

        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
        // DeviceListActivity sends the picked device back through onActivityResult under this
        // request code.
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data);
                }
                break;
        }
    }

    private void connectDevice(Intent data) {
        View view = getView();
        if(view == null) { return; }
        // The dialog is shown and the picked address is saved before the service is asked to
        // reconnect. The timer closes the dialog after 5000 ms unless statusChange or
        // weightReceived closes it first.
        showDialog(view);
        AppSettings.setScaleAddress(data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS), true);
        mService.reconnect();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideDialog(getView());
            }
        }, 5000);

    }

    private void testScale(View view) {
        if(view == null) { return; }
        showDialog(view);
        // Without a stored scale address or a connected service the test fails at once, without
        // touching the service.
        if (TextUtils.isEmpty(AppSettings.getScaleAddress()) || mService == null) {
            scaleTestUpdateView(false);
            hideDialog(view);
        } else {
            try {
                // A price of 0.01 is sent only as a test signal. Success is not set here: it comes
                // later from weightReceived, and an IOException marks the test as failed at once.
                mService.setPrice(new BDecimal(0.01));

                // The timer only closes the dialog. If no weight arrives, the test label is not
                // set to failed and keeps its previous text.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog(getView());
                    }
                }, 5000);
            } catch (IOException e) {
                scaleTestUpdateView(false);
                hideDialog(view);
                Log.debugWithThrowable(LOG, "error sending price", e);
            }
        }
    }

    public void scaleTestUpdateView(boolean success) {
        View view = getView();
        if(view != null) {
            TextView status = (TextView) view.findViewById(R.id.test_scale_status);
            status.setTextColor(ContextCompat.getColor(getActivity(), (success ? R.color.green : R.color.red)));
            // The label is green with the online icon on success, or red with the offline icon on
            // failure.
            status.setText(success ? R.string.label_scale_successful : R.string.label_scale_unsuccessful_prefix);
            status.setCompoundDrawablesWithIntrinsicBounds((success ? android.R.drawable.presence_online : android.R.drawable.presence_offline), 0, 0, 0);
        }
    }

    private void showDialog(View view) {
        // The detect button stays disabled while the dialog is open, so a second search cannot
        // start until hideDialog turns it back on.
        ViewUtil.setEnabled(view, R.id.button_detect_printer, false);
        SimpleProgressBarDialogFragmentCompat f = null;
        // The "connecting" tag is the one hideDialog looks up to close the dialog.
        f = SimpleProgressBarDialogFragmentCompat.getInstance(null, getString(R.string.title_searching_for_device), false);
        f.show(getFragmentManager(), "connecting");
    }

    /**
     * Accepts a null view and a missing fragment manager, so late timers and service callbacks can
     * call it after the fragment has lost its view. If no dialog is open, it only re-enables the
     * button.
     */
    private void hideDialog(View view) {
        if(view != null) {
            ViewUtil.setEnabled(view, R.id.button_detect_printer, true);
        }
        DialogFragment f = null;
        if(getFragmentManager() != null) {
            f = (DialogFragment) getFragmentManager().findFragmentByTag("connecting");
        }
        if(f != null) {
            f.dismissAllowingStateLoss();
        }
    }

    @Override
    public void weightReceived(Weight weight) {
        // Any incoming weight proves both that a scale is connected and that the test passed, so
        // both labels turn green.
        scaleTestUpdateView(true);
        scaleFoundUpdateView(true);
        hideDialog(getView());
    }

    @Override
    public void statusChange(ConnectionStatus status) {
        // The dialog is closed before the view check, so a status change also clears it when the
        // fragment has no view.
        hideDialog(getView());
        Log.debug(LOG, "statusChange - status: " + status.toString());
        if(getView() == null) { return; }
        if (ConnectionStatus.CONNECTED != status) {
            // Any status other than CONNECTED marks the scale as not found. A new connection
            // starts a test at once, and that test opens the dialog again.
            scaleFoundUpdateView(false);
        } else {
            testScale(getView());
            // pri testiranju vage vagu smatramo aktivnom tek kad stigne prvi update iz weightReceived
        }
    }

    @Override
    public Handler getHandler() {
        // Returns the same handler that the 5-second dialog timers post to.
        return mHandler;
    }

}
