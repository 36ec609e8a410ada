/*
 * Drives a printer settings screen: it fills the views from AppSettings, writes every edit
 * straight back, and starts connection attempts for USB, Bluetooth, Ethernet and terminal
 * printers. A host fragment must call bind first, because every other method uses the root view,
 * fragment and activity stored there. Dialogs and activities are started with request codes, and
 * their answers come back through onActivityResult, selectUsbPrinter, connectPosTerminal,
 * clearLogo and startDeviceSearch. Background detection work reports back through the two
 * @Subscribe methods, which update the status line, the saved address and the shared
 * PrintController. Most changes end in saveSettings, which stores all fields and then calls
 * connectIfConfigured.
 */
package app.printer.ui;

import eu.ralsaren.pantheonra.enums.PrinterModel;
import eu.ralsaren.pantheonra.enums.PrinterType;
import app.imaging.ImageHelper;

import app.model.Picture;

import eu.ralsaren.pantheonra.enums.PrinterInterface;

import app.printing.PrintController;
import app.printing.PrinterException;

import app.report.ReportBuilder;

import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import eu.ralsaren.pantheonra.util.Format;

import app.dialog.CompatConfirmDialogFragment;
import app.dialog.ProgressSupportDialogFragment;
import app.dialog.SingleChoiceDialogFragmentCompat;

import app.settings.SelectIpDialogFragment;

import app.config.AppSettings;

import eu.ralsaren.posprinting.drivers.BluetoothDriver;

