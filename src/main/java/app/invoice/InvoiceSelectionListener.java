/*
 * Callbacks reporting a chosen payment method as a Product and a partner as a scanned code.
 */
package app.invoice;

import app.entity.Product;
import app.util.ScannedCode;

public interface InvoiceSelectionListener {
    void onPaymentMethodSelected(Product type);

    void onPartnerSelected(ScannedCode data);
}
