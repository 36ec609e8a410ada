/*
 * Adapts the Galeb Printer singleton to FiscalPrinter. Products become GalebProduct records
 * uploaded by PLU, and device replies become FiscalItem objects or status-flag names. The customer
 * display gets two lines of at most 20 characters. The printer field is filled at construction and
 * refetched by initPrinter whenever isReady or isDayOpen runs; every other call uses the instance
 * fetched last. Device failures are logged under RSFiscalizationPrinter and rethrown as
 * PrinterException with the cause, and isDayOpen retries its connection once after reset.
 */
package app.fiscal;

import eu.ralsaren.pantheonra.enums.RSTaxType;
import error.AppException;
import eu.ralsaren.galebprinter.usb.UsbException;
import app.model.Product;
import app.model.RsItemData;
import app.model.TaxEntity;
import app.money.Money;
import eu.ralsaren.galebprinter.model.GalebProduct;
import eu.ralsaren.galebprinter.model.GalebProductResponse;
import eu.ralsaren.galebprinter.model.GalebResponse;
import eu.ralsaren.galebprinter.model.TaxGroup;
import eu.ralsaren.galebprinter.printer.Printer;
import eu.ralsaren.galebprinter.printer.PrinterStatus;

import android.graphics.Bitmap;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Fiscal printer driven through the Galeb Printer singleton. Connection problems surface as
 * UsbException.
 */
public class RsLegacyPrinter implements FiscalPrinter {
	
	private Printer printer;
	private boolean useTaxGroups;
	/**
	 * Static and shared by all instances. Set by closeDay and kept across isReady or isDayOpen
	 * calls.
	 */
	private static volatile boolean fiscalized;
	
	public RsLegacyPrinter(boolean useTaxGroups) {
		this.useTaxGroups = useTaxGroups;
		initPrinter();
	}

	/**
	 * Re-fetches the device instance on every call.
	 */
	private Printer initPrinter() {
		printer = Printer
				.getInstance(PantheonRAApplication.getContext());
		return printer;
	}

