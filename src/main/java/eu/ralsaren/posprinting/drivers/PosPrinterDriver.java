package eu.ralsaren.posprinting.drivers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.util.ArrayList;

import okio.Buffer;
import okio.ByteString;

/**
 * Driver that builds printer command bytes from config hex strings. The barcode, QR and image
 * blocks each end by resetting alignment to left.
 */
public class PosPrinterDriver implements Driver {
    private PosPrinterConfig config;

    public PosPrinterDriver(PosPrinterConfig config) {
        this.config = config;
    }

    /******************************************************
     * Method : prepareInit()
     * Usage: prepares printer initialization string
     ******************************************************/
    @Override
    public ByteString prepareInit() {
        if (config.useHRLetters) {
            // CP852 page bytes are appended only when Croatian letters are enabled, matching the
            // byte values prepareText emits.
            return new Buffer().write(ByteString.decodeHex(config.initHex)).write(ByteString.decodeHex(config.codePageCP852)).readByteString();
        } else {
            return ByteString.decodeHex(config.initHex);
        }
    }

    /******************************************************
     * Method : prepareOpenDrawer()
     * Usage: prepares open drawer string
     ******************************************************/
    @Override
    public ByteString prepareOpenDrawer() {
        return ByteString.decodeHex(config.drawerHex);
    }

    /******************************************************
     * Method : prepareCutter()
     * Usage: prepares cutter command
     ******************************************************/
    @Override
    public ByteString prepareCutter() {
        return ByteString.decodeHex(config.cutterHex);
    }

    /******************************************************
     * Method : prepareFeed(...)
     * Usage: prepares paper feed
     ******************************************************/
    @Override
    public ByteString prepareFeed(int feed) {
        // Clamped to 0..10 line feeds, e.g. 12 gives 10 and -1 gives none.
        if (feed < 0) {
            feed = 0;
        } else if (feed > 10) {
            feed = 10;
        }

        if (feed > 0) {
            Buffer buf = new Buffer();
            for (int i = 0; i < feed; ++i) {
                buf.write(ByteString.decodeHex("0a"));
            }
            return buf.readByteString();
        } else {
            return ByteString.EMPTY;
        }
    }

