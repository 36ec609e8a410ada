/*
 * Converts an Android bitmap into a fixed 432x96 grid of one-bit pixels and serializes it as hex,
 * one row at a time. The constructor shrinks the bitmap (width first, then height, keeping the
 * aspect ratio) and thresholds each pixel. getRow then packs eight pixels per byte, with the first
 * pixel in the most significant bit.
 */
package eu.ralsaren.galebprinter.model;

import android.graphics.Bitmap;
import android.graphics.Color;

import okio.Buffer;

public class GalebImage {

    final int MAX_WIDTH = 432;
    final int MAX_HEIGHT = 96;
    /**
     * Indexed [y][x], where true means a bright pixel; cells outside the scaled bitmap keep their
     * default of false.
     */
    boolean[][] image = new boolean[MAX_HEIGHT][MAX_WIDTH];

    public GalebImage(Bitmap bitmap) {
        // Height is checked after width scaling, so 864x400 becomes 432x200, then 207x96
        // (96*432/200 = 207.36, truncated).
        if (bitmap.getWidth() > MAX_WIDTH) bitmap = scaleWidth(bitmap, MAX_WIDTH);
        if (bitmap.getHeight() > MAX_HEIGHT) bitmap = scaleHeight(bitmap, MAX_HEIGHT);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                image[y][x] = pixelBrightness(bitmap.getPixel(x, y));
            }
        }
    }

    /**
     * @return true, jesli piksel jest jasny
     */
    private boolean pixelBrightness(int pixel) {
        // Weighted sum of the RGB channels, ranging from 0 to 255.
        double luminance =
                0.299 * Color.red(pixel) +
                        0.587 * Color.green(pixel) +
                        0.114 * Color.blue(pixel);
        // Blend over a white background using the pixel's alpha.
        int alpha = Color.alpha(pixel);
        // Composites the pixel over white, so alpha 0 gives 255 (bright) and opaque black stays 0.
        luminance = (luminance * alpha + 255.0 * (255 - alpha)) / 255.0;
        return luminance > 127;
    }

    /**
     * Skaluje bitmape do danej wysokosci
     */
    private Bitmap scaleHeight(Bitmap picture, int newHeight) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        return Bitmap.createScaledBitmap(
                picture,    //Bitmap
                newHeight * width / height, //new width
                newHeight, //new height
                false); //bilinear
    }

    /**
     * Skaluje bitmape do danej szerokosci
     */
    private Bitmap scaleWidth(Bitmap picture, int newWidth) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        return Bitmap.createScaledBitmap(
                picture,    //Bitmap
                newWidth, //new width
                newWidth * height / width, //new height
                false); //bilinear
    }

    /**
     * @return zakodowana jako hex linia
     */
    public String getRow(int lineNumber) {
        Buffer buffer = new Buffer();
        // 432/8 gives 54 bytes, which is 108 lowercase hex characters per row; lineNumber must be
        // 0 to 95.
        for (int x = 0; x < MAX_WIDTH; x += 8) {
            int value = 0;
            value += (image[lineNumber][x] ? 128 : 0);
            value += (image[lineNumber][x + 1] ? 64 : 0);
            value += (image[lineNumber][x + 2] ? 32 : 0);
            value += (image[lineNumber][x + 3] ? 16 : 0);
            value += (image[lineNumber][x + 4] ? 8 : 0);
            value += (image[lineNumber][x + 5] ? 4 : 0);
            value += (image[lineNumber][x + 6] ? 2 : 0);
            value += (image[lineNumber][x + 7] ? 1 : 0);
            buffer.writeByte(value);
        }
        return buffer.readByteString().hex();
    }
}
