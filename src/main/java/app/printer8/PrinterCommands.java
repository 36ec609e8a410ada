package app.printer8;

import android.graphics.Bitmap;

import okio.ByteString;

/**
 * One encoder per printer action; PlainTextCommands returns ByteString.EMPTY for barcode, image, cut and
 * drawer.
 */
public interface PrinterCommands
{
  ByteString encodeText(String text);
  ByteString printImage(Bitmap bitmap, boolean force);
  ByteString printBarcode(String string, int type);
  ByteString feedLines(int density);
  ByteString cut();
  ByteString initialize();
  ByteString openDrawer();
}
