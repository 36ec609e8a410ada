/*
 * Builds printer byte sequences for the PrinterCommands interface from a TextFormat. encodeText
 * writes one byte per character. With wrapWithCommands set, the listed accented letters become
 * single code page values; otherwise they become their plain ASCII letters. In both modes any
 * other character above 0x7F becomes '?'. initialize decodes the configured hex start command,
 * followed by the end command when wrapping is on. feedLines emits newline bytes.
 */
package app.printer9;

import android.graphics.Bitmap;

import okio.Buffer;
import okio.ByteString;

import app.printer8.PrinterCommands;
import app.printer8.TextFormat;

/**
 * Drawer, barcode, image and cut ignore their arguments and return ByteString.EMPTY.
 */
public class EscPosGenerator implements PrinterCommands {
    /**
     * Dereferenced by encodeText and initialize, so it must not be null.
     */
    private TextFormat options;
    public EscPosGenerator(TextFormat options) {
        this.options = options;
    }

    @Override
    public ByteString openDrawer() {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString encodeText(String text) {
        boolean needsToWrapWithCommands = options.wrapWithCommands;
        Buffer buffer = new Buffer();
        int length = text.length();
        for (int x = 0; x < length; x++) {
            char c = text.charAt(x);
            // The mapping keeps every value at or below 0xFF, so each char fits the single byte
            // written. For example, 'š' becomes 185 when wrapping and 's' otherwise.
            buffer.writeByte(needsToWrapWithCommands ? mapToCodePage(c) : toAsciiChar(c));
        }
        return buffer.readByteString();
    }

    @Override
    public ByteString initialize() {
        TextFormat format = this.options;
        if (format.wrapWithCommands) {
            // okio's decodeHex throws IllegalArgumentException when a command string is not valid,
            // even-length hex.
            return new Buffer().write(ByteString.decodeHex(options.startCommand)).write(ByteString.decodeHex(options.endCommand)).readByteString();
        }
        return ByteString.decodeHex(format.startCommand);
    }

    @Override
    public ByteString printBarcode(String text, int type) {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString printImage(Bitmap bitmap, boolean useHighDensity) {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString cut() {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString feedLines(int count) {
        // Clamps the count to 0 through 10. For example, 15 yields ten newline bytes and -3 yields
        // an empty ByteString.
        if (count < 0) count = 0;
        else if (count > 10) count = 10;
        Buffer grv = new Buffer();
        for (int x = 0; x < count; x++) {
            grv.writeUtf8("\n");
        }
        return grv.readByteString();
    }

    // Maps Latin letters with diacritics to single-byte code page values.
    private char mapToCodePage(char c) {
        switch (c) {
            case 'Ç':
                return 199;
            case 'Ë':
                return 203;
            case 'ç':
                return 231;
            case 'ë':
                return 235;
            case 'Ć':
                return 198;
            case 'ć':
                return 230;
            case 'Č':
                return 200;
            case 'č':
                return 232;
            case 'Đ':
                return 208;
            case 'đ':
                return 240;
            case 'Š':
                return 169;
            case 'š':
                return 185;
            case 'Ž':
                return 174;
            case 'ž':
                return 190;
        }
        // Characters up to 0x7F pass through unchanged; this fallback is shared with toAsciiChar.
        return c > '\u007f' ? '?' : c;
    }

    // Replaces Latin letters with diacritics by their plain ASCII letters.
    private char toAsciiChar(char c) {
        switch (c) {
            case 'Ç': return 'C';
            case 'Ë': return 'E';
            case 'ç': return 'c';
            case 'ë': return 'e';
            case 'Ć': return 'C';
            case 'ć': return 'c';
            case 'Č': return 'C';
            case 'č': return 'c';
            case 'Đ': return 'D';
            case 'đ': return 'd';
            case 'Š': return 'S';
            case 'š': return 's';
            case 'Ž': return 'Z';
            case 'ž': return 'z';
        }
        return c > '\u007f' ? '?' : c;
    }
}
