/*
 * Drives a Mirivo fiscal device over Bluetooth through the singleton MirivoBluetoothPrinter,
 * behind the app's IFiscalizationPrinter interface. Most device operations first ensure a
 * connection with connectPrinterIfNeeded, then call the device API returned by getMirivoPrinter,
 * logging any failure and rethrowing it as FiscalizationPrinterException. Products are sent to the
 * device under the PLU number stored in RSItemData, and invoices refer to their items only by
 * those same PLUs. A static flag records whether a test print succeeded and is shared by every
 * instance until disconnectPrinter clears it.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.graphics.Bitmap;

import com.mirivo.fiscalprinter.FiscalResponse;

import eu.ralsaren.datecsprinter.MirivoInvoice;
import eu.ralsaren.datecsprinter.MirivoInvoiceItem;
import eu.ralsaren.datecsprinter.MirivoInvoicePayments;
import eu.ralsaren.datecsprinter.MirivoProduct;
import eu.ralsaren.datecsprinter.MirivoTaxGroup;
import eu.ralsaren.datecsprinter.PaidMode;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.RSItemData;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.enums.KOTaxType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.posprinting.NoBluetoothException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fiscal printer backed by the shared MirivoBluetoothPrinter instance. Most printer operations
 * connect on demand and turn any failure into a FiscalizationPrinterException.
 */
public class RKSFiscalizationPrinter implements IFiscalizationPrinter {

	private static String LOG = RKSFiscalizationPrinter.class.getSimpleName();
	/**
	 * Static, so one successful printTest marks the result for all instances; it is set only after
	 * the test print returns without error and reset by disconnectPrinter.
	 */
	private static volatile boolean printTestOk = false;
	/**
	 * Chooses how uploadProduct picks a tax group: when true, from the product's tax entity; when
	 * false, every product goes to group C.
	 */
	private boolean isInVAT = false;
		
	/**
	 * Shared singleton, so connection state and address are common to all instances of this class.
	 */
	MirivoBluetoothPrinter printer;
	
	public RKSFiscalizationPrinter(boolean isInVAT) {
		printer = MirivoBluetoothPrinter.getInstance();
		
		this.isInVAT = isInVAT;
	}
	
	@Override
	public void generateMissingPlu() {
		PLUUtils utils = new PLUUtils();
		utils.generateMissingPlu();
	}

	@Override
	public void generateAllPlu() {
		PLUUtils utils = new PLUUtils();
		utils.generateAllPlu();
	}
	
	/**
	 * Reports the shared printer's state without trying to connect.
	 */
	public boolean isPrinterConnected() {		
		return printer.isConnected();
	}
	
	/**
	 * Explicit connect that also syncs the target address; unlike connectPrinterIfNeeded, it
	 * returns the result of connect and connects even if already connected.
	 */
	public boolean connectPrinter() throws FiscalizationPrinterException {
		try {
			// The address is changed only when none is set or it differs from the configured one,
			// e.g. after the user picks another printer in settings.
			if (printer.getAddress() == null || (printer.getAddress() != null && !printer.getAddress().equals(AppSettings.getPrinterAddress()))) {
				printer.changeAddress(AppSettings.getPrinterAddress());
			}
			return this.printer.connect();
		} catch (NoBluetoothException e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception connecting - no bluetooth", e);
			throw new FiscalizationPrinterException("Bluetooth not supported", e);
		} catch (BluetoothDisabledException e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception connecting - bluetooth disabled", e);
			throw new FiscalizationPrinterException("Bluetooth disabled", e);
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception connecting", e);
			throw new FiscalizationPrinterException("Error connecting to printer", e);
		}
	}
	
	private void checkVAT() throws FiscalizationPrinterException {
		// Only reads the configured OIB; no comparison with the printer is done
		String configuredVAT = AppSettings.getCompanyOib().trim();
	}

	@Override
	public void printDailyReport() throws FiscalizationPrinterException {
		try {
			connectPrinterIfNeeded();
			checkVAT();
			printer.getMirivoPrinter().printZReport();
		} catch(FiscalizationPrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception printing daily report", e);
			throw new FiscalizationPrinterException("Error printing daily report", e);					
		}
	}
	
