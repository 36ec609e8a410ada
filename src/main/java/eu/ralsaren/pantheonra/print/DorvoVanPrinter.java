/*
 * Wraps a printer from the DorvoVan device API behind the Printer interface. Every override has an
 * empty body, so adding text, printing, feeding and closing all return without sending anything to
 * the device.
 */
package eu.ralsaren.pantheonra.print;

import android.graphics.Bitmap;

import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.Printer;

public class DorvoVanPrinter implements Printer {

    com.dorvovan.oaf.apiv3.device.printer.Printer printer;

    /**
     * Stores the device printer handle passed by the caller.
     */
    public DorvoVanPrinter(com.dorvovan.oaf.apiv3.device.printer.Printer printer) {
        this.printer = printer;
    }

    @Override
    public void print() throws PrintException {
    }

    @Override
    public void addText(String text) {
    }

    @Override
    public void addFiscalizationBarcode(String qrCode, int numberOfZoic) {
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
    }
}
