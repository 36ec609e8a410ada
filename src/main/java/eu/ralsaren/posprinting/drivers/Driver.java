package eu.ralsaren.posprinting.drivers;

import android.graphics.Bitmap;

import okio.ByteString;

/**
 * Turns print actions into the command bytes of one printer model.
 */
public interface Driver {

    ByteString prepareInit();

    ByteString prepareOpenDrawer();

    ByteString prepareCutter();

    ByteString prepareFeed(int lines);

    ByteString prepareText(String text);

    ByteString prepareFiscalizationBarcode(String data, int printWidth);

    ByteString prepareImage(Bitmap image, boolean centerImage);
}