	public void printTest() throws FiscalizationPrinterException {
		// The test text mixes digits, Latin letters and Croatian diacritics in both cases, so the
		// print shows whether the device renders those characters.
		StringBuilder sb = new StringBuilder();
		sb.append("RA POS (C) Datalab d.d.").append("\n");
		sb.append("1234567890 ABC abc").append("\n");
		sb.append("ŠĐČĆŽ šđčćž");
		try {
			connectPrinterIfNeeded();
			printer.getMirivoPrinter().printTest(sb.toString());
		} catch(FiscalizationPrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception printing daily report", e);
			throw new FiscalizationPrinterException("Error printing daily report", e);					
		}
		// Reached only when connecting and printing both succeeded; any exception above skips this
		// assignment.
		printTestOk = true;
	}
	
	/**
	 * The test result is cleared first because a new connection may reach a different device.
	 */
	public void disconnectPrinter() {
		printTestOk = false;
		printer.disconnect();
	}

	@Override
	public void uploadProduct(Product p) throws FiscalizationPrinterException {
		// The product must already have RSItemData with a PLU; its PLU becomes the device's item
		// code.
		RSItemData itemData = RSItemData.queryByProduct(p.id);
		// Only Č and č are replaced; other diacritics such as Š or Ž pass through unchanged.
		String name = p.name.replace("Č", "C").replace("č", "c");
		// Names longer than 32 characters are cut, e.g. a 40-character name keeps its first 32
		// characters.
		if (name.length() > 32) {
			name = name.substring(0, 32);
		}
		
		MirivoTaxGroup taxGroup = MirivoTaxGroup.A;
		if (this.isInVAT) {
			try {
				// Throws PantheonError when the product's tax group has no tax or more than one;
				// that error is wrapped below with the product name.
				KOTaxType taxType = getKOTaxGroupFromProduct(p);
				// A product whose tax has no KO type falls back to group A, the same as the
				// default set above.
				if (taxType == null) taxGroup = MirivoTaxGroup.A;
				if (taxType == KOTaxType.A) taxGroup = MirivoTaxGroup.A;
				if (taxType == KOTaxType.B) taxGroup =  MirivoTaxGroup.B;
				if (taxType == KOTaxType.C) taxGroup =  MirivoTaxGroup.C;
				if (taxType == KOTaxType.D) taxGroup =  MirivoTaxGroup.D;
				if (taxType == KOTaxType.E) taxGroup =  MirivoTaxGroup.E;
				if (taxType == KOTaxType.F) taxGroup =  MirivoTaxGroup.F;
				if (taxType == KOTaxType.G) taxGroup =  MirivoTaxGroup.G;
				if (taxType == KOTaxType.H) taxGroup =  MirivoTaxGroup.H;
			} catch (Exception e) {
				Log.errorWithThrowable(LOG, "Exception parsing tax for product " + p.name + " for KO printer", e);
				throw new FiscalizationPrinterException("Exception parsing tax for product " + p.name + " for KO printer", e);
			}
		} else {
			taxGroup = MirivoTaxGroup.C;
		}

		// The price is the tax-inclusive price rounded to two decimals.
		MirivoProduct dp = new MirivoProduct(taxGroup, itemData.plu.intValue(), 1, p.price_with_tax.round2(), false, BigDecimal.ONE, name);
		try {
			connectPrinterIfNeeded();
			checkVAT();
			// An "F" error code is logged and reported as a FiscalizationPrinterException.
			if ("F".equals(printer.getMirivoPrinter().uploadProduct(dp).get("errorCode"))) {
				Log.error(LOG, "RKS Printer failed uploading product: " + name);
				throw new FiscalizationPrinterException("Error uploading product: " + name);
			}
		} catch(FiscalizationPrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception uploading product: " + name, e);
			throw new FiscalizationPrinterException("Error uploading product: " + name, e);					
		} 
	}

