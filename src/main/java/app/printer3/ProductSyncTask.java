/*
 * Sends every product for sale to the fiscal printer one at a time, then checks that each has a
 * tax rate there. It posts this task on the default EventBus both as progress and as the final
 * result, so subscribers read status, succeeded and error from the posted object. Any AppException
 * inside the try block ends the run through fail, leaving succeeded false.
 */
package app.printer3;

import android.os.SystemClock;

import app.model.Product;
import app.model.RsItemData;
import app.fiscal.PrinterException;
import app.fiscal.FiscalPrinter;
import error.AppException;

import java.util.ArrayList;

public class ProductSyncTask implements Runnable {
  FiscalPrinter printer;
  public String status;
  public boolean succeeded;
  public Exception error;
  
  public ProductSyncTask(FiscalPrinter printer) {
    this.printer = printer;
  }

  private void fail(Exception e) {
    this.succeeded = false;
    this.status = null;
    this.error = e;
    org.greenrobot.eventbus.EventBus.getDefault().post(this);
  }

  @Override
  public void run() {
    org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();
    status = "Generating missing PLU";
    eventBus.post(this);
    printer.disconnect();

    try {
      status = "Deleting products from printer";
      eventBus.post(this);
      printer.cancelReceipt();
      
      ArrayList<Product> productArray = Product.listForSale();
      int counter = 0;
      for (Product p : productArray) {
        printer.printReceipt(p);
        counter += 1;
        
        // Progress is posted only on every fifth product, so 12 products give updates at 5/12 and
        // 10/12 only.
        if (counter % 5 == 0) {
          status = "Sent " + counter + "/" + productArray.size() + " products to printer";
          eventBus.post(this);
        }
        
        // Pauses 300 ms after each product, so sending 100 products takes at least 30 seconds.
        SystemClock.sleep(300);
      }

      status = "Checking products sent to printer";
      eventBus.post(this);
        
      for (Product p : productArray) {
        RsItemData itemData = RsItemData.findByProductId(p.rowId);
        // Any PrinterException, including the one thrown just above, is rewrapped with the
        // product name, and the first product that fails ends the check.
        try {
          // A product counts as present when the printer returns a non-null tax rate for its PLU.
          if (printer.getTaxRate(itemData.plu) == null) {
            throw new PrinterException("Product " + p.productName + " not found on printer");
          }
        } catch (PrinterException e) {
          throw new PrinterException("Error getting product data for " + p.productName + " from printer", e);
        }
      }
      
      status = null;
      
      succeeded = true;
      eventBus.post(this);
    } catch (AppException e) {
      fail(e);
    }
  }
}
