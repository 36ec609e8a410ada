/*
 * Connects the app's fiscalization interface to a USB-attached HCP printer through the device
 * library's Printer singleton. The constructor, isPrinterConnected and connectPrinter fetch that
 * singleton through getPrinter, which also clears the static test flag; the other device calls use
 * the stored field. Products become HcpArticle records (name of at most 32 characters, one tax
 * group, measure unit), which are uploaded one at a time or as a batch before an invoice.
 * printInvoice maps invoice lines and payments, reprograms prices, prints, then may print wrapped
 * non-fiscal text gathered in sb by addText. Most device failures are logged and rethrown as
 * FiscalizationPrinterException.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import eu.ralsaren.hcpprinterp2ds.PrinterException;
import eu.ralsaren.hcpprinterp2ds.model.HcpArticle;
import eu.ralsaren.hcpprinterp2ds.model.HcpInvoice;
import eu.ralsaren.hcpprinterp2ds.model.HcpInvoiceItem;
import eu.ralsaren.hcpprinterp2ds.model.HcpInvoicePayment;
import eu.ralsaren.hcpprinterp2ds.model.HcpInvoiceResponse;
import eu.ralsaren.hcpprinterp2ds.model.HcpResponse;
import eu.ralsaren.hcpprinterp2ds.model.PaidMode;
import eu.ralsaren.hcpprinterp2ds.model.TaxGroup;
import eu.ralsaren.hcpprinterp2ds.printer.Printer;
import eu.ralsaren.hcpprinterp2ds.usb.UsbException;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.RSItemData;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.enums.MeasureUnit;
import eu.ralsaren.pantheonra.enums.RSTaxType;
import eu.ralsaren.pantheonra.monitor.Log;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RSHCPFiscalizationPrinter implements IFiscalizationPrinter {
	private final static String LOG = "RSFiscalizationPrinter";
	private Printer printer;
	private boolean isInVAT;
	/**
	 * Line buffer filled by addText; printInvoice creates a new one before each non-fiscal
	 * printout, and addText must not run before that.
	 */
	private StringBuffer sb;
	/**
	 * Static and volatile, so it is shared by all instances and threads; every getPrinter call
	 * resets it to false and getPrintTestResult reports it.
	 */
	private static volatile boolean printTestOk = false;
	
	/**
	 * Refreshes the printer field on each call, so the methods that use the field directly depend
	 * on the constructor having called this once.
	 */
	private Printer getPrinter() {
		printTestOk  = false;
		printer = Printer.getInstance(PantheonRAApplication.getContext());
		return printer;
	}
	
	public RSHCPFiscalizationPrinter(boolean isInVAT) {
		this.isInVAT = isInVAT;
		getPrinter();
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
	
	@Override
	public boolean isPrinterConnected() {
		return getPrinter().isPrinterConnected();
	}
	
	@Override
	public boolean connectPrinter() throws FiscalizationPrinterException {
		try {
			return getPrinter().connectToPrinter();
		} catch (UsbException e) {
			disconnectPrinter();
			try {
				return getPrinter().connectToPrinter();
			} catch (UsbException e1) {
				Log.errorWithThrowable(LOG, "RS Printer USB exception connecting", e);
				Log.errorWithThrowable(LOG, "RS Printer USB exception reconnecting", e1);
				throw new FiscalizationPrinterException("Error connecting to printer", e1);
			}
		}
	}
	
	@Override
	public void disconnectPrinter() {
		
	}
	
	@Override
	public void printDailyReport() throws FiscalizationPrinterException {
		try {
			HcpResponse response = printer.dailyReport();
			// The raw reply is optional and is decoded with the platform default charset only for
			// the debug log.
			if(response.rawResponse != null)
				Log.debug(LOG, "printer response: " + new String(response.rawResponse, Charset.defaultCharset()));
		} catch (PrinterException e) {
			Log.errorWithThrowable(LOG, "Printer exception printing RS daily report", e);
			throw new FiscalizationPrinterException("Error printing daily report", e);
		} catch (UsbException e) {
			Log.errorWithThrowable(LOG, "USB exception printing RS daily report", e);
			throw new FiscalizationPrinterException("Error printing daily report", e);
		}
	}
	
	@Override
	public void deleteProducts() throws FiscalizationPrinterException {
		try {
			HcpResponse response = printer.deleteAllAlrticles();
			// A non-empty status list counts as failure; this exception is caught by the handler
			// below and wrapped again, with its message appended directly after "Error deleting
			// products" with no separator.
			if(!response.statusList.isEmpty()) throw new FiscalizationPrinterException(response.statusList.toString());
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Exception deleting products from RS printer", e);
			throw new FiscalizationPrinterException("Error deleting products" + e.getLocalizedMessage(), e);
		} 
	}

	
	@Override
	public void setLogo(Bitmap bitmap) throws FiscalizationPrinterException {
		try {
			printer.setLogo(bitmap);
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Exception setting logo on RS printer", e);
			throw new FiscalizationPrinterException("Error setting logo", e);
		} 
	}
	
	@Override
	public void currentStateReport() throws FiscalizationPrinterException {
		try {
			printer.currentStateReport();
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Exception printing current state report", e);
			throw new FiscalizationPrinterException("Error printing current state report", e);
		} 
	}
	
	@Override
	public void periodicalReport(Date from, Date to) throws FiscalizationPrinterException {
		try {
			printer.periodicalReport(from, to);
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Exception printing periodical report", e);
			throw new FiscalizationPrinterException("Error printing periodical report", e);
		} 
	}

	@Override
	public void uploadTaxes(BigDecimal... vats) throws FiscalizationPrinterException {
		try {
			printer.vatProgramming(vats);
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Exception uploading taxes", e);
			throw new FiscalizationPrinterException("Exception uploading taxes", e);
		} 
	}
	
	/**
	 * Needs exactly one TaxEntity in the product's tax group: zero entries and more than one both
	 * raise PantheonError, which createHcpArticle turns into FiscalizationPrinterException.
	 */
	private RSTaxType getRSTaxGroupFromProduct(Product p) throws PantheonError {
		List<TaxEntity> taxes = TaxEntity.findByTaxGroup(p.tax_group_id);
		if (taxes.size() > 1 ) throw new PantheonError("Multiple taxes on items not allowed");
		if (taxes.size() == 0) throw new PantheonError("Items must have tax");
		TaxEntity tax = taxes.get(0);
		return tax.rsTaxType();
	}
	
	/**
	 * Applies the same one-tax rule as getRSTaxGroupFromProduct but returns the tax's code instead
	 * of its RS type.
	 */
	private String getRSTaxFromProduct(Product p) throws PantheonError {
		List<TaxEntity> taxes = TaxEntity.findByTaxGroup(p.tax_group_id);
		if (taxes.size() > 1 ) throw new PantheonError("Multiple taxes on items not allowed");
		if (taxes.size() == 0) throw new PantheonError("Items must have tax");
		TaxEntity tax = taxes.get(0);
		return tax.code;
	}
	
	private MeasureUnit getMeasureFromProduct(Product p) {
		return Measure.get(p.measure_id).unit;
	}
	
	@SuppressWarnings("incomplete-switch")
	private HcpArticle createHcpArticle(Product p) 
			throws FiscalizationPrinterException {
		RSItemData itemData = RSItemData.queryByProduct(p.id);
		HcpArticle product = new HcpArticle();
		product.price = p.price_with_tax;
		product.plu = itemData.plu;
		// Names are cut to their first 32 characters, e.g. a 40-character name keeps characters 0
		// to 31.
		if(p.name.length() > 32) {
			product.name = p.name.substring(0, 32);
		} else {
			product.name = p.name;
		}
		
		try {
			// Each listed RS type maps to the group of the same name except ZZ, which maps to
			// TaxGroup.Z; any unlisted type leaves taxCode as HcpArticle initialises it.
			switch (getRSTaxGroupFromProduct(p)) {
			case A:
				product.taxCode = TaxGroup.A;
				break;
			case G:
				product.taxCode = TaxGroup.G;
				break;
			case D:
				product.taxCode = TaxGroup.D;
				break;
			case DZ:
				product.taxCode = TaxGroup.DZ;
				break;
			case E:
				product.taxCode = TaxGroup.E;
				break;
			case ZZ:
				product.taxCode = TaxGroup.Z;
				break;
			case I:
				product.taxCode = TaxGroup.I;
				break;
			case J:
				product.taxCode = TaxGroup.J;
				break;
			case K:
				product.taxCode = TaxGroup.K;
				break;
			}
			
			switch (getMeasureFromProduct(p)) {
			case KOM:
				product.measureUnit = eu.ralsaren.hcpprinterp2ds.model.Measure.KOM;
				break;
			case L:
				product.measureUnit = eu.ralsaren.hcpprinterp2ds.model.Measure.L;
				break;
			case KG:
				product.measureUnit = eu.ralsaren.hcpprinterp2ds.model.Measure.KG;
				break;
			case M:
				product.measureUnit = eu.ralsaren.hcpprinterp2ds.model.Measure.M;
				break;
			case M2:
				product.measureUnit = eu.ralsaren.hcpprinterp2ds.model.Measure.M2;
				break;
			case M3:
				product.measureUnit = eu.ralsaren.hcpprinterp2ds.model.Measure.M3;
				break;
			case H:
				product.measureUnit = eu.ralsaren.hcpprinterp2ds.model.Measure.H;
				break;
			}
		return product;
	} catch (Exception e) {
		Log.errorWithThrowable(LOG, "Exception creating product " + p.name, e);
		throw new FiscalizationPrinterException("Exception creating product " + p.name, e);
	} 
	}

	@Override
	public void uploadProduct(Product p) throws FiscalizationPrinterException {
		try {
			HcpArticle product = createHcpArticle(p);
			SystemClock.sleep(250);
			// The log line dereferences taxCode and measureUnit, so if either is null the call
			// throws before articleProgramming and the catch below reports it as an upload
			// failure.
			Log.debug(LOG,  "Uploading name:" + product.name + " plu:" + product.plu + 
					" tax group:" + product.taxCode + " = " +  product.taxCode.getCode() +
					" measure unit:" + product.measureUnit.getCode() +
					" price:" + product.price.toPlainString());
			printer.articleProgramming(product);
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Exception uploading product " + p.name + " to RS printer", e);
			throw new FiscalizationPrinterException("Exception uploading product " + p.name + " to printer", e);
		} 
	}

	@Override
	public PrinterProduct downloadProduct(int plu) throws FiscalizationPrinterException {
		try {
			SystemClock.sleep(500);
			// The PrinterProduct is built before the null check, and a PLU the printer doesn't
			// return yields null, not an exception.
			HcpArticle hcpArticle = printer.fastPluReading(plu);
			PrinterProduct product = new PrinterProduct();
			if(hcpArticle == null) return null;
			product.name = hcpArticle.name;
			product.price = new BDecimal(hcpArticle.price);
			product.plu = hcpArticle.plu;
			// Stores the library enum's name, so a product uploaded with RS type ZZ comes back
			// with taxCode "Z".
			product.taxCode = hcpArticle.taxCode.name();
			return product;
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Exception getting product data for PLU: " + String.valueOf(plu) + " from RS printer", e);
			throw new FiscalizationPrinterException("Error getting product data for PLU: " + String.valueOf(plu) + " from printer", e);
		}
	}
	
	@Override
	public long printInvoice(Invoice invoice) throws FiscalizationPrinterException {
		HcpInvoice printerInvoice = new HcpInvoice();
		printerInvoice.items = new ArrayList<HcpInvoiceItem>();
		printerInvoice.payments = new ArrayList<HcpInvoicePayment>();
		ArrayList<HcpArticle> newArticles = new ArrayList<HcpArticle>();
		
		// Each line takes its PLU from the product's RSItemData and its quantity and name from the
		// invoice line.
		for(InvoiceItem ii : invoice.getInvoiceItems()) {
			RSItemData itemData = RSItemData.queryByProduct(ii.product_id);
			HcpInvoiceItem pii = new HcpInvoiceItem();
			pii.plu = itemData.plu;
			pii.quantity = ii.quantity;
			
			pii.name = ii.product_name;
			printerInvoice.items.add(pii);
			Log.debug("Add invoice item: ", pii.name);
            
			// Generate product data and upload price
			Product p = Product.get(itemData.productId);
			// Overwrites the loaded product's price with the line price, so the article programmed
			// below carries the price charged on this invoice.
			p.price_with_tax = ii.price_with_tax;
			newArticles.add(createHcpArticle(p));
		}
		
		for(InvoicePaymentType ipt : invoice.getPaymentTypes()) {
			HcpInvoicePayment pip = new HcpInvoicePayment();
			// Map payment mode names
			switch (ipt.getPaymentMethod()) {
			case CASH:
				pip.paidMode = PaidMode.CASH;
				break;
			case CARD:
				pip.paidMode = PaidMode.CARD;
				break;
			case CHECK:
				pip.paidMode = PaidMode.CHECK;
				break;
			case ACCOUNT:
				// ACCOUNT and OTHER payments are both sent as PaidMode.CHECK.
				pip.paidMode = PaidMode.CHECK;
				break;
			case OTHER:
				pip.paidMode = PaidMode.CHECK;
				break;
			default:
				break;
			
			}
			pip.amount = ipt.amount;
			printerInvoice.payments.add(pip);
			Log.debug("Add invoice payment: ", pip.paidMode.toString());
		}
		
		try {
			// All articles go in one batch before the invoice, so the PLUs on the invoice carry
			// the line prices; 300 ms pauses separate this step, the invoice and the non-fiscal
			// text.
			printer.fastPluProgramming(newArticles);
			
			SystemClock.sleep(300);
			
			HcpInvoiceResponse response = printer.printInvoice(printerInvoice);
			
			// Print non fiscal text if configured
			if(AppSettings.isPrintNonFiscalText()) {
				SystemClock.sleep(300);
				sb = new StringBuffer();
				addText(invoice.invoice_ref);
				addText(AppSettings.getNonFiscalText());
				printer.nonFiscalTextPrinting(sb.toString());
			}
			
			
			return response.invoice_num;
			
		} catch (Exception e) {
			
			Log.errorWithThrowable(LOG, "Exception printing test print from RS printer", e);
			throw new FiscalizationPrinterException("Error printing test print", e);
		} 
	}
	
	@Override
	public void printTest() throws FiscalizationPrinterException {
		
		
	}
	
	/**
	 * A null text adds nothing; text containing newlines is split and each piece handled
	 * recursively, so every piece ends up on its own line; a line longer than 20 characters is
	 * wrapped by formatLabelRows; every call ends with one newline.
	 */
	private void addText(String text){
		int width = 20;
	    if (text == null) {
	      return;
	    }
	    if (text.contains("\n")) {
	      Log.warn(LOG, "Linija (" + text.length() + ") sadr\u017ei s \\n: " + text);
	      String[] splitText = TextUtils.split(text, "\n");
	      for (String s : splitText) {
	        addText(s);
	      }
	      return;
	    }
	    if (text.length() > width) {
	      Log.warn(LOG, "Duga\u010dka linija (" + text.length() + "): " + text);
	      Log.warn(LOG, "Razdvajam liniju...");
	      sb.append(formatLabelRows(text, width));
	    } else {
	      sb.append(text);
	    }
	    
	    sb.append("\n");
	  }
	
	private String formatLabelRows(String label, int box_size)
	  {
	    StringBuilder result = new StringBuilder();
	    // Cuts box_size-character chunks while the remainder is still longer, e.g. 45 characters
	    // at width 20 give two full rows and a last row of 5; each row is trimmed, so rows can be
	    // shorter than box_size or empty.
	    for (; label.length() > box_size; 
	        label = label.substring(box_size, label.length()))
	    {
	      result.append(label.substring(0, box_size).trim()).append("\n");
	    }
	    // The last row gets no newline here because addText appends it.
	    result.append(label.trim());
	    return result.toString();
	  }

	@Override
	public void displayItemOnPrinter(String upper, String lower) throws FiscalizationPrinterException {
		
	}

	@Override
	public List<String> getPrinterStatus() throws FiscalizationPrinterException {
		// Returns an empty list instead of null, so callers can iterate without a null check.
		return new ArrayList<String>();
	}

	@Override
	public String getPrinterPaperStatus() throws FiscalizationPrinterException {
		return null;
	}
	
	private String getString(int resId) {
		return PantheonRAApplication.getContext().getString(resId);
	}
	
	@Override
	public void cancelStartedInvoice() throws FiscalizationPrinterException {
		try {			
			printer.cancelStartedInvoice();
		} catch (Exception e) {
			
			Log.errorWithThrowable(LOG, "Exception printing test print from RS printer", e);
			throw new FiscalizationPrinterException("Error printing test print", e);
		} 
	}

	@Override
	public void openDrawer() {
		// Drawer failures are only printed as stack traces, not thrown, so callers get no signal
		// that the drawer stayed shut.
		try {
			printer.openDrawer();
		} catch (PrinterException e) {
			e.printStackTrace();
		} catch (UsbException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public String getPrinterAddress(){
		return null;
	}

	@Override
	public boolean getPrintTestResult() {
		// Reads the shared static flag, so it reflects the most recent getPrinter call in any
		// instance.
		return printTestOk;
	}

}
