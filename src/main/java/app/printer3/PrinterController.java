/*
 * Drives the printer settings screen. It holds the FiscalPrinter from a PrinterManager and calls
 * back into PrinterConfigFragment. Long printer operations run on new threads as task objects that
 * post themselves, or a ConnectEvent, to the default EventBus. The @Subscribe methods here receive
 * them on the main thread, close the shared progress dialog and report the outcome. Detection
 * depends on the country: Serbia picks a model and connects directly, while Kosovo goes through
 * Bluetooth enabling, a device list and a background detection whose PrinterDeviceConnected result
 * arrives here.
 */
package app.printer3;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;

import app.model.Picture;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ViewHelper;
import app.fiscal.FiscalPrinter;
import app.fiscal.PrinterException;
import app.fiscal.PrinterManager;
import app.fiscal.PrinterModel;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.galebprinter.usb.UsbException;
import eu.ralsaren.pantheonra.view.config.printer.DetectBTPrinter;
import eu.ralsaren.pantheonra.view.config.printer.PrinterDeviceConnected;
import eu.ralsaren.posprinting.drivers.BluetoothDriver;
import error.AppException;

public class PrinterController {
    private PrinterConfigFragment view;
    /**
     * Taken from the manager at construction and replaced in connectPrinter. Each started task
     * receives the reference current at that moment.
     */
    private FiscalPrinter connection;

    PrinterManager manager = new PrinterManager();


    public PrinterController(PrinterConfigFragment view) {
        this.view = view;
        connection = manager.getPrinter();
        // Registration starts delivery of every @Subscribe event below. It stays in effect until
        // unregisterEvents, which the fragment calls in onDestroy.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

    }

