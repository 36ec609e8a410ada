/*
 * A settings screen for the fiscal printer. Button, menu and logo actions go to a
 * PrinterController created in onCreate. The controller calls back into the public methods here to
 * update status texts, the logo preview and a progress dialog shared under the tag
 * "tag_connecting". Edited footer and non-fiscal text are written to AppSettings before each
 * button action and in onStop. Results of started activities come back through onActivityResult,
 * keyed by request codes 102 (logo), 100 (Bluetooth enable) and 1 (device list).
 */
package app.printer3;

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
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;

import app.model.Picture;

import java.util.ArrayList;

import app.dialog.CompatProgressDialogFragment;
import app.dialog.CompatConfirmDialogFragment;
import app.dialog.SingleChoiceDialogFragmentCompat;
import app.dialog.QuantityDialogListener;

import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import app.fiscal.PrinterException;
import app.fiscal.PrinterModel;
import app.config.AppSettings;
import app.enums.Country;
import app.imaging.ImageHelper;
import app.ui2.HelpFragment;

public class PrinterConfigFragment extends HelpFragment implements QuantityDialogListener {

    /**
     * Its constructor registers with EventBus, so it is unregistered in onDestroy to stop events
     * reaching this fragment after that point.
     */
    private PrinterController presenter;
    private TextView printerStatusText;
    private TextView testPrintStatus;
    private View rootView;
    /**
     * Set in onCreateView from the country (2 for Serbia, 1 otherwise) and read by saveFields to
     * reject longer footers.
     */
    private int footerLineLimit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        presenter = new PrinterController(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item ids 21, 1 and 3 are the values that onOptionsItemSelected switches on, so they
        // must stay in step with it.
        menu.add(Menu.NONE, 21, 10, R.string.label_status)
                .setIcon(R.drawable.ic_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 1, 10, R.string.label_daily_report)
                .setIcon(R.drawable.ic_menu_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 3, 10, "Cancel started invoice")
                .setIcon(R.drawable.crop__ic_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Besides the tax-upload row, this loads the stored logo into the preview, and the row is
     * shown only when the stored model code maps to PrinterModel.HCP.
     */
    private void updateTaxesVisibility(View rootView) {
        loadLogo(AppSettings.getPrinterBillLogoPictureUid());
        PrinterModel type = PrinterModel.fromCode(AppSettings.getFiscalPrinterModelId());
        if (!PrinterModel.HCP.equals(type)) {
            ViewHelper.setVisibilityById(rootView, R.id.uploadTaxesLayout, View.GONE);
        } else {
            ViewHelper.setVisibilityById(rootView, R.id.uploadTaxesLayout, View.VISIBLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_config_rs_printer_detail, container, false);
        // Runs after rootView is assigned, because loadLogo reaches setLogo, which looks the image
        // up through the rootView field rather than getView().
        updateTaxesVisibility(rootView);

        printerStatusText = (TextView) rootView.findViewById(R.id.printer_status);
        testPrintStatus = (TextView) rootView.findViewById(R.id.test_print_status);

        // Each button first stores the current footer and non-fiscal text through saveFields, then
        // hands the action to the controller.
        rootView.findViewById(R.id.button_detect_printer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFields();
                presenter.detectPrinter();
            }
        });

        rootView.findViewById(R.id.button_test_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFields();
                presenter.testPrint();
            }
        });

