/*
 * Turns printer requests into bytes for a printer driven by bare text: init bytes come from hex
 * strings in PrinterConfig, text is encoded as ASCII, and feeds are newlines. Barcode, drawer,
 * cutter and image requests return empty byte strings, so calling them adds nothing to a printer's
 * buffer.
 */
package eu.ralsaren.posprinting.drivers;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;

import okio.Buffer;
import okio.ByteString;

import timber.log.Timber;

public class PlainDriver implements Driver {

    protected PrinterConfig config;

    public PlainDriver(PrinterConfig config) {
        this.config = config;
    }

    /******************************************************
     * Usage: prepares printer initialization string
     ******************************************************/
    @Override
    public ByteString prepareInit() {
        // With useHRLetters the code-page bytes follow the init bytes; both config values must be
        // valid hex for decodeHex.
        if (config.useHRLetters) {
            return new Buffer().write(ByteString.decodeHex(config.initHex)).write(ByteString.decodeHex(config.codePage)).readByteString();
        } else {
            return ByteString.decodeHex(config.initHex);
        }
    }

    @Override
    public ByteString prepareText(String text) {
        // String.getBytes replaces characters outside ASCII with '?', so "č" becomes one '?' byte;
        // UTF-8 is used only if the charset name is rejected.
        String charset = "ASCII";
        try {
            return ByteString.of(text.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, charset + " not supported when adding text to printer buffer");
            return ByteString.encodeUtf8(text);
        }

    }

    @Override
    public ByteString prepareFiscalizationBarcode(String data, int printWidth) {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString prepareOpenDrawer() {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString prepareFeed(int lines) {
        // Clamped to 0..10: -3 yields an empty result, and 15 yields ten newline bytes.
        if (lines < 0) {
            lines = 0;
        } else if (lines > 10) {
            lines = 10;
        }
        Buffer buf = new Buffer();
        for (int i = 0; i < lines; ++i) {
            buf.writeUtf8("\n");
        }
        return buf.readByteString();
    }

    @Override
    public ByteString prepareCutter() {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString prepareImage(Bitmap image, boolean centerImage) {
        return ByteString.EMPTY;
    }
}
