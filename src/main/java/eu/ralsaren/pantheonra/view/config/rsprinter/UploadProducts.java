package eu.ralsaren.pantheonra.view.config.rsprinter;

import android.os.SystemClock;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterException;
import eu.ralsaren.pantheonra.fiscalization.IFiscalizationPrinter;
import eu.ralsaren.pantheonra.fiscalization.PrinterProduct;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Replaces the fiscal printer's product list with the products for sale and checks the result as a
 * Runnable, posting itself on the default EventBus for each progress message and for the final
 * outcome. It first generates missing PLUs, then deletes all products on the printer, uploads each
 * product, and finally downloads each one back by the PLU in its RSItemData. Any product missing
 * from the printer ends the run with an exception.
 */
public class UploadProducts implements Runnable {
    IFiscalizationPrinter printer;
    public boolean success;
    public Exception exception;
    public String message;

    public UploadProducts(IFiscalizationPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        EventBus e = EventBus.getDefault();
        message = "Generating missing PLU";
        e.post(this);
        printer.generateMissingPlu();

        try {
            message = "Deleting products from printer";
            e.post(this);
            printer.deleteProducts();

            ArrayList<Product> products = Product.queryProductsForSale();

            int count = 0;
            for (Product p : products) {
                printer.uploadProduct(p);
                // Progress is posted every fifth product. Example with 12 products: "Sent 5/12"
                // and "Sent 10/12" are posted, but nothing at 12.
                if (++count % 5 == 0) {
                    message = "Sent " + count + "/" + products.size() + " products to printer";
                    e.post(this);
                }
                // Pauses 300 ms after each upload, so 12 products take at least 3.6 s.
                SystemClock.sleep(300);
            }

            message = "Checking products sent to printer";
            e.post(this);
            for (Product p : products) {
                RSItemData itemData = RSItemData.queryByProduct(p.id);
                try {
                    PrinterProduct pp = printer.downloadProduct(itemData.plu);
                    // A null download means the printer lacks that PLU. It is thrown here and
                    // wrapped below with the product name.
                    if (pp == null) {
                        throw new FiscalizationPrinterException("Product " + p.name + " not found on printer");
                    }
                } catch (FiscalizationPrinterException e1) {
                    throw new FiscalizationPrinterException("Error getting product data for " + p.name + " from printer", e1);
                }
            }

            message = null;
            success = true;
            e.post(this);
        } catch (PantheonError ex) {
            // No printer or printer error
            postException(ex);
        }
    }

    private void postException(Exception e) {
        success = false;
        message = null;
        exception = e;
        EventBus.getDefault().post(this);
    }

    private String getString(int r) {
        return PantheonRAApplication.getContext().getString(r);
    }
}
