/*
 * Common contract for the fiscal printer drivers that PrinterProvider picks per country and model
 * and then caches. Callers open the device, query its state, tax groups and serial number, print
 * amounts, images, documents and reports, and finish or cancel receipts. Most operations report
 * device failures through FiscalizationException. isConnected, isBusy, cancelReceipt, feedPaper
 * and getSerialNumber declare no exception.
 */
package app.fiscal3;

import android.graphics.Bitmap;

import app.entity.Product;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface FiscalPrinter {

	void open() throws FiscalizationException;

	boolean isConnected();

	boolean isFiscalized() throws FiscalizationException;

	void disconnect() throws FiscalizationException;

	void reset() throws FiscalizationException;

	boolean isBusy();

	void setHeaderLines(String line1, String line2) throws FiscalizationException;

	void printAmounts(BigDecimal... amounts) throws FiscalizationException;

	List<String> getTaxGroups() throws FiscalizationException;

	void finishReceipt() throws FiscalizationException;

	void cancelReceipt();

	CodedValue getReport(int type) throws FiscalizationException;

	void printZReport() throws FiscalizationException;

	void printImage(Bitmap bitmap) throws FiscalizationException;

	void feedPaper();

	String getSerialNumber();

	void printPeriodReport(Date fromDate, Date toDate) throws FiscalizationException;

	void printDocument(Product salesService) throws FiscalizationException;
}
