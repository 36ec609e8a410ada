/*
 * Connects the fiscal-printer interface to a printer reached over a shared Bluetooth connection.
 * Most printer commands follow the same sequence: ensureBluetoothConnected opens the link if it is
 * down, checkVatNumber compares the company number from app settings with the one the printer
 * reports, and only then does the command run. Checked failures become FiscalizationException.
 * @SneakyThrows lets interface methods without a throws clause rethrow it. isFiscalized is the
 * only method that points the connection at the printer address from settings; the other methods
 * connect to whatever address the connection already holds. A static testPrinted flag is set by
 * the test print in disconnect, cleared by cancelReceipt and returned by isBusy.
 */
package app.fiscal3;

import android.graphics.Bitmap;

import app.data.BoundedStringMap;
import app.mirivo.MirivoProduct;
import app.mirivo.TaxRateType;
import app.entity.Product;
import app.entity.RSItemData;
import app.entity.Tax;
import app.enums.GroupCode;
import app.money.Money;
import app.printer7.BluetoothUnsupportedException;
import app.settings.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.monitor.Log;
import lombok.SneakyThrows;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RksFiscalPrinter implements FiscalPrinter {

	private static String logTag = "RKSFiscalizationPrinter";

	/**
	 * Taken from BluetoothConnection.getInstance(), so connecting, addressing and disconnecting
	 * all act on that one object.
	 */
	BluetoothConnection connection = BluetoothConnection.getInstance();

	/**
	 * Static and volatile, so every instance of this class sees the same value. It becomes true
	 * only after disconnect's test print succeeds and false in cancelReceipt.
	 */
	private static volatile boolean testPrinted = false;

	/**
	 * Chosen at construction. In printDocument, true takes the rate from the product's tax group
	 * and false always uses rate C.
	 */
	private boolean useItemTax;

	public RksFiscalPrinter(boolean itemTax) {
		super();
		useItemTax = itemTax;
	}

	/**
	 * Connects only when the link is down, so repeated calls reuse an open connection. Each of the
	 * four connection failures is logged and rethrown as FiscalizationException with the original
	 * as cause. Other runtime exceptions pass through unwrapped.
	 */
	private void ensureBluetoothConnected() throws FiscalizationException {
		try {
			if (!connection.isConnected()) {
				connection.connect();
			}
		}
		catch (BluetoothUnsupportedException bu) {
			Log.errorWithThrowable(logTag, "RKS Printer exception no bluetooth device", bu);
			throw new FiscalizationException("Error bluetooth not supported", bu);
		}
		catch (BluetoothDisabledException be) {
			Log.errorWithThrowable(logTag, "RKS Printer exception BT disabled", be);
			throw new FiscalizationException("Error bluetooth disabled", be);
		}
		catch (InvalidAddressException ia) {
			Log.errorWithThrowable(logTag, "RKS Printer exception invalid BT address", ia);
			throw new FiscalizationException("Error connecting to Bluetooth", ia);
		}
		catch (IOException bc) {
			Log.errorWithThrowable(logTag, "RKS Printer exception communicating with printer", bc);
			throw new FiscalizationException("Error in BT communication", bc);
		}
	}

	/**
	 * The trimmed company number must equal the printer's VAT number exactly. In debug mode the
	 * comparison is skipped entirely. A failure to read the printer's number gets the same
	 * mismatch message, and the IOException appears only in the log, not as the cause.
	 */
	private void checkVatNumber() throws FiscalizationException {
		String storeNumber = AppSettings.getCompanyOib().trim();
		try {
			// in debug mode the printer's VAT number is not checked
			if (!Settings.isDebug() && !storeNumber.equals(connection.getPrinter().getVatNumber())) {
				throw new FiscalizationException("Printer and Application VAT numbers are not the same");
			}
		}
		catch (IOException ce) {
			Log.errorWithThrowable(logTag, "RKS Printer exception getting VAT number", ce);
			throw new FiscalizationException("Printer and Application VAT numbers are not the same");
		}
	}

	@Override
	public String getSerialNumber() {
		// The connection's Bluetooth address is used as the serial number. It can be null until
		// isFiscalized has set it.
		return connection.getAddress();
	}

	@Override
	public void printAmounts(BigDecimal... taxesHash) {
	}

	@Override
	public void printImage(Bitmap logo) {
	}

	@Override
	public void printZReport() {
	}

	@Override
	public void printPeriodReport(Date from, Date to) {
	}

	@Override
	public void feedPaper() {
		// Only runs MissingPluGenerator.generateMissingPlus(); no command goes to the printer.
		new MissingPluGenerator().generateMissingPlus();
	}

	@Override
	@SneakyThrows
	public void printDocument(Product item) {
		// The stored record for this product supplies the PLU under which the product is uploaded
		// to the printer.
		RSItemData rkItem = RSItemData.findByProduct(item.entityId);
		// Only Č and č are replaced before the 32-character cut. For example, a 40-character name
		// keeps its first 32 characters.
		String name = item.name.replace("Č", "C").replace("č", "c");
		if (name.length() > 32) {
			name = name.substring(0, 32);
		}
		// Starts at A and stays A when the group code is A or any code outside B to H.
		TaxRateType taxRate = TaxRateType.A;
		if (useItemTax) {
			try {
				// getItemTax throws when the product's tax group has zero or several taxes; the
				// catch below logs that and rethrows it as FiscalizationException.
				GroupCode ko = getItemTax(item);
				GroupCode defaultCode = GroupCode.A;
				if (ko == GroupCode.B)
					taxRate = TaxRateType.B;
				if (ko == GroupCode.C)
					taxRate = TaxRateType.C;
				if (ko == GroupCode.D)
					taxRate = TaxRateType.D;
				if (ko == GroupCode.E)
					taxRate = TaxRateType.E;
				if (ko == GroupCode.F)
					taxRate = TaxRateType.F;
				if (ko == GroupCode.G)
					taxRate = TaxRateType.G;
				if (ko == GroupCode.H)
					taxRate = TaxRateType.H;
			}
			catch (Exception e) {
				Log.errorWithThrowable(logTag, "Exception parsing tax for product " + item.name + " for KO printer", e);
				throw new FiscalizationException("Exception parsing tax for product " + item.name + " for KO printer", e);
			}
		} else {
			taxRate = TaxRateType.C;
		}
		// The price is the price with tax rounded to cents, and the PLU is passed as an int.
		MirivoProduct product = new MirivoProduct(taxRate, rkItem.plu.intValue(), 1, item.priceWithTax.roundToCents(),
			false, BigDecimal.ONE, name);
		// The connect and VAT check run before the upload. The FiscalizationException catch comes
		// first so their messages reach the caller unchanged instead of being rewrapped by the
		// general catch.
		try {
			ensureBluetoothConnected();
			checkVatNumber();
			BoundedStringMap data = connection.getPrinter().uploadProduct(product);
			// An "F" errorCode in the reply is logged and reported as a FiscalizationException.
			if ("F".equals(data.lookup("errorCode"))) {
				Log.error(logTag, "RKS Printer failed uploading product: " + name);
				throw new FiscalizationException("Error uploading product: " + name);
			}
		}
		catch (FiscalizationException fe) {
			throw fe;
		}
		catch (Exception e) {
			Log.errorWithThrowable(logTag, "RKS Printer exception uploading product: " + name, e);
			throw new FiscalizationException("Error uploading product: " + name, e);
		}
	}

	/**
	 * Exactly one tax is required. For example, a tax group with two taxes throws "Multiple
	 * taxes…", and an empty one throws "Items must have tax".
	 */
	private GroupCode getItemTax(Product item) throws AppException {
		List<Tax> taxes = Tax.findByTaxGroup(item.taxGroupId);
		if (taxes.size() > 1) {
			throw new AppException("Multiple taxes on items not allowed");
		} else if (taxes.size() == 0) {
			throw new AppException("Items must have tax");
		}
		Tax tax = taxes.get(0);
		return tax.getKoTaxType();
	}

	@Override
	public boolean isFiscalized() throws FiscalizationException {
		try {
			// The condition reduces to "address is null or differs from settings". For example,
			// after the printer address changes in settings, the next call switches the connection
			// to the new address before connecting. The result of connect() is returned as the
			// fiscalized status.
			if ((connection.getAddress() == null) || ((connection.getAddress() != null)
				&& !connection.getAddress().equals(AppSettings.getPrinterAddress()))) {
				connection.setAddress(AppSettings.getPrinterAddress());
			}
			return connection.connect();
		}
		catch (BluetoothUnsupportedException bu) {
			Log.errorWithThrowable(logTag, "RKS Printer exception connecting - no bluetooth", bu);
			throw new FiscalizationException("Bluetooth not supported", bu);
		}
		catch (BluetoothDisabledException be) {
			Log.errorWithThrowable(logTag, "RKS Printer exception connecting - bluetooth disabled", be);
			throw new FiscalizationException("Bluetooth disabled", be);
		}
		catch (Exception e) {
			Log.errorWithThrowable(logTag, "RKS Printer exception connecting", e);
			throw new FiscalizationException("Error connecting to printer", e);
		}
	}

	@Override
	@SneakyThrows
	public void open() {
		try {
			ensureBluetoothConnected();
			checkVatNumber();
			// Prints the printer's daily report, after the usual connect and VAT check.
			connection.getPrinter().printDailyReport();
		}
		catch (FiscalizationException fe) {
			throw fe;
		}
		catch (Exception e) {
			Log.errorWithThrowable(logTag, "RKS Printer exception printing daily report", e);
			throw new FiscalizationException("Error printing daily report", e);
		}
	}

	@Override
	public boolean isConnected() {
		return connection.isConnected();
	}

	@Override
	@SneakyThrows
	public void disconnect() {
		// Prints a fixed test text, including accented capitals and lowercase letters, without a
		// VAT check. The connection stays open; cancelReceipt is what disconnects.
		StringBuilder b = new StringBuilder();
		b.append("RA POS (C) Example Company d.d.").append("\n");
		b.append("1234567890 ABC abc").append("\n");
		b.append("ŠĐČĆŽ šđčćž");
		try {
			ensureBluetoothConnected();
			connection.getPrinter().printText(b.toString());
		}
		catch (FiscalizationException fe) {
			throw fe;
		}
		catch (Exception e) {
			Log.errorWithThrowable(logTag, "RKS Printer exception printing daily report", e);
			throw new FiscalizationException("Error printing daily report", e);
		}
		// Reached only when printText returned without an exception, so isBusy becomes true only
		// after a successful test print.
		testPrinted = true;
	}

	@Override
	public void setHeaderLines(String line1, String line2) throws FiscalizationException {
		// These run outside the try, so their FiscalizationException reaches the caller directly
		// instead of being rewrapped as a display error.
		ensureBluetoothConnected();
		checkVatNumber();
		try {
			connection.getPrinter().showOnDisplay(line1, line2);
		}
		catch (Exception e) {
			Log.errorWithThrowable(logTag, "RKS Printer exception showing text on printer display", e);
			throw new FiscalizationException("Error showing information on printer display", e);
		}
	}

	@Override
	@SneakyThrows
	public void reset() {
		try {
			ensureBluetoothConnected();
			checkVatNumber();
			// Cancels an invoice that has already been started on the printer.
			connection.getPrinter().cancelInvoice();
		}
		catch (FiscalizationException fe) {
			throw fe;
		}
		catch (Exception e) {
			Log.errorWithThrowable(logTag, "RKS Printer exception canceling started invoice", e);
			throw new FiscalizationException("Error fixing printer status", e);
		}
	}

	@Override
	public boolean isBusy() {
		return testPrinted;
	}

	@Override
	public List<String> getTaxGroups() throws FiscalizationException {
		ensureBluetoothConnected();
		checkVatNumber();
		List<String> taxes = new ArrayList<>();
		try {
			// Each key of the display status becomes one "key: value" string, in the order getKeys
			// returns them. An empty status gives an empty list.
			BoundedStringMap data = connection.getPrinter().readDisplayStatus();
			for (String key : data.getKeys()) {
				taxes.add(key + ": " + data.lookup(key));
			}
		}
		catch (Exception e) {
			Log.errorWithThrowable(logTag, "RKS Printer exception showing text on printer display", e);
			throw new FiscalizationException("Error showing information on printer display", e);
		}
		return taxes;
	}

	@Override
	@SneakyThrows
	public void finishReceipt() {
		try {
			ensureBluetoothConnected();
			checkVatNumber();
			// Deletes the products that were uploaded to the printer.
			connection.getPrinter().deleteProducts();
		}
		catch (FiscalizationException fe) {
			throw fe;
		}
		catch (Exception e) {
			Log.errorWithThrowable(logTag, "RKS Printer exception deleting products", e);
			throw new FiscalizationException("Error deleting products", e);
		}
	}

	@Override
	public void cancelReceipt() {
		// Clears the flag, then closes the shared connection. The next command reconnects through
		// ensureBluetoothConnected.
		testPrinted = false;
		connection.disconnect();
	}

	@Override
	public ProductData getReport(int plu) throws FiscalizationException {
		ensureBluetoothConnected();
		checkVatNumber();
		try {
			MirivoProduct data = connection.getPrinter().getProduct(plu);
			// Null from the printer, meaning no product under this PLU, is passed on to the caller
			// as null.
			if (data == null)
				return null;
			ProductData report = new ProductData();
			// The price comes from the unit price and the tax from the tax group's code.
			Money price = new Money(data.singularPrice);
			String tax = data.taxGroup.getCode();
			report.price = price;
			report.tax = tax;
			return report;
		}
		catch (Exception e) {
			Log.errorWithThrowable(logTag, "Exception getting product data for PLU: " + plu + " from KO printer", e);
			throw new FiscalizationException("Error getting product data for PLU: " + plu + " from printer", e);
		}
	}
}
