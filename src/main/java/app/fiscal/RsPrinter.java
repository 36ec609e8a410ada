package app.fiscal;

import eu.ralsaren.pantheonra.enums.RSTaxType;
import app.model.MeasureUnit;
import app.model.Product;
import app.model.RsItemData;
import app.model.TaxEntity;
import error.AppException;
import app.money.Money;
import device.FiscalDevice;
import item.DeviceItem;
import item.DeviceResponse;
import item.DeviceTaxGroup;
import item.DeviceUnit;
import protocol.ProtocolException;
import transport.UsbTransportException;

import android.graphics.Bitmap;
import android.os.SystemClock;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fiscal printer driven through the FiscalDevice singleton over a USB transport.
 */
public class RsPrinter implements FiscalPrinter {
	
	private FiscalDevice device;
	private boolean useTaxGroups;
	/**
	 * Only ever assigned false in this class, so isFiscalized always returns false.
	 */
	private static volatile boolean fiscalized;
	
	public RsPrinter(boolean useTaxGroups) {
		this.useTaxGroups = useTaxGroups;
		initDevice();
	}

	/**
	 * Builds the item with the tax-inclusive price and a name cut to 32 characters. Tax group and
	 * unit are mapped from the app's enums. Unmatched values leave DeviceItem's initial fields.
	 */
	private DeviceItem buildProduct(Product product) throws PrinterException {
		RsItemData itemData = RsItemData.findByProductId(product.rowId);

		DeviceItem deviceItem = new DeviceItem();
		deviceItem.price = product.priceWithTax;
		deviceItem.plu = itemData.plu;
		if (product.productName.length() > 32) {
			deviceItem.name = product.productName.substring(0, 32);
		} else {
			deviceItem.name = product.productName;
		}
		try {
			RSTaxType taxType = getTaxGroup(product);
			switch (taxType) {
			case ZZ:
				deviceItem.taxGroup = DeviceTaxGroup.Z;
				break;
			case DZ:
				deviceItem.taxGroup = DeviceTaxGroup.DZ;
				break;
			case A:
				deviceItem.taxGroup = DeviceTaxGroup.A;
				break;
			case G:
				deviceItem.taxGroup = DeviceTaxGroup.G;
				break;
			case D:
				deviceItem.taxGroup = DeviceTaxGroup.D;
				break;
			case E:
				deviceItem.taxGroup = DeviceTaxGroup.E;
				break;
			case I:
				deviceItem.taxGroup = DeviceTaxGroup.I;
				break;
			case J:
				deviceItem.taxGroup = DeviceTaxGroup.J;
				break;
			case K:
				deviceItem.taxGroup = DeviceTaxGroup.K;
				break;
			default:
			}
			// A null unit makes the switch throw NullPointerException. The catch below turns that
			// into a PrinterException.
			eu.ralsaren.pantheonra.enums.MeasureUnit unit = getMeasureUnit(product);
			switch(unit) {
				case KOM:
					deviceItem.unit = DeviceUnit.KOM;
					break;
				case L:
					deviceItem.unit = DeviceUnit.L;
					break;
				case KG:
					deviceItem.unit = DeviceUnit.KG;
					break;
				case M:
					deviceItem.unit = DeviceUnit.M;
					break;
				case M2:
					deviceItem.unit = DeviceUnit.M2;
					break;
				case M3:
					deviceItem.unit = DeviceUnit.M3;
					break;
				case H:
					deviceItem.unit = DeviceUnit.H;
					break;
				default:
						
			}
			return deviceItem;
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception creating product " + product.productName, e);
			throw new PrinterException("Exception creating product "
					+ product.productName, e);
		}


	}
	private eu.ralsaren.pantheonra.enums.MeasureUnit getMeasureUnit(Product p) {
		// The result is dereferenced directly, so a missing measure unit fails the build.
		MeasureUnit measureUnit = MeasureUnit.findById(p.measureId);
		return measureUnit.unit;
	}
	/**
	 * Re-fetches the device instance and clears the fiscalized flag on every call.
	 */
	private FiscalDevice initDevice() {
		fiscalized = false;
		device = FiscalDevice
				.getInstance(PantheonRAApplication.getContext());
		return device;
	}

	private RSTaxType getTaxGroup(Product product) throws AppException {
		List<TaxEntity> taxes = TaxEntity.findByTaxGroup(product.taxGroupId);
		if (taxes.size()>1) {
			throw new AppException("Multiple taxes on items not allowed");
		} else if (taxes.size()==0) {
			throw new AppException("Items must have tax");
		}
		return taxes.get(0).rsTaxType();
	}

	@Override
	public String getModelName() {
		// not supported on this printer
		return null;
	}

	@Override
	public boolean isReady() {
		return initDevice().isAvailable();
	}

