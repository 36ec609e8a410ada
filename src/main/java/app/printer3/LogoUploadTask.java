/*
 * Sends the bill logo picture chosen in the app settings to the fiscal printer. It reports
 * progress by posting this task itself on the default EventBus, so subscribers read status,
 * succeeded and error from the posted object, and a null status marks the end.
 */
package app.printer3;

import android.graphics.Bitmap;
import android.os.SystemClock;

import app.model.Picture;
import app.fiscal.FiscalPrinter;
import app.config.AppSettings;
import error.AppException;

public class LogoUploadTask implements Runnable {
  FiscalPrinter printer;
  public String status;
  public boolean succeeded;
  public Exception error;
  
  public LogoUploadTask(FiscalPrinter printer) {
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
    try {
      this.status = "Uploading logo to printer";
      eventBus.post(this);
      String logoUid = AppSettings.getPrinterBillLogoPictureUid();
      
      // With no logo configured or no matching picture, nothing is printed and the task still
      // reports success.
      if( (logoUid != null) && (new Picture().get(logoUid) != null) ) {
        Picture logo = new Picture().get(logoUid);
        Bitmap bitmap = logo.loadBitmap();
        printer.printLogo(bitmap);
      }
      
      SystemClock.sleep(150);
      this.status = null;
      this.succeeded = true;
      eventBus.post(this);
    } catch (AppException e) {
      fail(e);
    }
  }
}
