/*
 * Printer that gathers text in memory and turns it into a PDF when checkStatus runs. connect
 * stores the document path as QR code text, and Kosovo and Montenegro also get the default bill
 * logo. The buffer and QR text are cleared only after a successful write and before sharing, so a
 * failed write leaves them in place.
 */
package app.printer2;

import android.graphics.Bitmap;

import app.enums.Country;
import app.printer7.Printer;
import app.printer7.PrinterException;
import app.settings.AppSettings;
import error.AppException;

public class PdfPrinter implements Printer {

  private StringBuilder buffer = new StringBuilder();
  private String pdf_title;

  @Override
  public void openConnection() {
  }

  @Override
  public void closeConnection() {
  }

  @Override
  public void printText(String text) {
    buffer.append(text);
  }

  @Override
  public void setPrintDensity(int density) {
  }

  @Override
  public void printBitmap(Bitmap bitmap, boolean flip) {
  }

  @Override
  public void reset() {
  }

  @Override
  public void checkStatus() throws PrinterException {
    PdfWriter doc = new PdfWriter(getCommand(), buffer.toString());
    if (pdf_title != null) {
      doc.setQrCode(pdf_title);
    }
    if (AppSettings.getCountry() == Country.KOSOVO ||
        AppSettings.getCountry() == Country.MONTENEGRO) {
      doc.useDefaultLogo();
    }
    try {
      doc.write();
    } catch (AppException e) {
      throw new PrinterException(e);
    }
    flush();
    try {
      doc.share();
    } catch (AppException e) {
      throw new PrinterException(e);
    }
  }

  @Override
  public void flush() {
    buffer = new StringBuilder();
    pdf_title = null;
  }

  @Override
  public void connect(String document_path, int bill_id) {
    // A second connect before checkStatus replaces the earlier value.
    this.pdf_title = document_path;
  }

  private String getCommand() {
    return "pdf_print";
  }
}
