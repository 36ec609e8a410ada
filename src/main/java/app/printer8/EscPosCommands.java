package app.printer8;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.util.ArrayList;

import okio.Buffer;
import okio.ByteString;

/**
 * Only builds byte sequences from settings; nothing here talks to the device.
 */
public class EscPosCommands implements PrinterCommands  {
    private PrinterSettings settings;

    public EscPosCommands(PrinterSettings printerSettings) {
        this.settings = printerSettings;
    }

    @Override
    public ByteString openDrawer() {
        return ByteString.decodeHex(settings.drawerCommand);
    }

    @Override
    public ByteString encodeText(String string)
    {
        boolean charsetEnabled = settings.useCzechCodepage;
        Buffer result = new Buffer();

        int inLength = string.length();
        // One byte per UTF-16 char, so a surrogate pair gives two bytes. The ten letters below map
        // to codepage bytes when useCzechCodepage is on, else to their ASCII base letter, e.g. Č
        // is 172 or 'C' (67).
        for(int i = 0; i < inLength; i++) {
            // Convert all UTF16 chars from input string to ESC/POS chars.
            byte toAdd;
            char c = string.charAt(i);

            if( 352 == c ) {
                // Š
                toAdd = charsetEnabled ? (byte) 230 : (byte) 83;
            } else if( 353 == c ) {
                // š
                toAdd = charsetEnabled ? (byte) 231 : (byte) 115;
            } else if( 272 == c ) {
                // Đ
                toAdd = charsetEnabled ? (byte) 209 : (byte) 68;
            } else if( 273 == c ) {
                // đ
                toAdd = charsetEnabled ? (byte) 208 : (byte) 100;
            } else if( 268 == c ) {
                // Č
                toAdd = charsetEnabled ? (byte) 172 : (byte) 67;
            } else if( 269 == c ) {
                // č
                toAdd = charsetEnabled ? (byte) 159 : (byte) 99;
            } else if( 262 == c ) {
                // Ć
                toAdd = charsetEnabled ? (byte) 143 : (byte) 67;
            } else if( 263 == c ) {
                // ć
                toAdd = charsetEnabled ? (byte) 134 : (byte) 99;
            } else if( 381 == c ) {
                // Ž
                toAdd = charsetEnabled ? (byte) 166 : (byte) 90;
            } else if( 382 == c ) {
                // ž
                toAdd = charsetEnabled ? (byte) 167 : (byte) 122;
            } else {
                toAdd = ( c > 127 ) ? (byte) '?' : (byte) c;
            }

            result.writeByte(toAdd);
        }

        return result.readByteString();
    }

    @Override
    public ByteString initialize()
    {
        // codepageCommand follows initCommand so the initialization does not undo it.
        if(settings.useCzechCodepage == true) {
            return new Buffer()
                    .write(ByteString.decodeHex(settings.initCommand))
                    .write(ByteString.decodeHex(settings.codepageCommand))
                    .readByteString();
        }
        else
        {
            return ByteString.decodeHex(settings.initCommand);
        }
    }

    @Override
    public ByteString printBarcode(String string, int type) {
        return encodeBarcode(string, type);
    }

    @Override
    public ByteString printImage(Bitmap bitmap, boolean isImagePrintingSupported)
    {
        Bitmap logo = bitmap;

        // Resize print if it's too big.
        int maxWidth = 1000;

        // Only width is capped, e.g. 1200x600 becomes 1000x500. The caller's bitmap stays usable.
        if( bitmap.getWidth() > maxWidth ) {
            float ratio = (float)bitmap.getHeight()/bitmap.getWidth();
            int newWidth = maxWidth;
            int newHeight = (int) (newWidth * ratio);
            logo = scaleBitmap( bitmap, newWidth, newHeight );
        }

        int width = logo.getWidth(), height  = logo.getHeight();

        Buffer imagePrint = new Buffer();

        // Turn center align for images.
        imagePrint.write(ByteString.decodeHex("1b6101"));

        // GS v 0: print raster bit image.
        byte[] buffer = { 0, 0 };
        buffer[0] = 0x1D;
        imagePrint.writeByte(buffer[0]);

        buffer[0] = 0x76;
        imagePrint.writeByte(buffer[0]);

        buffer[0] = 0x30;
        imagePrint.writeByte(buffer[0]);
        // Mode 0, normal scale.
        buffer[0] = 0x00;
        imagePrint.writeByte(buffer[0]);

        // Width in bytes (low, high), then height in dots (low, high).
        int bytesPerRow = width / 8;
        // The high byte is fixed at 0 because the 1000 px cap keeps bytesPerRow at 125 or less.
        // Width is cut to whole bytes, e.g. 1003 px gives 125 bytes and the last 3 columns are
        // dropped.
        buffer[0] = (byte) bytesPerRow;
        imagePrint.writeByte(buffer[0]);
        buffer[0] = 0x00;
        imagePrint.writeByte(buffer[0]);
        // e.g. height 600 gives low 88 and high 2.
        buffer[0] = (byte) (height % 256);
        imagePrint.writeByte(buffer[0]);
        buffer[0] = (byte) (height / 256);
        imagePrint.writeByte(buffer[0]);

        // Rows go top to bottom, bytesPerRow bytes each; 1000x500 gives 62500 data bytes after the
        // 8 header bytes.
        for(int k = 0; k < height; k++ ) {
            for( int i = 0; i < width / 8; i++ ) {
                int value = 0;

                // Most significant bit is the leftmost pixel.
                for( int j = 0; j < 8; j++ ) {
                    // Weights run 128 down to 1, e.g. dark, six light, dark packs to 129, which
                    // the byte cast stores as -127.
                    value = value + (int) ( pixelToBit(logo, i*8+j, k) * Math.pow( 2, 7 - j ) );
                }

                buffer[0] = (byte) value;
                imagePrint.writeByte(buffer[0]);
            }
        }

        // A line feed ends the raster block before alignment goes back to left.
        imagePrint.write(ByteString.decodeHex("0a"));

        // Turn default image align for images.
        // Turn left align.
        imagePrint.write(ByteString.decodeHex("1b6100"));

        return imagePrint.readByteString();
    }

