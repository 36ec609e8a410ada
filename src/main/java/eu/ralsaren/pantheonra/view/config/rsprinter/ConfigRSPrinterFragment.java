/*
 * A settings screen for the fiscal receipt printer: it shows detection and test-print status, the
 * bill footer, an optional logo and the non-fiscal text option, and hands button and menu actions
 * to ConfigRSPrinterController. The controller reports back through the public methods here
 * (updateDetectPrinter, updatePrintTestResult, the progress dialog methods, setLogo,
 * showUSBPrinterSelection). Values are kept in AppSettings, and save() writes the footer and
 * non-fiscal fields there before every button action and again in onStop. Results from enabling
 * Bluetooth, picking a device and choosing an image return through onActivityResult by request
 * code, and dialog answers return through onDialogPositiveClick by dialog tag.
 */
package eu.ralsaren.pantheonra.view.config.rsprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterException;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleYesNoDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.SingleSelectDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;
import eu.ralsaren.pantheonra.view.imageChooser.ImageHelper;

import java.util.ArrayList;

public class ConfigRSPrinterFragment extends HelpFragment implements IDialogYesNoListenerCompat {
    public static final String LOG = "ConfigRSPrinterFragment";

    /**
     * Request code for the image chooser. It differs from REQUEST_CONNECT_DEVICE_SECURE (1) and
     * REQUEST_ENABLE_BT (100), so onActivityResult can tell the three results apart.
     */
    private static final int CHOOSE_IMAGE = 102;

    /**
     * Dialog tags serve as keys. onDialogPositiveClick picks its action by the delete-logo and
     * USB-select tags, and the progress dialog is found again by TAG_CONNECTING.
     */
    public static final String TAG_DELETE_LOGO_DIALOG_FRAGMENT = "tag_DeleteLogo";
    public static final String TAG_CONNECTING = "tag_connecting";
    public static final String TAG_DELETE_LOGO_TARGET_FRAGMENT = "Printer";
    public static final String TAG_SELECT_USB_PRINTER = "SelectUsbPrinter";

    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_ENABLE_BT = 100;

    /**
     * Footer line limits. onCreateView picks 2 for Serbia and 1 for every other country, and
     * save() rejects a footer with more lines than that.
     */
    private static final int MAX_FOOTER_LINES_KOSOVO = 1;
    private static final int MAX_FOOTER_LINES_SERBIA = 2;


    // View References

