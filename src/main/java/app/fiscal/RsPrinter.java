/*
 * Adapts the HCP Printer singleton to FiscalPrinter. It builds HcpArticle records from products,
 * reads them back by PLU, and forwards report, logo and VAT-rate calls. The device field is
 * fetched at construction and again by initDevice on each isReady and isDayOpen call. initDevice
 * also clears the static fiscalized flag each time, so isFiscalized reports false after any of
 * those calls. Device errors are logged under RSFiscalizationPrinter and rethrown as
 * PrinterException with the cause. reset, closeDay and printLine do nothing, and getDailyReport
 * returns an empty list.
 */
package app.fiscal;

import eu.ralsaren.pantheonra.enums.RSTaxType;
import app.model.MeasureUnit;
import app.model.Product;
import app.model.RsItemData;
import app.model.TaxEntity;
import error.AppException;
import app.money.Money;
import eu.ralsaren.hcpprinterp2ds.model.HcpArticle;
import eu.ralsaren.hcpprinterp2ds.model.HcpResponse;
import eu.ralsaren.hcpprinterp2ds.model.Measure;
import eu.ralsaren.hcpprinterp2ds.model.TaxGroup;
import eu.ralsaren.hcpprinterp2ds.printer.Printer;
import eu.ralsaren.hcpprinterp2ds.usb.UsbException;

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
 * Fiscal printer driven through the HCP Printer singleton over a USB transport.
 */
public class RsPrinter implements FiscalPrinter {
	
	private Printer device;
	private boolean useTaxGroups;
	/**
	 * Static and volatile, so all instances share it; the only assignment in this class is the
	 * false written by initDevice.
	 */
	private static volatile boolean fiscalized;
	
	public RsPrinter(boolean useTaxGroups) {
		this.useTaxGroups = useTaxGroups;
		initDevice();
	}