	@Override
	public void printReceipt(Product product) throws PrinterException {
		try {
			DeviceItem deviceItem = buildProduct(product);
			// Adds 250 ms per uploaded item. A 20-item receipt waits 5 seconds in total.
			SystemClock.sleep(250);
			// getCode is called on both taxGroup and unit. If either was left null, this throws
			// and the upload is reported as failed.
			Log.debug("RSFiscalizationPrinter",
					"Uploading name:" + deviceItem.name + " plu:" + deviceItem.plu
							+ " tax group:" + deviceItem.taxGroup + " = " + deviceItem.taxGroup.getCode()
							+ " measure unit:" + deviceItem.unit.getCode() 
							+ " price:" + deviceItem.price.toPlainString());
			device.uploadItem(deviceItem);
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception uploading product " + product.productName
							+ " to RS printer", e);
			throw new PrinterException("Exception uploading product "
					+ product.productName + " to printer", e);
		}
	}

	@Override
	public void endReceipt() throws PrinterException {
		try {
			device.printTest();
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception printing test print from RS printer", e);
			throw new PrinterException("Error printing test print", e);
		}
	}

	@Override
	public List<String> getDailyReport() {
		// Always empty for this device.
		return new ArrayList<String>();
	}

	@Override
	public void printXReport() throws PrinterException {
		try {
			device.printCurrentStateReport();
		} catch (Exception e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Exception printing current state report", e);
			throw new PrinterException("Error printing current state report", e);
		}
	}

	@Override
	public void cancelReceipt() throws PrinterException {
		try {
			// This PrinterException is caught by the generic catch below and rewrapped. Its text
			// is appended directly after "Error deleting products", with no separator.
			DeviceResponse result = device.deleteItems();
			if (!result.errors.isEmpty())
				throw new PrinterException(result.errors.toString());
		} catch (Exception e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Exception deleting products from RS printer", e);
			throw new PrinterException("Error deleting products"+e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Intentionally empty. isDayOpen's retry therefore relies only on initDevice fetching the
	 * instance again.
	 */
	@Override
	public void reset() {
	}

	@Override
	public FiscalItem getTaxRate(int plu) throws PrinterException {
		try {
			// Waits 500 ms before every PLU read.
			SystemClock.sleep(500);
			DeviceItem deviceItem = device.readItem(plu);
			FiscalItem item = new FiscalItem();
			// An unknown PLU yields null rather than an exception.
			if (deviceItem == null) {
				return null;
			}

			item.name = deviceItem.name;
			item.type = new Money(deviceItem.price);
			item.code = deviceItem.plu;
			item.description = deviceItem.taxGroup.name();

			return item;
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception getting product data for PLU: "
							+ String.valueOf(plu)
							+ " from RS printer", e);
			throw new PrinterException(
					"Error getting product data for PLU: " + String.valueOf(plu)
							+ " from printer", e);
		}

	}

	@Override
	public void printLogo(Bitmap bitmap) throws PrinterException {
		try {
			device.setLogo(bitmap);
		} catch (Exception e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Exception setting logo on RS printer", e);
			throw new PrinterException("Error setting logo", e);
		}
	}

	@Override
	public void printReportByDate(Date from, Date to) throws PrinterException {
		try {
			device.printPeriodicReport(from,to);
		} catch (Exception e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Exception printing periodical report", e);
			throw new PrinterException("Error printing periodical report", e);
		}
	}

	@Override
	public boolean isDayOpen() throws PrinterException {
		try {
			// One retry only. A second UsbTransportException becomes a PrinterException.
			return initDevice().connect();
		} catch (UsbTransportException e) {
			// retry once with a fresh connection
			reset();
			try {
				return initDevice().connect();
			} catch (UsbTransportException retryError) {
				Log.errorWithThrowable("RSFiscalizationPrinter",
						"RS Printer USB exception connecting", e);
				throw new PrinterException("Error connecting to printer", e);
			}
		} 
	}

	@Override
	public void openDay() throws PrinterException {
		try {
			DeviceResponse result = device.printDailyReport();
			// Decoded with the platform default charset and only logged.
			if (result.rawResponse != null) {
				Log.debug(
						"RSFiscalizationPrinter",
						"printer response: " + new String(result.rawResponse, Charset.defaultCharset()));
			}
		} catch (ProtocolException e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Printer exception printing RS daily report", e);
			throw new PrinterException("Error printing daily report", e);
		} catch (UsbTransportException e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"USB exception printing RS daily report", e);
			throw new PrinterException("Error printing daily report", e);
		} 
	}

	/**
	 * No-op, so the fiscalized flag is never set for this device.
	 */
	@Override
	public void closeDay() {
	}

	@Override
	public boolean isFiscalized() {
		return fiscalized;
	}

	@Override
	public void printLine(String line1, String line2) {
		// not available
	}

	/**
	 * Here the amounts are uploaded to the device as tax rates. The other printers ignore this
	 * call.
	 */
	@Override
	public void addPayment(BigDecimal... rates) throws PrinterException {
		try {
			device.uploadTaxRates(rates);
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception uploading taxes", e);
			throw new PrinterException("Exception uploading taxes", e);
		}
	}

	@Override
	public void disconnect() {
		// Generates missing PLUs only. The device is not closed.
		PluGenerator generator = new PluGenerator();
		generator.generateMissingPlus();
		
	}

}