    @Override
    public ByteString cut()
    {
        return ByteString.decodeHex(settings.cutCommand);
    }

    @Override
    public ByteString feedLines(int amount)
    {
        if (amount < 0)
        {
            amount = 0;
        }
        else if (amount > 10)
        {
            amount = 10;
        }

        // Zero after clamping, e.g. -5, returns ByteString.EMPTY; 25 gives ten line feeds.
        if(amount > 0)
        {
            Buffer result = new Buffer();
            for (int i = 0; i < amount; i++)
            {
                result.write(ByteString.decodeHex("0a"));
            }
            return result.readByteString();
        }

        return ByteString.EMPTY;
    }

    // Convert RGB values for a pixel on a bitmap into a single bit.
    // Used only for converting the bitmap image into black & white made up of 1s and 0s.
    /*
     * Convert bitmap pixel to bit.
     *
     * @param bitmap Image.
     * @param x Image's x coordinate.
     * @param y Image's y coordinate.
     */
    protected byte pixelToBit(Bitmap bitmap, int x, int y) {
        // Get converted RGB color.
        int rgbArray[] = {0, 0, 0};

        int pixel = bitmap.getPixel(x, y);
        rgbArray[0] = Color.red(pixel);
        rgbArray[1] = Color.green(pixel);
        rgbArray[2] = Color.blue(pixel);

        /*
         * A general threshold value is 128.
         * Detecting “black” on a screen is tricky because there is no absolute black on a screen;
         * in a pixel the R, G and B values don’t all have be equal to be considered black.
         */

        // Some special algorithm where the luminance is 0.299R + 0.587G + 0.114B
        double luminance = (int) (rgbArray[0] * 0.299 + rgbArray[1] * 0.587 + rgbArray[2] * 0.114);
        // Transparent pixels are blended onto the white paper before thresholding.
        int alpha = Color.alpha(pixel);
        luminance = (luminance * alpha + 255 * (255 - alpha)) / 255;

        // If RGB value is between 0 and 128 -> 1
        // If RGB value is 128 and above -> 0
        byte pixelByte = (byte) (luminance < 128 ? 1 : 0);
        // e.g. pure red (255,0,0) has luminance 76 and prints as a dot; white prints nothing.
        return pixelByte;
    }

    protected Bitmap scaleBitmap(Bitmap bitmapToScale, int width, int height ) {
        int bitmapWidth = bitmapToScale.getWidth();
        int bitmapHeight = bitmapToScale.getHeight();

        // CALCULATE THE SCALE
        float scaleWidth = ((float) width) / bitmapWidth;
        float scaleHeight = ((float) height) / bitmapHeight;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();

        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapWidth, bitmapHeight, matrix, false);

        return resizedBitmap;
    }


    protected ByteString encodeBarcode(String code, int barcodeType) {
        int widthLimit = 30;

        // Chunk length by type: 0x30..0x4F gives 30, 0x20..0x2F gives 20, below 0x20 gives 12, and
        // 0x50 and above keep 30.
        if(barcodeType >= 0x30 && barcodeType < 0x50){
            widthLimit = 30;
        } else if( barcodeType >= 0x20 && barcodeType < 0x30 ) {
            widthLimit = 20;
        } else if( barcodeType < 0x20 ) {
            widthLimit = 12;
        }

        ArrayList<String> lines = new ArrayList<>();
        for(int i = 0; i < code.length();) {
            String line;

            // If remaining string is short enough to form a complete line.
            int currentWidthLimit = widthLimit;
            if (code.length() > i+currentWidthLimit){
                line = code.substring(i, i+currentWidthLimit);
            } else{
                line = code.substring(i, code.length());
            }
            i += currentWidthLimit;

            // Each chunk gets "4" plus its 1-based index, e.g. 45 chars with limit 30 give "41"
            // with 30 chars and "42" with 15. From the tenth chunk the index has two digits.
            lines.add("4" + (lines.size() + 1) + line);
        }

        Buffer barcodePrint = new Buffer();

        // Turn center align for images.
        barcodePrint.write(ByteString.decodeHex("1b6101"));

        barcodePrint.write(ByteString.decodeHex("0a"));

        // Each chunk becomes its own barcode with its own height command. An empty code emits only
        // alignment and two line feeds.
        for(String line: lines) {
            // GS, h, 0x28: set barcode height
            barcodePrint.write(ByteString.decodeHex("1d6828"));

            // GS, k, 49, length
            barcodePrint.write(ByteString.decodeHex("1d6b49"));

            ByteString barcodeBytes = ByteString.encodeUtf8(line);
            barcodePrint.writeByte(barcodeBytes.size()); // Send parameter length.
            barcodePrint.write(barcodeBytes);
        }

        barcodePrint.write(ByteString.decodeHex("0a"));

        // Turn default align for images.
        // Turn left align.
        barcodePrint.write(ByteString.decodeHex("1b6100"));

        return barcodePrint.readByteString();
    }
}