	/**
	 * Exactly one TaxEntity must belong to the product's tax group. Zero or several raise
	 * AppException, which printReceipt catches and rethrows as PrinterException.
	 */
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
		// Re-initialises before asking.
		return initPrinter().isPrinterConnected();
	}

	@Override
	public void printReceipt(Product product) throws PrinterException {
		// The PLU comes from RsItemData, and the uploaded price is product.price, not
		// priceWithTax.
		RsItemData itemData = RsItemData.findByProductId(product.rowId);

		GalebProduct record = new GalebProduct();
		record.price = product.price;
		record.plu = itemData.plu;
		// Names longer than 30 characters keep their first 30; a name of exactly 30 is sent whole.
		if (product.productName.length() > 30) {
			record.name = product.productName.substring(0, 30);
		} else {
			record.name = product.productName;
		}
		try {
			RSTaxType taxType = getTaxGroup(product);
			// ZZ maps to Z. An unmatched type leaves taxGroup at GalebProduct's initial value. If
			// that is null, the debug log below throws and the upload is reported as failed.
			switch (taxType) {
			case ZZ:
				record.taxGroup = TaxGroup.Z;
				break;
			case DZ:
				record.taxGroup = TaxGroup.DZ;
				break;
			case A:
				record.taxGroup = TaxGroup.A;
				break;
			case G:
				record.taxGroup = TaxGroup.G;
				break;
			case D:
				record.taxGroup = TaxGroup.D;
				break;
			case E:
				record.taxGroup = TaxGroup.E;
				break;
			case I:
				record.taxGroup = TaxGroup.I;
				break;
			case J:
				record.taxGroup = TaxGroup.J;
				break;
			case K:
				record.taxGroup = TaxGroup.K;
				break;
			default:
			}

			Log.debug(
					"RSFiscalizationPrinter",
					"Uploading name:" + record.name + " plu:"
							+ record.plu + " tax group:" + record.taxGroup.name()
							+ " price:" + record.price.toPlainString());
			// The upload result is not inspected, so only a thrown exception counts as failure.
			printer.uploadProduct(record);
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
			// Cancels any invoice already started on the device. A failure is reported with the
			// test-print message that several methods here share.
			printer.cancelStartedInvoice();
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception printing test print from RS printer", e);
			throw new PrinterException("Error printing test print", e);
		}
	}

	@Override
	public List<String> getDailyReport() throws PrinterException {

		try {
			// Each flag in the status set becomes its enum name. HashSet iteration order is
			// unspecified, so the list order can differ between calls.
			HashSet<PrinterStatus> flags = printer.getStatus().statusList;
			List<String> names = new ArrayList<String>();
			for (PrinterStatus flag : flags) {
				names.add(flag.name());
			}
			return names;
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception printing test print from RS printer", e);
			throw new PrinterException("Error printing test print", e);
		}
	}

	@Override
	public void printXReport() {
		// not available
	}

	@Override
	public void cancelReceipt() throws PrinterException {
		try {
			// Removes every stored product from the device; the response is not checked.
			printer.deleteAllProducts();
		} catch (Exception e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Exception deleting products from RS printer", e);
			throw new PrinterException("Error deleting products", e);
		}
	}
	
	@Override
	public void reset() {
		// Calls onDestroy on the current instance. The field is not replaced until the next
		// initPrinter call, so methods other than isReady and isDayOpen keep using the same
		// object.
		printer.onDestroy();
	}

	@Override
	public FiscalItem getTaxRate(int plu) throws PrinterException {
		try {
			// A response with a null product means nothing is stored under this PLU and yields
			// null. The FiscalItem carries the price as Money in type and the tax group's enum
			// name in description.
			GalebProductResponse result = printer.downloadProduct(plu);
			FiscalItem item = new FiscalItem();
			GalebProduct record = result.product;
			if (record == null) {
				return null;
			}

			item.name = record.name;
			item.type = new Money(record.price);
			item.code = record.plu;
			item.description = record.taxGroup.name();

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
			printer.setLogo(bitmap);
		} catch (Exception e) {
			Log.errorWithThrowable("RSFiscalizationPrinter",
					"Exception setting logo on RS printer", e);
			throw new PrinterException("Error setting logo", e);
		}
	}

	@Override
	public void printReportByDate(Date from, Date to) {
		// not available
	}

	@Override
	public boolean isDayOpen() throws PrinterException {
		try {
			// Only UsbException triggers the retry: connect, on failure onDestroy through reset, a
			// fresh getInstance, then connect again.
			return initPrinter().connectToPrinter();
		} catch (UsbException e) {
			// retry once with a fresh connection
			reset();
			try {
				return initPrinter().connectToPrinter();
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
			// Status flags and the raw response are only logged, not checked, so the method fails
			// only when an exception is thrown.
			GalebResponse status = printer.dailyReport(true, null, null);
			for (PrinterStatus flag : status.statusList) {
				Log.debug("RSFiscalizationPrinter",
						"printer status: " + flag.name());
			}
			if (status.rawResponse != null) {
				Log.debug(
						"RSFiscalizationPrinter",
						"printer response: " + status.rawResponse);
			}
		} catch (eu.ralsaren.galebprinter.printer.PrinterException e) {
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
	public void closeDay() throws PrinterException {
		
		// Prints a fixed multi-line test text; fiscalized is set only after printTest returns
		// normally.
		StringBuilder builder = new StringBuilder();
		builder.append("RA POS (C) Sample Vendor Ltd.").append("\n")
		.append("1234567890 ABC abc").append("\n")
		.append("ŠĐČĆŽ šđčćž");
		try {
			printer.printTest(builder.toString());
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception printing test print from RS printer", e);
			throw new PrinterException("Error printing test print", e);
		}
		fiscalized = true;
	}

	@Override
	public boolean isFiscalized() {
		return fiscalized;
	}

	@Override
	public void printLine(String line1, String line2) throws PrinterException {
		// Each line is cut to 20 characters, so a 25-character line keeps its first 20. A null
		// line1 is passed through as null.
		if (line1 != null && line1.length() > 20) {
			line1 = line1.substring(0, 20);
		}

		if (line2 != null && line2.length() > 20) {
			line2 = line2.substring(0, 20);
		}
		// %16s pads on the left but never truncates. "12.50" gets 11 leading spaces, and a
		// 20-character line stays 20. A null line2 becomes 16 spaces.
		line2 = String.format("%16s", line2 == null ? "" : line2);
		try {
			printer.showOnDisplay(line1, line2);
		} catch (Exception e) {
			Log.errorWithThrowable(
					"RSFiscalizationPrinter",
					"Exception printing test print from RS printer", e);
			throw new PrinterException("Error printing test print", e);
		}
	}

	@Override
	public void addPayment(BigDecimal... amounts) {
		// not supported
	}

	@Override
	public void disconnect() {
		// Leaves the printer connection alone and only runs PluGenerator.generateMissingPlus.
		PluGenerator generator = new PluGenerator();
		generator.generateMissingPlus();
		
	}

}
