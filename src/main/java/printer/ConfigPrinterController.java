/*
 * Runs a printer settings screen: it loads stored AppSettings values into spinners, checkboxes,
 * seek bars and text fields, and writes the whole form back through saveFormToSettings after each
 * edit. saveFormToSettings ends by calling reconnect on the shared PrintController whenever
 * isConfigChanged returns true for the stored interface, type, address and port. bindView must run
 * first, because it sets the rootView, fragment and activity fields that nearly every other method
 * reads. Printer detection depends on the selected interface: Bluetooth gets an enable request and
 * then a confirm dialog, Ethernet gets a ping thread or an IP dialog, and USB gets a device
 * picker. Results come back through onActivityResult, through dialogs targeted at the host
 * fragment, and through the two @Subscribe methods, which update the status label and close the
 * progress dialog.
 */
package printer;

import eu.ralsaren.pantheonra.enums.PrinterType;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;

import app.config.SelectIpDialogFragment;
import app.dialog.CompatConfirmDialogFragment;
import app.dialog.CompatProgressDialogFragment;
import app.dialog.SingleChoiceDialogFragmentCompat;
import app.entity.Picture;
import app.enums.PrinterPaperFormat;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import app.imaging.ImageHelper;
import app.printer2.PrintController;
import app.printer2.PrintException;
import app.printer7.UsbDeviceFinder;
import app.printer8.BluetoothConnection;
import app.report.ReportBuilder;
import app.settings.AppSettings;
import app.util.FileUtil;
import app.util.FormatUtil;
import app.util.PermissionUtil;
import app.util.PosTerminalHelper;
import app.util.ViewUtils;
import error.AppException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds state for one settings screen: a single PrintController and the widget references from
 * bindView stay for the controller's lifetime.
 */
public class ConfigPrinterController {

    /**
     * Set only by bindView; null until then, so methods that run before binding must not
     * dereference it.
     */
    private Activity activity;
    private Fragment fragment;
    /**
     * The root of the bound layout; several methods return early when it is null, but
     * showPrinterFound, showLogo and clearLogo read it without checking.
     */
    private View rootView;
    /**
     * Its printed flag is used as an "enabled" marker: setPrinterEnabled writes it and
     * restorePrinterState reads it to decide whether to probe the printer again.
     */
    private PrintController printerManager = new PrintController();
    /**
     * Keeps the order in which showUsbPicker listed devices, so a position from the selection
     * dialog maps back to a device name in onUsbPrinterChosen; stays null until a listing is made.
     */
    private ArrayList<String> usbPrinterNames = null;

    /**
     * Passes the stored interface, type, address and port to isConfigChanged and returns its
     * result; a true result is what makes startPrinterIfConfigured reconnect.
     */
    private boolean isPrinterConfigured() {
        return printerManager.isConfigChanged(
                AppSettings.getPrinterInterfaceType(),
                AppSettings.getPrinterType(),
                AppSettings.getPrinterAddress(),
                AppSettings.getPrinterPort()
        );
    }

    /**
     * Tolerates a null view, so callers can pass rootView before binding.
     */
    private void showSearching(View v) {
        if (v != null)
            ((TextView) v.findViewById(R.id.printer_status)).setText(R.string.label_searching_for_printer);
    }

    /**
     * Refills the printer type spinner with the models compatible with the newly selected
     * interface, preselecting the stored type if it is among them. The layout is then switched and
     * the form saved.
     */
    @SuppressWarnings({"unchecked"})
    private void onInterfaceChanged() {
        PrinterInterface interfaceType = getInterfaceType(rootView);

        // A null interface (nothing selected) yields an empty set, so the type spinner is emptied
        // instead of failing.
        final HashSet<PrinterType> compatiblePrinterTypes = interfaceType == null ? new HashSet<PrinterType>() : interfaceType.getCompatibleDeviceModels();

        ViewUtils.fillSpinnerFromSet(rootView, R.id.printer_type, activity, compatiblePrinterTypes, AppSettings.getPrinterType());

        // Reads the printer type only after the spinner has been refilled, so the layout follows
        // the model that is now selected, not the previous one.
        applyInterfaceLayout(interfaceType, getPrinterType(rootView));
        saveFormToSettings();
    }

    /**
     * The layout depends on the model too, because showEthernetLayout reads POS terminal settings
     * for ASSECO_ICT220 and printer settings for other models.
     */
    private void onPrinterTypeChanged() {
        applyInterfaceLayout(getInterfaceType(rootView), getPrinterType(rootView));
        saveFormToSettings();
    }

    /**
     * Hands an already opened Bluetooth connection to the PrintController; a PrintException is
     * only logged, and the status label is not changed here.
     */
    private void initPrinter(BluetoothConnection connection) {
        try {
            printerManager.connectBluetooth(connection);
        } catch (PrintException e) {
            Log.debugWithThrowable("ConfigPrinterFragmentController", "Error creating printer instance", e);
        }
    }

