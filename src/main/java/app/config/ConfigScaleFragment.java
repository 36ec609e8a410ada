/*
 * Configures and tests a Bluetooth scale from a settings screen. While the screen is resumed it
 * binds to ScaleService, registers itself as the ScaleListener and redraws two status labels from
 * the connection callbacks. The detect button checks Bluetooth, opens DeviceListActivity and
 * stores the chosen address, then asks the service to reconnect. The test button sends a small
 * amount to the scale; only a reading coming back marks the test as successful. A progress dialog
 * tagged "connecting" covers each wait and is dismissed by a callback or by a five-second delayed
 * task, whichever comes first.
 */
package app.config;

import android.annotation.SuppressLint;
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

import app.dialog.CompatProgressDialogFragment;
import eu.ralsaren.pantheonra.enums.ScaleModel;
import app.money.Money;
import app.config.AppSettings;
import app.ui2.HelpFragment;
import app.util.PermissionUtil;
import app.util.ViewHelper;

import hardware.scale.ConnectionState;
import hardware.scale.ScaleListener;
import hardware.scale.ScaleReading;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;

import java.io.IOException;

public class ConfigScaleFragment extends HelpFragment implements ScaleListener {

  private ScaleService scaleService;
  private boolean bound = false;
  private boolean bindRequested = false;
  /**
   * Shared with HelpFragment through getHandler(); the five-second dialog dismissals are posted on
   * it.
   */
  private Handler handler = new Handler();

