/*
 * Converts an Android bitmap into a fixed 432x96 grid of dark or light flags, shrinking it first
 * so it fits, and hands out each grid row as packed bytes.
 */
package printer2;

import android.graphics.Bitmap;
import android.graphics.Color;

import okio.Buffer;

public class MonochromeBitmap {
    final int width = 432, height = 96;
    boolean[][] pixels = new boolean[height][width];

    public MonochromeBitmap(Bitmap bitmap) {
        // Scaling by width then height keeps the aspect ratio: 864x200 becomes 432x100, then
        // 414x96 after integer division. Smaller images are not enlarged and sit in the top-left
        // corner, the rest staying light.
        if (bitmap.getWidth() > width) bitmap = scaleToWidth(bitmap, width);
        if (bitmap.getHeight() > height) bitmap = scaleToHeight(bitmap, height);

        int h = bitmap.getHeight(), w = bitmap.getWidth();

        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                pixels[r][c] = isDarkPixel(bitmap.getPixel(c, r));
            }
        }
    }

    private boolean isDarkPixel(int p) {
        // Weighted channel sum in the range 0..255. Gray 127 gives true, gray 128 gives false.
        double dp = Color.red(p) * 0.299 + Color.green(p) * 0.587 + Color.blue(p) * 0.114;
        // Blend over a white background using the pixel's alpha.
        dp = (dp * Color.alpha(p) + 255.0 * (255 - Color.alpha(p))) / 255.0;
        // Alpha 128 black blends to 127 and counts as dark; alpha 127 black blends to 128 and does
        // not.
        return dp <= 127;
    }

    private Bitmap scaleToHeight(Bitmap bitmap, int targetHeight) {
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * targetHeight / bitmap.getHeight(), targetHeight,
                false);
    }

    private Bitmap scaleToWidth(Bitmap bitmap, int targetWidth) {
        int w = bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, targetWidth, bitmap.getHeight() * targetWidth / w, false);
    }

    /**
     * Each of the 54 bytes per row covers 8 columns; r must be 0..95.
     */
    public String encodeRow(int r) {
        Buffer b = new Buffer();
        // pack each group of 8 pixels into one byte, most significant bit first
        for (int c = 0; c < width; c += 8) {
            b.J((pixels[r][c] ? 128 : 0) + (pixels[r][c + 1] ? 64 : 0) + (pixels[r][c + 2] ? 32 : 0) +
                    (pixels[r][c + 3] ? 16 : 0) + (pixels[r][c + 4] ? 8 : 0) + (pixels[r][c + 5] ? 4 : 0) +
                    (pixels[r][c + 6] ? 2 : 0) + (pixels[r][c + 7] ? 1 : 0));
        }
        return b.m().k();
    }
}