    /**
     * Reconnects only when isPrinterConfigured reports a change; failures are logged at debug
     * level and never reach the user.
     */
    @SuppressWarnings("ThrowablePrinted")
    private void startPrinterIfConfigured() {
        if (isPrinterConfigured()) {
            try {
                printerManager.reconnect();
            } catch (PrintException e) {
                Log.debugWithThrowable("ConfigPrinterFragmentController", "Error creating printer instance", e);
            }
        }
    }

    /**
     * Formats the label with the seconds value, for example 5 gives the label text followed by ":
     * 5 sec".
     */
    @SuppressLint("DefaultLocale")
    private void showDoubleWaitTime(int secs, View rootView) {
        ViewUtils.setViewText(rootView, R.id.double_wait_time_label, fragment.getString(R.string.label_double_print_wait_time) + ": " + String.valueOf(secs) + " sec");
    }

    /**
     * A null bitmap shows the camera icon as a placeholder; a layout without the logo view is
     * skipped silently.
     */
    private void showLogo(Bitmap bitmap) {
        ImageView logo = (ImageView) rootView.findViewById(R.id.bill_logo);
        if (logo == null)
            return;

        if (bitmap != null)
            logo.setImageBitmap(bitmap);
        else
            logo.setImageResource(R.drawable.ic_camera);
    }

    /**
     * A stored uid with no matching Picture record falls back to the placeholder, just like a null
     * uid.
     */
    private void showLogoFromPath(String imagePath) {
        if (imagePath == null || new Picture().findByUid(imagePath) == null)
            showLogo(null);
        else {
            showLogo(new Picture().findByUid(imagePath).loadBitmap());
        }
    }

    /**
     * Stores the flag on the PrintController; posTerminalConnectResult and printerConnectResult
     * pass their reachable or connected result here.
     */
    private void setPrinterEnabled(boolean enabled) {
        printerManager.setPrinted(enabled);
    }

    /**
     * Bluetooth hides the IP and port row and keeps the detect row, the same visibility as USB and
     * the no-interface case.
     */
    private void showBluetoothLayout(PrinterType model) {
        ViewUtils.setChildVisibility(rootView, R.id.ip_address_and_port, View.GONE);
        ViewUtils.setChildVisibility(rootView, R.id.layoutDetectPrinter, View.VISIBLE);
    }

    private void showDetectLayoutOnly() {
        ViewUtils.setChildVisibility(rootView, R.id.ip_address_and_port, View.GONE);
        ViewUtils.setChildVisibility(rootView, R.id.layoutDetectPrinter, View.VISIBLE);
    }

    /**
     * For ASSECO_ICT220 the fields come from the POS terminal settings, with port 3000 used when
     * none is stored; other models use the general printer address and port. A stored terminal
     * port that is not numeric makes Long.parseLong throw.
     */
    private void showEthernetLayout(PrinterType model) {
        rootView.findViewById(R.id.ip_address_and_port).setVisibility(View.VISIBLE);
        ViewUtils.setChildVisibility(rootView, R.id.layoutDetectPrinter, View.VISIBLE);

        String ip;
        Long port;

        if (model == PrinterType.ASSECO_ICT220) {
            ip = AppSettings.getPosTerminalIp();
            if (TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                port = Long.parseLong("3000");
            } else {
                port = Long.parseLong(AppSettings.getPosTerminalPort());
            }
        } else {
            ip = AppSettings.getPrinterAddress();
            port = AppSettings.getPrinterPort();
        }

        if (ip != null && !ip.trim().isEmpty() && !ip.contains(":"))
            ((EditText) rootView.findViewById(R.id.ip_address)).setText(ip);

        if (port != null)
            ((EditText) rootView.findViewById(R.id.port)).setText(String.valueOf(port));
    }

    /**
     * PDF output needs no connection, so both the address row and the detect row are hidden.
     */
    private void hideConnectionLayouts(PrinterType model) {
        ViewUtils.setChildVisibility(rootView, R.id.ip_address_and_port, View.GONE);
        ViewUtils.setChildVisibility(rootView, R.id.layoutDetectPrinter, View.GONE);
    }

    /**
     * A null interface shows only the detect row. The switch has no default, so an interface value
     * not listed leaves visibility as it was.
     */
    private void applyInterfaceLayout(PrinterInterface interfaceType, PrinterType model) {
        if (interfaceType == null) {
            showDetectLayoutOnly();
            return;
        }

        switch (interfaceType) {
            case USB:
                showUsbLayout(model);
                break;
            case BT:
                showBluetoothLayout(model);
                break;
            case ETHERNET:
                showEthernetLayout(model);
                break;
            case PDF:
                hideConnectionLayouts(model);
                break;
        }
    }

    private void showUsbLayout(PrinterType model) {
        ViewUtils.setChildVisibility(rootView, R.id.ip_address_and_port, View.GONE);
        ViewUtils.setChildVisibility(rootView, R.id.layoutDetectPrinter, View.VISIBLE);
    }

