package app.printer8;

import android.graphics.Bitmap;

import n8.f_2;

/**
 * One encoder per printer action; PlainTextCommands returns f_2.j for barcode, image, cut and
 * drawer.
 */
public interface PrinterCommands
{
  f_2 encodeText(String text);
  f_2 printImage(Bitmap bitmap, boolean force);
  f_2 printBarcode(String string, int type);
  f_2 feedLines(int density);
  f_2 cut();
  f_2 initialize();
  f_2 openDrawer();
}
