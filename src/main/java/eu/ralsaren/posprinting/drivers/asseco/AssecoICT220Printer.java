/*
 * Implements the Printer interface with no behaviour: each method returns at once, so content is
 * discarded and print sends nothing.
 */
package eu.ralsaren.posprinting.drivers.asseco;

import android.graphics.Bitmap;

import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.Printer;

public class AssecoICT220Printer implements Printer {

    /**
     * Returns without throwing, so callers get no sign that nothing was printed.
     */
    @Override
    public void print() throws PrintException {

    }

    @Override
    public void addText(String text) {

    }

    @Override
    public void addFiscalizationBarcode(String data, int printWidth) {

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
    public void addImage(Bitmap image, boolean centerImage) {

    }

    @Override
    public void clearPrintBuffer() {

    }


}