    /**
     * Disables the detect button, shows the progress dialog and reconnects if the settings
     * changed. The report header is built on the calling thread, and the flush and print run in an
     * AsyncTask. A PrintException is returned as the task result instead of thrown, so
     * onPostExecute can report it on the UI thread.
     */
    private void runTestPrint(final View rootView) {
        if (rootView == null)
            return;

        // Despite its name, hideConnecting disables the detect button and shows the progress
        // dialog; hideConnectingView in onPostExecute undoes both.
        hideConnecting(rootView);

        startPrinterIfConfigured();

        ReportBuilder report = new ReportBuilder("test");
        report.printHeader();

        AsyncTask<Integer, Void, AppException> task = new AsyncTask<Integer, Void, AppException>() {
            @Override
            protected AppException doInBackground(Integer... integers) {
                try {
                    printerManager.flushPrinter();
                    // The test print is sent with the drawer option OPEN.
                    printerManager.printReport(report, DrawerOpenOption.OPEN);
                } catch (PrintException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(AppException exception) {
                TextView testPrintStatus = (TextView) rootView.findViewById(R.id.test_print_status);

                if (exception == null) {
                    testPrintStatus.setTextColor(ContextCompat.getColor(activity, R.color.black));
                    testPrintStatus.setText(R.string.label_print_successful);
                    testPrintStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                } else {
                    testPrintStatus.setTextColor(ContextCompat.getColor(activity, R.color.red));
                    // Puts the exception's localized message into the prefix string resource, so
                    // the user sees the failure reason in red.
                    testPrintStatus.setText(fragment.getString(R.string.label_print_unsuccessful_prefix, exception.getLocalizedMessage()));
                    testPrintStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
                }
                hideConnectingView(rootView);
            }
        };

        //noinspection unchecked
        task.execute();
    }

    /**
     * Fills the form from stored settings, with chained defaults: no stored interface gives BT, no
     * stored type with BT gives OCPP_M05, and no paper format with OCPP_M05 gives POS_58. bindView
     * calls this before it registers any listener.
     */
    @SuppressWarnings("unchecked")
    private void bindSettings(View rootView) {

        PrinterInterface connectionType = null;
        if (AppSettings.getPrinterInterfaceType() != null)
            connectionType = AppSettings.getPrinterInterfaceType();
        else
            connectionType = PrinterInterface.BT;

        PrinterType model = AppSettings.getPrinterType();
        if (model == null && connectionType == PrinterInterface.BT)
            model = PrinterType.OCPP_M05;

        ViewUtils.setViewSpinnerEnum(rootView, R.id.printer_interface, activity, PrinterInterface.class, connectionType);
        ViewUtils.fillSpinnerFromSet(rootView, R.id.printer_type, activity, connectionType.getCompatibleDeviceModels(), model);

        PrinterPaperFormat format = AppSettings.getPrinterModel();
        if (format == null && model == PrinterType.OCPP_M05)
            format = PrinterPaperFormat.POS_58;

        ViewUtils.setViewSpinnerEnum(rootView, R.id.printer_model, activity, PrinterPaperFormat.class, format);
        ViewUtils.setChecked2(rootView, R.id.printer_hr, AppSettings.isPrinterHrSlova());
        ViewUtils.setSeekProgress(rootView, R.id.feed, AppSettings.getPrinterFeed());
        ViewUtils.setChecked2(rootView, R.id.cutter, AppSettings.isPrinterCutter());
        ViewUtils.setChecked2(rootView, R.id.drawer, AppSettings.isPrinterDrawerYn());
        ViewUtils.setChecked2(rootView, R.id.more_details, AppSettings.isPrinterMoreDetailsYn());
        ViewUtils.setViewText(rootView, R.id.bill_header, AppSettings.getPrinterBillHeader());
        ViewUtils.setViewText(rootView, R.id.bill_footer, AppSettings.getPrinterBillFooter());

        ViewUtils.setChecked2(rootView, R.id.printer_save_yn, AppSettings.isPrinterSaveYn());
        ViewUtils.setViewText(rootView, R.id.printer_save_path, AppSettings.getPrinterSavePath());

        ViewUtils.setChecked2(rootView, R.id.printer_always_double, AppSettings.isPrinterDoublePrint());
        // The setting is stored in milliseconds and the seek bar works in whole seconds; integer
        // division turns 2500 ms into 2.
        ViewUtils.setSeekProgress(rootView, R.id.double_wait_time, AppSettings.getPrinterDoublePrintWaitTime() / 1000); // ms -> sec
        showDoubleWaitTime(AppSettings.getPrinterDoublePrintWaitTime() / 1000, rootView);

        showLogoFromPath(AppSettings.getPrinterBillLogoPictureUid());

        // Uses the stored values, not the defaults chosen above, so with nothing stored the
        // interface is null and only the detect row is shown.
        applyInterfaceLayout(AppSettings.getPrinterInterfaceType(), AppSettings.getPrinterType());
    }

    /**
     * Returns true only when an enabled adapter exists. With no adapter it shows a toast and "not
     * connected". With the adapter off it asks the system to enable it using request code 100, and
     * onActivityResult reruns detection when the user agrees.
     */
    @SuppressLint("HardwareIds")
    private boolean ensureBluetoothEnabled(View rootView) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.debug("Printer", "Bluetooth not supported");
            ViewUtils.showShortToastById(R.string.error_bt_not_supported);
            showPrinterNotConnected(rootView);
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Log.debug("Printer", "Trying to enable Bluetooth");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            fragment.startActivityForResult(enableBtIntent, 100);
            return false;
        }
        return true;
    }

