/*
 * Drives the fiscal printer settings screen: it finds and connects a printer, then runs test
 * prints, uploads, reports and invoice cancellation on worker threads. The fragment passed to the
 * constructor receives every UI update, and the EventBus carries each worker's result back to a
 * @Subscribe handler on the main thread. The `printer` field holds the factory's current printer
 * instance; it is re-fetched after a USB model is chosen, and the Bluetooth path reconnects it
 * after detection. Registration happens in the constructor and must be paired with onDestroy, or
 * this controller keeps receiving events after the fragment is gone.
 */
package eu.ralsaren.pantheonra.view.config.rsprinter;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import eu.ralsaren.galebprinter.printer.PrinterException;
import eu.ralsaren.galebprinter.usb.UsbException;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterException;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterFactory;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterType;
import eu.ralsaren.pantheonra.fiscalization.IFiscalizationPrinter;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.pantheonra.view.config.printer.DetectBTPrinter;
import eu.ralsaren.pantheonra.view.config.printer.PrinterDeviceConnected;
import eu.ralsaren.pantheonra.view.journal.DailyReport;
import eu.ralsaren.posprinting.drivers.BluetoothDriver;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfigRSPrinterController {

	/**
	 * Shared by detection and model selection, so the cache reset in detectPrinter and the later
	 * instance lookups act on the same factory state.
	 */
	FiscalizationPrinterFactory printerFactory = new FiscalizationPrinterFactory();

	/**
	 * Every dialog, progress text and result label goes through this fragment reference.
	 */
	private ConfigRSPrinterFragment listener;
	private IFiscalizationPrinter printer;

	public ConfigRSPrinterController(ConfigRSPrinterFragment configRSPrinterFragment) {
		listener = configRSPrinterFragment;
		// Taken from the factory at construction, so setupView can show the state of whichever
		// printer the stored settings already select.
		printer = printerFactory.getFiscalizationPrinterInstance();

		EventBus.getDefault().register(this);
	}

	/**
	 * Disconnecting and clearing the factory cache first means the next
	 * getFiscalizationPrinterInstance call builds a fresh instance for the newly chosen model.
	 * Only Serbia and Kosovo are handled; for any other country nothing happens after the reset.
	 */
	public void detectPrinter() {
		// If the printer is already connected, disconnect before re-detecting
		if (printer.isPrinterConnected()) {
			printer.disconnectPrinter();
		}
		// Clear cached printer instances from the factory
		printerFactory.resetPrinterCache();
		// Select Printer type from user
		if (AppSettings.getCountry() == Country.SERBIA) {
			// USB printer
			chooseUSBPrinter();
		} else if (AppSettings.getCountry() == Country.KOSOVO) {
			// Bluetooth printer
			chooseBTPrinter();
		}
	}

	/**
	 * Choose the connected printer
	 */
	private void chooseUSBPrinter() {
		// The model id is set to 0 before the types are listed; it is overwritten in
		// USBPrinterSelected once the user picks a model.
		AppSettings.setFiscalPrinterModelId(0, true);
		// Let user choose which USB printer to connect to
		ArrayList<FiscalizationPrinterType> types = printerFactory.getAvailablePrinterTypes();
		// With exactly one available type there is nothing to choose, so detection starts at once;
		// otherwise the fragment shows the list and calls back into USBPrinterSelected.
		if (types.size() == 1) {
			detectUSBPrinter();
		} else
			listener.showUSBPrinterSelection(types);
	}

	/**
	 * Starts detection and setup of the USB printer
	 */
	public void USBPrinterSelected(int position) {
		// Get the fiscalizationPrinterModel for the index and store it in the
		// Config
		ArrayList<FiscalizationPrinterType> types = printerFactory.getAvailablePrinterTypes();
		// `position` indexes a freshly fetched list, so it matches the user's choice only while
		// the factory returns types in the same order as the list shown by
		// showUSBPrinterSelection.
		AppSettings.setFiscalPrinterModelId(types.get(position).id, true);
		detectUSBPrinter();
	}

	private void detectUSBPrinter() {
		// Re-fetched because the model id has just changed; the older instance would still belong
		// to the previous model.
		printer = printerFactory.getFiscalizationPrinterInstance();
		try {
			boolean printerConnected = printer.connectPrinter();
			listener.updateDetectPrinter(printerConnected);
		} catch (FiscalizationPrinterException e) {
			// A connection failure is shown as a toast and also reported as "not connected", so
			// the screen never keeps an earlier "connected" state.
			ViewUtil.toastError(e.getLocalizedMessage());
			listener.updateDetectPrinter(false);
		}
	}

	/**
	 * Restores the connection state and the last test result when the view is rebuilt; null means
	 * no error text.
	 */
	public void setupView() {
		// Enable or disable UI elements that require an initialized printer
		listener.updateDetectPrinter(printer.isPrinterConnected());
		listener.updatePrintTestResult(printer.getPrintTestResult(), null);
	}

	public void printTest() {
		// Start print test progress dialogue
		listener.progressDialog(true, getString(R.string.toast_test_print));
		// Execute test
		PrintTest myTask = new PrintTest(printer);
		// The test print runs off the main thread, and onPrintTestEvent closes the dialog when the
		// PrintTest result arrives.
		new Thread(myTask).start();
	}

	public void onDestroy() {
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPrintTestEvent(PrintTest result) {

		// Close the progress dialog
		listener.progressDialog(false, null);
		// Success wins; a failure without an exception shows a plain failed result. Exception
		// types other than the two checked here leave the result label untouched.
		if (result.success) {
			listener.updatePrintTestResult(true, null);
		} else if (result.exception == null) {
			listener.updatePrintTestResult(false, null);
		} else
			// Throws an exception
			if (result.exception instanceof PrinterException) {
			listener.updatePrintTestResult(false, getString(R.string.label_error_test_print));
		} else if (result.exception instanceof UsbException) {
			// Could not connect to the printer
			listener.updatePrintTestResult(false, getString(R.string.label_error_test_print_usb));
		}
	}

	/**
	 * Result of cancelStartedInvoice; it follows the same success, no-exception and exception
	 * order as onPrintTestEvent, but reports through toasts.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPrintCancelInvoiceEvent(PrintErrorRescue result) {

		// Close the progress dialog
		listener.progressDialog(false, null);
		if (result.success) {
			ViewUtil.toast("Invoice successfully canceled");
		} else if (result.exception == null) {
			ViewUtil.toast("Error cancelling invoice");
		} else
			// Throws an exception
			if (result.exception instanceof PrinterException) {
			ViewUtil.toast("Print error cancelling invoice: " + result.exception.getLocalizedMessage());
		} else if (result.exception instanceof UsbException) {
			// Could not connect to the printer
			ViewUtil.toast("USB error cancelling invoice: " + result.exception.getLocalizedMessage());
		}
	}

	private String getString(int id) {
		// Uses the application context, so strings resolve even when the fragment is detached.
		return (PantheonRAApplication.getContext().getString(id));
	}

	public void uploadProducts() {
		// Uploads, like the tax and logo uploads, start only against a connected printer;
		// otherwise only an error toast is shown.
		if (printer.isPrinterConnected()) {
			listener.progressDialog(true, getString(R.string.label_uploading_products));
			UploadProducts myTask = new UploadProducts(printer);
			new Thread(myTask).start();
		} else {
			ViewUtil.toastError(R.string.label_printer_not_connected);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUploadProductsEvent(UploadProducts result) {

		// One handler serves both progress and completion. An event with a message and no success
		// is an interim update, so the dialog stays open and only its text changes. The dialog
		// closes on success or when the message is null.
		if (result.success || result.message == null) {
			listener.progressDialog(false, null);
		}

		if (result.success) {
			ViewUtil.toast(R.string.toast_rs_upload_products_success);
		} else if (result.exception == null && result.message != null) {
			listener.updateProgress(result.message);
		} else if (result.exception == null) {
			// Unknown exception
			ViewUtil.toastError(R.string.toast_unknown_error);
		} else if (result.exception instanceof PrinterException) {
			// Printer error
			ViewUtil.toastError(R.string.toast_rs_upload_product_error, new Object[]{result.exception.getMessage()});
		} else if (result.exception instanceof UsbException) {
			// USB Error
			ViewUtil.toastError(R.string.toast_rs_usb_error, new Object[]{result.exception.getMessage()});
		} else if (result.exception instanceof PantheonError) {
			// Internal error
			ViewUtil.toastError(R.string.toast_rs_internal_error, new Object[]{result.exception.getMessage()});
		}
	}

	/**
	 * Same flow as uploadProducts, with its own progress label and result event.
	 */
	public void uploadTaxes() {
		if (printer.isPrinterConnected()) {
			listener.progressDialog(true, getString(R.string.label_uploading_taxes));
			UploadTaxes myTask = new UploadTaxes(printer);
			new Thread(myTask).start();
		} else {
			ViewUtil.toastError(R.string.label_printer_not_connected);
		}
	}

	/**
	 * Follows onUploadProductsEvent branch for branch.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUploadTaxesEvent(UploadTaxes result) {

		if (result.success || result.message == null) {
			listener.progressDialog(false, null);
		}

		if (result.success) {
			ViewUtil.toast(R.string.toast_rs_upload_taxes_success);
		} else if (result.exception == null && result.message != null) {
			listener.updateProgress(result.message);
		} else if (result.exception == null) {
			// Unknown exception
			ViewUtil.toastError(R.string.toast_unknown_error);
		} else if (result.exception instanceof PrinterException) {
			// Printer error
			ViewUtil.toastError(R.string.toast_rs_upload_product_error, new Object[]{result.exception.getMessage()});
		} else if (result.exception instanceof UsbException) {
			// USB Error
			ViewUtil.toastError(R.string.toast_rs_usb_error, new Object[]{result.exception.getMessage()});
		} else if (result.exception instanceof PantheonError) {
			// Internal error
			ViewUtil.toastError(R.string.toast_rs_internal_error, new Object[]{result.exception.getMessage()});
		}
	}

	/**
	 * Uploads the logo bitmap to the printer
	 *
	 * @throws FiscalizationPrinterException
	 */
	public void uploadLogo() throws FiscalizationPrinterException {
		// The transfer itself runs in UploadLogo on a worker thread, and its results arrive in
		// onUploadLogoEvent.
		if (printer.isPrinterConnected()) {
			listener.progressDialog(true, getString(R.string.label_uploading_logo));
			UploadLogo myTask = new UploadLogo(printer);
			new Thread(myTask).start();
		} else {
			ViewUtil.toastError(R.string.label_printer_not_connected);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUploadLogoEvent(UploadLogo result) {

		// The dialog logic matches the product and tax handlers; only the success and
		// printer-error strings differ.
		if (result.success || result.message == null) {
			listener.progressDialog(false, null);
		}

		if (result.success) {
			ViewUtil.toast(R.string.toast_rs_upload_logo_success);
		} else if (result.exception == null && result.message != null) {
			listener.updateProgress(result.message);
		} else if (result.exception == null) {
			// Unknown exception
			ViewUtil.toastError(R.string.toast_unknown_error);
		} else if (result.exception instanceof PrinterException) {
			// Printer error
			ViewUtil.toastError(R.string.toast_rs_upload_logo_error, new Object[]{result.exception.getMessage()});
		} else if (result.exception instanceof UsbException) {
			// USB Error
			ViewUtil.toastError(R.string.toast_rs_usb_error, new Object[]{result.exception.getMessage()});
		} else if (result.exception instanceof PantheonError) {
			// Internal error
			ViewUtil.toastError(R.string.toast_rs_internal_error, new Object[]{result.exception.getMessage()});
		}
	}

	void dailyReport() {
		// Runs with no progress dialog, and no handler in this controller reacts to its
		// completion.
		DailyReport dailyReport = new DailyReport(printer);
		new Thread(dailyReport).start();
	}

	void cancelStartedInvoice() {
		// The dialog is closed by onPrintCancelInvoiceEvent when the PrintErrorRescue result is
		// posted.
		listener.progressDialog(true, "Cancelling invoice");
		PrintErrorRescue cancelInvoiceTask = new PrintErrorRescue(printer);
		new Thread(cancelInvoiceTask).start();
	}

	void chooseBTPrinter() {
		// The device list opens only once Bluetooth exists and is enabled; otherwise
		// checkBluetooth has already informed the user.
		if (checkBluetooth()) {
			listener.showBluetoothDeviceList();
		}
	}

	private boolean checkBluetooth() {
		// Bluetooth set-up
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth, so detection is reported as
		// failed.
		if (btAdapter == null) {
			Log.debug("Printer", "Bluetooth not supported");
			ViewUtil.toastError(R.string.error_bt_not_supported);
			listener.updateDetectPrinter(false);
			return false;
		} else {
			if (!btAdapter.isEnabled()) {
				Log.debug("Printer", "Trying to enable Bluetooth");
				// Asks the fragment to request enabling Bluetooth and returns false, so detection
				// does not continue from this call.
				listener.showEnableBluetooth();
				return false;
			} else {
				return true;
			}
		}
	}

	void connectBTPrinter(Intent data) {
		// `data` is the result Intent from DeviceListActivity; its extras must contain the chosen
		// device address.
		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		printer.disconnectPrinter();
		// From API 31 on, the runtime BLUETOOTH_CONNECT permission is needed before connecting.
		// Without it the permission is requested and the screen is left, so the user must start
		// detection again after granting it.
		if (Build.VERSION.SDK_INT > 30) {
			if(PermissionUtil.hasBluetoothConnectPermission()) {
				listener.showProgressDialog(true);
				// DetectBTPrinter probes the address on a worker thread; its outcome arrives as
				// PrinterDeviceConnected in printerConnectResult.
				new Thread(new DetectBTPrinter(address)).start();
			} else {
				PermissionUtil.requestBluetoothConnectPermission(listener.getActivity());
				listener.getActivity().onBackPressed();
			}
		} else {
			listener.showProgressDialog(true);
			new Thread(new DetectBTPrinter(address)).start();
		}
	}

	/**
	 * Posted from the reconnect thread in printerConnectResult so that btComplete can update the
	 * UI on the main thread.
	 */
	public static class BTConnectionComplete {
		boolean success;


		public BTConnectionComplete(boolean success) {
			this.success = success;
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void printerConnectResult(PrinterDeviceConnected result) {
		// The address is saved even when the probe failed.
		AppSettings.setPrinterAddress(result.address, true);
		final BluetoothDriver driver = result.bluetoothDriver;
		printer.disconnectPrinter();

		// The detection driver's connection is closed first, and the 500 ms pause lets the
		// Bluetooth link settle before the fiscal printer opens its own connection. Both steps
		// block, so they run on a new thread.
		if (result.connected) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					driver.closeConnection();
					SystemClock.sleep(
							500);
					try {
						// Both outcomes post a BTConnectionComplete, so btComplete always closes
						// the progress dialog.
						EventBus.getDefault().post(new BTConnectionComplete(printer.connectPrinter()));
					} catch (FiscalizationPrinterException e) {
						EventBus.getDefault().post(new BTConnectionComplete(false));
					}
				}
			}).start();
		} else {
			listener.showProgressDialog(false);
			ViewUtil.toastError("Error connecting to printer");
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void btComplete(BTConnectionComplete result) {
		// Both branches end in updateDetectPrinter(result.success).
		listener.showProgressDialog(false);
		if (result.success) {
			listener.updateDetectPrinter(true);
		} else {
			listener.updateDetectPrinter(result.success);
		}
	}

	public void selectPicture() {
		// Stays null when no logo is stored or its Picture record is missing, so the chooser opens
		// without a preselected image.
		Uri selectedImagePath = null;
		// Get selected path
		if (AppSettings.getPrinterBillLogoPictureUid() != null) {
			Picture selectedImage = new Picture().get(AppSettings.getPrinterBillLogoPictureUid());
			if(selectedImage != null) {
				// Stored picture paths are relative to FileUtil.getPicturesDir().
				File imgFile = new File(FileUtil.getPicturesDir(), selectedImage.path);
				selectedImagePath = Uri.fromFile(imgFile);
			}
		}
		// Start picture selection activity
		listener.startPictureChooserActivity(selectedImagePath);
	}

	public void clearLogo() {
		// Delete the stored logo picture and clear it from the config
		String oldPictureUid = AppSettings.getPrinterBillLogoPictureUid();
		if (oldPictureUid != null) {
			Picture oldPicture = new Picture().get(oldPictureUid);
			if (oldPicture != null) {
				FileUtil.deleteBitmap(oldPicture.path);
				oldPicture.deleteAndCommit();
			}
			// The setting is cleared even when the Picture record is gone, so a uid that no longer
			// resolves is removed too.
			AppSettings.setPrinterBillLogoPictureUid(null, true);
		}
		// The logo preview is reset in every case, including when no logo was stored.
		listener.setLogo((Bitmap) null);
	}

}