    @Override
    public ByteString prepareText(String text) {
        // Every char yields exactly one byte. Characters not mapped below that are control
        // characters (except line breaks) or above 127 become '?', e.g. U+00E9.
        boolean useHRLetters = config.useHRLetters;
        Buffer buf = new Buffer();
        byte out;
        char c;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            c = text.charAt(i);
            // Croatian letters map to CP852 codes, or to plain ASCII letters otherwise
            if ('\u0160' == c) {
                out = (useHRLetters ? (byte) 0xE6 : (byte) 'S');
            } else if ('\u0161' == c) {
                out = (useHRLetters ? (byte) 0xE7 : (byte) 's');
            } else if ('\u0110' == c) {
                out = (useHRLetters ? (byte) 0xD1 : (byte) 'D');
            } else if ('\u0111' == c) {
                out = (useHRLetters ? (byte) 0xD0 : (byte) 'd');
            } else if ('\u010C' == c) {
                out = (useHRLetters ? (byte) 0xAC : (byte) 'C');
            } else if ('\u010D' == c) {
                out = (useHRLetters ? (byte) 0x9F : (byte) 'c');
            } else if ('\u0106' == c) {
                out = (useHRLetters ? (byte) 0x8F : (byte) 'C');
            } else if ('\u0107' == c) {
                out = (useHRLetters ? (byte) 0x86 : (byte) 'c');
            } else if ('\u017D' == c) {
                out = (useHRLetters ? (byte) 0xA6 : (byte) 'Z');
            } else if ('\u017E' == c) {
                out = (useHRLetters ? (byte) 0xA7 : (byte) 'z');
            } else if ((c < ' ' && c != '\n' && c != '\r') || c > 127) {
                // unprintable here (line breaks pass); the euro sign would otherwise go out as 0xAC
                out = (byte) '?';
            } else {
                out = (byte) c;
            }
            buf.writeByte(out);
        }
        return buf.readByteString();
    }

    @Override
    public ByteString prepareFiscalizationBarcode(String data, int printWidth) {
        return prepareCode128Barcode(data, printWidth);
    }

    /******************************************************
     * Method : prepareCode128Barcode(...)
     * Usage: prepares code128 barcode command
     ******************************************************/
    protected ByteString prepareCode128Barcode(String barCode, int printWidth) {
        int codeWidth;
        // Chunk size depends on paper width in characters: under 32 gives 12, 32-47 gives 20, and
        // 48 and above gives 30.
        if (printWidth >= 48 && printWidth < 80) {
            codeWidth = 30;
        } else if (printWidth >= 32 && printWidth < 48) {
            codeWidth = 20;
        } else if (printWidth < 32) {
            codeWidth = 12;
        } else {
            codeWidth = 30;
        }

        ArrayList<String> lines = new ArrayList<String>();
        // Each row is "4" plus its 1-based row number plus the chunk, e.g. width 40 with 45 chars
        // gives "41"+20, "42"+20 and "43"+5 chars.
        for (int i = 0; i < barCode.length(); i += codeWidth) {
            String line = barCode.substring(i, barCode.length() > i + codeWidth ? i + codeWidth : barCode.length());
            lines.add("4" + String.valueOf(lines.size() + 1) + line);
        }

        //constructing barcode byte array
        Buffer buf = new Buffer();
        buf.write(ByteString.decodeHex("1b6101")); //center
        buf.write(ByteString.decodeHex("0a"));
        for (String line : lines) {
            buf.write(ByteString.decodeHex("1d6828")); //init -> appears before every row
            buf.write(ByteString.decodeHex("1d6b49")); //Code128
            ByteString data = ByteString.encodeUtf8(line);
            // The row length is a single byte, so a row must stay under 256 bytes; at most 30 data
            // chars plus the prefix keeps it far below that.
            buf.writeByte(data.size());
            buf.write(data);
        }
        buf.write(ByteString.decodeHex("0a"));
        buf.write(ByteString.decodeHex("1b6100")); //left
        return buf.readByteString();
    }

    /******************************************************
     * Method : prepareQRCode(...)
     * Usage: prepares QR code command
     ******************************************************/
    protected ByteString prepareQRCode(String barCode) {
        Buffer bos = new Buffer();
        ByteString dataToPrint = ByteString.encodeUtf8(barCode);

        // storing the number of characters into variables (pL, pH)
        int l = dataToPrint.size() + 3; //sum 3: cn, fn, m
        int lengthL = l & 0xff;
        int lengthH = (l >> 8) & 0xff;

        bos.write(ByteString.decodeHex("0a")); //paper feed before qr code
        bos.write(ByteString.decodeHex("1b6101")); //center

        //Specify model
        bos.write(ByteString.decodeHex("1d286b04003141"));
        bos.writeByte(50).writeByte(0);

        //Specify module size (size of 1 cell/pixel) in dots
        bos.write(ByteString.decodeHex("1d286b03003143"));
        bos.writeByte(8);

        //Select error correction level
        bos.write(ByteString.decodeHex("1D286B03003145"));
        bos.writeByte(49);

        //Storing qr code to symbol storage area       //cn=31(49h), fn=80(50h), m=48(30h) --> k=3
        bos.write(ByteString.decodeHex("1D286B")); //1D 28 6B pL pH cn fn m d1...dk
        bos.writeByte(lengthL);
        bos.writeByte(lengthH);
        bos.write(ByteString.decodeHex("315030"));
        bos.write(dataToPrint);

        //Printing the symbol data in the symbol storage area
        bos.write(ByteString.decodeHex("1D286B03003151"));
        bos.writeByte(48);

        bos.write(ByteString.decodeHex("0a")); //paper feed after qr code
        bos.write(ByteString.decodeHex("1b6100")); //left
        return bos.readByteString();
    }

    @Override
    public ByteString prepareImage(Bitmap image, boolean centerImage) {
        //scale down images wider than 1000 px, keeping the aspect ratio
        if (image.getWidth() > 1000) {
            int newWidht = 1000;
            int newHeight = (image.getHeight() * newWidht) / image.getWidth();
            image = Bitmap.createScaledBitmap(image, newWidht, newHeight, false);
        }
        int width = image.getWidth();
        int height = image.getHeight();

        // Bytes per row is width/8. Height is split into low and high bytes, e.g. 750 gives
        // heightLow = 238 and heightHigh = 2.
        int bytesPerRow = width / 8;
        int heightLow = height % 256;
        int heightHigh = height / 256;

        //get image bit pixels
        Buffer buf = new Buffer();
        buf.write(ByteString.decodeHex(centerImage ? "1b6101" : "1b6100")); //center or left
        //print bit pixels
        buf.writeByte(0x1D).writeByte('v').writeByte('0').writeByte(0).writeByte(bytesPerRow).writeByte(0).writeByte(heightLow).writeByte(heightHigh);
        for (int y = 0; y < height; ++y) {
            for (int bx = 0; bx < bytesPerRow; ++bx) {
                int value = 0;
                // The leftmost pixel of each group of 8 goes to the highest bit, and a dark pixel
                // sets its bit.
                for (int p = 0; p < 8; ++p) {
                    int x = bx * 8 + p;
                    value += getPointColor(image, x, y) * Math.pow(2, 7 - p);
                }
                buf.writeByte(value);
            }
        }
        buf.write(ByteString.decodeHex("0a")); //feed after image
        buf.write(ByteString.decodeHex("1b6100")); //left
        return buf.readByteString();
    }

    protected byte getPointColor(Bitmap image, int x,  int y) {
        int color = image.getPixel(x, y);
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        // Standard luma weights; a value below 128 counts as dark, e.g. pure red gives about 76
        // and prints black.
        double Y = (0.299 * R + 0.587 * G + 0.114 * B);
        // Blend over a white background using the pixel's alpha.
        int alpha = Color.alpha(color);
        Y = (Y * alpha + 255.0 * (255 - alpha)) / 255.0;

        return (Y < 128) ? (byte) 1 : (byte) 0;
    }

    protected Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // Recycles the source, so only the returned bitmap remains usable.
        bm.recycle();
        return resizedBitmap;
    }
}
