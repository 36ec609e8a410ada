/*
 * Drives a Bluetooth fiscal printer through the shared BluetoothConnector singleton. It turns app
 * products into MirivoProduct uploads and turns printer replies into FiscalItem objects or text
 * lines. Most device operations first call ensureConnected, which connects only when the connector
 * reports no link, and then checkVatNumber; closeDay calls only ensureConnected, and isDayOpen
 * sets the address and connects on its own. Failures are logged under TAG and rethrown as
 * PrinterException, while PrinterExceptions from the helpers pass through unchanged. The
 * fiscalized flag is static: a successful closeDay sets it and reset clears it.
 */
package app.fiscal;

import eu.ralsaren.pantheonra.enums.KOTaxType;
import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import app.model.Product;
import app.model.RsItemData;
import app.model.TaxEntity;
import app.money.Money;
import eu.ralsaren.posprinting.NoBluetoothException;
import com.mirivo.fiscalprinter.FiscalResponse;
import eu.ralsaren.datecsprinter.MirivoProduct;
import eu.ralsaren.datecsprinter.MirivoTaxGroup;

import android.graphics.Bitmap;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RksPrinter implements FiscalPrinter {

	/**
	 * Singleton connector shared with any other user of getInstance. Within this class only
	 * isDayOpen changes its address, so the other calls reach whatever printer was configured
	 * there last.
	 */
	BluetoothConnector connector = BluetoothConnector.getInstance();

	private boolean useTaxGroups;
	/**
	 * Static and volatile, so every instance sees one value. It becomes true only after closeDay's
	 * test print succeeds and becomes false again after reset.
	 */
	private static volatile boolean fiscalized;
	private static String TAG = "RKSFiscalizationPrinter";

	public RksPrinter(boolean useTaxGroups) {
		this.useTaxGroups = useTaxGroups;
	}

	// The VAT number stored on the printer must match the application's one
	private void checkVatNumber() throws PrinterException {
		// The stored company number is trimmed of surrounding whitespace, then compared with the
		// printer's value by an exact, case-sensitive equals.
		String companyVat = AppSettings.getCompanyOib().trim();
		try {
			// When Settings.isDebug() holds, the check is skipped and the printer is never asked for its VAT
			// number.
			if (!Settings.isDebug() && !companyVat.equals(connector.getConnection().printerVatNumber())) {
				throw new PrinterException(
						"Printer and Application VAT numbers are not the same");
			}
		} catch (IOException e) {
			Log.errorWithThrowable(
					TAG,
					"RKS Printer exception getting VAT number",
					e);
			// A failure to read the printer's number gets the same message as a real mismatch, so
			// callers cannot tell the two apart from the message; the IOException appears only in
			// the log.
			throw new PrinterException(
					"Printer and Application VAT numbers are not the same");
		}
	}

	/**
	 * Calls connect only when isConnected is false, so repeated calls on a live link do nothing.
	 * Each connection failure type is logged and mapped to its own PrinterException message, with
	 * the cause attached.
	 */
	private void ensureConnected() throws PrinterException {
		if (!connector.isConnected()) {
			try {
				connector.connect();
			} catch (NoBluetoothException e) {
				Log.errorWithThrowable(
						TAG,
						"RKS Printer exception no bluetooth device",
						e);
				throw new PrinterException("Error bluetooth not supported", e);
			} catch (BluetoothDisabledException e) {
				Log.errorWithThrowable(
						TAG,
						"RKS Printer exception BT disabled",
						e);
				throw new PrinterException("Error bluetooth disabled", e);
			} catch (InvalidBluetoothAddressException e) {
				Log.errorWithThrowable(
						TAG,
						"RKS Printer exception invalid BT address",
						e);
				throw new PrinterException("Error connecting to Bluetooth", e);
			} catch (IOException e) {
				Log.errorWithThrowable(
						TAG,
						"RKS Printer exception communicating with printer",
						e);
				throw new PrinterException("Error in BT communication", e);
			}
		}
	}

	/**
	 * Requires exactly one TaxEntity in the product's tax group. None, or two or more, raise
	 * AppException, which printReceipt wraps as PrinterException.
	 */
	private KOTaxType getSingleTax(Product item) throws AppException {
		List<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
		if (taxes.size()>1) {
			throw new AppException("Multiple taxes on items not allowed");
		} else if (taxes.size()==0) {
			throw new AppException("Items must have tax");
		}
		return taxes.get(0).koTaxType();
	}

	@Override
	public String getModelName() {
		// Returns the connector's Bluetooth address, not a model string.
		return connector.getAddress();
	}

	@Override
	public boolean isReady() {
		return connector.isConnected();
	}

	@Override
	public void printReceipt(Product item) throws PrinterException{

		// The item data is read before any connection check; its plu supplies the PLU number sent
		// to the device.
		RsItemData itemData = RsItemData.findByProductId(item.rowId);

		// name
		String name = item.productName.replace("Č", "C");
		name = name.replace("č", "c");

		if (name.length() > 32) {
			name = name.substring(0, 32);
		}
		
		// With useTaxGroups on, group A stays when the tax type is A or matches none of B to H.
		// With it off, every product goes to group C whatever its tax.
		MirivoTaxGroup taxGroup = MirivoTaxGroup.A;
		if (useTaxGroups) {
			// tax category
			try {
				KOTaxType taxType = getSingleTax(item);
				KOTaxType defaultTaxType = KOTaxType.A;
				if (taxType == KOTaxType.B)
					taxGroup = MirivoTaxGroup.B;
				if (taxType == KOTaxType.C)
					taxGroup = MirivoTaxGroup.C;
				if (taxType == KOTaxType.D)
					taxGroup = MirivoTaxGroup.D;
				if (taxType == KOTaxType.E)
					taxGroup = MirivoTaxGroup.E;
				if (taxType == KOTaxType.F)
					taxGroup = MirivoTaxGroup.F;
				if (taxType == KOTaxType.G)
					taxGroup = MirivoTaxGroup.G;
				if (taxType == KOTaxType.H)
					taxGroup = MirivoTaxGroup.H;
			} catch (Exception e) {
				// Any failure while reading the tax, including the AppException from getSingleTax,
				// stops the upload before the printer is contacted.
				Log.errorWithThrowable(
						TAG,
						"Exception parsing tax for product "
								+ item.productName
														+ " for KO printer",
						e);
				throw new PrinterException(
						"Exception parsing tax for product "
								+ item.productName
																		+ " for KO printer",
						e);
			}
		} else {
			taxGroup = MirivoTaxGroup.C;
		}
		

		// The price is the tax-inclusive amount rounded to cents; the remaining fixed arguments
		// are the same for every product.
		MirivoProduct product = new MirivoProduct(taxGroup, itemData.plu.intValue(), 1,
				item.priceWithTax.roundToCents(), false, BigDecimal.ONE,
				name);
		try {
			// The connection and VAT checks run inside the try, but their PrinterExceptions land
			// in the first catch and are rethrown as they are.
			ensureConnected();
			checkVatNumber();
			FiscalResponse response = connector.getConnection().uploadProduct(product);
			// An "F" error code is logged and reported as a PrinterException.
			if ("F".equals(response.get("errorCode"))) {
				Log.error(
						TAG,
						"RKS Printer failed uploading product: "
								+ name
																);
				throw new PrinterException("Error uploading product: "
						+ name);
			}
		} catch (PrinterException e) {
			// Rethrowing here keeps the F-code error and helper errors from being logged and
			// wrapped a second time by the generic catch.
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(
					TAG,
					"RKS Printer exception uploading product: "
							+ name,
							e);
			throw new PrinterException("Error uploading product: "
					+ name, e);
		}
	}

	@Override
	public void endReceipt() throws PrinterException{
		try {
			ensureConnected();
			checkVatNumber();
			// unstuckInvoice is called after the usual checks, and its result is not inspected.
			connector.getConnection().unstuckInvoice();
		} catch (PrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(
					TAG,
					"RKS Printer exception canceling started invoice",
					e);
			throw new PrinterException("Error fixing printer status", e);
		}
	}

	@Override
	public List<String> getDailyReport() throws PrinterException {
		// Here the helpers run outside the try, so their PrinterExceptions reach the caller
		// directly. Each status key becomes one line of the form key: value, in the order getKeys
		// returns them.
		ensureConnected();
		checkVatNumber();
		try {
			FiscalResponse status = connector.getConnection().getStatus();
			ArrayList<String> lines = new ArrayList<>();
			for (String key : status.getKeys()) {
				lines.add(key + ": " + status.get(key));
			}
			return lines;
		} catch (Exception e) {
			Log.errorWithThrowable(
					TAG,
					"RKS Printer exception showing text on printer display",
					e);
			throw new PrinterException(
					"Error showing information on printer display", e);
		}
	}

	@Override
	public void cancelReceipt() throws PrinterException{
		try {
			ensureConnected();
			checkVatNumber();
			connector.getConnection().deleteProducts();
		} catch (PrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(TAG,
					"RKS Printer exception deleting products", e);
			throw new PrinterException("Error deleting products", e);
		}
	}

	@Override
	public void printLogo(Bitmap bitmap) {
		// not available on this printer
	}

	@Override
	public void reset() {
		// Clearing fiscalized before disconnecting means isFiscalized returns false until the next
		// successful closeDay.
		fiscalized = false;
		connector.disconnect();
	}

	@Override
	public void printXReport() {
		// not available on this printer
	}

	@Override
	public void printReportByDate(Date from, Date to) {
		// not available on this printer 
	}

	@Override
	public FiscalItem getTaxRate(int plu) throws PrinterException {
		ensureConnected();
		checkVatNumber();
		try {
			// A null product means nothing is stored under this PLU, and it is returned as null
			// rather than as an error. Otherwise the FiscalItem gets the name, the price as Money
			// in type, the PLU code, and the tax group code in description.
			MirivoProduct product = connector.getConnection().downloadProductCustom(plu);
			if (product == null) {
				return null;
			}
			FiscalItem result = new FiscalItem();
			result.name = product.itemName;
			result.type = new Money(product.singularPrice);
			result.code = product.pluCode;
			result.description = product.taxGroup.getCode();
			return result;
		} catch (Exception e) {
			Log.errorWithThrowable(TAG,
					"Exception getting product data for PLU: "
							+ String.valueOf(plu) + " from KO printer", e);
			throw new PrinterException("Error getting product data for PLU: "
					+ String.valueOf(plu) + " from printer", e);
		}
	}

	@Override
	public boolean isDayOpen() throws PrinterException {
		try {
			// The address is replaced when it is null or differs from the setting. For example, a
			// connector on address X with setting Y is switched to Y before connecting.
			if (connector.getAddress() == null
					|| (connector.getAddress() != null && !connector
							.getAddress().equals(AppSettings.getPrinterAddress()))) {
				connector.setAddress(AppSettings.getPrinterAddress());
			}
			// Unlike ensureConnected, this calls connect whatever the current link state is, and
			// returns connect's result as the day-open status.
			return connector.connect();
		} catch (NoBluetoothException e) {
			Log.errorWithThrowable(TAG,
					"RKS Printer exception connecting - no bluetooth", e);
			throw new PrinterException("Bluetooth not supported", e);
		} catch (BluetoothDisabledException e) {
			Log.errorWithThrowable(TAG,
					"RKS Printer exception connecting - bluetooth disabled", e);
			throw new PrinterException("Bluetooth disabled", e);
		} catch (Exception e) {
			Log.errorWithThrowable(TAG,
					"RKS Printer exception connecting", e);
			throw new PrinterException("Error connecting to printer", e);
		}
	}

	@Override
	@SuppressWarnings("null")
	public void openDay() throws PrinterException {
		try {
			ensureConnected();
			checkVatNumber();
			// Prints the device's Z report after the connection and VAT checks.
			connector.getConnection().printZReport();
		} catch (PrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(TAG,
					"RKS Printer exception printing daily report", e);
			throw new PrinterException("Error printing daily report", e);
		}
	}

	@Override
	public void closeDay() throws PrinterException {
		StringBuilder builder = new StringBuilder();
		builder.append("RA POS (C) Sample Vendor Ltd.").append("\n")
		.append("1234567890 ABC abc").append("\n")
		.append("ŠĐČĆŽ šđčćž");
		try {
			ensureConnected();
			// Sends a fixed test text without the VAT check. fiscalized is set only if printTest
			// returns without an exception.
			connector.getConnection().printTest(builder.toString());
		} catch (PrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(TAG,
					"RKS Printer exception printing daily report", e);
			throw new PrinterException("Error printing daily report", e);
		}
		fiscalized = true;

	}

	@Override
	public boolean isFiscalized() {
		return fiscalized;
	}

	@Override
	public void printLine(String line1, String line2) throws PrinterException {
		ensureConnected();
		checkVatNumber();
		try {
			// Both lines are sent as given; no length limit is applied here.
			connector.getConnection().showOnDisplay(line1, line2);
		} catch (Exception e) {
			Log.errorWithThrowable(
					TAG,
					"RKS Printer exception showing text on printer display",
					e);
			throw new PrinterException(
					"Error showing information on printer display", e);
		}
	}

	@Override
	public void addPayment(BigDecimal... amounts) {
		// not supported
	}

	@Override
	public void disconnect() {
		// Leaves the connector alone and only runs PluGenerator.generateMissingPlus.
		PluGenerator generator = new PluGenerator();
		generator.generateMissingPlus();
		
	}

}