	@Override
	public PrinterProduct downloadProduct(int plu) throws FiscalizationPrinterException {
		// Called outside the try, so connection errors propagate with their own messages rather
		// than the PLU message below.
		connectPrinterIfNeeded();
		checkVAT();
		
		try {
			MirivoProduct dProduct = printer.getMirivoPrinter().downloadProductCustom(plu);
			// A null from the device means no product is stored under this PLU, and callers
			// receive null rather than an exception.
			if (dProduct == null) return null;
			
			PrinterProduct product = new PrinterProduct();
			product.name = dProduct.itemName;
			product.price = new BDecimal(dProduct.singularPrice);
			product.plu = dProduct.pluCode;
			product.taxCode = dProduct.taxGroup.getCode();
			return product;
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Exception getting product data for PLU: " + String.valueOf(plu) + " from KO printer", e);
			throw new FiscalizationPrinterException("Error getting product data for PLU: " + String.valueOf(plu) + " from printer", e);
		}
	}
	
	@Override
	public long printInvoice(Invoice invoice) throws FiscalizationPrinterException {
		// Operator code, password and till number are fixed values; the device document is built
		// fully before any connection is attempted.
		MirivoInvoice dInv = new MirivoInvoice();
		dInv.operatorCode = 1;
		dInv.operatorPassword ="0000";
		dInv.tillNmb = 1;
		dInv.payments = new ArrayList<MirivoInvoicePayments>();
		dInv.items = new ArrayList<MirivoInvoiceItem>();
		for (InvoiceItem ii : invoice.getInvoiceItems()) {
			RSItemData itemData = RSItemData.queryByProduct(ii.product_id);
			// Items carry only the PLU, quantity and tax-inclusive price; name and tax group come
			// from what was uploaded for that PLU.
			MirivoInvoiceItem dii = new MirivoInvoiceItem(false, itemData.plu.intValue(), ii.quantity, ii.price_with_tax);
			
			dInv.items.add(dii);
		}
		
		for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
			new MirivoInvoicePayments();
			switch (ipt.getPaymentMethod()) {
			case CASH:
				dInv.payments.add(new MirivoInvoicePayments(PaidMode.PAYMENT_IN_CASH, ipt.amount));
				break;
			case CARD:
				dInv.payments.add(new MirivoInvoicePayments(PaidMode.PAYMENT_WITH_CARD, ipt.amount));
				break;
			case CHECK:
				dInv.payments.add(new MirivoInvoicePayments(PaidMode.PAYMENT_WITH_CHECKS, ipt.amount));
				break;
			// ACCOUNT and OTHER payments are sent to the device with the same check payment mode
			// as CHECK.
			case ACCOUNT:	
				dInv.payments.add(new MirivoInvoicePayments(PaidMode.PAYMENT_WITH_CHECKS, ipt.amount));
				break;
			case OTHER:
				dInv.payments.add(new MirivoInvoicePayments(PaidMode.PAYMENT_WITH_CHECKS, ipt.amount));
				break;			
			}
		}
		
