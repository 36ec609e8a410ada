/*
 * Collects tax factors into a fixed nine-slot array and uploads it to the fiscal printer through
 * addPayment. It posts this task on the default EventBus as progress and as the outcome, and an
 * AppException sends it through fail with succeeded false.
 */
package app.printer3;

import app.model.TaxEntity;
import app.fiscal.PrinterException;
import app.fiscal.FiscalPrinter;
import error.AppException;

import java.math.BigDecimal;
import java.util.Arrays;

public class TaxUploadTask implements Runnable {

  FiscalPrinter printer;
  public String status;
  public boolean succeeded;
  public Exception error;
  
  public TaxUploadTask(FiscalPrinter printer) {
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
    try {
    org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();
      this.status = "Getting taxes";
      eventBus.post(this);
      
      // Each slot belongs to one tax type, in the order A, G, D, DZ, E, ZZ, I, J, K, and slots
      // with no matching entity stay zero.
      BigDecimal[] values = new BigDecimal[9];
      Arrays.fill(values, new BigDecimal(0));
      
      for (TaxEntity t: TaxEntity.findAll()) {
        if (t.rsTaxType() == null)
          continue;
        
        // When two entities share a type, the later one in findAll order overwrites the earlier.
        // For example, factors 20 for A and 10 for E give [20,0,0,0,10,0,0,0,0].
        switch (t.rsTaxType()) {
          case A: values[0] = t.factor; break;
          case G: values[1] = t.factor; break;
          case D: values[2] = t.factor; break;
          case DZ: values[3] = t.factor; break;
          case E: values[4] = t.factor; break;
          case ZZ: values[5] = t.factor; break;
          case I: values[6] = t.factor; break;
          case J: values[7] = t.factor; break;
          case K: values[8] = t.factor; break;
          default: break;
        }
      }
      
      try {
        this.status = "Uploading taxes to printer";
        eventBus.post(this);
        printer.addPayment(values);
        this.status = null;
        this.succeeded = true;
        eventBus.post(this);
        
      } catch (PrinterException e) {
        throw new PrinterException("Error uploading taxes to printer: ", e);
      }
    } catch (AppException e) {
      fail(e);
    }
  }
}
