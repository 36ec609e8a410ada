/*
 * Declares what a fiscal printer driver offers: receipt lines and logos, payments, ending or
 * cancelling a receipt, day opening and closing, and reports. Most operations signal failure with
 * PrinterException; isReady, reset, getModelName, isFiscalized and disconnect declare none.
 */
package app.fiscal;

import app.model.Product;

import android.graphics.Bitmap;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface FiscalPrinter {

    boolean isReady();

    void printReceipt(Product product) throws PrinterException;

    void endReceipt() throws PrinterException;

    List<String> getDailyReport() throws PrinterException;

    void cancelReceipt() throws PrinterException;

    void reset();

    FiscalItem getTaxRate(int taxId) throws PrinterException;

    String getModelName();

    void printLogo(Bitmap bitmap) throws PrinterException;

    void printReportByDate(Date from, Date to) throws PrinterException;

    boolean isDayOpen() throws PrinterException;

    void openDay() throws PrinterException;

    void closeDay() throws PrinterException;

    boolean isFiscalized();

    void printLine(String line, String style) throws PrinterException;

    void disconnect();

    void printXReport() throws PrinterException;

    /**
     * Accepts any number of amounts, including none.
     */
    void addPayment(BigDecimal... amount) throws PrinterException;
}