import eu.ralsaren.posprinting.USBUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.pantheonra.view.config.printer.DetectBTPrinter;
import eu.ralsaren.pantheonra.view.config.printer.DetectEthernetPrinter;
import eu.ralsaren.pantheonra.view.config.printer.PrintTask;
import eu.ralsaren.pantheonra.view.config.printer.PrinterDeviceConnected;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterFragmentController {

    /**
     * Layout root given to bind; every view lookup and saveSettings reads from it, and
     * saveSettings does nothing while it is null.
     */
    private View rootView;
    /**
     * Host fragment that starts dialogs and activities, so their results come back to it under the
     * request codes used here.
     */
    private Fragment fragment;
    /**
     * Taken from the fragment during bind; serves as the context for spinners, USB enumeration and
     * intents.
     */
    private Activity activity;

    /**
     * The controller's own print connection, reset before each Bluetooth attempt and reused by
     * test prints. Its printed flag is used as the "connected" state through setPrinterConnected.
     */
    private PrintController printer = new PrintController();

    /**
     * Device names from the most recent USB enumeration, or null before one has run; the USB
     * picker dialog lists them in this order.
     */
    private ArrayList<String> usbDeviceNames = null;


    ///// connect //////////////////////////////////////////////////////////////////////////////////

    private void connect(View v) {
        // Shows "checking" and saves the current fields before dispatching, so every branch works
        // from freshly stored settings. A null root view means bind hasn't run, so nothing
        // happens.
        if(v == null) return ;

        showStatusText(v);
        saveSettings();

        // A null or unhandled selection, PDF included, lands in default and shows "not connected".
        switch (getConnectionType(v)) {
            case USB:
                showUsbPicker();
                break;
            case BT:
                // When Bluetooth is off, a request to enable it is started and this call ends;
                // onActivityResult code 100 calls connect again once the user agrees.
                if (!ensureBluetoothEnabled(v)) {
                    return;
                }

                // Asks whether to pick from the device list or auto-detect; the host fragment is
                // the target with request code 1002, so its answer can reach startDeviceSearch.
                CompatConfirmDialogFragment  fragmentDialog = CompatConfirmDialogFragment.newInstanceWithButtons(fragment.getString(R.string.Attention), fragment.getString(R.string.chooseBluetoothDevice), fragment.getString(R.string.device_list), fragment.getString(R.string.autoDetect));
                fragmentDialog.setTargetFragment(fragment, 1002);
                fragmentDialog.show(fragment.getFragmentManager(), "tag_autodetect_bt");

                break;
            case ETHERNET:
                connectEthernet(v);
                break;
            case TERMINAL:
                connectTerminal();
                break;
            default:
                showDisconnected(v);
                break;
        }
    }

    /**
     * Reads the connection-type spinner as a PrinterInterface; returns null for a null view.
     */
    private PrinterInterface getConnectionType(View v) {
        if(v == null) return null;
        return ViewHelper.getSelectedEnum(v, R.id.sp_connection_type, PrinterInterface.class);
    }

    /**
     * Reads the printer type spinner (sp_latter) as a PrinterType; null for a null view.
     */
    private PrinterType getPrinterModel(View v) {
        if(v == null) return null;
        return ViewHelper.getSelectedInstance(v, R.id.sp_latter, PrinterType.class);
    }

    /**
     * Lower-cases the build manufacturer, brand and model and checks them for substrings, so the
     * match ignores case. connectTerminal uses the result to decide whether terminal mode counts
     * as connected.
     */
    public static boolean isDorvovanDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        return manufacturer.contains("sprd") || manufacturer.contains("dorvovan") ||
                brand.contains("dorvovan") || model.contains("dorvovan");
    }

    /**
     * Compares the stored interface, type, address and port with the PrintController via
     * isConfigChanged; connectIfConfigured goes ahead only when this returns true.
     */
    private boolean isConfigured() {
        PrinterInterface interfaceType = AppSettings.getPrinterInterfaceType();
        PrinterType printerType = AppSettings.getPrinterType();
        String address = AppSettings.getPrinterAddress();
        Long port = AppSettings.getPrinterPort();

        return printer.isConfigChanged(interfaceType, printerType, address, port);
    }

    /**
     * Posted to the main looper when Bluetooth permission has to be requested; it backs out of the
     * screen unless the activity is gone or finishing.
     */
    private void goBack() {
        if(fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            fragment.getActivity().onBackPressed();
        }
    }

    /**
     * Same back-out as goBack, used from the auto-detect path in startDeviceSearch.
     */
    private void goBackFromDialog() {
        if(fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            fragment.getActivity().onBackPressed();
        }
    }

    /**
     * Handed to PrintTask as its completion callback, so the connect button comes back after a
     * test print whatever the outcome.
     */
    private void enableConnectButton(View v) {
        // Dismisses the connecting dialog through dismissConnecting, allowing state loss.
        dismissConnecting(v);
        ViewHelper.setEnabledById(v, R.id.btnConnect, true);
    }


    ///// Connection Type //////////////////////////////////////////////////////////////////////////

    private void showStatusText(View v) {
        // Writes "checking connection" into the status line but leaves its icon as it is;
        // showConnected or showDisconnected set the icon later.
        if (v != null) {
            TextView status = (TextView)v.findViewById(R.id.tv_connection_status);
            status.setText(R.string.checking_connection);
        }
    }

    /**
     * A new connection type rebuilds the printer type spinner from the types that interface
     * supports, keeping the saved type selected where possible. With no interface the spinner is
     * filled from an empty set. The visible fields and the stored settings then follow the new
     * selection.
     */
    private void refreshConnectionType() {
        PrinterInterface interfaceType = getConnectionType(rootView);
        HashSet<PrinterType> types = interfaceType == null ? new HashSet<PrinterType>() : interfaceType.getPrinterTypesForInterface();
        ViewHelper.fillSpinnerFromSet(rootView, R.id.sp_latter, activity, types, AppSettings.getPrinterType());

        updateFieldsFor(interfaceType, getPrinterModel(rootView));
        saveSettings();
    }

    /**
     * Called when the printer type changes; only field visibility and saved settings are updated,
     * and the type list stays the same.
     */
    private void refreshPrinterModel() {
        updateFieldsFor(getConnectionType(rootView), getPrinterModel(rootView));
        saveSettings();
    }


    ///// fields ///////////////////////////////////////////////////////////////////////////////////

    private void applyPrinterConfig(BluetoothDriver printerConfig) {
        // Hands a detected Bluetooth driver to the PrintController. A PrinterException is only
        // logged, so the status line stays as the caller set it.
        try {
            printer.connectBluetooth(printerConfig);
        } catch (PrinterException e) {
            Log.debugWithThrowable("ConfigPrinterFragmentController", "Error creating printer instance", e);
        }
    }

    /**
     * Connects only when isConfigured reports a change against the stored settings. Failures are
     * logged and not shown, so the status line is not changed here.
     */
    private void connectIfConfigured() {
        if (!isConfigured())
           return;

        try {
           printer.connect();
        } catch (PrinterException e) {
           Log.debugWithThrowable("ConfigPrinterFragmentController", "Error creating printer instance", e);
        }
    }

    private void showTimeout(int timeoutSeconds, View v) {
        // The seek bar value is in seconds; 5 appends ": 5 sec" to the localised label.
        String text = fragment.getString(R.string.print_timeout_duration) + ": " + String.valueOf(timeoutSeconds) + " sec";
        ViewHelper.setTextById(v, R.id.tv_doublePrint_sec, text);
    }

    private void showLogo(Bitmap bitmap) {
        // The logo view may be missing from the layout, so a null result is skipped; a null bitmap
        // shows the "add picture" placeholder.
        ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_bill_logo);
        if (imageView != null) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.ic_add_picture);
            }
        }
    }

    private void showLogoFile(String pictureUid) {
        // Falls back to the placeholder when no uid is stored or when no Picture exists for it.
        if (pictureUid != null && new Picture().get(pictureUid) != null) {
            showLogo(new Picture().get(pictureUid).loadBitmap());
        } else {
            showLogo(null);
        }
    }

    private void setPrinterConnected(boolean connected) {
        // Connection success is kept in the PrintController's printed flag, which restoreState
        // reads later to decide whether to reconnect.
        printer.setPrinted(connected);
    }


    ///// fields: Bluetooth ////////////////////////////////////////////////////////////////////////

    private void showBluetoothFields(PrinterType printerType) {
        // Bluetooth hides the IP fields and keeps the other options visible; the printer type is
        // not used.
        ViewHelper.setVisibilityById(rootView, R.id.ll_eth_config_fields, View.GONE);
        ViewHelper.setVisibilityById(rootView, R.id.ll_other_config_fields, View.VISIBLE);
    }


    ///// fields: Terminal /////////////////////////////////////////////////////////////////////////

    private void hideConfigFields() {
        // Used when no connection type is selected; it hides only the IP fields and leaves the
        // other options visible.
        ViewHelper.setVisibilityById(rootView, R.id.ll_eth_config_fields, View.GONE);
        ViewHelper.setVisibilityById(rootView, R.id.ll_other_config_fields, View.VISIBLE);
    }


    ///// fields: Ethernet /////////////////////////////////////////////////////////////////////////

    private void showEthernetFields(PrinterType printerType) {
        // Ethernet is the only interface that shows the IP address and port fields.
        View v = rootView;

        v.findViewById(R.id.ll_eth_config_fields).setVisibility(View.VISIBLE);
        ViewHelper.setVisibilityById(rootView, R.id.ll_other_config_fields, View.VISIBLE);

        // Load values from preferences - different group for ICT220
        String ipAddress;
        Long ipAddressPort;
        // The ICT220 type reads the POS terminal IP and port, with 3000 as the default when the
        // port is empty. A stored port that is not a number makes Long.parseLong throw
        // NumberFormatException.
        if (printerType == PrinterType.ASSECO_ICT220) {
            ipAddress = AppSettings.getPosTerminalIp();
            ipAddressPort = Long.parseLong(TextUtils.isEmpty(AppSettings.getPosTerminalPort()) ? "3000" : AppSettings.getPosTerminalPort());
        } else {
            ipAddress = AppSettings.getPrinterAddress();
            ipAddressPort = AppSettings.getPrinterPort();
        }

        // The printer address setting also holds Bluetooth addresses (printerConnectResult and
        // restoreState use it for both). A value with a colon, such as a MAC address, is kept out
        // of the IP field, and blank values are skipped.
        if (ipAddress != null && !ipAddress.trim().isEmpty() && !ipAddress.contains(":")) {
            ((EditText)v.findViewById(R.id.et_ip_address)).setText(ipAddress);
        }

        if (ipAddressPort != null) {
            ((EditText)v.findViewById(R.id.et_ip_address_port)).setText(String.valueOf(ipAddressPort));
        }
    }


    ///// fields: PDF //////////////////////////////////////////////////////////////////////////////

    private void showPdfFields(PrinterType printerType) {
        // PDF output hides both field groups, because there is no address to enter.
        ViewHelper.setVisibilityById(rootView, R.id.ll_eth_config_fields, View.GONE);
        ViewHelper.setVisibilityById(rootView, R.id.ll_other_config_fields, View.GONE);
    }


    ///// fields: Usb //////////////////////////////////////////////////////////////////////////////

    private void showUsbFields(PrinterType printerType) {
        // USB hides the IP fields; the device is picked later in showUsbPicker, not typed in.
        ViewHelper.setVisibilityById(rootView, R.id.ll_eth_config_fields, View.GONE);
        ViewHelper.setVisibilityById(rootView, R.id.ll_other_config_fields, View.VISIBLE);
    }

    /**
     * Sends each interface to its field layout; null falls back to hideConfigFields. Any interface
     * without a case here leaves the visibility as it is.
     */
    private void updateFieldsFor(PrinterInterface interfaceType, PrinterType printerType) {
        if (interfaceType != null) {
            switch (interfaceType) {
                case ETHERNET:
                    showEthernetFields(printerType);
                    break;
                case USB:
                    showUsbFields(printerType);
                    break;
                case PDF:
                    showPdfFields(printerType);
                    break;
                case BT:
                    showBluetoothFields(printerType);
                    break;
                case TERMINAL:
                    showTerminalFields(printerType);
                    break;
            }
        } else {
            hideConfigFields();
        }
    }

    /**
     * Terminal mode uses the same visibility as USB and Bluetooth: no IP fields, other options
     * shown.
     */
    private void showTerminalFields(PrinterType printerType) {
        ViewHelper.setVisibilityById(rootView, R.id.ll_eth_config_fields, View.GONE);
        ViewHelper.setVisibilityById(rootView, R.id.ll_other_config_fields, View.VISIBLE);
    }


    ///// Test Connection //////////////////////////////////////////////////////////////////////////

    private void testConnection(View v) {

        // The button handler saves settings first, so the test uses the current fields.
        if(v == null) return ;

        // Disables the connect button and shows the single "connecting" dialog; PrintTask's
        // callback undoes both.
        showConnecting(v);
        connectIfConfigured();

        // The test document holds only a banner, built under the name "test".
        ReportBuilder reportBuilder = new ReportBuilder("test");
        reportBuilder.appendBanner();

        TextView tv_throw = v.findViewById(R.id.tv_throw);
        // PrintTask gets the shared PrintController and a text view for error output; the lambda
        // keeps v so the callback re-enables the button on the same layout.
        new PrintTask(rootView.getContext(), tv_throw, reportBuilder, printer, () -> enableConnectButton(v)).execute();

    }


    ///// Data Load/Save ///////////////////////////////////////////////////////////////////////////

    private void populateViews(View rootView) {

        // Without a saved interface the screen starts on Bluetooth, and a Bluetooth setup without
        // a saved type starts on OCPP_M05. These defaults only fill the spinners; they are not
        // saved until saveSettings runs.
        PrinterInterface printerInterfaceType = AppSettings.getPrinterInterfaceType() != null ? AppSettings.getPrinterInterfaceType() : PrinterInterface.BT;
        PrinterType printerType = AppSettings.getPrinterType();

        if (printerType == null) {
            if (printerInterfaceType == PrinterInterface.BT) {
                printerType = PrinterType.OCPP_M05;
            }
        }

        // General settings

        ViewHelper.fillEnumSpinnerInView(rootView, R.id.sp_connection_type, activity, PrinterInterface.class, printerInterfaceType);
        // The type spinner lists only the types allowed for the chosen interface, with the saved
        // or defaulted type selected.
        ViewHelper.fillSpinnerFromSet(rootView, R.id.sp_latter, activity, printerInterfaceType.getPrinterTypesForInterface(), printerType);

        PrinterModel pageSize = AppSettings.getPrinterModel();
        // Paper width falls back to POS_58 only when nothing is saved and the type is OCPP_M05;
        // otherwise a null is passed through to the spinner.
        if (pageSize == null) {
            if (printerType == PrinterType.OCPP_M05) {
                pageSize = PrinterModel.POS_58;
            }
        }
        ViewHelper.fillEnumSpinnerInView(rootView, R.id.sp_paper_width, activity, PrinterModel.class, pageSize);

        ViewHelper.setCheckedInView(rootView, R.id.cb_hr_character, AppSettings.isPrinterHrSlova());

        ViewHelper.setSeekBarProgress(rootView, R.id.sb_charsize, AppSettings.getPrinterFeed());
        ViewHelper.setCheckedInView(rootView, R.id.sc_auto_cutter, AppSettings.isPrinterCutter());
        ViewHelper.setCheckedInView(rootView, R.id.sc_open_drawer, AppSettings.isPrinterDrawerYn());
        ViewHelper.setCheckedInView(rootView, R.id.sc_add_more_details, AppSettings.isPrinterMoreDetailsYn());

        ViewHelper.setTextById(rootView, R.id.et_header, AppSettings.getPrinterBillHeader());
        ViewHelper.setTextById(rootView, R.id.et_footer, AppSettings.getPrinterBillFooter());

        ViewHelper.setCheckedInView(rootView, R.id.cb_printnow, AppSettings.isPrinterSaveYn());
        ViewHelper.setTextById(rootView, R.id.et_print_now_path, AppSettings.getPrinterSavePath());

        ViewHelper.setCheckedInView(rootView, R.id.sc_auto_double_print, AppSettings.isPrinterDoublePrint());
        // The stored wait time is in milliseconds and the seek bar in seconds, so integer division
        // applies: 5000 ms shows as 5, and 2500 ms shows as 2 and is written back as 2000 at the
        // next save.
        ViewHelper.setSeekBarProgress(rootView, R.id.sb_doublePrint_sec, AppSettings.getPrinterDoublePrintWaitTime() / 1000);
        showTimeout(AppSettings.getPrinterDoublePrintWaitTime() / 1000, rootView);

        // printer logo
        showLogoFile(AppSettings.getPrinterBillLogoPictureUid());

        // Uses the stored interface and type, not the defaults above, so with nothing saved the
        // layout falls back to hideConfigFields.
        updateFieldsFor(AppSettings.getPrinterInterfaceType(), AppSettings.getPrinterType());
    }

    /**
     * Returns true only when an adapter exists and is enabled. With no adapter it shows a toast
     * and "not connected"; with the adapter off it starts the enable request (code 100) and
     * returns false.
     */
    @SuppressLint("HardwareIds")
    private boolean ensureBluetoothEnabled(View v) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.debug("Printer", "Bluetooth not supported");
            ViewHelper.showShortToast(R.string.bt_not_supported);
            showDisconnected(v);
            return false;
        } else if (!bluetoothAdapter.isEnabled()) {
            Log.debug("Printer", "Trying to enable Bluetooth");

            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            fragment.startActivityForResult(enableIntent, 100);
            return false;
        }

        return true;
    }

    /**
     * Compares paths case-insensitively: the path passes when it contains the app's external files
     * directory anywhere in it.
     */
    private boolean isInAppStorage(String filepath) {
        return filepath.toLowerCase().contains(PantheonRAApplication.getContext().getExternalFilesDir(null).getAbsolutePath().toLowerCase());
    }
    /**
     * Checks only that the stored USB device name is among the currently attached devices; no
     * connection is opened here.
     */
    private void connectUsbPrinter(String instanceName) {
        HashMap<String, UsbDevice> usbDevices = new USBUtils().enumerateUSBStandardLib(activity);
        if (usbDevices.containsKey(instanceName)) {
            showConnected(rootView, "USB printer");
        } else {
            showDisconnected(rootView);
        }
    }


    ///// Printer connection ///////////////////////////////////////////////////////////////////////

    private void disconnectPrinter() {
        // Clears the PrintController before a new Bluetooth attempt, so a new result replaces the
        // old connection rather than being added to it.
        printer.reset();
    }


    ///// onXXXResult //////////////////////////////////////////////////////////////////////////////

    private void onDeviceSelected(Intent data) {

        // Result of DeviceListActivity (request code 1); the chosen address from its extras starts
        // a Bluetooth connection.
        if(rootView == null) return ;

        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        connectBluetoothDevice(rootView, address);
    }


    ///// Bluetooth ////////////////////////////////////////////////////////////////////////////////

    private void connectBluetoothDevice(View v, String instanceName) {
        // On API levels above 30 the Bluetooth connect permission must already be granted. Without
        // it the permission is requested and the screen is left through goBack, posted to the main
        // looper, so no detection starts in that case.
        showStatusText(v);
        disconnectPrinter();
        if(Build.VERSION.SDK_INT > 30){
            if (PermissionUtil.hasBluetoothConnectPermission()) {
                showConnecting(v);
                // Detection runs on its own thread with the given address; the "connecting" dialog
                // stays until a result handler or showConnected/showDisconnected dismisses it.
                new Thread(new DetectBTPrinter(instanceName)).start();
            } else {
                PermissionUtil.requestBluetoothPermissions(fragment.getActivity());
                new Handler(Looper.getMainLooper()).post(this::goBack);
            }
        }else{
            showConnecting(v);
            new Thread(new DetectBTPrinter(instanceName)).start();
        }
    }


    ///// ICT 220 & Ethernet ///////////////////////////////////////////////////////////////////////

    private void connectEthernet(View v) {

        // The ICT220 type uses the POS terminal settings. With IP or port missing it asks for an
        // IP; otherwise it asks for confirmation, with the host fragment as target under request
        // code 1003.
        if (AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220) {
            if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                showIpDialog();
            } else {
                CompatConfirmDialogFragment  fragmentDialog = CompatConfirmDialogFragment.newInstance(fragment.getString(R.string.Attention), fragment.getString(R.string.chooseTeminalDevice));
                fragmentDialog.setTargetFragment(fragment, 1003);
                fragmentDialog.show(fragment.getFragmentManager(), "tag_autodetect_ict220");
            }
        } else {
            String ipAddress = AppSettings.getPrinterAddress();
            Long ipAddressPort = AppSettings.getPrinterPort();
            Pattern pattern = Patterns.IP_ADDRESS;

            // Other types need a stored address that matches Patterns.IP_ADDRESS and a stored
            // port. A hostname or an empty value shows "not connected" without any network
            // attempt.
            if (TextUtils.isEmpty(ipAddress) || ipAddressPort == null || !pattern.matcher(ipAddress).matches()) {
                showDisconnected(v);
            } else {
                showConnecting(v);
                // The port is narrowed with intValue before it goes to the detection thread.
                new Thread(new DetectEthernetPrinter(ipAddress, ipAddressPort.intValue())).start();
            }
        }
    }


    ///// Terminal /////////////////////////////////////////////////////////////////////////////////

    private void connectTerminal() {
        // Terminal mode counts as connected only on a device that isDorvovanDevice recognises.
        if (isDorvovanDevice()) {
            showConnected(rootView, "DorvoVan Printer");
        } else {
            showDisconnected(rootView);
        }
    }

    ///// Usb //////////////////////////////////////////////////////////////////////////////////////

    private void showUsbPicker() {
        // Enumerates attached USB devices again on every call and keeps their names for
        // selectUsbPrinter.
        HashMap<String, UsbDevice> usbDevices = new USBUtils().enumerateUSBStandardLib(activity);

        usbDeviceNames = new ArrayList<String>(usbDevices.keySet());
        // With exactly one printer found, it is connected at once and no picker is shown.
        // Otherwise the picker lists usbDeviceNames in the order selectUsbPrinter indexes into.
        if (usbDeviceNames.size() == 1) {
            connectUsb(usbDeviceNames.get(0));
            return;
        }

        // Shown for zero devices as well as for several, in which case the list is empty; the
        // chosen index comes back to the host fragment under request code 200.
        SingleChoiceDialogFragmentCompat fragmentDialog2 = SingleChoiceDialogFragmentCompat.newInstance(fragment.getString(R.string.chosse_usb_printer), usbDeviceNames, null);
        fragmentDialog2.setTargetFragment(fragment, 200);
        fragmentDialog2.show(fragment.getFragmentManager(), "tag_select_usb");
    }

    /**
     * Dismisses with state loss allowed, so it can be called from result callbacks after the
     * fragment's state has been saved. It also re-enables the connect button, even when there is
     * no dialog.
     */
    public void dismissConnecting(View view) {
        ViewHelper.setEnabledById(view, R.id.btnConnect, true);

        if (fragment != null && fragment.getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("tag_connecting");
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Request code 1 is the Bluetooth device list, 100 the Bluetooth enable prompt, 101 the folder
     * picker and 102 the logo image chooser; other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    onDeviceSelected(data);
                }
                break;

            case 100:

                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now on, so connect runs again from the start, this time past
                    // ensureBluetoothEnabled.
                    connect(rootView);
                } else {
                    showDisconnected(rootView);
                }

                break;

            case 101:

                if (resultCode == Activity.RESULT_OK) {
                    // The chosen folder is shown and saved at once, without waiting for
                    // saveSettings.
                    String path = data.getStringExtra("file_path");
                    ViewHelper.setTextById(rootView, R.id.et_print_now_path, path);
                    AppSettings.setPrinterSavePath(path, true);
                }
                break;

            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle b = data.getExtras();
                    String imageUrl = b.getString("imagePath");

                    // remove current logo picture, if any
                    String currentPictureUid = AppSettings.getPrinterBillLogoPictureUid();
                    // The old logo's bitmap file is deleted before the new one is stored, so only
                    // the new image file remains.
                    if (currentPictureUid != null && new Picture().get(currentPictureUid) != null) {
                        FileUtil.deleteBitmap(new Picture().get(currentPictureUid).path);
                    }

                    // The chosen image is scaled with ImageHelper.scaleBitmap before it is saved.
                    Bitmap bm = ImageHelper.scaleBitmap(imageUrl, 300);

                    Picture pic = new Picture();
                    // One new uid serves as the name, the picture uid and the base of the file
                    // name, so the file is "<uid>.jpg" and the stored setting can look the picture
                    // up by that uid.
                    pic.name = Format.getNewUid();
                    pic.pictureUid = pic.name;
                    pic.path = pic.name + ".jpg";
                    pic.saveBitmap(bm);
                    pic.save();

                    AppSettings.setPrinterBillLogoPictureUid(pic.name, true);

                    showLogo(bm);
                }
                break;
        }
    }

    /**
     * Sets the status text with the printer name and the online icon, then closes the connecting
     * dialog and re-enables the button. Unlike showDisconnected it does not check for a null view.
     */
    @SuppressLint("StringFormatInvalid")
    public void showConnected(View v, String printerName) {
        TextView status = (TextView) v.findViewById(R.id.tv_connection_status);
        status.setText(fragment.getString(R.string.connection_status_connected, printerName));
        status.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);

        dismissConnecting(v);
    }

    /**
     * Sets the "not connected" text and error icon and closes the connecting dialog; a null view
     * is ignored.
     */
    public void showDisconnected(View v) {
        if(v != null) {
            TextView status = (TextView) v.findViewById(R.id.tv_connection_status);
            status.setText(R.string.connection_status_not_connected);
            status.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_error, 0, 0, 0);

            dismissConnecting(v);
        }
    }

    /**
     * Must be the first call; it stores the root view, fragment and activity that every other
     * method uses.
     */
    public void bind(Fragment hostFragment, View contentView) {
        this.rootView = contentView;
        this.fragment = hostFragment;
        this.activity = hostFragment.getActivity();

        // Views are filled before any listener is attached, so setting the check boxes and seek
        // bars here does not trigger saveSettings.
        populateViews(this.rootView);
        ((Button) this.rootView.findViewById(R.id.btnConnect)).setOnClickListener(new View.OnClickListener() {
            // Uses the stored rootView, not the clicked view, because connect looks up status and
            // field views in the full layout.
            @Override
            public void onClick(View v) {
                connect(rootView);
            }
        });

        Button btnTestConnection = (Button) this.rootView.findViewById(R.id.btnTestConnection);
        btnTestConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                testConnection(rootView);
            }
        });

        // CheckBox / spinners / seek bars
        Spinner sp_connection_type = (Spinner) this.rootView.findViewById(R.id.sp_connection_type);
        // Each new connection type rebuilds the type list, updates the fields and saves.
        sp_connection_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshConnectionType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner sp_latter = (Spinner) this.rootView.findViewById(R.id.sp_latter);
        sp_latter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshPrinterModel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner sp_paper_width = (Spinner) this.rootView.findViewById(R.id.sp_paper_width);
        sp_paper_width.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        CompoundButton cb_hr_character = (CompoundButton) this.rootView.findViewById(R.id.cb_hr_character);
        cb_hr_character.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });

        // Saves on every progress step, including steps that do not come from the user.
        SeekBar sb_charsize = (SeekBar) this.rootView.findViewById(R.id.sb_charsize);
        sb_charsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                saveSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        CompoundButton sc_auto_cutter = (CompoundButton) this.rootView.findViewById(R.id.sc_auto_cutter);
        sc_auto_cutter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });

        CompoundButton sc_open_drawer = (CompoundButton) this.rootView.findViewById(R.id.sc_open_drawer);
        sc_open_drawer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });

        CompoundButton sc_add_more_details = (CompoundButton) this.rootView.findViewById(R.id.sc_add_more_details);
        sc_add_more_details.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });

        // Settings are saved on every change, but the seconds label is updated only for user
        // drags, because populateViews already sets it for programmatic changes.
        SeekBar seekBar = (SeekBar) this.rootView.findViewById(R.id.sb_doublePrint_sec);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                saveSettings();

                if (rootView != null && fromUser) {
                    showTimeout(progress, rootView);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        View print_now_file_picker = this.rootView.findViewById(R.id.iv_print_now_file_picker);
        if (print_now_file_picker != null) {
            print_now_file_picker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the folder picker in directory mode; the result comes back as request
                    // code 101.
                    Intent pickFile = new Intent(activity, FilePickerActivity.class);
                    pickFile.putExtra("choose_directory", true);

                    String path_current = ViewHelper.readText(rootView, R.id.et_print_now_path);

                    // The current path is offered as the starting folder only when it exists
                    // inside the app's external files directory. Otherwise a "wrong path" message
                    // is shown, but the picker still opens without a start path.
                    if (FileUtil.checkFolderExists(path_current) && isInAppStorage(path_current)) {
                        pickFile.putExtra("file_path", path_current);
                    } else {
                        ViewHelper.showShortMessage(activity.getString(R.string.Wrong_file_path));
                    }

                    pickFile.putExtra("title", fragment.getString(R.string.print_now_full_flie_path));
                    fragment.startActivityForResult(pickFile, 101);
                }
            });
        }

        // ImageView for invoice logo

        ImageView iv_bill_logo = (ImageView) this.rootView.findViewById(R.id.iv_bill_logo);
        if (iv_bill_logo != null) {
            iv_bill_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the current logo's file to the chooser when one is stored and its
                    // Picture record exists, otherwise null; the chosen image comes back as
                    // request code 102.
                    File fileLocation = null;
                    if (AppSettings.getPrinterBillLogoPictureUid() != null) {
                        Picture image = new Picture().get(AppSettings.getPrinterBillLogoPictureUid());
                        if (image != null) {
                            fileLocation = new File(FileUtil.getPicturesDir(), image.path);
                        }
                    }

                    Intent imageChooser = ImageChooserActivity.createIntent(activity.getApplicationContext(), fileLocation == null ? null : Uri.fromFile(fileLocation), false);
                    fragment.startActivityForResult(imageChooser, 102);
                }
            });

            iv_bill_logo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Long press asks for confirmation before the logo is deleted; the host
                    // fragment is the target with request code 1001.
                    CompatConfirmDialogFragment  fragmentDialog = CompatConfirmDialogFragment.newInstance(fragment.getString(R.string.confirm), fragment.getString(R.string.delete_logo));
                    fragmentDialog.setTargetFragment(fragment, 1001);
                    fragmentDialog.show(fragment.getFragmentManager(), "tag_DeleteLogo");

                    return true;
                }
            });
        }

        // Logo center text checkbox
        CompoundButton cb_bill_logo_text = (CompoundButton)this.rootView.findViewById(R.id.cb_bill_logo_text);
        // This check box may be missing from the layout, so its listener is attached only when it
        // exists, as in saveSettings.
        if (cb_bill_logo_text != null) {
            cb_bill_logo_text.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveSettings();
                }
            });
        }
    }

    /**
     * Writes every field to AppSettings, passing true with each setter, and then calls
     * connectIfConfigured. Since nearly every listener calls this method, a connection attempt can
     * follow any edit.
     */
    public void saveSettings() {
        View v = rootView;

        if(v == null) return ;

        // general settings

        AppSettings.setPrinterInterfaceType(ViewHelper.getSelectedEnum(v, R.id.sp_connection_type, PrinterInterface.class), true);
        // Stores the selection from the printer type spinner.
        AppSettings.setPrinterType(ViewHelper.getSelectedInstance(v, R.id.sp_latter, PrinterType.class), true);
        AppSettings.setPrinterModel(ViewHelper.getSelectedEnum(v, R.id.sp_paper_width, PrinterModel.class), true);
        AppSettings.setPrinterHrSlova(ViewHelper.isCheckedInView(v, R.id.cb_hr_character), true);
        AppSettings.setPrinterFeed(ViewHelper.readProgress(v, R.id.sb_charsize), true);
        AppSettings.setPrinterCutter(ViewHelper.isCheckedInView(v, R.id.sc_auto_cutter), true);
        AppSettings.setPrinterDrawerYn(ViewHelper.isCheckedInView(v, R.id.sc_open_drawer), true);
        AppSettings.setPrinterMoreDetailsYn(ViewHelper.isCheckedInView(v, R.id.sc_add_more_details), true);
        AppSettings.setPrinterBillHeader(ViewHelper.readText(v, R.id.et_header), true);
        AppSettings.setPrinterBillFooter(ViewHelper.readText(v, R.id.et_footer), true);


        //ConnectingInfo only for Ethernet
        if (getConnectionType(v) == PrinterInterface.ETHERNET) {
            String manualIpAddress = ViewHelper.readText(v, R.id.et_ip_address);
            // IP and port are read only when Ethernet is selected, so other interfaces never
            // overwrite the stored address.
            Long manualIpAddressPort = ViewHelper.readLong(v, R.id.et_ip_address_port);
            //PrinterType.ICT220
            if (getPrinterModel(v) == PrinterType.ASSECO_ICT220) {
                // The ICT220 type stores IP and port as the POS terminal settings, including empty
                // or null values; an unreadable port is stored as null.
                AppSettings.setPosTerminalIp(manualIpAddress, true);
                AppSettings.setPosTerminalPort(manualIpAddressPort == null ? null : manualIpAddressPort.toString(), true);
            } else {
                //here we ahve just to not clear the old settings
                if (manualIpAddress != null && !manualIpAddress.trim().isEmpty()) {
                    // For other types, an empty field leaves the stored printer address and port
                    // as they are, so an address saved by a Bluetooth or detection result is not
                    // erased.
                    AppSettings.setPrinterAddress(manualIpAddress, true);
                }
                if (manualIpAddressPort != null) {
                    AppSettings.setPrinterPort(manualIpAddressPort, true);
                }
            }
        }


        // ModeSelector
        AppSettings.setPrinterSaveYn(ViewHelper.isCheckedInView(v, R.id.cb_printnow), true);
        //PathDetails
        AppSettings.setPrinterSavePath(ViewHelper.readText(v, R.id.et_print_now_path), true);
        //DoublePrint
        AppSettings.setPrinterDoublePrint(ViewHelper.isCheckedInView(v, R.id.sc_auto_double_print), true);
        // The seek bar holds seconds and the setting milliseconds: progress 5 is stored as 5000.
        AppSettings.setPrinterDoublePrintWaitTime(ViewHelper.readProgress(v, R.id.sb_doublePrint_sec) * 1000, true);

        // printer logo
        if (v.findViewById(R.id.cb_bill_logo_text) != null) {
            AppSettings.setPrinterBillLogoCentered(ViewHelper.isCheckedInView(v, R.id.cb_bill_logo_text), true);
        }

        // Runs last, so the connection check sees everything just written.
        connectIfConfigured();
    }

    /**
     * Disables the connect button and shows the "connecting" dialog only if none with that tag
     * exists, so repeated calls show one dialog.
     */
    public void showConnecting(View v) {
        ViewHelper.setEnabledById(v, R.id.btnConnect, false);
        if (fragment.getFragmentManager().findFragmentByTag("tag_connecting") == null) {
            ProgressSupportDialogFragment newFragment = ProgressSupportDialogFragment.newInstance(null, fragment.getString(R.string.Connecting), false);
            newFragment.show(fragment.getFragmentManager(), "tag_connecting");
        }
    }

    /**
     * Fills the IP field, sets the port to 3000 and switches paper width to POS_80, then saves.
     * The success event is sent directly; no network test is made here.
     */
    public void connectPosTerminal(String ipAddress) {
        ViewHelper.setTextById(rootView, R.id.et_ip_address, ipAddress);
        ViewHelper.setTextById(rootView, R.id.et_ip_address_port, "3000");

        ViewHelper.fillEnumSpinnerInView(rootView, R.id.sp_paper_width, activity, PrinterModel.class, PrinterModel.POS_80);

        saveSettings();
        // The POS terminal settings are written only if Ethernet and the ICT220 type are selected
        // when saveSettings runs.
        posTerminalConnectResult(new PosTerminalHelper.TerminalTest(true));
    }

    /**
     * The index is a position in usbDeviceNames. When the list is null the devices are enumerated
     * again first, and an index past the end does nothing.
     */
    public void selectUsbPrinter(int items) {
        if (usbDeviceNames == null) {
            HashMap<String, UsbDevice> usbDevices = new USBUtils().enumerateUSBStandardLib(activity);
            usbDeviceNames = new ArrayList<String>(usbDevices.keySet());
        }

        if (items < usbDeviceNames.size()) {
            connectUsb(usbDeviceNames.get(items));
        }
    }

    /**
     * A USB choice counts as connected at once: a success event with this name is passed to
     * printerConnectResult directly.
     */
    public void connectUsb(String usbAddress) {
        printerConnectResult(new PrinterDeviceConnected("USB printer", true, usbAddress, PrinterInterface.USB));
    }

    /**
     * Deletes the stored logo's bitmap file and Picture record and clears the setting. Nothing
     * happens when the logo view is missing from the layout.
     */
    public void clearLogo() {
        ImageView iv_bill_logo = (ImageView) rootView.findViewById(R.id.iv_bill_logo);
        if (iv_bill_logo != null) {
            iv_bill_logo.setImageResource(R.drawable.ic_add_picture);

            String pictureUid = AppSettings.getPrinterBillLogoPictureUid();
            if (pictureUid != null) {
                Picture picture = new Picture().get(pictureUid);
                if (picture != null) {
                    FileUtil.deleteBitmap(picture.path);
                    picture.delete();
                }

                AppSettings.setPrinterBillLogoPictureUid(null, true);
            }
        }
    }


    ///// Result Listeners /////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void posTerminalConnectResult(PosTerminalHelper.TerminalTest event) {
        // Delivered on the main thread by EventBus. It checks the printer setup before recording
        // the terminal test result and updating the status line.
        connectIfConfigured();

        setPrinterConnected(event.isConnected);
        if (event.isConnected) {
            showConnected(this.rootView, PrinterType.ASSECO_ICT220.toString());
        } else {
            showDisconnected(this.rootView);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printerConnectResult(PrinterDeviceConnected event) {

        // Closes the "connecting" dialog whatever the result.
        dismissConnecting(rootView);

        setPrinterConnected(event.connected);
        if (event.connected) {
            showConnected(this.rootView, event.printerName);

            // USB addresses are stored apart from the shared address setting, which holds both IP
            // and Bluetooth addresses; the interface is also saved so restoreState can reconnect
            // later.
            if (event.address != null) {
                if(event.printerInterface == PrinterInterface.USB)
                    AppSettings.setPrinterUsbAddress(event.address, true);
                else
                    AppSettings.setPrinterAddress(event.address, true);
            }

            // A null interface leaves the saved interface type unchanged.
            if(event.printerInterface != null)
                AppSettings.setPrinterInterfaceType(event.printerInterface, true);

        } else {
            showDisconnected(this.rootView);
        }

        // A detected Bluetooth driver is passed to the PrintController; any other event checks the
        // saved setup with connectIfConfigured instead.
        if (event.bluetoothDriver != null) {
            applyPrinterConfig(event.bluetoothDriver);
        } else {
            connectIfConfigured();
        }
    }

    /**
     * Asks the user for a terminal IP; the host fragment is the target under request code 100, the
     * same code onActivityResult uses for the Bluetooth enable prompt.
     */
    public void showIpDialog() {
        SelectIpDialogFragment fragmentDialog = new SelectIpDialogFragment();
        fragmentDialog.setTargetFragment(fragment, 100);
        fragmentDialog.show(fragment.getFragmentManager(), "tag_SelectIpDialogFragment");
    }

    /**
     * Called on return to the screen. When the PrintController has no printer yet, the saved setup
     * is tried first.
     */
    public void restoreState() {
        if (!printer.hasPrinter()) {
            connectIfConfigured();
        }

        // There is a printer but the connected flag is false, so a reconnect is tried through the
        // branch matching the saved interface, and only when the needed settings are present. When
        // no branch matches, the status line is left as it is.
        if (printer.hasPrinter() && !printer.isPrinted()) {
            PrinterInterface printerConnectionType = AppSettings.getPrinterInterfaceType();
            PrinterType printerType = AppSettings.getPrinterType();

            // USB reconnect only checks that the saved device is attached.
            if (printerConnectionType == PrinterInterface.USB &&
                    !TextUtils.isEmpty(AppSettings.getPrinterUsbAddress())) {
                connectUsbPrinter(AppSettings.getPrinterUsbAddress());
            } else if (printerConnectionType == PrinterInterface.ETHERNET &&
                    printerType == PrinterType.ASSECO_ICT220 &&
                    !TextUtils.isEmpty(AppSettings.getPosTerminalIp()) &&
                    !TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                // ICT220 goes through connectEthernet, which shows the confirmation dialog because
                // the terminal IP and port are set.
                connectEthernet(rootView);
            } else if (printerConnectionType == PrinterInterface.ETHERNET &&
                    printerType != PrinterType.ASSECO_ICT220 &&
                    !TextUtils.isEmpty(AppSettings.getPrinterAddress()) &&
                    AppSettings.getPrinterPort() != null) {
                // Other Ethernet printers need an address and port; connectEthernet still checks
                // the IP format.
                connectEthernet(rootView);
            } else if (printerConnectionType == PrinterInterface.BT &&
                    !TextUtils.isEmpty(AppSettings.getPrinterAddress()) &&
                    BluetoothAdapter.checkBluetoothAddress(AppSettings.getPrinterAddress().toUpperCase(Locale.US))) {
                connectBluetoothDevice(rootView, AppSettings.getPrinterAddress());
            } else if (printerConnectionType == PrinterInterface.TERMINAL &&
                    printerType == PrinterType.DORVOVAN) {
                // Terminal mode is retried only for the DORVOVAN printer type.
                connectTerminal();
            }
        } else if (printer.hasPrinter()) {
            // Already connected: the status shows the connection type and printer type from the
            // PrintController, joined by a space.
            showConnected(rootView, printer.getConnectionType().toString() + " " + printer.getPrinterType().toString());
        } else {
            showDisconnected(rootView);
        }
    }

    /**
     * Unlike dismissConnecting, this uses plain dismiss, which does not allow state loss, and it
     * leaves the connect button alone.
     */
    public void dismissConnectingDialog() {
        if (fragment.getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("tag_connecting");
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
    /**
     * Answer to the connect dialog. Auto-detect resets the printer and starts address-free
     * Bluetooth detection, with the same permission rule on API levels above 30 as
     * connectBluetoothDevice. Otherwise DeviceListActivity opens and its choice returns as request
     * code 1.
     */
    public void startDeviceSearch(boolean autoDetect) {
        View v = rootView;
        if(v == null) return ;
        if (autoDetect) {
            disconnectPrinter();
            if(Build.VERSION.SDK_INT > 30){
                if (PermissionUtil.hasBluetoothConnectPermission()) {
                    showConnecting(v);
                    new Thread(new DetectBTPrinter()).start();
                } else {
                    PermissionUtil.requestBluetoothPermissions(fragment.getActivity());
                    new Handler(Looper.getMainLooper()).post(this::goBackFromDialog);
                }
            }else{
                showConnecting(v);
                new Thread(new DetectBTPrinter()).start();
            }
        } else {
            Intent serverIntent = new Intent(activity, DeviceListActivity.class);
            fragment.startActivityForResult(serverIntent, 1);
        }
    }
}