		try {
			connectPrinterIfNeeded();
			checkVAT();
			printer.getMirivoPrinter().setFooter(0, invoice.invoice_ref);
			if (AppSettings.getPrinterBillFooter() != null) {
				String [] s = AppSettings.getPrinterBillFooter().split("\n");
				if (s.length > 0) {
					printer.getMirivoPrinter().setFooter(1, s[0]);
				}
			}
			// The device's last document number is returned as the fiscal receipt number for this
			// invoice.
			return Long.valueOf(printer.getMirivoPrinter().printInvoice(dInv).lastDocumentNumber);
		} catch(FiscalizationPrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception printing invoice", e);
			throw new FiscalizationPrinterException("Error printing invoice", e);					
		}
	}

	@Override
	public void displayItemOnPrinter(String upper, String lower) throws FiscalizationPrinterException {
		// Connection errors escape directly here, as in downloadProduct, before the display call
		// is attempted.
		connectPrinterIfNeeded();
		checkVAT();
		try {
			printer.getMirivoPrinter().showOnDisplay(upper, lower);
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception showing text on printer display", e);
			throw new FiscalizationPrinterException("Error showing information on printer display", e);
		}
	}
	
	/**
	 * Returns the printer status as "key: value" lines, one per status field.
	 */
	@Override
	public List<String> getPrinterStatus() throws FiscalizationPrinterException {
		connectPrinterIfNeeded();
		checkVAT();
		try {
			FiscalResponse response = printer.getMirivoPrinter().getStatus();			
			List<String> result = new ArrayList<String>();
			for (String key : response.getKeys()) {
				result.add(key + ": " + response.get(key));
			}
			return result;
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception showing text on printer display", e);
			throw new FiscalizationPrinterException("Error showing information on printer display", e);
		}
	}
	
	@Override
	public String getPrinterPaperStatus() throws FiscalizationPrinterException {
		// This device gives no paper status, so callers always receive null.
		return null;		
	}	

	@Override
	public void cancelStartedInvoice() throws FiscalizationPrinterException {
		try {
			connectPrinterIfNeeded();
			checkVAT();
			// Asks the device to cancel a receipt left open, e.g. after an interrupted
			// printInvoice.
			printer.getMirivoPrinter().unstuckInvoice();
		} catch(FiscalizationPrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception canceling started invoice", e);
			throw new FiscalizationPrinterException("Error fixing printer status", e);					
		} 
	}

	/**
	 * No drawer command is sent for this device.
	 */
	public void openDrawer() {}

	@Override
	public String getPrinterAddress() {
		return this.printer.getAddress();
	}

	@Override
	public boolean getPrintTestResult() {
		return printTestOk;
	}
	
	/**
	 * Tax rates are not uploaded; products are mapped to fixed device tax groups in uploadProduct
	 * instead.
	 */
	public void uploadTaxes(BigDecimal... taxes) throws FiscalizationPrinterException {
		// N/A
	}

	@Override
	public void deleteProducts() throws FiscalizationPrinterException {
		try {
			connectPrinterIfNeeded();
			checkVAT();
			// Removes the stored products from the device; products must be uploaded again before
			// their PLUs hold data.
			printer.getMirivoPrinter().deleteProducts();
		} catch(FiscalizationPrinterException e) {
			throw e;
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "RKS Printer exception deleting products", e);
			throw new FiscalizationPrinterException("Error deleting products", e);					
		}
	}

	/**
	 * Uses whatever address the shared printer currently holds, without checking settings as
	 * connectPrinter does, and does nothing when already connected.
	 */
	private void connectPrinterIfNeeded() throws FiscalizationPrinterException {
		if (!printer.isConnected()) {
			// try to reconnect
			try {
				printer.connect();
			} catch (NoBluetoothException e) {
				Log.errorWithThrowable(LOG, "RKS Printer exception no bluetooth device", e);
				throw new FiscalizationPrinterException("Error bluetooth not supported", e);
			} catch (BluetoothDisabledException e) {
				Log.errorWithThrowable(LOG, "RKS Printer exception BT disabled", e);
				throw new FiscalizationPrinterException("Error bluetooth disabled", e);
			} catch (BluetoothInvalidAddressException e) {
				Log.errorWithThrowable(LOG, "RKS Printer exception invalid BT address", e);
				throw new FiscalizationPrinterException("Error connecting to Bluetooth", e);
			} catch (IOException e) {
				Log.errorWithThrowable(LOG, "RKS Printer exception communicating with printer", e);
				throw new FiscalizationPrinterException("Error in BT communication", e);
			}
		}
	}
	
	/**
	 * Requires exactly one tax in the product's tax group, e.g. one tax returns its KO type while
	 * zero or two throw.
	 */
	private KOTaxType getKOTaxGroupFromProduct(Product p) throws PantheonError  {
		List<TaxEntity> taxes = TaxEntity.findByTaxGroup(p.tax_group_id);
		if (taxes.size() > 1) {
			throw new PantheonError( "Multiple taxes on items not allowed");
		} else if (taxes.size() == 0) {
			throw new PantheonError( "Items must have tax");
		} else {
			TaxEntity tax = taxes.get(0);
			return tax.koTaxType();
		}			
	}

	@Override
	public void setLogo(Bitmap bitmap) throws FiscalizationPrinterException {
		// N/A
	}

	@Override
	public void currentStateReport() throws FiscalizationPrinterException {
		// N/A
	}

	@Override
	public void periodicalReport(Date from, Date to) throws FiscalizationPrinterException {
		// N/A
	}
}
