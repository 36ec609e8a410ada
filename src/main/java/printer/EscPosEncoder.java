/*
 * Turns text, bitmaps, label strings, paper feeds and cuts into printer command bytes, each call
 * returning an independent ByteString for the caller to append in order. Every command sequence
 * that varies by device (init, codepage, new line, cut) comes from the PrinterConfig, and its
 * useCodepage flag decides both whether initCommand appends the codepage sequence and which byte
 * encodeText emits for the ten special letters. Images are thresholded to one bit per pixel and
 * packed eight pixels per byte, while label text is split into fixed-width pieces that are each
 * printed as a CODE128 barcode.
 */
package printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.util.ArrayList;

import okio.Buffer;
import okio.ByteString;

/**
 * ESC/POS-команды. Этот класс инкапсулирует бинарное кодирование текста, картинок, изображений... в формате ESC/POS
 * связанном с типом устройства.
 */
public class EscPosEncoder implements DocumentWriter {

    /**
     * Read on every call and never reassigned after construction, so all commands of one encoder
     * follow the same device settings.
     */
    private PrinterConfig config;

    /**
     * Construct an Encoder for a specific PrinterConfig
     */
    public EscPosEncoder(PrinterConfig config) {
        this.config = config;
    }

    @Override
    public ByteString newLine() {
        return ByteString.e(config.newLineHex);
    }

    /**
     * Produces exactly one byte per char, so the output length always equals data.length().
     */
    @Override
    public ByteString encodeText(String data) {
        boolean useCodepage = config.useCodepage;
        Buffer buf = new Buffer();

        for (int i = 0, len = data.length(); i < len; i++) {
            char ch = data.charAt(i);
            byte b = (byte) 0;
            if ('\u0160' == ch) {
                b = useCodepage ? (byte) -26 : (byte) 83;
            } else if ('\u0161' == ch) {
                b = useCodepage ? (byte) -25 : (byte) 115;
            } else if ('\u0110' == ch) {
                b = useCodepage ? (byte) -47 : (byte) 68;
            } else if ('\u0111' == ch) {
                b = useCodepage ? (byte) -48 : (byte) 100;
            } else if ('\u010c' == ch) {
                b = useCodepage ? (byte) -84 : (byte) 67;
            } else if ('\u010d' == ch) {
                b = useCodepage ? (byte) -97 : (byte) 99;
            } else if ('\u0106' == ch) {
                b = useCodepage ? (byte) -113 : (byte) 67;
            } else if ('\u0107' == ch) {
                b = useCodepage ? (byte) -122 : (byte) 99;
            } else if ('\u017d' == ch) {
                b = useCodepage ? (byte) -90 : (byte) 90;
            } else if ('\u017e' == ch) {
                b = useCodepage ? (byte) -89 : (byte) 122;
            } else {
                //управляющие символы (кроме перевода строки) и символы выше 127 заменяются на '?'
                b = (ch < 32 && ch != '\n' && ch != '\r') || ch > 127 ? (byte) 63 : (byte) ch;
            }

            buf.J(b);
        }
        return buf.m();
    }

    /**
     * The codepage sequence is appended only when useCodepage is set, matching the codepage bytes
     * encodeText emits under the same flag.
     */
    @Override
    public ByteString initCommand() {
        if (config.useCodepage) {
            ByteString initCommand = new Buffer()
                .S(ByteString.e(config.initHex))
                .S(ByteString.e(config.codepageHex))
                .m();
            return initCommand;
        }
        return ByteString.e(config.initHex);
    }

    @Override
    public ByteString encodeImage(Bitmap bmp, boolean highDensity) {
        // Wider bitmaps are scaled to 1000 pixels, keeping the aspect ratio, e.g. 2000x600 becomes
        // 1000x300.
        if (bmp.getWidth() > 1000) {
            bmp = scaleBitmap(bmp, 1000, bmp.getHeight() * 1000 / bmp.getWidth());
        }
        int imageWidth = bmp.getWidth();
        int imageHeight = bmp.getHeight();

        Buffer buffer = new Buffer();
        buffer.S(ByteString.e("1b6101")); // ESC a 1: center
        // Width is sent as bytes per row and height as low then high byte, e.g. height 300 gives
        // 44 and 1.
        buffer
            .J(29) // 0x1D
            .J('v') // 0x76
            .J('0') // 0x30
            .J(0)   // m (mode)
            .J(imageWidth / 8)
            .J(0) // xH
            .J(imageHeight % 256)
            .J(imageHeight / 256);

        for (int y = 0; y < imageHeight; y++) {
            // Only whole groups of eight columns are encoded, e.g. width 1003 gives 125 bytes per
            // row and its last 3 columns are not printed.
            for (int x = 0; x < imageWidth / 8; x++) {
                int slice = 0;
                // If only pixels b=0 and b=7 are dark, the slice is 128 + 1 = 129.
                for (int b = 0; b < 8; b++) {
                    int i = x * 8 + b, bit = darkPixelBit(bmp, i, y);
                    // The leftmost pixel goes to the most significant bit
                    slice += bit * Math.pow(2, 8 - 1 - b);
                }
                buffer.J(slice);
            }
        }
        buffer.S(ByteString.e("0a"));
        buffer.S(ByteString.e("1b6100"));
        return buffer.m();
    }