    @SuppressLint("HardwareIds")
    private boolean isBluetoothReady() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.debug("Printer", "Bluetooth not supported");
            ViewHelper.showShortToastById(R.string.error_bt_not_supported);
            view.updatePrinterStatus(false);
            return false;
        } else if (!adapter.isEnabled()) {
            Log.debug("Printer", "Trying to enable Bluetooth");
            view.requestBluetoothEnable();
            return false;
        }
        return true;
    }

    /**
     * With exactly one supported model it selects index 0 directly. With any other count the user
     * picks from a dialog.
     */
    private void chooseOrConnectPrinter() {
        // Model id 0 stays stored until selectPrinter() stores the chosen code.
        AppSettings.setFiscalPrinterModelId(0, true);
        ArrayList<PrinterModel> printers = manager.getSupportedModels();
        if (printers.size() == 1) {
            selectPrinter(0);
        } else {
            view.showUsbPrinterPicker(printers);
        }
    }

    /**
     * Takes a fresh printer from the manager. The status shown is the result of isDayOpen, and a
     * PrinterException shows its message and reports not connected.
     */
    private void connectPrinter() {
        connection = manager.getPrinter();
        try {
            view.updatePrinterStatus(connection.isDayOpen());
        } catch (PrinterException e) {
            ViewHelper.showShortMessage(e.getLocalizedMessage());
            view.updatePrinterStatus(false);
        }
    }

    private String getResourceText(int resourceId) {
        return PantheonRAApplication.getContext().getString(resourceId);
    }

    /**
     * The index is taken against a fresh getSupportedModels list, so it assumes the same order as
     * the list shown in the picker.
     */
    public void selectPrinter(int index) {
        ArrayList<PrinterModel> printers = manager.getSupportedModels();
        PrinterModel printer = printers.get(index);
        AppSettings.setFiscalPrinterModelId(printer.code, true);
        connectPrinter();
    }

    /**
     * Receives the ConnectEvent posted by the thread started in printerConnectResult and ends the
     * searching state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void btComplete(ConnectEvent event) {
        view.setSearching(false);
        view.updatePrinterStatus(event.success);
    }

    /**
     * The task calls endReceipt and posts itself, and onPrintCancelInvoiceEvent closes the dialog
     * opened here.
     */
    void cancelInvoice() {
        view.showConnecting(true, "Cancelling invoice");
        new Thread(new CancelInvoiceTask(connection)).start();
    }

    void openDeviceList() {
        // When Bluetooth is off this returns after starting the enable request, and the fragment
        // calls this method again on consent.
        if (!isBluetoothReady()) {
            return;
        }
        view.openDeviceListScreen();
    }

    /**
     * The uid is cleared whenever one is stored, even when no picture record exists for it. The
     * preview is reset either way.
     */
    public void deleteLogo() {
        String pictureUid = AppSettings.getPrinterBillLogoPictureUid();
        if (pictureUid != null) {
            Picture picture = new Picture().get(pictureUid);
            if (picture != null) {
                FileUtil.deleteBitmap(picture.path);
                picture.delete();
            }
            // The uid is cleared after the file and the record, if any, are removed.
            AppSettings.setPrinterBillLogoPictureUid(null, true);
        }
        view.setLogo(null);
    }

    void onDeviceSelected(Intent data) {
        // The address comes from the device list extras, and the current connection is reset
        // before detection starts.
        final String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

        connection.reset();
        // Above SDK 30, detection starts only with the Bluetooth connect permission. Without it,
        // permissions are requested, the activity goes back and no search begins.
        if(Build.VERSION.SDK_INT > 30){
            if(PermissionUtil.hasBluetoothConnectPermission()){
                view.setSearching(true);
                new Thread(new DetectBTPrinter(address)).start();
            }else{
                PermissionUtil.requestBluetoothPermissions(view.getActivity());
                view.getActivity().onBackPressed();
            }
        }else{
            view.setSearching(true);
            new Thread(new DetectBTPrinter(address)).start();
        }

    }

    /**
     * Captures the current connection and runs openDay on a new thread. A failure is only logged,
     * and no progress dialog or result reaches the screen.
     */
    void printDailyReport() {
        final FiscalPrinter printer = connection;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printer.openDay();
                } catch (PrinterException e) {
                    Log.errorWithThrowable("Printer", "Error printing daily report", e);
                }
            }
        }).start();
    }

    /**
     * A ready connection is reset and the manager's printer released before detection. Countries
     * other than Serbia and Kosovo start no detection.
     */
    public void detectPrinter() {
        if (connection.isReady()) {
            connection.reset();
        }
        manager.releasePrinter();

        if (AppSettings.getCountry() == Country.SERBIA) {
            chooseOrConnectPrinter();
        } else if (AppSettings.getCountry() == Country.KOSOVO) {
            openDeviceList();
        }
    }

    public void unregisterEvents() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * The TestPrintTask calls closeDay and posts itself, and onPrintTestEvent closes this dialog
     * and sets the test status.
     */
    public void testPrint() {
        view.showConnecting(true, getResourceText(R.string.toast_test_print));
        new Thread(new TestPrintTask(connection)).start();
    }

    /**
     * Passes the stored logo file's location in the pictures directory, or null when there is no
     * stored uid or record.
     */
    public void chooseLogo() {
        String pictureUid = AppSettings.getPrinterBillLogoPictureUid();
        Uri uri = null;
        if (pictureUid != null) {
            Picture picture = new Picture().get(pictureUid);
            if (picture != null) {
                uri = Uri.fromFile(new File(FileUtil.getPicturesDir(), picture.path));
            }
        }
        view.openLogoChooser(uri);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintCancelInvoiceEvent(CancelInvoiceTask event) {
        view.showConnecting(false, null);
        if (event.success) {
            ViewHelper.showShortMessage("Invoice successfully canceled");
        } else if (event.error == null) {
            ViewHelper.showShortMessage("Error cancelling invoice");
        } else if (event.error instanceof eu.ralsaren.galebprinter.printer.PrinterException) {
            ViewHelper.showShortMessage("Print error cancelling invoice: " + event.error.getLocalizedMessage());
        } else if (event.error instanceof UsbException) {
            ViewHelper.showShortMessage("USB error cancelling invoice: " + event.error.getLocalizedMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintTestEvent(TestPrintTask event) {
        view.showConnecting(false, null);
        if (event.success) {
            view.updateTestPrintStatus(true, null);
        } else if (event.error == null) {
            view.updateTestPrintStatus(false, null);
        } else if (event.error instanceof eu.ralsaren.galebprinter.printer.PrinterException) {
            view.updateTestPrintStatus(false, getResourceText(R.string.label_error_test_print));
        } else if (event.error instanceof UsbException) {
            view.updateTestPrintStatus(false, getResourceText(R.string.label_error_test_print_usb));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadLogoEvent(LogoUploadTask event) {
        // An event that has not succeeded but carries a status is a progress report: the dialog
        // stays open and shows the status. For example, succeeded false, error null and status set
        // updates the message, while status null with an error set closes the dialog and shows an
        // error toast.
        if (event.succeeded || event.status == null) {
            view.showConnecting(false, null);
        }
        if (event.succeeded) {
            ViewHelper.showShortToast(R.string.toast_rs_upload_logo_success);
        } else if (event.error == null && event.status != null) {
            view.updateConnectingMessage(event.status);
        } else if (event.error == null) {
            ViewHelper.showShortToastById(R.string.toast_unknown_error);
        } else if (event.error instanceof eu.ralsaren.galebprinter.printer.PrinterException) {
            ViewHelper.showFormattedToast(R.string.toast_rs_upload_logo_error, event.error.getMessage());
        } else if (event.error instanceof UsbException) {
            ViewHelper.showFormattedToast(R.string.toast_rs_usb_error, event.error.getMessage());
        } else if (event.error instanceof AppException) {
            ViewHelper.showFormattedToast(R.string.toast_rs_internal_error, event.error.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadProductsEvent(ProductSyncTask event) {
        if (event.succeeded || event.status == null) {
            view.showConnecting(false, null);
        }
        if (event.succeeded) {
            ViewHelper.showShortToast(R.string.toast_rs_upload_products_success);
        } else if (event.error == null && event.status != null) {
            view.updateConnectingMessage(event.status);
        } else if (event.error == null) {
            ViewHelper.showShortToastById(R.string.toast_unknown_error);
        } else if (event.error instanceof eu.ralsaren.galebprinter.printer.PrinterException) {
            ViewHelper.showFormattedToast(R.string.toast_rs_upload_product_error, event.error.getMessage());
        } else if (event.error instanceof UsbException) {
            ViewHelper.showFormattedToast(R.string.toast_rs_usb_error, event.error.getMessage());
        } else if (event.error instanceof AppException) {
            ViewHelper.showFormattedToast(R.string.toast_rs_internal_error, event.error.getMessage());
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaxesEvent(TaxUploadTask event) {
        if (event.succeeded || event.status == null) {
            view.showConnecting(false, null);
        }
        if (event.succeeded) {
            ViewHelper.showShortToast(R.string.toast_rs_upload_taxes_success);
        } else if (event.error == null && event.status != null) {
            view.updateConnectingMessage(event.status);
        } else if (event.error == null) {
            ViewHelper.showShortToastById(R.string.toast_unknown_error);
        } else if (event.error instanceof eu.ralsaren.galebprinter.printer.PrinterException) {
            ViewHelper.showFormattedToast(R.string.toast_rs_upload_product_error, event.error.getMessage());
        } else if (event.error instanceof UsbException) {
            ViewHelper.showFormattedToast(R.string.toast_rs_usb_error, event.error.getMessage());
        } else if (event.error instanceof AppException) {
            ViewHelper.showFormattedToast(R.string.toast_rs_internal_error, event.error.getMessage());
        }
    }

    /**
     * The connection's isReady value drives the connection label and its isFiscalized value drives
     * the test print label, both without touching the printer on a thread.
     */
    public void refreshStatus() {
        view.updatePrinterStatus(connection.isReady());
        view.updateTestPrintStatus(connection.isFiscalized(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printerConnectResult(PrinterDeviceConnected event) {

        AppSettings.setPrinterAddress(event.address, true);
        final BluetoothDriver bluetoothConnection = event.bluetoothDriver;

        connection.reset();
        if (event.connected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bluetoothConnection.closeConnection();
                    SystemClock.sleep(500);
                    try {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectEvent(connection.isDayOpen()));
                    } catch (PrinterException e) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectEvent(false));
                    }
                }
            }).start();
        } else {
            view.setSearching(false);
            ViewHelper.showShortMessage("Error connecting to printer");
        }
    }

    /**
     * Carries the result of the post-detection day check from the background thread to btComplete.
     */
    public static class ConnectEvent {
        boolean success;

        public ConnectEvent(boolean success) {
            this.success = success;
        }
    }

    /**
     * Runs only when the connection is ready. Otherwise a toast is shown and no thread starts, so
     * the declared exception is not thrown by this body.
     */
    public void uploadLogo() throws PrinterException {
        if (connection.isReady()) {
            view.showConnecting(true, getResourceText(R.string.label_uploading_logo));
            new Thread(new LogoUploadTask(connection)).start();
        } else {
            ViewHelper.showShortToastById(R.string.label_printer_not_connected);
        }
    }

    /**
     * Same guard and flow as uploadLogo. Progress and results arrive in onUploadProductsEvent.
     */
    public void uploadProducts() {
        if (connection.isReady()) {
            view.showConnecting(true, getResourceText(R.string.label_uploading_products));
            new Thread(new ProductSyncTask(connection)).start();
        } else {
            ViewHelper.showShortToastById(R.string.label_printer_not_connected);
        }
    }

    /**
     * Same guard and flow. Results arrive in onUploadTaxesEvent.
     */
    public void uploadTaxes() {
        if (connection.isReady()) {
            view.showConnecting(true, getResourceText(R.string.label_uploading_taxes));
            new Thread(new TaxUploadTask(connection)).start();
        } else {
            ViewHelper.showShortToastById(R.string.label_printer_not_connected);
        }
    }
}
