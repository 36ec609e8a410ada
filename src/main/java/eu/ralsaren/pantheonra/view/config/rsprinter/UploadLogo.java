/*
 * Sends the stored bill logo to the fiscal printer as a Runnable and reports progress and outcome
 * by posting itself on the default EventBus. A post with message set means work in progress. A
 * post with message null is final, with success or exception filled in.
 */
package eu.ralsaren.pantheonra.view.config.rsprinter;

import android.graphics.Bitmap;
import android.os.SystemClock;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.fiscalization.IFiscalizationPrinter;

import org.greenrobot.eventbus.EventBus;

public class UploadLogo implements Runnable {
    IFiscalizationPrinter printer;
    public boolean success;
    public Exception exception;
    public String message;

    public UploadLogo(IFiscalizationPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        EventBus e = EventBus.getDefault();
        try {
            message = "Uploading logo to printer";
            // The first post carries only the progress text, so subscribers must check message
            // before reading success.
            e.post(this);

            String uid = AppSettings.getPrinterBillLogoPictureUid();
            // With no logo uid, or no stored Picture for it, nothing is sent and the task still
            // ends with success.
            if ((uid != null) && (new Picture().get(uid) != null)) {
                Picture p = new Picture().get(uid);

                Bitmap bmp = p.getBitmap();
                printer.setLogo(bmp);
            }

            // Waits 150 ms before posting the final success.
            SystemClock.sleep(150);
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

    private String getString(int resourceId) {
        return PantheonRAApplication.getContext().getString(resourceId);
    }
}