    /**
     * Compares case-insensitively and accepts any path that contains the app's external files
     * directory as a substring, including its subfolders.
     */
    private boolean isInAppFolder(String pathText) {
        return pathText.toLowerCase().contains(PantheonRAApplication.getContext().getExternalFilesDir(null).getAbsolutePath().toLowerCase());
    }

    /**
     * A printer counts as present when its stored address is a key in the current USB device map;
     * no connection is attempted.
     */
    private void checkUsbPrinter(String address) {
        if (new UsbDeviceFinder().listUsbDevices(activity).containsKey(address)) {
            showPrinterFound(rootView, "USB printer");
        } else {
            showPrinterNotConnected(rootView);
        }
    }

    /**
     * Resets the view to the placeholder, deletes the logo file and its Picture record, and clears
     * the stored uid. If the layout has no logo view, it returns before touching any stored data.
     */
    public void clearLogo() {
        ImageView logo = (ImageView) rootView.findViewById(R.id.bill_logo);
        if (logo == null)
            return;

        logo.setImageResource(R.drawable.ic_camera);
        String lastPictureUid = AppSettings.getPrinterBillLogoPictureUid();
        if (lastPictureUid != null) {
            Picture picture = new Picture().findByUid(lastPictureUid);
            if (picture != null) {
                FileUtil.deleteDirFile(picture.path);
                picture.removeRecord();
            }
            AppSettings.setPrinterBillLogoPictureUid(null, true);
        }
    }

    private void releasePrinter() {
        printerManager.release();
    }

    /**
     * Called only for RESULT_OK, so the intent is expected to carry the chosen device address in
     * its extras.
     */
    private void onDeviceListResult(Intent intent) {
        final View rootView = this.rootView;
        if (rootView == null)
            return;

        String address = intent.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        connectToDevice(rootView, address);
    }

    /**
     * Shows "searching" and releases the current connection before a new PrintTask thread starts.
     * On API levels above 30, PermissionUtil must report the permissions as granted. Otherwise
     * they are requested and the screen is left through onBackPressed without searching.
     */
    private void connectToDevice(View rootView, String address) {
        showSearching(rootView);
        releasePrinter();

        if (Build.VERSION.SDK_INT > 30) {
            if (PermissionUtil.hasPermissions()) {
                hideConnecting(rootView);
                Thread t = new Thread(new PrintTask(address));
                t.start();
            } else {
                PermissionUtil.requestPermissions(fragment.getActivity());
                fragment.getActivity().onBackPressed();
            }
        } else {
            hideConnecting(rootView);
            Thread t = new Thread(new PrintTask(address));
            t.start();
        }
    }

