/*
 * Binds the printer settings screen to the values stored in AppSettings, and drives printer
 * detection, test printing and the bill logo. render stores the fragment, activity and root view,
 * fills the widgets through writeToView, and then attaches listeners. Nearly every widget change
 * calls save, which writes the whole form back and resets the shared PrintController when the
 * stored printer identity differs from it. Detection branches by interface: Bluetooth and Ethernet
 * checks run on background threads, USB enumerates attached devices, and the terminal check reads
 * build fields. Results come back as EventBus events on the main thread and update the status
 * label and settings; the public and package-level entry points rely on the fields that render
 * sets, so render has to run first.
 */
package eu.ralsaren.pantheonra.view.config.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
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
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.PrinterModel;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.print.PrinterError;
import eu.ralsaren.pantheonra.report.ReportBuilder;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.IfragmentController;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.pantheonra.view.config.SelectIpDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleYesNoDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.SingleSelectDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;
import eu.ralsaren.pantheonra.view.imageChooser.ImageHelper;
import eu.ralsaren.posprinting.USBUtils;
import eu.ralsaren.posprinting.drivers.BluetoothDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps the view, fragment and activity from the latest render, plus one PrintController that
 * detection, test printing and the reset helpers all share.
 */
public class ConfigPrinterFragmentController implements IfragmentController {

    private static final String LOG = "ConfigPrinterFragmentController";
    /**
     * Set by render and read by most methods in place of their parameters; save,
     * enumerateBTPrinters and connectDevice return early while _v is still null.
     */
    private View _v;
    private Fragment _f;
    private Activity _a;

    /**
     * Single printer instance for this screen. isPrinterChanged compares the stored settings
     * against it, and the reset helpers rebuild it, so every path that changes settings ends in
     * one of those helpers.
     */
    private PrintController printController = new PrintController();

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. Each value
     * differs from the others, so every result reaches exactly one case.
     */
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;

    private static final int REQUEST_ENABLE_BT = 100;
    private static final int REQUEST_DIRECTORY = 101;
    private static final int CHOOSE_IMAGE = 102;

    /**
     * USB device names from the last enumeration, in the order the selection dialog shows them.
     * usbPrinterSelected(int) indexes into this list, so it must still match the list the dialog
     * displayed; it stays null until a first enumeration.
     */
    private ArrayList<String> usbNames = null;

    // Tag for the USB printer selection dialog
    public static final String TAG_SELECT_USB = "tag_select_usb";
    /**
     * Fragment-manager tags used to find dialogs again. TAG_CONNECTING is shared by showDialog,
     * hideDialog and dismissDialog, so only one progress dialog is looked up at a time.
     */
    public static final String TAG_DELETE_LOGO_DIALOG_FRAGMENT = "tag_DeleteLogo";
    public static final String TAG_CONNECTING = "tag_connecting";

    public static final String TAG_AUTODETECT_BT = "tag_autodetect_bt";
    public static final String TAG_AUTODETECT_ICT_220 = "tag_autodetect_ict220";
    public static final String TAG_SELECT_IP_DIALOG_FRAGMENT = "tag_SelectIpDialogFragment";