	/**
	 * Builds the item with the tax-inclusive price and a name cut to 32 characters. Tax group and
	 * unit are mapped from the app's enums. Unmatched values leave HcpArticle's initial fields.
	 */
	private HcpArticle buildProduct(Product product) throws PrinterException {
		RsItemData itemData = RsItemData.findByProductId(product.rowId);

		HcpArticle deviceItem = new HcpArticle();
		// Uses the tax-inclusive priceWithTax, unlike the product.price used for Galeb uploads.
		deviceItem.price = product.priceWithTax;
		deviceItem.plu = itemData.plu;
		if (product.productName.length() > 32) {
			deviceItem.name = product.productName.substring(0, 32);
		} else {
			deviceItem.name = product.productName;
		}
		try {
			RSTaxType taxType = getTaxGroup(product);
			// ZZ maps to Z; any type outside the listed cases leaves taxCode at HcpArticle's
			// initial value.
			switch (taxType) {
			case ZZ:
				deviceItem.taxCode = TaxGroup.Z;
				break;
			case DZ:
				deviceItem.taxCode = TaxGroup.DZ;
				break;
			case A:
				deviceItem.taxCode = TaxGroup.A;
				break;
			case G:
				deviceItem.taxCode = TaxGroup.G;
				break;
			case D:
				deviceItem.taxCode = TaxGroup.D;
				break;
			case E:
				deviceItem.taxCode = TaxGroup.E;
				break;
			case I:
				deviceItem.taxCode = TaxGroup.I;
				break;
			case J:
				deviceItem.taxCode = TaxGroup.J;
				break;
			case K:
				deviceItem.taxCode = TaxGroup.K;
				break;
			default:
			}
			// A null unit makes this enum switch throw NullPointerException, which the catch below
			// turns into PrinterException.
			eu.ralsaren.pantheonra.enums.MeasureUnit unit = getMeasureUnit(product);
			switch(unit) {
				case KOM:
					deviceItem.measureUnit = Measure.KOM;
					break;
				case L:
					deviceItem.measureUnit = Measure.L;
					break;
				case KG:
					deviceItem.measureUnit = Measure.KG;
					break;
				case M:
					deviceItem.measureUnit = Measure.M;
					break;
				case M2:
					deviceItem.measureUnit = Measure.M2;
					break;
				case M3:
					deviceItem.measureUnit = Measure.M3;
					break;
				case H:
					deviceItem.measureUnit = Measure.H;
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
	/**
	 * Looks up the unit by measureId. If findById returns null, the field read throws, and
	 * buildProduct reports that as PrinterException.
	 */
	private eu.ralsaren.pantheonra.enums.MeasureUnit getMeasureUnit(Product p) {
		MeasureUnit measureUnit = MeasureUnit.findById(p.measureId);
		return measureUnit.unit;
	}
	private Printer initDevice() {
		// Because the flag is cleared here, every constructor, isReady and isDayOpen call resets
		// the shared value for all instances.
		fiscalized = false;
		device = Printer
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
		// Refetches the singleton before asking, so this also clears fiscalized.
		return initDevice().isPrinterConnected();
	}

	@Override
	public void printReceipt(Product product) throws PrinterException {
		try {
			HcpArticle deviceItem = buildProduct(product);
			// Blocks the calling thread for 250 ms between building the article and sending it;
			// SystemClock.sleep ignores interrupts.
			SystemClock.sleep(250);
			// The debug line calls getCode on taxCode and measureUnit. If either was left null, it
			// throws here, and the upload is reported as failed before articleProgramming runs.
			Log.debug("RSFiscalizationPrinter",
					"Uploading name:" + deviceItem.name + " plu:" + deviceItem.plu
							+ " tax group:" + deviceItem.taxCode + " = " + deviceItem.taxCode.getCode()
							+ " measure unit:" + deviceItem.measureUnit.getCode() 
							+ " price:" + deviceItem.price.toPlainString());
			device.articleProgramming(deviceItem);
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
			device.cancelStartedInvoice();
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception printing test print from RS printer", e);
			throw new PrinterException("Error printing test print", e);
		}
	}

	@Override
	public List<String> getDailyReport() {
		return new ArrayList<String>();
	}

	@Override
	public void printXReport() throws PrinterException {
		try {
			device.currentStateReport();
		} catch (Exception e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Exception printing current state report", e);
			throw new PrinterException("Error printing current state report", e);
		}
	}

	@Override
	public void cancelReceipt() throws PrinterException {
		try {
			// A non-empty statusList counts as failure. The PrinterException thrown inside the try
			// is caught by the generic catch, logged and wrapped again, and its message is
			// appended to Error deleting products with no separator.
			HcpResponse result = device.deleteAllAlrticles();
			if (!result.statusList.isEmpty())
				throw new PrinterException(result.statusList.toString());
		} catch (Exception e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Exception deleting products from RS printer", e);
			throw new PrinterException("Error deleting products"+e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Empty, so the retry in isDayOpen differs from the first attempt only by calling initDevice
	 * again.
	 */
	@Override
	public void reset() {
	}

	@Override
	public FiscalItem getTaxRate(int plu) throws PrinterException {
		try {
			// Waits 500 ms before reading. A null article means nothing is stored under this PLU
			// and returns null; otherwise the price goes into type as Money and the tax group's
			// enum name into description.
			SystemClock.sleep(500);
			HcpArticle deviceItem = device.fastPluReading(plu);
			FiscalItem item = new FiscalItem();
			if (deviceItem == null) {
				return null;
			}

			item.name = deviceItem.name;
			item.type = new Money(deviceItem.price);
			item.code = deviceItem.plu;
			item.description = deviceItem.taxCode.name();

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
			device.periodicalReport(from,to);
		} catch (Exception e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Exception printing periodical report", e);
			throw new PrinterException("Error printing periodical report", e);
		}
	}

	@Override
	public boolean isDayOpen() throws PrinterException {
		try {
			// One retry only. A second UsbException becomes a PrinterException.
			return initDevice().connectToPrinter();
		} catch (UsbException e) {
			// retry once with a fresh connection
			reset();
			try {
				return initDevice().connectToPrinter();
			} catch (UsbException retryError) {
				Log.errorWithThrowable("RSFiscalizationPrinter",
						"RS Printer USB exception connecting", retryError);
				throw new PrinterException("Error connecting to printer", retryError);
			}
		} 
	}

	@Override
	public void openDay() throws PrinterException {
		try {
			HcpResponse result = device.dailyReport();
			// The raw bytes are decoded with the platform default charset only for the debug log;
			// nothing in the response is checked.
			if (result.rawResponse != null) {
				Log.debug(
						"RSFiscalizationPrinter",
						"printer response: " + new String(result.rawResponse, Charset.defaultCharset()));
			}
		} catch (eu.ralsaren.hcpprinterp2ds.PrinterException e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Printer exception printing RS daily report", e);
			throw new PrinterException("Error printing daily report", e);
		} catch (UsbException e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"USB exception printing RS daily report", e);
			throw new PrinterException("Error printing daily report", e);
		} 
	}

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

	@Override
	public void addPayment(BigDecimal... rates) throws PrinterException {
		try {
			// The arguments are forwarded as VAT rates to vatProgramming, not recorded as payment
			// amounts.
			device.vatProgramming(rates);
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception uploading taxes", e);
			throw new PrinterException("Exception uploading taxes", e);
		}
	}

	@Override
	public void disconnect() {
		// Leaves the device alone and only runs PluGenerator.generateMissingPlus.
		PluGenerator generator = new PluGenerator();
		generator.generateMissingPlus();
		
	}

}