  /**
   * Reads the enum currently selected in the scale_model spinner and persists it. It does nothing
   * once the view is gone, so calling it from onPause after the view is destroyed is harmless.
   */
  private void saveScaleModel() {
    View fragmentView = getView();
    if (fragmentView == null) {
      return;
    }
    AppSettings.setScaleModel(ViewHelper.getSelectedEnum(fragmentView, R.id.scale_model, ScaleModel.class), true);
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName arg0, IBinder service) {
      // The cast only works because ScaleService runs in this process and hands back its
      // LocalBinder.
      ScaleService.LocalBinder binder = (ScaleService.LocalBinder) service;
      scaleService = binder.getService();
      bound = true;
      // Registering here, not in onResume, means state and reading callbacks start only once the
      // service is connected.
      binder.setListener(ConfigScaleFragment.this);
      // The label turns green only when a scale is known and connected; either false shows "not
      // connected".
      updateScaleStatus(scaleService.hasScale() && scaleService.isScaleConnected());
      Log.debug("ConfigScaleFragment", "onServiceConnected - mService.isScaleAvailable(): " + scaleService.hasScale() + " mService.isConnected(): " + scaleService.isScaleConnected());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      bound = false;
    }
  };

  private void showSearchingStatus() {
    View fragmentView = getView();
    if (fragmentView == null) {
      return;
    }
    TextView tvScaleStatus = (TextView) fragmentView.findViewById(R.id.scale_status);
    tvScaleStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
    tvScaleStatus.setText(R.string.label_searching_for_scale);
    tvScaleStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
  }

  private void setupListeners(View fragmentView) {
    Button btn = (Button) fragmentView.findViewById(R.id.button_detect_printer);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // On Android 12 and later (above API level R), BLUETOOTH_CONNECT is a runtime permission.
        // Without it, this click only asks for the permission and does not start detection, so the
        // user has to tap again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
          if (PermissionUtil.hasBluetoothConnectPermission()) {
            startDetection(getView());
          } else {
            PermissionUtil.requestBluetoothPermissions(getActivity());
          }
        } else {
          startDetection(getView());
        }
      }
    });

    btn = (Button) fragmentView.findViewById(R.id.button_test_scale);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The model is saved before testing, so the service sees the model the user has just
        // picked.
        saveScaleModel();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
          if (PermissionUtil.hasBluetoothConnectPermission()) {
            testScale(getView());
          } else {
            PermissionUtil.requestBluetoothPermissions(getActivity());
          }
        } else {
          testScale(getView());
        }
      }
    });

    Spinner spinner = fragmentView.findViewById(R.id.scale_model);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        saveScaleModel();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  private void showSearchingDialog(View fragmentView) {
    ViewHelper.setEnabledById(fragmentView, R.id.button_detect_printer, false);
    // The dialog is not cancelable. Only hideSearchingDialog removes it, and it finds the dialog
    // by the "connecting" tag.
    CompatProgressDialogFragment dialog = CompatProgressDialogFragment.newInstance(null, getString(R.string.title_searching_for_device), false);
    dialog.show(getParentFragmentManager(), "connecting");
  }

  private void testScale(View fragmentView) {
    if (fragmentView == null) {
      return;
    }
    showSearchingDialog(fragmentView);
    // With no stored address or no bound service nothing can be sent, so the test fails at once
    // and the dialog closes straight away.
    if (TextUtils.isEmpty(AppSettings.getScaleAddress()) || scaleService == null) {
      updateTestScaleStatus(false);
      hideSearchingDialog(fragmentView);
      return;
    }
    try {
      // Sends a price of 0.01 as a probe. Success is not decided here: onReading marks the test as
      // working when the scale answers.
      scaleService.sendValue(new Money(0.01));
      // Fallback dismissal. If no reading or state change arrives within 5000 ms, the dialog still
      // closes, and the test label keeps its earlier text.
      getHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          hideSearchingDialog(getView());
        }
      }, 5000);
    } catch (IOException e) {
      updateTestScaleStatus(false);
      hideSearchingDialog(fragmentView);
      Log.debugWithThrowable("ConfigScaleFragment", "error sending price", e);
    }
  }

  private void initScaleModelSpinner(View fragmentView) {
    ScaleModel current = AppSettings.getScaleModel();
    ViewHelper.fillEnumSpinnerInView(fragmentView, R.id.scale_model, getContext(), ScaleModel.class, current);
  }

  /**
   * Handles the address returned by DeviceListActivity. It stores the address, then asks the
   * service to reconnect. The resulting connection state arrives through onStateChanged, which
   * runs testScale once CONNECTED is reported.
   */
  private void onDeviceSelected(Intent data) {

    View fragmentView = getView();
    if (fragmentView == null) {
      return;
    }
    showSearchingDialog(fragmentView);
    Bundle extras = data.getExtras();
    String address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
    AppSettings.setScaleAddress(address, true);

    // The request goes through the bound service, so the service must already be connected when
    // the device list returns.
    scaleService.requestReconnect();
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        hideSearchingDialog(getView());
      }
    }, 5000);
  }

  @SuppressLint("HardwareIds")
  private void checkBluetooth() {
    View fragmentView = getView();
    if (fragmentView == null) {
      return;
    }
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // the value is read but not used
    Settings.Secure.getString(PantheonRAApplication.getContext().getContentResolver(), "bluetooth_address");

    // A null default adapter means the device has no Bluetooth hardware.
    if (bluetoothAdapter == null) {
      Log.debug("ConfigScaleFragment", "Bluetooth not supported");
      ViewHelper.showShortToastById(R.string.error_bt_not_supported);
      updateScaleStatus(false);
    } else if (!bluetoothAdapter.isEnabled()) {
      // Bluetooth is not enabled
      Log.debug("ConfigScaleFragment", "Trying to enable Bluetooth");
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // Only request code 1 is handled in onActivityResult. After the user enables Bluetooth, the
      // device list does not open on its own, and detection must be started again.
      startActivityForResult(enableIntent, 100);
    } else {
      // show the device list
      launchDeviceList();
    }
  }

  private void startDetection(View fragmentView) {
    if (fragmentView == null) {
      return;
    }
    showSearchingStatus();
    checkBluetooth();
  }

  /**
   * Re-enables the detect button that showSearchingDialog disabled. The isAdded check matters
   * because getParentFragmentManager throws when the fragment is not attached, which can happen
   * when a delayed task fires after the user has left the screen.
   */
  private void hideSearchingDialog(View fragmentView) {
    if (fragmentView != null) {
      ViewHelper.setEnabledById(fragmentView, R.id.button_detect_printer, true);
    }
    DialogFragment dialogFragment = null;
    if (isAdded()) {
      dialogFragment = (DialogFragment) getParentFragmentManager().findFragmentByTag("connecting");
    }
    if (dialogFragment != null) {
      dialogFragment.dismiss();
    }
  }

  private void launchDeviceList() {

    View fragmentView = getView();
    if (fragmentView == null) {
      return;
    }
    Intent serverIntent = new Intent(getContext(), DeviceListActivity.class);
    startActivityForResult(serverIntent, 1);
  }

  /**
   * When passed true, this reads the scale name from scaleService, so it must only be called with
   * true while the service is bound. The green/online or red/offline colour and icon follow the
   * same flag.
   */
  public void updateScaleStatus(boolean isDeviceAttached) {

    View fragmentView = getView();
    if (fragmentView != null) {
      TextView tvScaleStatus = (TextView) fragmentView.findViewById(R.id.scale_status);
      tvScaleStatus.setTextColor(ContextCompat.getColor(getContext(), isDeviceAttached ? R.color.green : R.color.red));
      if (isDeviceAttached) {
        tvScaleStatus.setText(getString(R.string.label_scale_found_prefix, scaleService.getScaleName()));
      } else {
        tvScaleStatus.setText(R.string.label_scale_not_connected);
      }
      tvScaleStatus.setCompoundDrawablesWithIntrinsicBounds(isDeviceAttached ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0, 0, 0);
    }
  }

  public void updateTestScaleStatus(boolean isWorking) {
    View fragmentView = getView();
    if (fragmentView != null) {
      TextView tvScaleStatus = (TextView) fragmentView.findViewById(R.id.test_scale_status);
      tvScaleStatus.setTextColor(ContextCompat.getColor(getContext(), isWorking ? R.color.green : R.color.red));
      tvScaleStatus.setText(isWorking ? R.string.label_scale_successful : R.string.label_scale_unsuccessful_prefix);
      tvScaleStatus.setCompoundDrawablesWithIntrinsicBounds(isWorking ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0, 0, 0);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 is the DeviceListActivity launch; a cancelled pick or any other code is
    // ignored.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      onDeviceSelected(data);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentView = inflater.inflate(R.layout.fragment_config_scale_detail, container, false);
    initScaleModelSpinner(fragmentView);
    setupListeners(fragmentView);
    return fragmentView;
  }

  @Override
  public void onPause() {
    super.onPause();
    hideSearchingDialog(getView());
    saveScaleModel();
    // bindService returns false when the bind could not be made, and unbinding a connection that
    // was never bound throws. This flag keeps unbind paired with a successful bind.
    if (bindRequested) {
      getContext().unbindService(serviceConnection);
      bindRequested = false;
      bound = false;
    }
    // Detaches the listener so the service stops driving this fragment's views while it is paused.
    if (scaleService != null) {
      scaleService.clearListener();
    }
  }

  @Override
  public void onStateChanged(ConnectionState state) {
    // Any state change ends the current wait, whatever the new state is.
    hideSearchingDialog(getView());
    Log.debug("ConfigScaleFragment", "statusChange - status: " + state.toString());
    if (getView() == null) {
      return;
    }
    // A drop in connection only refreshes the label. Reaching CONNECTED starts a test send, which
    // then confirms through onReading.
    if (!ConnectionState.CONNECTED.equals(state)) {
      updateScaleStatus(false);
    } else {
      testScale(getView());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Intent intent = new Intent(getContext(), ScaleService.class);
    // Bound on every resume and unbound on every pause, so the listener is registered again each
    // time the screen returns.
    bindRequested = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public Handler getHandler() {
    return handler;
  }

  @Override
  public void onReading(ScaleReading reading) {
    // Receiving any reading proves both the connection and the data path, so both labels turn
    // green.
    updateTestScaleStatus(true);
    updateScaleStatus(true);
    hideSearchingDialog(getView());
  }
}