    @Override
    public ByteString encodeLabel(String text, int labelSize) {
        return wrapLabelLines(text, labelSize);
    }

    @Override
    public ByteString cutPaper() {
        return ByteString.e(config.cutHex);
    }

    /**
     * Clamped to 0..10, e.g. -3 yields the ByteString.h value with no newline bytes and 15 yields
     * ten newlines.
     */
    @Override
    public ByteString feedLines(int lines) {
        if (lines < 0) {
            lines = 0;
        } else if (lines > 10) {
            lines = 10;
        }
        if (lines > 0) {
            Buffer buffer = new Buffer();
            for (int i = 0; i < lines; i++) {
                buffer.S(ByteString.e("0a"));
            }
            return buffer.m();
        } else {
            return ByteString.h;
        }
    }

    /**
     * Returns 1 for a pixel dark enough to print a dot and 0 otherwise.
     */
    protected byte darkPixelBit(Bitmap bmp, int x, int y) {
        int c = bmp.getPixel(x, y);
        int blue = Color.blue(c), red = Color.red(c), green = Color.green(c);
        int luma = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
        // Transparent pixels are blended onto the white paper before thresholding.
        int alpha = Color.alpha(c);
        // Opaque pure red gives luma 76 and bit 1; fully transparent black becomes 255 and bit 0;
        // black at alpha 128 becomes (255*127)/255 = 127 and still prints.
        luma = (luma * alpha + 255 * (255 - alpha)) / 255;
        byte bit = (byte) ((luma < 128) ? 1 : 0); // 1 for prn. dot, 0 for none
        return bit;
    }

    /**
     * Scales each axis separately with filtering off, so pixels are sampled rather than smoothed,
     * which keeps the later black/white threshold sharp.
     */
    protected Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        float scaleWidth = ((float) width) / sourceWidth;
        float scaleHeight = ((float) height) / sourceHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, sourceHeight, matrix, false);

        return scaledBitmap;
    }

    /**
     * Разбивает строку на части по ширине этикетки и кодирует каждую часть в команды ESC/POS.
     * @param labelLine Длинная строка меток.
     * @param labelSize Ширина этикетки; от неё зависит длина части (12, 20 или 30 символов).
     * @return Закодированные ESC/POS метки для печати.
     */
    protected ByteString wrapLabelLines(String labelLine, int labelSize) {
        int labelWrap;
        // Sizes 48..79 and any size of 80 or more give 30 characters, 32..47 give 20, anything
        // below 32 gives 12.
        if (labelSize >= 48 && labelSize < 80) {
            labelWrap = 30;
        } else if (labelSize >= 32 && labelSize < 48) {
            labelWrap = 20;
        } else if (labelSize < 32) {
            labelWrap = 12;
        } else {
            labelWrap = 30;
        }
        ArrayList<String> labelLines = new ArrayList<>();
        // With wrap 20, a 45-character string yields pieces of 20, 20 and 5 characters; an empty
        // string yields no barcodes, only the alignment and newline bytes.
        for (int startPos = 0; startPos < labelLine.length(); startPos += labelWrap) {
            String singleWrap = labelLine.substring(startPos, labelLine.length() > startPos + labelWrap ? startPos + labelWrap : labelLine.length());
            // Each piece is prefixed with "4" and its 1-based index, so the pieces above become
            // "41…", "42…" and "43…"; from the tenth piece on, the index has two digits.
            labelLines.add("4" + (labelLines.size() + 1) + singleWrap);
        }
        Buffer encodedLabels = new Buffer();
        encodedLabels.S(ByteString.e("1b6101")); // ESC a 1: center
        encodedLabels.S(ByteString.e("0a")); //just newline
        // Every piece gets its own height and symbology commands, so each one prints as a separate
        // barcode.
        for (String encodedLabelLine : labelLines) {
            encodedLabels.S(ByteString.e("1d6828")); // GS h: barcode height 40
            encodedLabels.S(ByteString.e("1d6b49")); // GS k: CODE128
            ByteString base64encodedLabel = ByteString.i(encodedLabelLine);
            encodedLabels.J(base64encodedLabel.s()); // data length
            encodedLabels.S(base64encodedLabel);
        }
        // Ends with a newline and ESC a 0, so later text goes back to left alignment.
        encodedLabels.S(ByteString.e("0a"));
        encodedLabels.S(ByteString.e("1b6100"));
        return encodedLabels.m();
    }
}