        rootView.findViewById(R.id.button_reupload_products).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFields();
                presenter.uploadProducts();
            }
        });

        rootView.findViewById(R.id.button_reupload_taxes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFields();
                presenter.uploadTaxes();
            }
        });
        // Fills printerStatusText through updatePrinterStatus, so it must come after that view is
        // looked up above and before the visibility check below reads its text.
        presenter.refreshStatus();

        TextView footerWarning = (TextView) rootView.findViewById(R.id.bill_footer_warning);
        // The warning text gets the limit appended as a digit; for Serbia it ends in " 2" and
        // saveFields accepts up to two footer lines.
        if (AppSettings.getCountry() == Country.SERBIA) {
            footerWarning.append(" 2");
            footerLineLimit = 2;
        } else {
            footerWarning.append(" 1");
            footerLineLimit = 1;
        }
        ViewHelper.setTextById(rootView, R.id.bill_footer, AppSettings.getPrinterBillFooter());

        // For Kosovo the logo block is hidden. Otherwise a tap opens the image chooser through the
        // controller, and a long press offers deletion.
        if (AppSettings.getCountry() == Country.KOSOVO) {
            ViewHelper.setVisibilityById(rootView, R.id.layout_logo, View.GONE);
        } else {
            ImageView logo = (ImageView) rootView.findViewById(R.id.bill_logo);
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.chooseLogo();
                }
            });
            logo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showLogoOptions();
                    return true;
                }
            });
        }

        final PrinterModel type = PrinterModel.fromCode(AppSettings.getFiscalPrinterModelId());
        //Show non-fiscal text only if an Hcp printer is selected and connected
        int visibility = PrinterModel.HCP.equals(type) && !printerStatusText.getText().equals(getString(R.string.label_printer_not_connected)) ? View.VISIBLE : View.GONE;
        ViewHelper.setVisibilityById(rootView, R.id.non_fiscal_text_layout, visibility);
        ViewHelper.setCheckedInView(rootView, R.id.cbNonFiscalText, AppSettings.isPrintNonFiscalText());
        ViewHelper.setTextById(rootView, R.id.non_fiscal_text, AppSettings.getNonFiscalText());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in the PrinterController constructor.
        presenter.unregisterEvents();
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        // Dialogs are told apart by tag: "tag_DeleteLogo" comes from showLogoOptions and
        // "SelectUsbPrinter" from showUsbPrinterPicker, whose selected index goes to
        // selectPrinter.
        if ("tag_DeleteLogo".equals(dialog.getTag())) {
            presenter.deleteLogo();
        } else if ("SelectUsbPrinter".equals(dialog.getTag())) {
            SingleChoiceDialogFragmentCompat d = (SingleChoiceDialogFragmentCompat) dialog;
            presenter.selectPrinter(d.getSelectedIndex());
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids match those added in onCreateOptionsMenu; other items go to the superclass.
        switch (item.getItemId()) {
            case 21:
                showPrinterStatus();
                return true;
            case 1:
                presenter.printDailyReport();
                return true;
            case 3:
                presenter.cancelInvoice();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stores the edits even when no button was pressed.
        saveFields();
    }

    private void showPrinterStatus() {
        PrinterStatusFragment fragment = new PrinterStatusFragment();
        fragment.show(getFragmentManager(), "tag_status");
    }

    private void showLogoOptions() {
        CompatConfirmDialogFragment dialog =
                CompatConfirmDialogFragment.newInstance(getString(R.string.label_logo), getString(R.string.label_delete_logo));

        // The tag passed to show below is what onConfirmed matches to delete the logo.
        dialog.setTargetFragment(this, 1001);
        dialog.show(getFragmentManager(), "tag_DeleteLogo");
    }

    void openLogoChooser(Uri pictureLocation) {
        Intent intent = ImageChooserActivity.createIntent(getActivity(), pictureLocation, false);
        // The result comes back in onActivityResult under request code 102. A null location is
        // passed when no logo file is stored.
        startActivityForResult(intent, 102);
    }

    /**
     * When true, the label is built from the stored model and the non-fiscal row is shown only for
     * the HCP model. When false, the not-connected text and alert icon are shown and the row is
     * hidden.
     */
    public void updatePrinterStatus(boolean status) {
        PrinterModel printerType = PrinterModel.fromCode(AppSettings.getFiscalPrinterModelId());
        if (status) {
            printerStatusText.setText(getString(R.string.label_printer_found_prefix, PrinterModel.GALEB.equals(printerType) ? "Galeb printer" : "Hcp printer"));
            printerStatusText.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
            ViewHelper.setVisibilityById(getView(), R.id.non_fiscal_text_layout, PrinterModel.HCP.equals(printerType) ? View.VISIBLE : View.GONE);
        } else {
            printerStatusText.setText(R.string.label_printer_not_connected);
            printerStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
            ViewHelper.setVisibilityById(getView(), R.id.non_fiscal_text_layout, View.GONE);
        }
    }

    /**
     * On failure, error is formatted into the unsuccessful label. It can be null, as refreshStatus
     * and the test-print handler pass when no message applies.
     */
    public void updateTestPrintStatus(boolean status, String error) {
        if (status) {
            testPrintStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            testPrintStatus.setText(R.string.label_print_successful);
            testPrintStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
        } else {

            testPrintStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            testPrintStatus.setText(getString(R.string.label_print_unsuccessful_prefix, error));
            testPrintStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
        }
    }

    /**
     * Changes the text only while a progress dialog under the shared tag exists. Otherwise the
     * message is dropped.
     */
    public void updateConnectingMessage(String message) {
        CompatProgressDialogFragment dialog = (CompatProgressDialogFragment)
                getFragmentManager().findFragmentByTag("tag_connecting");
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    /**
     * Covers three cases. Hiding dismisses the dialog if one is found. Showing creates one with
     * text when none exists, or re-shows an existing one that is not added. A shown dialog keeps
     * its old message, because text is used only on creation.
     */
    public void showConnecting(boolean show, String text) {
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("tag_connecting");
        if (!show) {
            if (dialog != null) {
                dialog.dismiss();
            }
        } else if (dialog == null) {
            dialog = CompatProgressDialogFragment.newInstance(null, text, false);
            dialog.show(getFragmentManager(), "tag_connecting");
        } else if (!dialog.isAdded()) {
            dialog.show(getFragmentManager(), "tag_connecting");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match those used in openLogoChooser, requestBluetoothEnable and
        // openDeviceListScreen.
        switch (requestCode) {
            // logo picked in the image chooser
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the chooser is expected to return the picked file path under
                    // "imagePath" in the extras.
                    String path = data.getExtras().getString("imagePath");
                    String uid = AppSettings.getPrinterBillLogoPictureUid();
                    // The old logo file and its record are deleted before the new one is saved, so
                    // only one logo remains.
                    if (uid != null) {
                        if (new Picture().get(uid) != null) {
                            FileUtil.deleteBitmap(new Picture().get(uid).path);
                            new Picture().get(uid).delete();
                        }
                    }
                    // The new picture gets a fresh uid that also serves as its name and, with
                    // ".jpg", as its file name. The bitmap and record are saved before the uid is
                    // stored in settings and the preview is updated.
                    Bitmap bitmap = ImageHelper.loadScaledBitmap(path, 300);
                    Picture pic = new Picture();
                    pic.pictureUid = Format.getNewUid();
                    pic.name = pic.pictureUid;
                    pic.path = pic.pictureUid + ".jpg";
                    pic.saveBitmap(bitmap);
                    pic.save();
                    AppSettings.setPrinterBillLogoPictureUid(pic.pictureUid, true);
                    setLogo(bitmap);
                    // An upload failure is only logged. When the printer is not ready, uploadLogo
                    // shows a toast and starts no upload.
                    try {
                        presenter.uploadLogo();
                    } catch (PrinterException e) {
                        Log.error("ConfigRSPrinterFragment", "Error uploading logo to printer");
                    }
                }
                break;
            // Bluetooth enable request
            case 100:
                // On consent the controller runs openDeviceList again, which re-checks the adapter
                // before opening the list. On refusal the status shows not connected.
                if (resultCode == Activity.RESULT_OK) {
                    presenter.openDeviceList();
                } else {
                    updatePrinterStatus(false);
                }
                break;
            // device chosen in the device list
            case 1:
                // The controller reads the chosen device address from these extras.
                if (resultCode == Activity.RESULT_OK) {
                    presenter.onDeviceSelected(data);
                }
                break;
        }
    }

    /**
     * Does nothing when getView() returns null.
     */
    public void saveFields() {
        if (getView() != null) {
            // Counts lines by splitting on newline, which drops trailing empty parts. "a\nb"
            // counts 2, "a\n" counts 1 and an empty footer counts 1. With a limit of 1, "a\nb" is
            // not stored and a toast shows the limit, while both non-fiscal fields are still
            // saved.
            int footerLines = ((EditText) getView().findViewById(R.id.bill_footer)).getText().toString().split("\n").length;
            if (footerLines <= footerLineLimit) {
                AppSettings.setPrinterBillFooter(ViewHelper.readText(getView(), R.id.bill_footer), true);
            } else {
                ViewHelper.showFormattedToast(R.string.toast_bill_footer_warning, footerLineLimit);
            }
            AppSettings.setNonFiscalText(ViewHelper.readText(getView(), R.id.non_fiscal_text), true);
            AppSettings.setPrintNonFiscalText(ViewHelper.isCheckedInView(getView(), R.id.cbNonFiscalText), true);
        }
    }

    /**
     * A null bitmap shows the camera placeholder. The view is looked up through rootView so this
     * works during onCreateView.
     */
    public void setLogo(Bitmap bitmap) {
        ImageView logo = (ImageView) rootView.findViewById(R.id.bill_logo);
        if (logo != null) {
            if (bitmap != null) {
                logo.setImageBitmap(bitmap);
            } else {
                logo.setImageResource(R.drawable.ic_camera);
            }
        }
    }

    /**
     * Shows the placeholder both when no uid is stored and when the uid has no matching picture
     * record.
     */
    public void loadLogo(String logoUid) {
        if (logoUid != null) {
            if (new Picture().get(logoUid) != null) {
                setLogo(new Picture().get(logoUid).loadBitmap());
            } else {
                setLogo(null);
            }
        } else {
            setLogo(null);
        }
    }

    public void openDeviceListScreen() {
        Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
        // Request code 1 routes the chosen device to presenter.onDeviceSelected.
        startActivityForResult(serverIntent, 1);
    }

    public void requestBluetoothEnable() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 100 routes the user's answer back to onActivityResult.
        startActivityForResult(enableIntent, 100);
    }


    /**
     * Disables the detect button while searching. Starting adds a progress dialog only when none
     * exists under the shared tag. Stopping dismisses it with state loss allowed and skips the
     * lookup when there is no fragment manager.
     */
    public void setSearching(boolean value) {
        ViewHelper.setEnabledById(getView(), R.id.button_detect_printer, !value);
        if (value) {
            if (getFragmentManager().findFragmentByTag("tag_connecting") == null) {
                CompatProgressDialogFragment.newInstance(null,
                        getString(R.string.title_searching_for_device), false)
                        .show(getFragmentManager(), "tag_connecting");
            }
        } else {
            if (getFragmentManager() != null) {
                DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("tag_connecting");
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * The picker shows the list in the same order selectPrinter reads from
     * manager.getSupportedModels, so the confirmed index maps back to the same model.
     */
    public void showUsbPrinterPicker(ArrayList<PrinterModel> printers) {
        SingleChoiceDialogFragmentCompat fragment = SingleChoiceDialogFragmentCompat.newInstance("Select type of USB printer", printers, null);
        fragment.setTargetFragment(this, 1002);
        fragment.show(getFragmentManager(), "SelectUsbPrinter");
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
    }
}
