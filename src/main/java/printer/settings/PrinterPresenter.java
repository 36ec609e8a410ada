/*
 * Drives the printer settings screen: it reads and writes AppSettings, tells the
 * PrinterConfigFragment what to show, and starts printer work such as connecting, test printing
 * and uploads on new background threads. Outcomes return as EventBus events that the @Subscribe
 * handlers receive on the main thread, where they close the progress dialog and show toasts or
 * status. One FiscalPrinter from PrinterManager is shared by every task started here and, after
 * construction, is reassigned only in connectDevice. The constructor and unregister each pass the
 * presenter to the default EventBus, and the two calls should be paired.
 */
package printer.settings;

import app.config.AppSettings;
import app.enums.Country;
import error.AppException;
import app.fiscal.FiscalPrinter;
import app.fiscal.PrinterException;
import app.fiscal.PrinterManager;
import app.fiscal.PrinterModel;
import app.model.Picture;
import app.printer.ui.DeviceConnectTask;
import app.printer.ui.PrinterConnectedEvent;
import app.usb.UsbException;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ViewHelper;
import printertasks.PrinterStartTask;
import printer.PrinterDevice;
import printing.PrintException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterPresenter {

    private PrinterConfigFragment view;
    /**
     * Read by every background task and status check below; printerConnectResult and initialize
     * reset it but keep the same instance.
     */
    private FiscalPrinter printer;
    PrinterManager printerManager = new PrinterManager();

    public PrinterPresenter(PrinterConfigFragment view) {
        this.view = view;
        printer = printerManager.getPrinter();
        EventBus.getDefault().n(this);
    }

    @SuppressLint("HardwareIds")
    private boolean ensureBluetoothEnabled() {
        // getDefaultAdapter returns null on hardware without Bluetooth, which is reported and
        // treated as not connected.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            Log.debug("Printer", "Bluetooth not supported");
            ViewHelper.showShortToastById(R.string.bluetooth_not_supported);
            view.updateModelLabel(false);
            return false;
        } else if (!adapter.isEnabled()) {
            // turn on Bluetooth
            Log.debug("Printer", "Trying to enable Bluetooth");
            // Returning false here means prepareBluetooth does not open the device list until a
            // later call finds the adapter enabled.
            view.requestBluetoothEnable();
            return false;
        } else return true;
    }

    private void chooseDevice() {
        // Stores model id 0 before choosing. With exactly one supported model it connects at once
        // and the stored id stays 0; with several, or none, the list goes to the USB dialog, and
        // connectDeviceAt expects a position in this same list order.
        AppSettings.setFiscalPrinterModelId(0, true);

        ArrayList<PrinterModel> models = printerManager.getSupportedModels();

        if (models.size() == 1) connectDevice();
        else view.showUsbPrinterDialog(models);
    }

    private void connectDevice() {
        // Fetches the printer again after the model id was stored, so later tasks use the new
        // instance; the label shows isDayOpen, or false when that query throws.
        printer = printerManager.getPrinter();
        try {
            view.updateModelLabel(printer.isDayOpen());
        } catch (PrinterException e) {
            ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
            view.updateModelLabel(false);
        }
    }

    private String text(int resId) {
        return PantheonRAApplication.getContext().getString(resId);
    }

    public void connectDeviceAt(int index) {
        // index must be valid for getSupportedModels(), else get throws IndexOutOfBoundsException;
        // the chosen model's code is persisted before connectDevice runs.
        AppSettings.setFiscalPrinterModelId(printerManager.getSupportedModels().get(index).code, true);
        connectDevice();
    }

    /**
     * Receives the ConnectionEvent built by the background thread in printerConnectResult and ends
     * the connecting state; connected carries the isDayOpen result, or false after a
     * PrinterException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void btComplete(ConnectionEvent e) {
        view.setConnecting(false);

        view.updateModelLabel(e.connected);
    }

    void cancelInvoice() {
        // The dialog text is a literal string, not a resource; the outcome arrives in
        // onPrintCancelInvoiceEvent, which subscribes to PrinterConnectTask.
        view.showConnectingDialog(true, "Cancelling invoice");
        new Thread(new PrinterConnectTask(printer)).start();
    }

    void prepareBluetooth() {
        if (ensureBluetoothEnabled()) view.openDeviceList();
    }

    public void clearPrinterSettings() {
        // The logo file and its Picture record are deleted only when the stored uid still resolves
        // to a Picture; the uid is cleared either way, and the logo view is emptied even when no
        // uid was stored.
        String fileUid = AppSettings.getPrinterBillLogoPictureUid();
        if (fileUid != null) {
            Picture p = new Picture().get(fileUid);
            if (p != null) {
                FileUtil.deleteBitmap(p.path);
                p.delete();
            }
            AppSettings.setPrinterBillLogoPictureUid(null, true);
        }

        view.showLogo(null);
    }

    void onDeviceSelected(Intent intent) {
        // The intent must carry extras holding the device address, since getExtras() returns null
        // when there are none.
        String deviceAddress = intent.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

        printer.reset();

        // Without all-files access the permission is requested and the screen is left via back
        // navigation, so no connection starts and the device must be picked again.
        if (Build.VERSION.SDK_INT > 30) {
            //If Android 12 or higher
            if (PermissionUtil.hasAllFilesAccess()) {
                view.setConnecting(true);
                new Thread(new DeviceConnectTask(deviceAddress)).start();
            } else {
                //request permission
                PermissionUtil.requestAllFilesAccess(view.getActivity());
                view.getActivity().onBackPressed();
            }
        } else {
            view.setConnecting(true);
            new Thread(new DeviceConnectTask(deviceAddress)).start();
        }
    }

    void startTask() {
        new Thread(new PrinterStartTask(printer)).start();
    }

    public void initialize() {
        // A ready printer is reset and the manager's printer released first; the printer field
        // still points at the old instance until connectDevice fetches it again. Countries other
        // than Serbia and Kosovo start neither path.
        if (printer.isReady())
            printer.reset();

        printerManager.releasePrinter();

        if (AppSettings.getCountry() == Country.SERBIA)
            chooseDevice();
        else if (AppSettings.getCountry() == Country.KOSOVO)
            prepareBluetooth();
    }

    public void unregister() {
        EventBus.getDefault().r(this);
    }

    public void printTest() {
        view.showConnectingDialog(true, text(R.string.printing_test_print));
        new Thread(new PrinterDisconnectTask(printer)).start();
    }

    public void openLogoFile() {
        // The chooser always opens; it gets a file URI under the pictures directory only when a
        // stored logo uid resolves to a Picture, otherwise null.
        Uri uri = null;
        if (AppSettings.getPrinterBillLogoPictureUid() != null) {
            Picture p = new Picture().get(AppSettings.getPrinterBillLogoPictureUid());
            if (p != null) {
                uri = Uri.fromFile(new File(FileUtil.getPicturesDir(), p.path));
            }
        }

        view.openImageChooser(uri);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintCancelInvoiceEvent(PrinterConnectTask e) {
        // Closes the dialog first in every case; a failure whose error is neither PrintException
        // nor UsbException shows no message.
        view.showConnectingDialog(false, null);
        if (e.success) ViewHelper.showShortMessage("Invoice successfully canceled");
        else if (e.error == null) ViewHelper.showShortMessage("Error cancelling invoice");
        else if (e.error instanceof PrintException)
            ViewHelper.showShortMessage("Print error cancelling invoice: " + e.error.getLocalizedMessage());
        else if (e.error instanceof UsbException)
            ViewHelper.showShortMessage("USB error cancelling invoice: " + e.error.getLocalizedMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintTestEvent(PrinterDisconnectTask e) {
        // Success marks the status connected; a failure with an error of any other type leaves the
        // status as it was.
        view.showConnectingDialog(false, null);
        if (e.success) {
            view.updateConnectionStatus(true, null);
        } else {
            if (e.error == null)
                view.updateConnectionStatus(false, null);
            else if (e.error instanceof PrintException)
                view.updateConnectionStatus(false, text(R.string.printer_error));
            else if (e.error instanceof UsbException)
                view.updateConnectionStatus(false, text(R.string.usb_error));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadLogoEvent(LogoUploadTask e) {
        // The progress dialog stays open while a task reports a status message without success, so
        // progress messages replace the dialog text. For example success=false, error=null with
        // statusMessage set only updates the text, while statusMessage null closes the dialog and
        // shows the generic upload error.
        if (e.success || e.statusMessage == null)
            view.showConnectingDialog(false, null);

        if (e.success)
            ViewHelper.showShortToast(R.string.logo_uploaded);
        else if (e.error == null && e.statusMessage != null)
            view.updateConnectingMessage(e.statusMessage);
        else if (e.error == null)
            ViewHelper.showShortToastById(R.string.upload_error);
        else if (e.error instanceof PrintException)
            ViewHelper.showFormattedToast(R.string.logo_upload_error, e.error.getMessage());
        else if (e.error instanceof UsbException)
            ViewHelper.showFormattedToast(R.string.usb_error_message, e.error.getMessage());
        else if (e.error instanceof AppException)
            ViewHelper.showFormattedToast(R.string.logo_upload_error, e.error.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadProductsEvent(PluUploadTask e) {
        // Same dialog and message rules as the logo handler, with product texts for success and
        // AppException.
        if (e.success || e.statusMessage == null)
            view.showConnectingDialog(false, null);

        if (e.success)
            ViewHelper.showShortToast(R.string.products_uploaded);
        else if (e.error == null && e.statusMessage != null)
            view.updateConnectingMessage(e.statusMessage);
        else if (e.error == null)
            ViewHelper.showShortToastById(R.string.upload_error);
        else if (e.error instanceof PrintException)
            ViewHelper.showFormattedToast(R.string.print_error, e.error.getMessage());
        else if (e.error instanceof UsbException)
            ViewHelper.showFormattedToast(R.string.usb_error_message, e.error.getMessage());
        else if (e.error instanceof AppException)
            ViewHelper.showFormattedToast(R.string.product_upload_error, e.error.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaxesEvent(TaxUploadTask e) {
        if (e.success || e.statusMessage == null)
            view.showConnectingDialog(false, null);

        if (e.success)
            ViewHelper.showShortToast(R.string.taxes_uploaded);
        else if (e.error == null && e.statusMessage != null)
            view.updateConnectingMessage(e.statusMessage);
        else if (e.error == null)
            ViewHelper.showShortToastById(R.string.upload_error);
        else if (e.error instanceof PrintException)
            ViewHelper.showFormattedToast(R.string.print_error, e.error.getMessage());
        else if (e.error instanceof UsbException)
            ViewHelper.showFormattedToast(R.string.usb_error_message, e.error.getMessage());
        else if (e.error instanceof AppException)
            ViewHelper.showFormattedToast(R.string.product_upload_error, e.error.getMessage());
    }

    public void refreshStatus() {
        view.updateModelLabel(printer.isReady());
        view.updateConnectionStatus(printer.isFiscalized(), null);
    }

    /**
     * The address is saved before the success check, so it is kept even when connecting failed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printerConnectResult(PrinterConnectedEvent e) {
        // this method is called when connecting to the device is over
        AppSettings.setPrinterAddress(e.address, true);

        PrinterDevice device = e.printer;
        printer.reset();

        if (e.success) {

            // Connecting and the day-open query run off the main thread; the result goes out as a
            // ConnectionEvent, false when isDayOpen throws, and btComplete then ends the
            // connecting state.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    device.connect();
                    SystemClock.sleep(500);
                    try {
                        EventBus.getDefault().i(new ConnectionEvent(printer.isDayOpen()));
                    } catch (PrinterException ex) {
                        EventBus.getDefault().i(new ConnectionEvent(false));
                    }
                }
            }).start();
        } else {
            // On failure the connecting state ends here directly, since no ConnectionEvent
            // follows.
            view.setConnecting(false);
            ViewHelper.showShortMessageCopy("Error connecting to printer");
        }
    }

    public void uploadLogo() {
        // Each upload starts only when the printer reports ready; otherwise a toast is shown and
        // no thread or dialog is created.
        if (printer.isReady()) {
            view.showConnectingDialog(true, text(R.string.printing_logo));
            new Thread(new LogoUploadTask(printer)).start();
        } else ViewHelper.showShortToastById(R.string.no_printer_connection);
    }

    public void uploadProducts() {
        if (printer.isReady()) {
            view.showConnectingDialog(true, text(R.string.printing_products));
            new Thread(new PluUploadTask(printer)).start();
        } else ViewHelper.showShortToastById(R.string.no_printer_connection);
    }

    public void uploadTaxes() {
        if (printer.isReady()) {
            view.showConnectingDialog(true, text(R.string.printing_taxes));
            new Thread(new TaxUploadTask(printer)).start();
        } else ViewHelper.showShortToastById(R.string.no_printer_connection);
    }

    public static class ConnectionEvent {
        boolean connected;

        public ConnectionEvent(boolean connected) {
            this.connected = connected;
        }
    }
}