    private void autoDetectEthernet(final View rootView) {
        if (AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220) {
            if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                showIpDialog();
            } else {
                CompatConfirmDialogFragment confirmDialog = CompatConfirmDialogFragment.newInstance(fragment.getString(R.string.enum_printer), fragment.getString(R.string.label_try_autodetect_printer));
                confirmDialog.setTargetFragment(fragment, 1003);
                confirmDialog.show(fragment.getChildFragmentManager(), "tag_autodetect_ict220");
            }
        } else {
            String ethernetPrinterIp = AppSettings.getPrinterAddress();
            Long ethernetPrinterPort = AppSettings.getPrinterPort();
            // Uses an empty string for a null address so the matcher gets a non-null input; that
            // case is then rejected by the empty check.
            Matcher matcher = Patterns.IP_ADDRESS.matcher(ethernetPrinterIp == null ? "" : ethernetPrinterIp);

            if (TextUtils.isEmpty(ethernetPrinterIp) || ethernetPrinterPort == null || !matcher.matches()) {
                showPrinterNotConnected(rootView);
            } else {
                hideConnecting(rootView);
                Thread t = new Thread(new EthernetPingTask(ethernetPrinterIp, ethernetPrinterPort.intValue()));
                t.start();
            }
        }
    }

    /**
     * With exactly one USB device it is selected at once, with no dialog. With none or several, a
     * selection dialog is shown, empty when there are none, and the chosen position comes back
     * through onUsbPrinterChosen.
     */
    private void showUsbPicker() {
        UsbDeviceFinder usbFinder = new UsbDeviceFinder();
        HashMap usbPrinters = usbFinder.listUsbDevices(activity);
        usbPrinterNames = new ArrayList<>(usbPrinters.keySet());

        if (usbPrinterNames.size() == 1) {
            selectUsbPrinter(usbPrinterNames.get(0));
            return;
        }

        SingleChoiceDialogFragmentCompat printerSelectDialog = SingleChoiceDialogFragmentCompat.newInstance(
                fragment.getString(R.string.label_select_usb_printer), usbPrinterNames, null);
        printerSelectDialog.setTargetFragment(fragment, 200);
        printerSelectDialog.show(fragment.getChildFragmentManager(), "tag_select_usb");
    }

    /**
     * Saves the form first because the Ethernet path and the later connection steps read from
     * AppSettings, not from the widgets. For Bluetooth, an enabled adapter leads to a Manual/Auto
     * confirm dialog with request code 1002 for the host fragment. An interface without its own
     * case shows "not connected".
     */
    private void onDetectClicked(View rootView) {
        if (rootView == null)
            return;

        showSearching(rootView);

        saveFormToSettings();
        switch (getInterfaceType(rootView)) {
            case BT:
                if (ensureBluetoothEnabled(rootView)) {
                    CompatConfirmDialogFragment autoDetect = CompatConfirmDialogFragment.newInstanceWithButtons(fragment.getString(R.string.enum_printer),
                            fragment.getString(R.string.label_autodetect_printer_choice), fragment.getString(R.string.label_manual), fragment.getString(R.string.label_auto));
                    autoDetect.setTargetFragment(fragment, 1002);
                    autoDetect.show(fragment.getChildFragmentManager(), "tag_autodetect_bt");
                }
                break;
            case ETHERNET:
                autoDetectEthernet(rootView);
                break;
            case USB:
                showUsbPicker();
                break;
            default:
                showPrinterNotConnected(rootView);
        }
    }

    /**
     * Returns null for an unbound view; onInterfaceChanged and applyInterfaceLayout handle a null
     * interface.
     */
    private PrinterInterface getInterfaceType(View rootView) {
        if (rootView == null)
            return null;

        return ViewUtils.getSpinnerEnum(rootView, R.id.printer_interface, PrinterInterface.class);
    }

    private PrinterType getPrinterType(View rootView) {
        if (rootView == null)
            return null;

        return ViewUtils.getSpinnerInstance(rootView, R.id.printer_type, PrinterType.class);
    }

    /**
     * Handles request codes 100 (Bluetooth enable), 102 (cropped logo image), 101 (folder picker)
     * and 1 (device list); any other code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK)
                    onDetectClicked(rootView);
                else
                    showPrinterNotConnected(rootView);
                break;
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    // The chooser returns the cropped file path in the "imagePath" extra.
                    String croppedImagePath = data.getExtras().getString("imagePath");

                    // Deletes the previous logo's file before the new one is stored, when the
                    // stored uid still has a record.
                    String lastPictureUid = AppSettings.getPrinterBillLogoPictureUid();
                    if (lastPictureUid != null && new Picture().findByUid(lastPictureUid) != null) {
                        String lastPicturePath = new Picture().findByUid(lastPictureUid).path;
                        FileUtil.deleteDirFile(lastPicturePath);
                    }

                    Bitmap croppedImageBitmap = ImageHelper.loadScaledBitmap(croppedImagePath, 300);

                    Picture picture = new Picture();
                    // The same new uid serves as both name and uid. The path is relative, uid plus
                    // ".jpg", and the logo click handler resolves it against FileUtil.getAppDir().
                    picture.name = picture.uid = FormatUtil.newUid();
                    picture.path = picture.uid + ".jpg";

                    picture.saveBitmap(croppedImageBitmap);
                    picture.persist();
                    // Storing the uid lets showLogoFromPath and the logo click handler find this
                    // picture later.
                    AppSettings.setPrinterBillLogoPictureUid(picture.uid, true);

                    showLogo(croppedImageBitmap);
                }
                break;
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    // The folder picker returns its choice in "file_path"; it is shown in the
                    // field and saved at once, without waiting for saveFormToSettings.
                    String printerSavePath = data.getStringExtra("file_path");

                    ViewUtils.setViewText(rootView, R.id.printer_save_path, printerSavePath);
                    AppSettings.setPrinterSavePath(printerSavePath, true);
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK)
                    onDeviceListResult(data);

                break;
        }
    }

    /**
     * Needs a non-null rootView. It also closes the progress dialog and re-enables the detect
     * button through hideConnectingView.
     */
    public void showPrinterFound(View rootView, String name) {
        TextView status = (TextView) rootView.findViewById(R.id.printer_status);
        status.setText(fragment.getString(R.string.label_printer_found_prefix, name));
        status.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
        hideConnectingView(rootView);
    }

    /**
     * Shows the red alert icon and ends any connecting state, so it doubles as the failure exit of
     * every detection path.
     */
    public void showPrinterNotConnected(View rootView) {
        if (rootView == null)
            return;

        TextView status = (TextView) rootView.findViewById(R.id.printer_status);
        status.setText(R.string.label_printer_not_connected);
        status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
        hideConnectingView(rootView);
    }

    /**
     * Must be called before any other method: it stores the references, fills the widgets, then
     * attaches listeners. Almost every listener calls saveFormToSettings, so each change writes
     * the whole form and may reconnect the printer.
     */
    public void bindView(Fragment hostFragment, View view) {
        this.rootView = view;
        this.fragment = hostFragment;
        this.activity = hostFragment.getActivity();

        bindSettings(this.rootView);

        Button detectPrinter = (Button) this.rootView.findViewById(R.id.button_detect_printer);
        detectPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listeners read the rootView field, not a captured copy, because the method's
                // parameter is named view.
                onDetectClicked(rootView);
            }
        });

        Button testPrint = (Button) this.rootView.findViewById(R.id.button_test_print);
        testPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves first so the test print uses what is currently on screen.
                saveFormToSettings();
                runTestPrint(rootView);
            }
        });

        Spinner printerInterfaceSpinner = (Spinner) this.rootView.findViewById(R.id.printer_interface);

        printerInterfaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                onInterfaceChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner printerTypeSpinner = (Spinner) this.rootView.findViewById(R.id.printer_type);

        printerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                onPrinterTypeChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner printerModelSpinner = (Spinner) this.rootView.findViewById(R.id.printer_model);
        printerModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveFormToSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((CompoundButton) this.rootView.findViewById(R.id.printer_hr)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveFormToSettings();
            }
        });

        ((SeekBar) this.rootView.findViewById(R.id.feed)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on every progress step, so dragging the feed bar saves the whole form once
                // for each step.
                saveFormToSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        ((CompoundButton) this.rootView.findViewById(R.id.cutter)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveFormToSettings();
            }
        });

        ((CompoundButton) this.rootView.findViewById(R.id.drawer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveFormToSettings();
            }
        });

        ((CompoundButton) this.rootView.findViewById(R.id.more_details)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveFormToSettings();
            }
        });

        ((SeekBar) this.rootView.findViewById(R.id.double_wait_time)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                saveFormToSettings();
                // Updates the label only for user drags; for the initial value, bindSettings calls
                // showDoubleWaitTime itself.
                if (rootView != null && fromUser)
                    showDoubleWaitTime(progress, rootView);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The folder button is optional in the layout. The current path is passed as the starting
        // folder only if it exists and lies in the app folder. Otherwise a toast is shown, but the
        // picker still opens with request code 101.
        View folderChooser = this.rootView.findViewById(R.id.buttonPath);
        if (folderChooser != null) {
            folderChooser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent folderIntent = new Intent(activity, FilePickerActivity.class);
                    folderIntent.putExtra("choose_directory", true);

                    String defaultFolder = ViewUtils.readNonEmptyTextFromView(rootView, R.id.printer_save_path);
                    if (FileUtil.isExistingDirectory(defaultFolder) && isInAppFolder(defaultFolder))
                        folderIntent.putExtra("file_path", defaultFolder);
                    else
                        ViewUtils.showShortToastText(activity.getString(R.string.toast_folder_does_not_exist));

                    folderIntent.putExtra("title", fragment.getString(R.string.title_choose_folder));
                    fragment.startActivityForResult(folderIntent, 101);
                }
            });
        }

        ImageView logo = (ImageView) this.rootView.findViewById(R.id.bill_logo);
        if (logo != null) {
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the current logo file to the chooser when a record exists, or null
                    // otherwise; the result arrives under request code 102.
                    Uri selectedImageUri = null;
                    Picture picture;
                    if (AppSettings.getPrinterBillLogoPictureUid() != null && (picture = new Picture().findByUid(AppSettings.getPrinterBillLogoPictureUid())) != null) {
                        selectedImageUri = Uri.fromFile(new File(FileUtil.getAppDir(), picture.path));
                    }
                    fragment.startActivityForResult(ImageChooserActivity.newIntent(activity.getApplicationContext(), selectedImageUri, false), 102);
                }
            });

            // Returning true consumes the long press so the click handler doesn't also open the
            // chooser; the delete confirmation goes to the host fragment with request code 1001.
            logo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CompatConfirmDialogFragment deleteLogo = CompatConfirmDialogFragment.newInstance(fragment.getString(R.string.label_logo),
                            fragment.getString(R.string.label_delete_logo));
                    deleteLogo.setTargetFragment(fragment, 1001);
                    deleteLogo.show(fragment.getChildFragmentManager(), "tag_DeleteLogo");
                    return true;
                }
            });
        }

        // The centering checkbox is optional; saveFormToSettings checks for it before saving.
        CompoundButton logoCentered = (CompoundButton) this.rootView.findViewById(R.id.bill_logo_center);
        if (logoCentered != null) {
            logoCentered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveFormToSettings();
                }
            });
        }
    }


    /**
     * Writes every widget into AppSettings, then reconnects if isConfigChanged reports a change.
     * Address fields are saved only for ETHERNET. For other models there, a blank IP or unreadable
     * port keeps the previous stored value, while for ASSECO_ICT220 the terminal IP and port are
     * written as they are, null included.
     */
    public void saveFormToSettings() {
        View rootView = this.rootView;
        if (rootView == null)
            return;

        AppSettings.setPrinterInterfaceType(ViewUtils.getSpinnerEnum(rootView, R.id.printer_interface, PrinterInterface.class), true);
        AppSettings.setPrinterType(ViewUtils.getSpinnerInstance(rootView, R.id.printer_type, PrinterType.class), true);
        AppSettings.setPrinterModel(ViewUtils.getSpinnerEnum(rootView, R.id.printer_model, PrinterPaperFormat.class), true);
        AppSettings.setPrinterHrSlova(ViewUtils.isChecked2(rootView, R.id.printer_hr), true);
        AppSettings.setPrinterFeed(ViewUtils.readSeekProgress(rootView, R.id.feed), true);
        AppSettings.setPrinterCutter(ViewUtils.isChecked2(rootView, R.id.cutter), true);
        AppSettings.setPrinterDrawerYn(ViewUtils.isChecked2(rootView, R.id.drawer), true);
        AppSettings.setPrinterMoreDetailsYn(ViewUtils.isChecked2(rootView, R.id.more_details), true);

        AppSettings.setPrinterBillHeader(ViewUtils.readNonEmptyTextFromView(rootView, R.id.bill_header), true);
        AppSettings.setPrinterBillFooter(ViewUtils.readNonEmptyTextFromView(rootView, R.id.bill_footer), true);

        PrinterInterface interfaceType = getInterfaceType(this.rootView);
        if (interfaceType == PrinterInterface.ETHERNET) {
            String ipAddress = ViewUtils.readNonEmptyTextFromView(rootView, R.id.ip_address);
            Long port = ViewUtils.readLong(rootView, R.id.port);
            if (getPrinterType(rootView) == PrinterType.ASSECO_ICT220) {
                AppSettings.setPosTerminalIp(ipAddress, true);
                // Terminal ports are stored as strings, for example 3000 becomes "3000"; a null
                // port stores null.
                AppSettings.setPosTerminalPort(port == null ? null : port.toString(), true);
            } else {
                if (ipAddress != null && !ipAddress.trim().isEmpty())
                    AppSettings.setPrinterAddress(ipAddress, true);
                if (port != null) {
                    AppSettings.setPrinterPort(port, true);
                }
            }
        }
        AppSettings.setPrinterSaveYn(ViewUtils.isChecked2(rootView, R.id.printer_save_yn), true);
        AppSettings.setPrinterSavePath(ViewUtils.readNonEmptyTextFromView(rootView, R.id.printer_save_path), true);

        AppSettings.setPrinterDoublePrint(ViewUtils.isChecked2(rootView, R.id.printer_always_double), true);
        // Converts seek bar seconds back to milliseconds, for example 4 becomes 4000.
        AppSettings.setPrinterDoublePrintWaitTime(ViewUtils.readSeekProgress(rootView, R.id.double_wait_time) * 1000, true); // sec -> ms

        if (rootView.findViewById(R.id.bill_logo_center) != null) {
            AppSettings.setPrinterBillLogoCentered(ViewUtils.isChecked2(rootView, R.id.bill_logo_center), true);
        }

        startPrinterIfConfigured();
    }

    /**
     * Disables the detect button and shows a progress dialog only if none tagged tag_connecting is
     * already showing, so repeated calls don't stack dialogs.
     */
    public void hideConnecting(View rootView) {
        ViewUtils.setEnabledById(rootView, R.id.button_detect_printer, false);
        if (fragment.getChildFragmentManager().findFragmentByTag("tag_connecting") == null) {
            CompatProgressDialogFragment progressDialog = CompatProgressDialogFragment.newInstance(null, fragment.getString(R.string.title_searching_for_device), false);
            progressDialog.show(fragment.getChildFragmentManager(), "tag_connecting");
        }
    }

    /**
     * Fills in the given IP, port 3000 and the POS_80 paper format, and saves them. When Ethernet
     * and ASSECO_ICT220 are selected, the save stores them as the terminal settings. It then
     * reports the terminal as reachable without pinging it.
     */
    public void connectPosTerminal(String ip) {
        ViewUtils.setViewText(rootView, R.id.ip_address, ip);
        ViewUtils.setViewText(rootView, R.id.port, "3000");
        ViewUtils.setViewSpinnerEnum(rootView, R.id.printer_model, activity, PrinterPaperFormat.class, PrinterPaperFormat.POS_80);
        saveFormToSettings();
        posTerminalConnectResult(new PosTerminalHelper.PingResult(true));
    }

    /**
     * If the list is null, for example because no picker was shown by this instance, it is rebuilt
     * from a fresh device listing. A position outside the list is ignored.
     */
    public void onUsbPrinterChosen(int position) {
        if (usbPrinterNames == null) {
            HashMap usbPrinters = new UsbDeviceFinder().listUsbDevices(activity);
            usbPrinterNames = new ArrayList<>(usbPrinters.keySet());
        }
        if (position < usbPrinterNames.size()) {
            selectUsbPrinter(usbPrinterNames.get(position));
        }
    }

    /**
     * Marks the device as connected without probing it, building an event with the label "USB
     * printer", the chosen name and the USB interface, and handling it as if it had arrived from
     * EventBus.
     */
    public void selectUsbPrinter(String name) {
        printerConnectResult(new ConnectResultEvent("USB printer", true, name, PrinterInterface.USB));
    }

    /**
     * Runs on the main thread through EventBus. The reachable flag is also stored as the printer's
     * enabled state before the status label is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void posTerminalConnectResult(PosTerminalHelper.PingResult result) {
        startPrinterIfConfigured();

        setPrinterEnabled(result.reachable);
        if (result.reachable) {
            showPrinterFound(rootView, PrinterType.ASSECO_ICT220.toString());
        } else {
            showPrinterNotConnected(rootView);
        }
    }

    /**
     * Runs on the main thread. On success it shows the name and stores the address: in the USB
     * setting for USB, otherwise in the shared printer address used by Bluetooth and Ethernet. It
     * stores the interface too. If the event carries a Bluetooth connection, it is handed to the
     * PrintController; otherwise a reconnect follows if the settings changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printerConnectResult(ConnectResultEvent result) {
        hideConnectingView(rootView);
        setPrinterEnabled(result.connected);
        if (result.connected) {
            showPrinterFound(rootView, result.name);
            String printerAddress = result.address;
            if (printerAddress != null) {
                if (result.interfaceType == PrinterInterface.USB) { AppSettings.setPrinterUsbAddress(printerAddress, true); }
                else {
                    AppSettings.setPrinterAddress(printerAddress, true);
                }
            }
            PrinterInterface printerInterface = result.interfaceType;
            if (printerInterface != null) { AppSettings.setPrinterInterfaceType(printerInterface, true); }
        } else {
            showPrinterNotConnected(rootView);
        }
        if (result.connection != null) {
            initPrinter(result.connection);
        } else {
            startPrinterIfConfigured();
        }
    }

    /**
     * The dialog targets the host fragment with request code 100.
     */
    void showIpDialog() {
        SelectIpDialogFragment dialogFragment = new SelectIpDialogFragment();
        dialogFragment.setTargetFragment(fragment, 100);
        dialogFragment.show(fragment.getChildFragmentManager(), "tag_SelectIpDialogFragment");
    }

    /**
     * Tries to reconnect first if the printer isn't ready. If it is still not ready, or it is
     * ready and the printed flag is set, only the status is shown. Only a ready printer with the
     * flag cleared is probed again, by the stored interface; when no case matches, the status is
     * left unchanged.
     */
    void restorePrinterState() {
        if (!printerManager.isPrinterReady()) {
            startPrinterIfConfigured();
        }
        if (!printerManager.isPrinterReady() || printerManager.isPrinted()) {
            if (printerManager.isPrinterReady()) {
                showPrinterFound(rootView, printerManager.getConnectionType().toString() + " " + printerManager.getPrinterType().toString());
            } else {
                showPrinterNotConnected(rootView);
            }
        } else {
            PrinterInterface connectionType = AppSettings.getPrinterInterfaceType();
            PrinterType printerType = AppSettings.getPrinterType();
            if (connectionType == PrinterInterface.USB && !TextUtils.isEmpty(AppSettings.getPrinterUsbAddress())) {
                checkUsbPrinter(AppSettings.getPrinterUsbAddress());
            } else if (connectionType == PrinterInterface.ETHERNET && printerType == PrinterType.ASSECO_ICT220 && !TextUtils.isEmpty(AppSettings.getPosTerminalIp()) && !TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                // For a terminal with both IP and port stored, autoDetectEthernet opens the
                // confirm dialog instead of pinging.
                autoDetectEthernet(rootView);
            } else if (connectionType == PrinterInterface.ETHERNET && printerType != PrinterType.ASSECO_ICT220 && !TextUtils.isEmpty(AppSettings.getPrinterAddress()) && AppSettings.getPrinterPort() != null) {
                autoDetectEthernet(rootView);
            } else if (connectionType == PrinterInterface.BT && !TextUtils.isEmpty(AppSettings.getPrinterAddress()) && BluetoothAdapter.checkBluetoothAddress(AppSettings.getPrinterAddress().toUpperCase(Locale.US))) {
                connectToDevice(rootView, AppSettings.getPrinterAddress());
            }
        }
    }

    // true searches in the background, false lets the user pick a device from a list
    void searchForDevice(boolean searchForConfiguredDevices) {
        if (rootView == null)
            return;

        if (searchForConfiguredDevices) {
            // Releases the current connection before the background search, then applies the same
            // permission gate as connectToDevice, but starts PrintTask without an address.
            releasePrinter();

            if (Build.VERSION.SDK_INT > 30) {
                if (PermissionUtil.hasPermissions()) {
                    hideConnecting(rootView);
                    Thread t = new Thread(new PrintTask());
                    t.start();
                } else {
                    PermissionUtil.requestPermissions(fragment.getActivity());
                    fragment.getActivity().onBackPressed();
                }
            } else {
                hideConnecting(rootView);
                Thread t = new Thread(new PrintTask());
                t.start();
            }
        } else {
            // The manual path opens the device list with request code 1; the chosen address comes
            // back through onActivityResult to onDeviceListResult and then connectToDevice.
            Intent serverIntent = new Intent(activity, DeviceListActivity.class);
            fragment.startActivityForResult(serverIntent, 1);
        }
    }

    /**
     * Re-enables the detect button and dismisses the tag_connecting dialog if it exists. A null
     * fragment is tolerated, so this can run before binding completes.
     */
    public void hideConnectingView(View rootView) {
        ViewUtils.setEnabledById(rootView, R.id.button_detect_printer, true);
        if (fragment != null && fragment.getChildFragmentManager() != null) {
            DialogFragment connecting = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("tag_connecting");
            if (connecting != null) {
                connecting.dismiss();
            }
        }
    }
}
