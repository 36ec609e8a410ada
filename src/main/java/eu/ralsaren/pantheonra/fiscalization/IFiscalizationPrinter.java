/*
 * Contract shared by the printers that FiscalizationPrinterFactory builds (RSFiscalizationPrinter,
 * RSHCPFiscalizationPrinter and RKSFiscalizationPrinter), so callers drive any model through one
 * type. It covers connecting, invoice printing, daily, periodic and current-state reports, product
 * and tax upload, PLU generation and test prints. Device operations declare
 * FiscalizationPrinterException; openDrawer, the PLU, connection-state, address and test-result
 * methods declare none.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.graphics.Bitmap;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Product;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface IFiscalizationPrinter {

	void printDailyReport() throws FiscalizationPrinterException;

	String getPrinterPaperStatus() throws FiscalizationPrinterException;

	void periodicalReport(Date startDate, Date endDate) throws FiscalizationPrinterException;

	void cancelStartedInvoice() throws FiscalizationPrinterException;

	void currentStateReport() throws FiscalizationPrinterException;

	void deleteProducts() throws FiscalizationPrinterException;

	void setLogo(Bitmap bitmap) throws FiscalizationPrinterException;

	void displayItemOnPrinter(String name, String price) throws FiscalizationPrinterException;

	void uploadProduct(Product product) throws FiscalizationPrinterException;

	/**
	 * Reads one stored product back from the printer as a PrinterProduct.
	 */
	PrinterProduct downloadProduct(int productId) throws FiscalizationPrinterException;

	void openDrawer();

	List<String> getPrinterStatus() throws FiscalizationPrinterException;

	long printInvoice(Invoice invoice) throws FiscalizationPrinterException;

	boolean connectPrinter() throws FiscalizationPrinterException;

	void disconnectPrinter();

	boolean isPrinterConnected();

	void uploadTaxes(BigDecimal... taxes) throws FiscalizationPrinterException;

	void generateAllPlu();

	void generateMissingPlu();

	boolean getPrintTestResult();

	void printTest() throws FiscalizationPrinterException;

	String getPrinterAddress();

}
