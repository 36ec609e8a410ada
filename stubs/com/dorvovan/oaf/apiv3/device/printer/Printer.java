/*
 * Stand-in for the Dorvovan POS terminal SDK com.dorvovan.oaf.apiv3 (vendor SDK, not served by any registry):
 * Printer, the built-in thermal printer. Collects the appended lines, images and QR codes into a
 * job; with no built-in printer attached, startPrint reports ERR_NO_DEVICE to the listener and
 * drops the job.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    /** Result code: no built-in printer attached. */
    public static final int ERR_NO_DEVICE = -1;

    private final List<Object> job = new ArrayList<Object>();
    private Typeface typeface = Typeface.DEFAULT;

    public Printer() {
    }

    public int initPrinter() {
        job.clear();
        return ERR_NO_DEVICE;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public int appendPrnStr(String text, FontEntity font, AlignEnum align) {
        job.add(text);
        return 0;
    }

    public int appendImage(Bitmap bitmap, AlignEnum align) {
        job.add(bitmap);
        return 0;
    }

    public int appendQRcode(String content, int size, AlignEnum align) {
        job.add(content);
        return 0;
    }

    /** Number of parts collected for the next job. */
    public int getPendingCount() {
        return job.size();
    }

    public int startPrint(boolean rollPaperEnd, OnPrintListener listener) {
        job.clear();
        if (listener != null) {
            listener.onPrintResult(ERR_NO_DEVICE);
        }
        return ERR_NO_DEVICE;
    }
}
