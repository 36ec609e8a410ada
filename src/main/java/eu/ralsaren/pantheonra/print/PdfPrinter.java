/*
 * Collects receipt text and one fiscal barcode in memory, then turns them into a PDF named
 * pdf_print through PdfWriter and opens it. addText and addFiscalizationBarcode only fill the
 * buffer. print builds the writer, writes it, clears the buffer and then opens the file.
 */
package eu.ralsaren.pantheonra.print;

import android.graphics.Bitmap;

import eu.ralsaren.pantheonra.PantheonError;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.Printer;

/**
 * Wrapper for printing and creating pdf files.
 *
 */
public class PdfPrinter implements Printer {

    // Log tag for this class
    private static final String LOG = "PdfPrinter";

    private StringBuilder buffer = new StringBuilder();

    private String barcode;

    private String getPrintFilename() {
        return "pdf_print";
    }

    @Override
    public void print() throws PrintException {
        PdfWriter pdfWriter = new PdfWriter(getPrintFilename(), buffer.toString());

        // A barcode is added to the PDF only if addFiscalizationBarcode was called since the last
        // clear.
        if (barcode != null) {
            pdfWriter.setBarCode(barcode);
        }

        // Only Kosovo and Montenegro get the logo.
        if (AppSettings.getCountry() == Country.KOSOVO || AppSettings.getCountry() == Country.MONTENEGRO) {
            pdfWriter.setLogo();
        }

        // Print text data
        try {
            pdfWriter.printText();
        } catch (PantheonError e) {
            throw new PrintException(e);
        }

        // Clearing happens only after printText succeeds, so a failed write keeps the buffer,
        // while a failed openPdf finds it already empty.
        clearPrintBuffer();

        try {
            pdfWriter.openPdf();
        } catch (PantheonError e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addText(String text) {
        // Text is appended as given, with no separator, so callers supply their own line breaks.
        buffer.append(text);
    }

    @Override
    public void addFiscalizationBarcode(String qrCode, int numberOfZoic) {
        // Each call replaces the previous barcode, so only the last one is printed. numberOfZoic
        // is not used.
        barcode = qrCode;
    }

    @Override
    public void openDrawer() {
    }

    @Override
    public void feed(int lines) {
    }

    @Override
    public void cutter() {
    }

    @Override
    public void closeConnection() {
    }

    @Override
    public void addImage(Bitmap image, boolean isBackOfficeImage) {
    }

    @Override
    public void clearPrintBuffer() {
        buffer = new StringBuilder();
        barcode = null;
    }

}
