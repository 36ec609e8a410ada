/*
 * Converts a bitmap into a boolean raster of up to 432 by 96 cells and emits rows as hex. The
 * constructor shrinks oversize images in proportion, width first and then height, and sets each
 * cell by an alpha-weighted luma test. rowToString packs one row into bytes, with the leftmost
 * pixel in the top bit.
 */
package app.printer4;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.io.ByteBuilder;

public class BitmapRasterizer {
    boolean[][] pixels;

    public BitmapRasterizer(Bitmap bitmap) {
        // The array has a fixed size, so cells outside a smaller image stay false.
        pixels = new boolean[96][432];
        if (bitmap.getWidth() > 432) {
            bitmap = scaleToWidth(bitmap, 432);
        }
        if (bitmap.getHeight() > 96) {
            bitmap = scaleToHeight(bitmap, 96);
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y][x] = isDark(bitmap.getPixel(x, y));
            }
        }
    }

    /**
     * True when luma blended over white exceeds 127; a fully transparent pixel gives (0 +
     * 255·255)/255 = 255, so it is true.
     */
    private boolean isDark(int pixel) {
        double luma = Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114;
        // Blend over a white background using the pixel's alpha.
        return (luma * Color.alpha(pixel) + 255.0 * (255 - Color.alpha(pixel))) / 255.0 > 127;
    }

    private Bitmap scaleToHeight(Bitmap bitmap, int height) {
        // Integer arithmetic: a 200×400 image scaled to height 96 becomes 48 wide.
        return Bitmap.createScaledBitmap(bitmap, height * bitmap.getWidth() / bitmap.getHeight(), height, false);
    }

    private Bitmap scaleToWidth(Bitmap bitmap, int width) {
        return Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), false);
    }

    public String rowToString(int row) {
        ByteBuilder builder = new ByteBuilder();

        boolean[][] bits = pixels;
        // This makes 54 bytes per row, since 432 divides evenly by 8.
        for (int x = 0; x < 432; x += 8) {
            builder.appendByte(
                    (bits[row][x + 0] ? 1 << 7 : 0)
                            + (bits[row][x + 1] ? 1 << 6 : 0)
                            + (bits[row][x + 2] ? 1 << 5 : 0)
                            + (bits[row][x + 3] ? 1 << 4 : 0)
                            + (bits[row][x + 4] ? 1 << 3 : 0)
                            + (bits[row][x + 5] ? 1 << 2 : 0)
                            + (bits[row][x + 6] ? 1 << 1 : 0)
                            + (bits[row][x + 7] ? 1 << 0 : 0)
            );
        }
        return builder.finish().toHex();
    }
}
