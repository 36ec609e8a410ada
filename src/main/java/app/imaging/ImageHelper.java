package app.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;

/**
 * Loads a picture file (logo, product picture) as a Bitmap no larger than maxSize pixels on its
 * longer side, turned upright by the file's EXIF orientation. Returns null when the file cannot be
 * decoded.
 */
public class ImageHelper {

    public static Bitmap loadScaledBitmap(String path, int maxSize) {
        if (path == null)
            return null;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;

        // decode at the smallest power-of-two reduction that still keeps the longer side >= maxSize
        int sample = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (longer / (sample * 2) >= maxSize)
            sample *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;

        Matrix matrix = new Matrix();
        int rotation = readRotation(path);
        if (rotation != 0)
            matrix.postRotate(rotation);

        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > maxSize) {
            float scale = (float) maxSize / longer;
            matrix.postScale(scale, scale);
        }

        if (matrix.isIdentity())
            return bitmap;
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap)
            bitmap.recycle();
        return result;
    }

    public static Bitmap scaleBitmap(String path, int maxSize) {
        return loadScaledBitmap(path, maxSize);
    }

    private static int readRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.debugWithThrowable("ImageHelper", "no EXIF orientation in " + path, e);
            return 0;
        }
    }
}
