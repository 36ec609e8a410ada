package eu.ralsaren.hcpprinterp2ds.model;

import android.graphics.Bitmap;
import android.graphics.Color;

import okio.Buffer;

public class HcpImage {

    /**
     * These bounds must match the image array size of 192 rows by 256 dots.
     */
    final int MAX_WIDTH = 256;
    final int MAX_HEIGHT = 192;

    public int width;
    public int height;

    /**
     * Two-dimensional array for storing black-and-white dots extracted from
     * original bitmap. Each element of array have value 'true' if dot is
     * black, or 'false' otherwise.
     */
    boolean image[][] = new boolean[192][256];

    /**
     * Only larger bitmaps are shrunk. Smaller ones keep their size, so unused cells stay false and
     * print white.
     */
    public HcpImage(Bitmap source) {
        Bitmap bm = source;
        if (bm.getWidth() > MAX_WIDTH)
            bm = scaleWidth(bm, MAX_WIDTH);
        if (bm.getHeight() > MAX_HEIGHT)
            bm = scaleHeight(bm, MAX_HEIGHT);
        height = bm.getHeight();
        width = bm.getWidth();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image[y][x] = isDarkPixel(bm.getPixel(x, y));
            }
        }
    }

    /**
     * Returns true if the pixel is dark.
     */
    private boolean isDarkPixel(int pixel) {
        double val = Color.red(pixel) * .299 + Color.green(pixel) * .587 + Color.blue(pixel) * .114;
        // Blend over a white background using the pixel's alpha.
        int alpha = Color.alpha(pixel);
        val = (val * alpha + 255.0 * (255 - alpha)) / 255.0;
        // Weighted luma; a mid gray of exactly 128 counts as light.
        return val < 128;
    }

    /**
     * Resize bitmap according to given height value.
     */
    private Bitmap scaleHeight(Bitmap bm, int height) {
        int width = bm.getWidth();
        int bheight = bm.getHeight();
        // Width keeps the aspect ratio with integer truncation, e.g. 256x400 becomes 122x192.
        width = height * width / bheight;
        return Bitmap.createScaledBitmap(bm, width, height, false);
    }

    /**
     * Resize bitmap according to given width value.
     */
    private Bitmap scaleWidth(Bitmap bm, int width) {
        int bwidth = bm.getWidth();
        int height = bm.getHeight();
        height = width * height / bwidth;
        return Bitmap.createScaledBitmap(bm, width, height, false);
    }

    public String getRow(int num) {
        Buffer buf = new Buffer();
        // Packs 8 dots per byte, leftmost dot in the high bit: 32 bytes, 64 hex chars. num must be
        // 0 to 191.
        for (int j = 0; j < MAX_WIDTH; j += 8) {
            int val = 0;
            val += (image[num][j]) ? 128 : 0;
            val += (image[num][j+1]) ? 64 : 0;
            val += (image[num][j+2]) ? 32 : 0;
            val += (image[num][j+3]) ? 16 : 0;
            val += (image[num][j+4]) ? 8 : 0;
            val += (image[num][j+5]) ? 4 : 0;
            val += (image[num][j+6]) ? 2 : 0;
            val += (image[num][j+7]) ? 1 : 0;
            buf.writeByte(val);
        }
        return buf.readByteString().hex();
    }

}