    private ConfigRSPrinterController controller;
    private TextView printerStatus;
    private TextView testStatus;
    private View rootView;
    /**
     * Set in onCreateView and read by save(). save() returns before reading it when there is no
     * view.
     */
    private int maxFooterLines;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built here, before onCreateView, because onCreateView calls controller.setupView() and
        // the button listeners use the controller.
        controller = new ConfigRSPrinterController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_config_rs_printer_detail, container, false);
        // Must be assigned before writeToView runs, because writeToView reaches setLogo(Bitmap),
        // which looks up the logo view through this field.
        this.rootView = rootView;


        writeToView(rootView);

        // Looked up before controller.setupView() runs. updateDetectPrinter and
        // updatePrintTestResult write to these later.
        printerStatus = (TextView) rootView.findViewById(R.id.printer_status);
        testStatus = (TextView) rootView.findViewById(R.id.test_print_status);


        // Set up listeners for the buttons
        rootView.findViewById(R.id.button_detect_printer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each button saves first, so AppSettings holds the current footer and non-fiscal
                // text before the controller acts.
                save();
                controller.detectPrinter();
            }
        });
        rootView.findViewById(R.id.button_test_print).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
                controller.printTest();
            }
        });
        //--- Reuploads
        rootView.findViewById(R.id.button_reupload_products).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                controller.uploadProducts();
            }
        });
        rootView.findViewById(R.id.button_reupload_taxes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
                controller.uploadTaxes();
            }
        });

        controller.setupView();

        //set footer max length according to country used
        TextView tv = (TextView) rootView.findViewById(R.id.bill_footer_warning);
        // The warning label gets the limit appended (" 2" or " 1") so that it matches
        // maxFooterLines.
        if (AppSettings.getCountry() == Country.SERBIA) {
            tv.append(" 2");
            this.maxFooterLines = MAX_FOOTER_LINES_SERBIA;
        } else {
            tv.append(" 1");
            this.maxFooterLines = MAX_FOOTER_LINES_KOSOVO;
        }


        ViewUtil.setText(rootView, R.id.bill_footer, AppSettings.getPrinterBillFooter());

        //hide logo for Kosovo
        if (AppSettings.getCountry() == Country.KOSOVO) {
            // In Kosovo the logo section is hidden and gets no listeners. Elsewhere a tap starts
            // picture selection through the controller and a long press asks to delete the logo.
            ViewUtil.setVisibility(rootView, R.id.layout_logo, View.GONE);
        } else {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.bill_logo);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    controller.selectPicture();
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    promptToDeleteLogo();
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

        // The non-fiscal text section shows only when the configured model is hcp and the status
        // label does not read "not connected". updateDetectPrinter applies the same hcp rule after
        // detection.
        FiscalizationPrinterType type = FiscalizationPrinterType.GetFromId(AppSettings.getFiscalPrinterModelId());

        //make non fiscal text visible
        ViewUtil.setVisibility(rootView, R.id.non_fiscal_text_layout,
                ((!FiscalizationPrinterType.hcp.equals(type) || printerStatus.getText().equals(getString(R.string.label_printer_not_connected)))) ? View.GONE : View.VISIBLE);
        ViewUtil.setChecked(rootView, R.id.cbNonFiscalText, AppSettings.isPrintNonFiscalText());
        ViewUtil.setText(rootView, R.id.non_fiscal_text, AppSettings.getNonFiscalText());

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.onDestroy();
    }


    // Save changes when the fragment stops

    @Override
    public void onStop() {
        super.onStop();
        save();
    }


    // Menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids: Menu.FIRST is the daily report, Menu.FIRST + 2 cancels a started invoice and
        // Menu.FIRST + 20 shows status. onOptionsItemSelected matches on these ids.
        menu.add(Menu.NONE, Menu.FIRST + 20, 10, R.string.label_status)
                .setIcon(R.drawable.ic_settings)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(Menu.NONE, Menu.FIRST, 10, R.string.label_daily_report)
                .setIcon(R.drawable.ic_menu_note)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(Menu.NONE, Menu.FIRST + 2, 10, "Cancel started invoice")
                .setIcon(R.drawable.crop__ic_cancel)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case Menu.FIRST:
                controller.dailyReport();
                return true;
            case Menu.FIRST + 2:
                controller.cancelStartedInvoice();
                return true;
            case Menu.FIRST + 20:
                showStatus();
                return true;
        }
        // Any other item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the footer only when it fits the line limit. Otherwise it shows an error toast and
     * keeps the old footer, while the non-fiscal text and checkbox are saved either way. Example
     * with limit 1: "Thanks\nBye" splits into 2 lines and is rejected. String.split drops trailing
     * empty strings, so "Thanks\n" counts as 1 line and is accepted.
     */
    public void save() {

        // With no view there are no fields to read, so nothing is saved.
        if (getView() == null) {
            return;
        }

        EditText editText = (EditText) getView().findViewById(R.id.bill_footer);
        String text = editText.getText().toString();
        String lines[] = text.split("\n");
        if (lines.length <= maxFooterLines) {
            AppSettings.setPrinterBillFooter(ViewUtil.getText(getView(), R.id.bill_footer), true);
        } else {
            ViewUtil.toastError(R.string.toast_bill_footer_warning, maxFooterLines);
        }
        AppSettings.setNonFiscalText(ViewUtil.getText(getView(), R.id.non_fiscal_text), true);
        AppSettings.setPrintNonFiscalText(ViewUtil.getChecked(getView(), R.id.cbNonFiscalText), true);
    }


    private void showStatus() {
        RSPrinterStatusFragment f = new RSPrinterStatusFragment();
        f.show(getFragmentManager(), "tag_status");
    }

    /**
     * Shows the detection result. On success the label names "Galeb printer" for the galeb model
     * and "Hcp printer" for any other model, and the non-fiscal section shows only for hcp. On
     * failure the section is hidden.
     */
    public void updateDetectPrinter(boolean detected) {

        FiscalizationPrinterType type = FiscalizationPrinterType.GetFromId(AppSettings.getFiscalPrinterModelId());

        if (detected) {
            printerStatus.setText(getString(R.string.label_printer_found_prefix,
                    FiscalizationPrinterType.galeb.equals(type)? "Galeb printer": "Hcp printer"));
            printerStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);

            ViewUtil.setVisibility(getView(), R.id.non_fiscal_text_layout,
                    (FiscalizationPrinterType.hcp.equals(type))? View.VISIBLE: View.GONE);
        } else {
            printerStatus.setText(R.string.label_printer_not_connected);
            printerStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);

            //hide non fiscal text
            ViewUtil.setVisibility(getView(), R.id.non_fiscal_text_layout, View.GONE);
        }
    }

    /**
     * errorMsg is used only on failure, where it is formatted into the "unsuccessful" label shown
     * in red.
     */
    public void updatePrintTestResult(boolean printed, String errorMsg) {
        if (printed) {
            testStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            testStatus.setText(R.string.label_print_successful);
            testStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
        } else {
            testStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            testStatus.setText(getString(R.string.label_print_unsuccessful_prefix, errorMsg));
            testStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
        }
    }

    /**
     * On show, an existing TAG_CONNECTING dialog is reused and shown again only if it is not
     * added, so message applies only when a new dialog is created; updateProgress changes the text
     * of a dialog already showing. On hide, the dialog is dismissed if present.
     */
    public void progressDialog(boolean show, String message) {
        DialogFragment f = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_CONNECTING);

        if (!show) {
            if (f != null) {
                f.dismiss();
            }
        } else {

            if (f == null) {
                f = SimpleProgressBarDialogFragmentCompat.getInstance(null, message, false);
                f.show(getFragmentManager(), TAG_CONNECTING);
            } else {
                if (!f.isAdded()) {
                    f.show(getFragmentManager(), TAG_CONNECTING);
                }
            }
        }
    }

    public void updateProgress(String message) {
        // The cast relies on the TAG_CONNECTING fragment being a
        // SimpleProgressBarDialogFragmentCompat, which is what both showing methods create. With
        // no such dialog this does nothing.
        SimpleProgressBarDialogFragmentCompat f = (SimpleProgressBarDialogFragmentCompat) getFragmentManager().findFragmentByTag(TAG_CONNECTING);
        if (f != null) {
            f.changeMessage(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The device list result intent goes to the controller, which connects to the chosen
            // printer.
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    controller.connectBTPrinter(data);
                }
                break;

            case REQUEST_ENABLE_BT:
                // Bluetooth turned on leads to choosing a device. A refusal marks the printer as
                // not connected.
                if (resultCode == Activity.RESULT_OK) {
                    controller.chooseBTPrinter();
                } else {
                    updateDetectPrinter(false);
                }
                break;
            case CHOOSE_IMAGE: {
                // Replaces the logo. It deletes the previous picture's file, reads and prepares
                // the chosen image with a 300 argument, stores it as a new Picture under a fresh
                // uid with path uid + ".jpg", records that uid in AppSettings, shows it, then
                // tries to upload it.
                if (resultCode == Activity.RESULT_OK) {

                    String photoPath = data.getExtras().getString("imagePath");

                    // delete existing file
                    String uid = AppSettings.getPrinterBillLogoPictureUid();
                    if ((uid != null) && (new Picture().get(uid) != null)) {
                        FileUtil.deleteBitmap(new Picture().get(uid).path);
                    }
                    Bitmap bitmap = ImageHelper.readAndPrepareBitmap(photoPath, 300);

                    Picture picture = new Picture();
                    picture.picture_uid = Format.getNewUid();
                    picture.name = picture.picture_uid;
                    picture.path = picture.picture_uid + ".jpg";

                    picture.setBitmap(bitmap);
                    picture.saveAndCommit();

                    //save in config string with picture uid
                    AppSettings.setPrinterBillLogoPictureUid(picture.picture_uid, true);

                    setLogo(bitmap);

                    //upload logo
                    try {
                        // An upload failure is only logged. The new logo stays saved locally and
                        // shown.
                        controller.uploadLogo();
                    } catch (FiscalizationPrinterException e) {
                        //no logo or error, continue
                        Log.error(LOG, "Error uploading logo to printer");
                    }
                }
                break;
            }
        }
    }

    /**
     * The user's answer returns to onActivityResult under REQUEST_ENABLE_BT.
     */
    public void showEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * The chosen device returns to onActivityResult under REQUEST_CONNECT_DEVICE_SECURE.
     */
    public void showBluetoothDeviceList() {
        //launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(getContext(), DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
    }

    /**
     * Disables the detect button while searching so a second search cannot start. Show creates the
     * "searching" dialog only if no TAG_CONNECTING dialog exists. Hide checks the fragment manager
     * for null and uses dismissAllowingStateLoss.
     */
    public void showProgressDialog(boolean show) {
        ViewUtil.setEnabled(getView(), R.id.button_detect_printer, !show);
        if (show) {
            if (getFragmentManager().findFragmentByTag(TAG_CONNECTING) == null) {
                // create a progress dialog
                SimpleProgressBarDialogFragmentCompat f = SimpleProgressBarDialogFragmentCompat.getInstance(null, getString(R.string.title_searching_for_device), false);

                // show it
                f.show(getFragmentManager(), TAG_CONNECTING);
            }
        } else {
            //hide dialog
            if (getFragmentManager() != null) {
                DialogFragment f = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_CONNECTING);
                if (f != null) {
                    f.dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * A null uid, or a uid with no stored Picture, falls back to the camera placeholder.
     */
    public void setLogo(String pictureUid) {
        if ((pictureUid != null) && (new Picture().get(pictureUid) != null)) {
            setLogo(new Picture().get(pictureUid).getBitmap());
        } else {
            setLogo((Bitmap) null);
        }
    }

    /**
     * A null bitmap shows the ic_camera placeholder. The lookup goes through rootView, so this
     * needs onCreateView to have assigned it.
     */
    public void setLogo(Bitmap bitmap) {
        ImageView image = (ImageView) rootView.findViewById(R.id.bill_logo);
        if (image != null) {
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                image.setImageResource(R.drawable.ic_camera);
            }
        }
    }

    private void writeToView(View view) {

        // Image
        setLogo(AppSettings.getPrinterBillLogoPictureUid());
        FiscalizationPrinterType type = FiscalizationPrinterType.GetFromId(AppSettings.getFiscalPrinterModelId());

        //make uploadTaxes button visible
        if (!FiscalizationPrinterType.hcp.equals(type)) {
            ViewUtil.setVisibility(view, R.id.uploadTaxesLayout, View.GONE);
        } else {
            ViewUtil.setVisibility(view, R.id.uploadTaxesLayout, View.VISIBLE);
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Picks the action by dialog tag. Confirming delete clears the logo through the
        // controller, and confirming the USB dialog passes its selected printer type on.
        if (TAG_DELETE_LOGO_DIALOG_FRAGMENT.equals(dialog.getTag())) {
            controller.clearLogo();
        } else if (TAG_SELECT_USB_PRINTER.equals(dialog.getTag())) {
            SingleSelectDialogFragmentCompat d = (SingleSelectDialogFragmentCompat) dialog;
            controller.USBPrinterSelected(d.getSelected());
        }
    }

    /**
     * Declining or cancelling any dialog needs no action here.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    /**
     * The chosen image path returns to onActivityResult under CHOOSE_IMAGE as the "imagePath"
     * extra.
     */
    void startPictureChooserActivity(Uri path) {
        Intent intent = ImageChooserActivity.getIntent(getContext(), path, false);
        startActivityForResult(intent, CHOOSE_IMAGE);
    }

    private void promptToDeleteLogo() {
        // Create a "delete" dialogMenuFragment
        SimpleYesNoDialogFragmentCompat f = SimpleYesNoDialogFragmentCompat.getInstance(getString(R.string.label_logo), getString(R.string.label_delete_logo));
        // The target fragment makes the yes/no dialog report to onDialogPositiveClick here. The
        // tag, not the request code, decides the action there.
        f.setTargetFragment(this, 1001);
        f.show(getFragmentManager(), TAG_DELETE_LOGO_DIALOG_FRAGMENT);
    }

    public void showUSBPrinterSelection(ArrayList<FiscalizationPrinterType> printerTypes) {
        SingleSelectDialogFragmentCompat f = SingleSelectDialogFragmentCompat.getInstance("Select type of USB printer",
                printerTypes, null);

        // The TAG_SELECT_USB_PRINTER tag lets onDialogPositiveClick cast the dialog back and read
        // its selection.
        f.setTargetFragment(this, 1002);
        f.show(getFragmentManager(), TAG_SELECT_USB_PRINTER);
    }
}