    /**
     * writeToView runs before any listener is attached here, so the setters that fill the widgets
     * do not call save through these listeners.
     */
    @Override
    public void render(Fragment frag, final View view) {
        _v = view;
        _f = frag;
        _a = _f.getActivity();

        writeToView(_v);

        Button button;

        button = view.findViewById(R.id.button_detect_printer);
        button.setOnClickListener(v -> {
            enumeratePrinters(_v);
        });

        button = view.findViewById(R.id.button_test_print);
        // Saves first so the test job is printed with the settings currently on screen rather than
        // the last stored ones.
        button.setOnClickListener(v -> {
            save();
            testPrint(_v);
        });

        ((Spinner) view.findViewById(R.id.printer_interface)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Refills the type spinner with the types the new interface supports, switches the
                // visible settings block, and then saves.
                printerInterfaceChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((Spinner) view.findViewById(R.id.printer_type)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                printerTypeChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((Spinner) view.findViewById(R.id.printer_model)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // A model change has no other effect on the layout, so it is only persisted.
                save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((CompoundButton) view.findViewById(R.id.printer_hr)).setOnCheckedChangeListener(
                (buttonView, isChecked) -> save()
        );

        ((SeekBar) view.findViewById(R.id.feed)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on every progress step, including while dragging, and each call rewrites
                // the whole form through save.
                save();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((CompoundButton) view.findViewById(R.id.cutter)).setOnCheckedChangeListener(
                (buttonView, isChecked) -> save()
        );

        ((CompoundButton) view.findViewById(R.id.drawer)).setOnCheckedChangeListener(
                (buttonView, isChecked) -> save()
        );

        ((CompoundButton) view.findViewById(R.id.more_details)).setOnCheckedChangeListener(
                (buttonView, isChecked) -> save()
        );

        ((SeekBar) view.findViewById(R.id.double_wait_time)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves on every change, but the label is updated only for user drags, because
                // writeToView writes the label itself when it sets the bar. For example, dragging
                // to 5 shows "…: 5 sec" and save stores 5000 ms.
                save();

                if (_v != null && fromUser) {
                    setDelayTimeLabel(progress, _v);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The folder button is missing from some layouts, hence the null check. The picker always
        // opens. It is preset with the current path only when that folder exists and lies under
        // the app's external files directory; otherwise a toast is shown and the picker opens
        // without a start path.
        View buttonPath = view.findViewById(R.id.buttonPath);
        if (buttonPath != null) {
            buttonPath.setOnClickListener(v -> {
                Intent i = new Intent(_a, FilePickerActivity.class);
                i.putExtra("choose_directory", true);
                String path = ViewUtil.getText(_v, R.id.printer_save_path);
                if (FileUtil.checkFolderExists(path)
                        && checkContainsDefaultPath(path)
                ) {
                    i.putExtra("file_path", path);
                } else {
                    ViewUtil.toast(_a.getString(R.string.toast_folder_does_not_exist));
                }
                i.putExtra("title",
                        _f.getString(R.string.title_choose_folder));
                _f.startActivityForResult(i, REQUEST_DIRECTORY);
            });
        }

        // A click opens the image chooser preset with the current logo file. A long click asks for
        // confirmation to delete the logo, and the answer goes to the fragment with request code
        // 1001.
        ImageView image = view.findViewById(R.id.bill_logo);
        if (image != null) {
            image.setOnClickListener(v -> {
                Uri path = null;
                if (AppSettings.getPrinterBillLogoPictureUid() != null) {
                    // The logo is found through the uid stored in settings. When no Picture record
                    // matches, the chooser is opened with a null path.
                    Picture picture = new Picture().get(AppSettings.getPrinterBillLogoPictureUid());
                    if (picture != null) {
                        File f = new File(FileUtil.getPicturesDir(), picture.path);
                        path = Uri.fromFile(f);
                    }
                }
                _f.startActivityForResult(ImageChooserActivity.getIntent(_a.getApplicationContext(), path, false), CHOOSE_IMAGE);
            });
            image.setOnLongClickListener(v -> {
                SimpleYesNoDialogFragmentCompat f = SimpleYesNoDialogFragmentCompat.getInstance(_f.getString(R.string.label_logo), _f.getString(R.string.label_delete_logo));
                f.setTargetFragment(_f, 1001);
                f.show(_f.getFragmentManager(), TAG_DELETE_LOGO_DIALOG_FRAGMENT);
                return true;
            });
        }

        // The centering switch is optional in the layout; save checks for it the same way before
        // storing its state.
        CompoundButton centered = view.findViewById(R.id.bill_logo_center);
        if (centered != null) {
            centered.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> save()
            );
        }
    }

    /**
     * Case-insensitive substring test against the app's external files directory, so the match can
     * be anywhere in the path. For example, ".../Android/data/<pkg>/files/Bills" contains
     * ".../android/data/<pkg>/files" after lowercasing, which returns true.
     */
    private boolean checkContainsDefaultPath(String path) {
        return path.toLowerCase().contains(PantheonRAApplication.getContext()
                .getExternalFilesDir(null).getAbsolutePath().toLowerCase());
    }

    /**
     * Fills every widget from AppSettings and applies defaults in a chain: no interface gives BT;
     * no type with BT gives OCPP_M05; no model with OCPP_M05 gives POS_58. The type spinner lists
     * only the types the chosen interface supports.
     */
    private void writeToView(View view) {
        PrinterInterface printerInterface;
        if (AppSettings.getPrinterInterfaceType() != null) {
            printerInterface = AppSettings.getPrinterInterfaceType();
        } else {
            printerInterface = PrinterInterface.BT;
        }

        PrinterType printerType = AppSettings.getPrinterType();
        if (printerType == null && printerInterface == PrinterInterface.BT) {
            printerType = PrinterType.OCPP_M05;
        }

        ViewUtil.setSpinnerEnum(view, R.id.printer_interface, _a, PrinterInterface.class, printerInterface);
        ViewUtil.setSpinnerHashSet(view, R.id.printer_type, _a, printerInterface.getPrinterTypesForInterface(), printerType);

        PrinterModel printerModel = AppSettings.getPrinterModel();
        if (printerModel == null && printerType == PrinterType.OCPP_M05) {
            printerModel = PrinterModel.POS_58;
        }

        ViewUtil.setSpinnerEnum(view, R.id.printer_model, _a, PrinterModel.class, printerModel);
        ViewUtil.setChecked(view, R.id.printer_hr, AppSettings.isPrinterHrSlova());
        ViewUtil.setSeek(view, R.id.feed, AppSettings.getPrinterFeed());
        ViewUtil.setChecked(view, R.id.cutter, AppSettings.isPrinterCutter());
        ViewUtil.setChecked(view, R.id.drawer, AppSettings.isPrinterDrawerYn());
        ViewUtil.setChecked(view, R.id.more_details, AppSettings.isPrinterMoreDetailsYn());
        ViewUtil.setText(view, R.id.bill_header, AppSettings.getPrinterBillHeader());
        ViewUtil.setText(view, R.id.bill_footer, AppSettings.getPrinterBillFooter());
        ViewUtil.setChecked(view, R.id.printer_save_yn, AppSettings.isPrinterSaveYn());
        ViewUtil.setText(view, R.id.printer_save_path, AppSettings.getPrinterSavePath());
        ViewUtil.setChecked(view, R.id.printer_always_double, AppSettings.isPrinterDoublePrint());
        // The wait time is stored in milliseconds but shown in whole seconds. Integer division
        // turns 3500 into 3, and the next save writes 3000 back.
        ViewUtil.setSeek(view, R.id.double_wait_time, AppSettings.getPrinterDoublePrintWaitTime() / 1000);
        setDelayTimeLabel(AppSettings.getPrinterDoublePrintWaitTime() / 1000, view);
        setLogo(AppSettings.getPrinterBillLogoPictureUid());

        // Uses the raw stored values rather than the defaults above. With nothing stored, the
        // interface is null and the default layout is shown even though the spinner reads BT.
        showPrinterSettings(AppSettings.getPrinterInterfaceType(), AppSettings.getPrinterType());
    }

    /**
     * Writes the entire form into AppSettings on each call, so any listener can call it without
     * tracking which field changed. It ends with resetPrinterIfNeeded so that the PrintController
     * follows the new interface, type, address and port.
     */
    public void save() {
        // Listeners and callbacks can reach this before render has stored a view.
        if (_v == null) {
            return;
        }

        AppSettings.setPrinterInterfaceType(
                ViewUtil.getSpinnerEnum(_v, R.id.printer_interface, PrinterInterface.class)
                , true);
        AppSettings.setPrinterType(
                ViewUtil.getSpinnerHashSet(_v, R.id.printer_type, PrinterType.class)
                , true);
        AppSettings.setPrinterModel(
                ViewUtil.getSpinnerEnum(_v, R.id.printer_model, PrinterModel.class)
                , true);
        AppSettings.setPrinterHrSlova(ViewUtil.getChecked(_v, R.id.printer_hr), true);
        AppSettings.setPrinterFeed(ViewUtil.getSeek(_v, R.id.feed), true);
        AppSettings.setPrinterCutter(ViewUtil.getChecked(_v, R.id.cutter), true);
        AppSettings.setPrinterDrawerYn(ViewUtil.getChecked(_v, R.id.drawer), true);
        AppSettings.setPrinterMoreDetailsYn(ViewUtil.getChecked(_v, R.id.more_details), true);
        String billHeader = ViewUtil.getText(_v, R.id.bill_header);
        AppSettings.setPrinterBillHeader(billHeader, true);
        AppSettings.setPrinterBillFooter(ViewUtil.getText(_v, R.id.bill_footer), true);

        // Address and port are read only while Ethernet is selected. For ASSECO_ICT220 they go to
        // the POS terminal keys, and the port is stored as a string or null. For other types, an
        // empty address or a missing port leaves the stored value unchanged instead of clearing
        // it.
        if (getPrinterInterface(_v) == PrinterInterface.ETHERNET) {
            String ipAddress = ViewUtil.getText(_v, R.id.ip_address);
            Long port = ViewUtil.getLong(_v, R.id.port);

            if (getPrinterType(_v) == PrinterType.ASSECO_ICT220) {
                AppSettings.setPosTerminalIp(ipAddress, true);
                AppSettings.setPosTerminalPort(port == null ? null : port.toString(), true);
            } else {
                if (ipAddress != null && !ipAddress.trim().isEmpty()) {
                    AppSettings.setPrinterAddress(ipAddress, true);
                }
                if (port != null) {
                    AppSettings.setPrinterPort(port, true);
                }
            }
        }

        AppSettings.setPrinterSaveYn(ViewUtil.getChecked(_v, R.id.printer_save_yn), true);
        AppSettings.setPrinterSavePath(ViewUtil.getText(_v, R.id.printer_save_path), true);
        AppSettings.setPrinterDoublePrint(ViewUtil.getChecked(_v, R.id.printer_always_double), true);
        // Converts the seek bar's seconds back to milliseconds, for example 4 to 4000.
        AppSettings.setPrinterDoublePrintWaitTime(1000 * ViewUtil.getSeek(_v, R.id.double_wait_time), true);

        // The centering flag is stored only when the layout contains the switch; otherwise the
        // stored value is left untouched.
        if (_v.findViewById(R.id.bill_logo_center) != null) {
            AppSettings.setPrinterBillLogoCentered(
                    ViewUtil.getChecked(_v, R.id.bill_logo_center), true
            );
        }

        resetPrinterIfNeeded();
    }

    /**
     * Shows the searching label and saves first, because the detection helpers read their address,
     * port and type from AppSettings rather than from the form.
     */
    private void enumeratePrinters(View view) {
        if (view == null) {
            return;
        }
        printerConnectingUpdateView(view);
        save();

        switch (getPrinterInterface(view)) {
            case BT:
                // When Bluetooth is off, checkBluetooth starts the enable request and returns
                // false. onActivityResult then calls this method again after the user agrees. The
                // manual-or-auto choice is delivered to the fragment with request code 1002, and
                // enumerateBTPrinters takes that choice as its flag.
                if (checkBluetooth(view)) {
                    SimpleYesNoDialogFragmentCompat f = SimpleYesNoDialogFragmentCompat.getInstance(_f.getString(R.string.enum_printer)
                            , _f.getString(R.string.label_autodetect_printer_choice)
                            , _f.getString(R.string.label_manual)
                            , _f.getString(R.string.label_auto)
                    );
                    f.setTargetFragment(_f, 1002);
                    f.show(_f.getFragmentManager(), TAG_AUTODETECT_BT);
                }
                break;
            case USB:
                detectUSBPrinter();
                break;
            case ETHERNET:
                detectEthernetPrinter(view);
                break;
            case TERMINAL:
                detectDorvoVanPrinter();
                break;
            default:
                printerNotFoundUpdateView(view);
                break;
        }
    }

    /**
     * ASSECO_ICT220 opens the IP selection dialog when either terminal value is empty. When both
     * are stored, it first asks whether to autodetect, with request code 1003. Other types need a
     * non-empty address that matches Patterns.IP_ADDRESS and a port; a dotted IPv4 literal starts
     * the background check, while a host name or a blank value goes straight to "not connected".
     */
    private void detectEthernetPrinter(View view) {
        PrinterType printerType = AppSettings.getPrinterType();

        if (printerType == PrinterType.ASSECO_ICT220) {
            if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                detectIctTerminal();
            } else {
                SimpleYesNoDialogFragmentCompat f = SimpleYesNoDialogFragmentCompat.getInstance(_f.getString(R.string.enum_printer), _f.getString(R.string.label_try_autodetect_printer));
                f.setTargetFragment(_f, 1003);
                f.show(_f.getFragmentManager(), TAG_AUTODETECT_ICT_220);
            }
        } else {
            String ipAddress = AppSettings.getPrinterAddress();
            Long port = AppSettings.getPrinterPort();
            // Matches against "" when no address is stored, so the pattern never receives null.
            Matcher matcher = Patterns.IP_ADDRESS.matcher(ipAddress == null ? "" : ipAddress);

            if (!TextUtils.isEmpty(ipAddress) && port != null && matcher.matches()) {
                showDialog(view);
                new Thread(new DetectEthernetPrinter(ipAddress, port.intValue())).start();
            } else {
                printerNotFoundUpdateView(view);
            }
        }
    }

    /**
     * The terminal address chosen in this dialog is returned to the fragment with request code
     * 100; setIp and terminalICTPrinterDetected write such values into the form.
     */
    void detectIctTerminal() {
        SelectIpDialogFragment f = new SelectIpDialogFragment();
        f.setTargetFragment(_f, 100);
        f.show(_f.getFragmentManager(), TAG_SELECT_IP_DIALOG_FRAGMENT);
    }

    /**
     * Exactly one attached device is selected directly, with no dialog. With zero or several
     * devices, the list is shown, and it is empty when nothing is attached. The dialog answers the
     * fragment with request code 200.
     */
    private void detectUSBPrinter() {
        USBUtils u = new USBUtils();
        HashMap<String, UsbDevice> usbDevices = u.enumerateUSBStandardLib(_a);
        usbNames = new ArrayList<>(usbDevices.keySet()); // create string for usb list names
        if (usbNames.size() == 1) {
            usbPrinterSelected(usbNames.get(0));
            return;
        }

        DialogFragment f = SingleSelectDialogFragmentCompat.getInstance(_f.getString(R.string.label_select_usb_printer), usbNames, null);
        f.setTargetFragment(_f, 200);
        f.show(_f.getFragmentManager(), TAG_SELECT_USB);
    }

    /**
     * Only checks that a device with the saved name is still enumerated; it opens no connection
     * and records nothing in the PrintController.
     */
    private void checkIfUSBPrinterConnected(String name) {
        USBUtils u = new USBUtils();
        HashMap<String, UsbDevice> usbDevices = u.enumerateUSBStandardLib(_a);
        if (usbDevices.containsKey(name)) {
            printerFoundUpdateView(_v, "USB printer");
        } else {
            printerNotFoundUpdateView(_v);
        }

    }

    /**
     * Returns null only when no view is given; otherwise the value comes from the spinner's
     * selected enum.
     */
    private PrinterInterface getPrinterInterface(View view) {
        if (view == null) {
            return null;
        }
        return ViewUtil.getSpinnerEnum(view, R.id.printer_interface, PrinterInterface.class);
    }

    private PrinterType getPrinterType(View view) {
        if (view == null) {
            return null;
        }
        return ViewUtil.getSpinnerHashSet(view, R.id.printer_type, PrinterType.class);
    }

    /**
     * Unlike printerNotFoundUpdateView, this expects a non-null view. It also closes the progress
     * dialog and re-enables the detect button through hideDialog.
     */
    public void printerFoundUpdateView(View view, String printers) {
        TextView printerStatus = (TextView) view.findViewById(R.id.printer_status);
        printerStatus.setText(_f.getString(R.string.label_printer_found_prefix, printers));
        printerStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
        hideDialog(view);
    }

    public void printerNotFoundUpdateView(View view) {
        if (view != null) {
            TextView printerStatus = (TextView) view.findViewById(R.id.printer_status);
            printerStatus.setText(R.string.label_printer_not_connected);
            printerStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);

            hideDialog(view);
        }
    }

    /**
     * Changes only the text and leaves the current status icon in place until a found or not-found
     * result replaces it.
     */
    private void printerConnectingUpdateView(View view) {
        if (view != null) {
            TextView printerStatus = view.findViewById(R.id.printer_status);
            printerStatus.setText(R.string.label_searching_for_printer);
        }
    }

    // Enable BT device.
    private boolean checkBluetooth(View view) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check if Bluetooth is supported
        if (btAdapter == null) {
            Log.debug("Printer", "Bluetooth not supported");
            ViewUtil.toastError(R.string.error_bt_not_supported);
            printerNotFoundUpdateView(view);
            return false;
        }

        // If BT is not on, request that it be enabled.
        if (!btAdapter.isEnabled()) {
            Log.debug("Printer", "Trying to enable Bluetooth");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            _f.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }

    // Find BT devices and get printer address.
    void enumerateBTPrinters(boolean isAutoselect) {
        if (_v == null) {
            return;
        }

        if (isAutoselect) {
            closePrinterConnectionBeforeBTChange();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (PermissionUtil.hasBluetoothConnectPermission()) {
                    showDialog(_v);
                    new Thread(new DetectBTPrinter()).start();
                } else {
                    PermissionUtil.requestBluetoothConnectPermission(_f.getActivity());
                    // Posted to the main looper so it runs after the permission request has been
                    // issued. It checks that the activity still exists and is not finishing before
                    // calling onBackPressed.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (_f.getActivity() != null && !_f.getActivity().isFinishing()) {
                            _f.getActivity().onBackPressed();
                        }
                    });
                }
            } else {
                showDialog(_v);
                new Thread(new DetectBTPrinter()).start();
            }
        } else {
            // Launch the DeviceListActivity to see devices and do scan.
            Intent serverIntent = new Intent(_a, DeviceListActivity.class);
            _f.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
        }
    }

    /**
     * Routes by request code; unknown codes are ignored. Apart from the Bluetooth enable request,
     * which marks the printer as not connected, a result that is not OK changes nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so detect printers
                    enumeratePrinters(_v);
                } else {
                    // user did not enable Bluetooth or an error occurred
                    printerNotFoundUpdateView(_v);
                }
                break;
            case REQUEST_DIRECTORY:
                if (resultCode == Activity.RESULT_OK) {
                    String path = data.getStringExtra("file_path");
                    ViewUtil.setText(_v, R.id.printer_save_path, path);
                    AppSettings.setPrinterSavePath(path, true);
                }
                break;
            case CHOOSE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // The previous logo file and its record are deleted before the new one is
                    // created. The new Picture uses a fresh uid as its name and as its file name
                    // plus ".jpg". That uid is stored in settings, and the prepared bitmap is
                    // shown at once without reloading it.
                    final String photoPath = data.getExtras().getString(
                            "imagePath");
                    String logoUid = AppSettings.getPrinterBillLogoPictureUid();
                    if (logoUid != null && new Picture().get(logoUid) != null) {
                        FileUtil.deleteBitmap(new Picture().get(logoUid).path);
                        new Picture().get(logoUid).deleteAndCommit();
                    }

                    Bitmap bitmap = ImageHelper.readAndPrepareBitmap(photoPath, 300);

                    Picture picture = new Picture();
                    picture.picture_uid = Format.getNewUid();
                    picture.name = picture.picture_uid;
                    picture.path = picture.picture_uid + ".jpg";
                    picture.setBitmap(bitmap);
                    picture.saveAndCommit();

                    AppSettings.setPrinterBillLogoPictureUid(picture.picture_uid, true);

                    setLogo(bitmap);
                }
                break;
        }
    }

    // Get printer from BT address
    private void detectBTPrinter(View view, String address) {
        printerConnectingUpdateView(view);
        closePrinterConnectionBeforeBTChange();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (PermissionUtil.hasBluetoothConnectPermission()) {
                showDialog(view);
                new Thread(new DetectBTPrinter(address)).start();
            } else {
                PermissionUtil.requestBluetoothConnectPermission(_f.getActivity());
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (_f.getActivity() != null && !_f.getActivity().isFinishing()) {
                        _f.getActivity().onBackPressed();
                    }
                });
            }
        } else {
            showDialog(view);
            new Thread(new DetectBTPrinter(address)).start();
        }
    }

    // Handle DeviceListActivity result.
    private void connectDevice(Intent data) {
        if (_v == null) {
            return;
        }

        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        detectBTPrinter(_v, address);
    }

    /**
     * The click handler has already saved, so resetPrinterIfNeeded picks up any changed settings
     * before the built-in test job runs. PrintTask writes its progress to the status view, and its
     * callback closes the progress dialog and re-enables the detect button.
     */
    private void testPrint(View view) {
        if (view == null) {
            return;
        }
        showDialog(view);
        resetPrinterIfNeeded();
        ReportBuilder report = new ReportBuilder("test");
        report.makeTestJob();
        TextView statusView = view.findViewById(R.id.test_print_status);
        new PrintTask(_v.getContext(), statusView, report, printController, () -> {
            dismissDialog();
            ViewUtil.setEnabled(view, R.id.button_detect_printer, true);
        }).execute();
    }

    /**
     * Uses a plain dismiss and does not re-enable the detect button; the testPrint callback does
     * that itself.
     */
    public void dismissDialog() {
        if (_f.getFragmentManager() != null) {
            DialogFragment dialog = (DialogFragment) _f.getFragmentManager().findFragmentByTag(TAG_CONNECTING);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Disables the detect button, and creates the progress dialog only when none is found under
     * TAG_CONNECTING, so repeated calls do not stack dialogs.
     */
    public void showDialog(View view) {
        ViewUtil.setEnabled(view, R.id.button_detect_printer, false);

        if (_f.getFragmentManager().findFragmentByTag(TAG_CONNECTING) == null) {
            SimpleProgressBarDialogFragmentCompat f = SimpleProgressBarDialogFragmentCompat.getInstance(null,
                    _f.getString(R.string.title_searching_for_device), false);
            f.show(_f.getFragmentManager(), TAG_CONNECTING);
        }
    }

    /**
     * Uses dismissAllowingStateLoss because results can arrive after the fragment's state was
     * saved, where a plain dismiss would throw. The detect button is re-enabled even when no
     * dialog is found.
     */
    public void hideDialog(View view) {
        ViewUtil.setEnabled(view, R.id.button_detect_printer, true);
        if (_f != null) {
            if (_f.getFragmentManager() != null) {
                DialogFragment f = (DialogFragment) _f.getFragmentManager().findFragmentByTag(TAG_CONNECTING);
                if (f != null) {
                    f.dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * For example, time 5 produces "<label>: 5 sec".
     */
    private void setDelayTimeLabel(int time, View view) {
        ViewUtil.setText(view, R.id.double_wait_time_label, _f.getString(R.string.label_double_print_wait_time) + ": " + String.valueOf(time) + " sec");
    }

    /**
     * EventBus delivers this on the main thread. terminalICTPrinterDetected also calls it directly
     * with a successful result. It records the outcome in the PrintController before updating the
     * label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void posTerminalConnectResult(PosTerminalHelper.TerminalTest terminalTest) {
        resetPrinterIfNeeded();
        setPrinterConnectionSuccessful(terminalTest.isConnected);
        if (terminalTest.isConnected) {
            printerFoundUpdateView(_v, PrinterType.ASSECO_ICT220.toString());
        } else {
            printerNotFoundUpdateView(_v);
        }
    }

    /**
     * Records the result in the PrintController. On success it stores the address under the USB
     * key or the general printer key, depending on the interface, and stores the interface as
     * well. A Bluetooth driver carried by the event is handed to the controller; otherwise the
     * controller is rebuilt only if the settings changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printerConnectResult(PrinterDeviceConnected result) {
        hideDialog(_v);

        setPrinterConnectionSuccessful(result.connected);

        if (result.connected) {
            printerFoundUpdateView(_v, result.printerName);
            if (result.address != null) {
                if (result.printerInterface == PrinterInterface.USB) {
                    AppSettings.setPrinterUsbAddress(result.address, true);
                } else {
                    AppSettings.setPrinterAddress(result.address, true);
                }
            }

            if (result.printerInterface != null) {
                AppSettings.setPrinterInterfaceType(result.printerInterface, true);
            }

        } else {
            printerNotFoundUpdateView(_v);
        }

        if (result.bluetoothDriver != null) {
            resetPrinterAfterBluetoothChange(result.bluetoothDriver);
        } else {
            resetPrinterIfNeeded();
        }
    }

    /**
     * A null interface gives an empty type list. The stored type is passed as the preferred
     * selection, then the layout is switched and the form is saved.
     */
    private void printerInterfaceChanged() {
        PrinterInterface printerInterface = getPrinterInterface(_v);
        HashSet<PrinterType> types;
        if (printerInterface == null) {
            types = new HashSet<>();
        } else {
            types = printerInterface.getPrinterTypesForInterface();
        }
        ViewUtil.setSpinnerHashSet(_v, R.id.printer_type, _a, types, AppSettings.getPrinterType());
        showPrinterSettings(printerInterface, getPrinterType(_v));
        save();
    }

    private void printerTypeChanged() {
        showPrinterSettings(getPrinterInterface(_v), getPrinterType(_v));
        save();
    }

    /**
     * A null interface shows the default layout. An interface without a case here leaves the
     * visibility unchanged.
     */
    private void showPrinterSettings(PrinterInterface printerInterface, PrinterType printerType) {
        if (printerInterface != null) {
            switch (printerInterface) {
                case USB:
                    showUsbPrinterSettings(printerType);
                    break;
                case BT:
                    showBtPrinterSettings(printerType);
                    break;
                case ETHERNET:
                    showEthernetPrinterSettings(printerType);
                    break;
                case TERMINAL:
                    showTerminalPrinterSettings(printerType);
                    break;
                case PDF:
                    showPdfPrinterSettings(printerType);
                    break;
                default:
                    break;
            }
        } else {
            showDefaultPrinterSettings();
        }
    }

    /**
     * Fills the fields only; nothing is stored until the next save.
     */
    public void setIp(String ip, String port) {
        ViewUtil.setText(_v, R.id.ip_address, ip);
        ViewUtil.setText(_v, R.id.port, port);
    }

    /**
     * Fills in the terminal address, the default port 3000 and the POS_80 model, then saves, which
     * routes them to the POS terminal keys when ASSECO_ICT220 is selected. It then reports a
     * successful connection without waiting for an event.
     */
    public void terminalICTPrinterDetected(String ipAddress) {
        ViewUtil.setText(_v, R.id.ip_address, ipAddress);
        ViewUtil.setText(_v, R.id.port, "3000");
        ViewUtil.setSpinnerEnum(_v, R.id.printer_model, _a, PrinterModel.class, PrinterModel.POS_80);
        save();
        posTerminalConnectResult(new PosTerminalHelper.TerminalTest(true));
    }

    /**
     * Does nothing when the layout has no logo view. Otherwise it restores the placeholder,
     * deletes the logo file and its record when they exist, and clears the stored uid.
     */
    public void clearLogo() {
        ImageView image = _v.findViewById(R.id.bill_logo);
        if (image != null) {
            image.setImageResource(R.drawable.ic_camera);
            String logoUid = AppSettings.getPrinterBillLogoPictureUid();
            if (logoUid != null) {
                Picture picture = new Picture().get(logoUid);
                if (picture != null) {
                    FileUtil.deleteBitmap(picture.path);
                    picture.deleteAndCommit();
                }
                AppSettings.setPrinterBillLogoPictureUid(null, true);
            }
        }
    }

    /**
     * A null uid or a missing record shows the camera placeholder through the Bitmap overload.
     */
    private void setLogo(String pictureUid) {
        if (pictureUid != null && new Picture().get(pictureUid) != null) {
            setLogo(new Picture().get(pictureUid).getBitmap());
        } else {
            setLogo((Bitmap) null);
        }
    }

    private void setLogo(Bitmap bitmap) {
        ImageView image = _v.findViewById(R.id.bill_logo);
        if (image != null) {
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                image.setImageResource(R.drawable.ic_camera);
            }
        }
    }

    /**
     * If no printer exists yet, it tries to build one from the settings. A built but unconnected
     * printer is probed by the path that matches the stored interface and type, and only when
     * enough values are stored for it. When no path matches, the label is left as it is. A
     * connected printer is shown by its interface and type.
     */
    void detectPrinterIfSetUp() {
        if (!printController.isPrinterCreated()) {
            resetPrinterIfNeeded();
        }
        if (printController.isPrinterCreated() && !printController.wasConnectionEstablished()) {
            PrinterInterface printerInterface = AppSettings.getPrinterInterfaceType();
            PrinterType printerType = AppSettings.getPrinterType();

            if (printerInterface == PrinterInterface.USB && !TextUtils.isEmpty(AppSettings.getPrinterUsbAddress())) {
                checkIfUSBPrinterConnected(AppSettings.getPrinterUsbAddress());
            } else if (printerInterface == PrinterInterface.ETHERNET
                    && printerType == PrinterType.ASSECO_ICT220
                    && !TextUtils.isEmpty(AppSettings.getPosTerminalIp())
                    && !TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                detectEthernetPrinter(_v);
            } else if (printerInterface == PrinterInterface.ETHERNET
                    && printerType != PrinterType.ASSECO_ICT220
                    && !TextUtils.isEmpty(AppSettings.getPrinterAddress())
                    && AppSettings.getPrinterPort() != null) {
                detectEthernetPrinter(_v);
            } else if (printerInterface == PrinterInterface.BT
                    && !TextUtils.isEmpty(AppSettings.getPrinterAddress()) // Saved printer BT address
                    && BluetoothAdapter.checkBluetoothAddress(AppSettings.getPrinterAddress().toUpperCase(Locale.US))) {
                detectBTPrinter(_v, AppSettings.getPrinterAddress());
            } else if (printerInterface == PrinterInterface.TERMINAL && printerType == PrinterType.DORVOVAN) {
                detectDorvoVanPrinter();
            }
        } else if (printController.isPrinterCreated()) {
            printerFoundUpdateView(_v, printController.getConnectedPrinterInterface().toString() + " " + printController.getConnectedPrinterType().toString());
        } else {
            printerNotFoundUpdateView(_v);
        }
    }

    /**
     * Opens no connection; the result depends only on the device build fields that
     * isDorvovanDevice reads.
     */
    private void detectDorvoVanPrinter() {
        if (isDorvovanDevice()) {
            printerFoundUpdateView(_v, "DorvoVan Printer");
        } else {
            printerNotFoundUpdateView(_v);
        }
    }

    /**
     * Static so it can be used without an instance. Each field is lower-cased and checked with a
     * substring test.
     */
    public static boolean isDorvovanDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();

        return manufacturer.contains("sprd") ||
                manufacturer.contains("dorvovan") ||
                brand.contains("dorvovan") ||
                model.contains("dorvovan");
    }

    /**
     * A PrinterError is logged and not rethrown, so callers continue with the controller in
     * whatever state resetPrinter left it.
     */
    private void resetPrinterIfNeeded() {
        if (isPrinterChanged()) {
            try {
                printController.resetPrinter();
            } catch (PrinterError e) {
                Log.errorWithThrowable(LOG, "Error creating printer instance", e);
            }
        }
    }

    /**
     * Unlike resetPrinterIfNeeded, this always rebuilds the printer, using the driver from the
     * connection event.
     */
    private void resetPrinterAfterBluetoothChange(BluetoothDriver bluetoothDriver) {
        try {
            printController.resetPrinter(bluetoothDriver);
        } catch (PrinterError e) {
            Log.errorWithThrowable(LOG, "Error creating printer instance", e);
        }
    }

    /**
     * Compares only the interface, type, printer address and port. A change to the USB address,
     * the model or the POS terminal values alone does not trigger a reset.
     */
    private boolean isPrinterChanged() {
        PrinterInterface printerInterface = AppSettings.getPrinterInterfaceType();
        PrinterType printerType = AppSettings.getPrinterType();
        String address = AppSettings.getPrinterAddress();
        Long port = AppSettings.getPrinterPort();
        return printController.isPrinterChanged(printerInterface, printerType, address, port);
    }

    private void setPrinterConnectionSuccessful(boolean printerConnectionSuccessful) {
        printController.setPrinterConnectionSuccessful(printerConnectionSuccessful);
    }

    /**
     * Called before any Bluetooth detection so the background check does not run while an earlier
     * connection is still open.
     */
    private void closePrinterConnectionBeforeBTChange() {
        printController.closeConnectionAndDestroyPrinter();
    }

    /**
     * Enumerates again when the list is null, for example before any enumeration on this instance
     * has happened. A position past the end of the list is ignored.
     */
    public void usbPrinterSelected(int listPosition) {
        if (usbNames == null) {
            USBUtils u = new USBUtils();
            HashMap<String, UsbDevice> usbDevices = u.enumerateUSBStandardLib(_a);
            usbNames = new ArrayList<>(usbDevices.keySet()); // create string for usb list names
        }

        if (listPosition < usbNames.size()) {
            usbPrinterSelected(usbNames.get(listPosition));
        }
    }

    /**
     * Treats the chosen name as a successful USB connection and sends it through the same handler
     * the detection events use.
     */
    public void usbPrinterSelected(String name) {
        printerConnectResult(new PrinterDeviceConnected("USB printer",true, name, PrinterInterface.USB));
    }

    /**
     * The show* helpers set only two blocks: the IP and port fields, which are visible for
     * Ethernet alone, and the detect section, which is hidden for PDF alone.
     */
    private void showDefaultPrinterSettings() {
        ViewUtil.setVisibility(_v, R.id.ip_address_and_port, View.GONE);
        ViewUtil.setVisibility(_v, R.id.layoutDetectPrinter, View.VISIBLE);
    }

    private void showUsbPrinterSettings(PrinterType printerType) {
        ViewUtil.setVisibility(_v, R.id.ip_address_and_port, View.GONE);
        ViewUtil.setVisibility(_v, R.id.layoutDetectPrinter, View.VISIBLE);
    }

    /**
     * ASSECO_ICT220 falls back to port 3000 when no terminal port is stored. The general address
     * key also holds Bluetooth addresses (see detectPrinterIfSetUp), which contain colons, so a
     * value with ':' is kept out of the IP field. Fields are left unchanged when no value is
     * stored.
     */
    private void showEthernetPrinterSettings(PrinterType printerType) {
        _v.findViewById(R.id.ip_address_and_port).setVisibility(View.VISIBLE);
        ViewUtil.setVisibility(_v, R.id.layoutDetectPrinter, View.VISIBLE);
        String savedIpAddress;
        Long savedPort;

        if (printerType == PrinterType.ASSECO_ICT220) {
            savedIpAddress = AppSettings.getPosTerminalIp();
            savedPort = Long.parseLong(TextUtils.isEmpty(AppSettings.getPosTerminalPort()) ? "3000" : AppSettings.getPosTerminalPort());
        } else {
            savedIpAddress = AppSettings.getPrinterAddress();
            savedPort = AppSettings.getPrinterPort();
        }

        if (savedIpAddress != null && !savedIpAddress.trim().isEmpty() && !savedIpAddress.contains(":")) {
            ((EditText) _v.findViewById(R.id.ip_address)).setText(savedIpAddress);
        }
        if (savedPort != null) {
            ((EditText) _v.findViewById(R.id.port)).setText(String.valueOf(savedPort));
        }
    }

    private void showBtPrinterSettings(PrinterType printerType) {
        ViewUtil.setVisibility(_v, R.id.ip_address_and_port, View.GONE);
        ViewUtil.setVisibility(_v, R.id.layoutDetectPrinter, View.VISIBLE);
    }

    /**
     * PDF output needs no connection, so both the address fields and the detect section are
     * hidden.
     */
    private void showPdfPrinterSettings(PrinterType printerType) {
        ViewUtil.setVisibility(_v, R.id.ip_address_and_port, View.GONE);
        ViewUtil.setVisibility(_v, R.id.layoutDetectPrinter, View.GONE);
    }

    private void showTerminalPrinterSettings(PrinterType printerType) {
        ViewUtil.setVisibility(_v, R.id.ip_address_and_port, View.GONE);
        ViewUtil.setVisibility(_v, R.id.layoutDetectPrinter, View.VISIBLE);
    }

}
