package eu.ralsaren.posprinting;

import android.graphics.Bitmap;

/**
 * A receipt printer job: parts are added to a buffer and sent by print(). Implemented by the
 * transport printers (BTPrinter, USBPrinter, ETHPrinter, StarPosPrinter) and the app's own
 * printers (PDF, card terminal, built-in terminal printer).
 */
public interface Printer {

    /** Sends the buffered job to the printer. */
    void print() throws PrintException;

    void addText(String text);

    /** Adds the fiscal QR / barcode for data, sized for printWidth characters. */
    void addFiscalizationBarcode(String data, int printWidth);

    void openDrawer();

    void feed(int lines);

    void cutter();

    void closeConnection();

    void addImage(Bitmap image, boolean centerImage);

    void clearPrintBuffer();
}
