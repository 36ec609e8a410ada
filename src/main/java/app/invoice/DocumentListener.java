/*
 * Declares two callbacks: one receives a changed Product, the other a ParsedBarcode.
 */
package app.invoice;

import app.model.Product;

import app.util.ParsedBarcode;

public interface DocumentListener {

    void onDocumentChanged(Product product);

    void onDocumentReady(ParsedBarcode barcode);

}
