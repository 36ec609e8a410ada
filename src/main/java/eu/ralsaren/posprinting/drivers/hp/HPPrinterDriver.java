package eu.ralsaren.posprinting.drivers.hp;

import android.graphics.Bitmap;

import eu.ralsaren.posprinting.drivers.Driver;
import eu.ralsaren.posprinting.drivers.PrinterConfig;

import okio.Buffer;
import okio.ByteString;

/**
 * Plain-text driver. Cutter, image, barcode and drawer commands produce no bytes.
 */
public class HPPrinterDriver implements Driver {

    private PrinterConfig config;

    public HPPrinterDriver(PrinterConfig config) {
        this.config = config;
    }

    @Override
    public ByteString prepareInit() {
        // With useHRLetters, the code page bytes follow init, so the single-byte letters from
        // convertChar2ISO88592 are read in that page.
        if (config.useHRLetters) {
            return new Buffer()
                    .write(ByteString.decodeHex(config.initHex))
                    .write(ByteString.decodeHex(config.codePage))
                    .readByteString();
        } else {
            return ByteString.decodeHex(config.initHex);
        }
    }

    @Override
    public ByteString prepareFeed(int feed) {
        // Clamped to 0..10 newlines. For example, 15 gives 10 and -1 gives none.
        if (feed < 0) {
            feed = 0;
        } else if (feed > 10) {
            feed = 10;
        }
        Buffer buf = new Buffer();
        for (int i = 0; i < feed; i++)
            buf.writeUtf8("\n");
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

    @Override
    public ByteString prepareText(String text) {
        boolean useHRLetters = config.useHRLetters;
        Buffer buf = new Buffer();
        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);
            // With useHRLetters, listed letters become ISO-8859-2 byte values. Otherwise they
            // become ASCII lookalikes.
            c = useHRLetters ?
                    convertChar2ISO88592(c) :
                    convertChar2ISO88592Safe(c);
            // One byte per char: a char the converters cannot send, e.g. U+20AC, is '?' by now.
            buf.writeByte(c);
        }
        return buf.readByteString();
    }

    @Override
    public ByteString prepareFiscalizationBarcode(String data, int printWidth) {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString prepareOpenDrawer() {
        return ByteString.EMPTY;
    }

    /**
     * Replaces some special letters with their plain ASCII counterparts.
     * It is only suggested to do this if client uses basic subset of locales
     * that are in ISO-8859-2 charset (e.g. Slovenian).
     *
     * @param inputChar Character that can be outside of ISO-8859-2 charset
     * @return Replacement character, '?' for a control character (other than a line break) or a
     *         non-ASCII one, or else the input character
     */
    private char convertChar2ISO88592Safe(char inputChar) {
        // Characters not listed are returned unchanged, except those replaced by '?' below.
        switch (inputChar) {
            case 'ç':
                return 'c';
            case 'Ç':
                return 'C';
            case 'ë':
                return 'e';
            case 'Ë':
                return 'E';
            case 'Ž':
                return 'Z';
            case 'Š':
                return 'S';
            case 'Č':
                return 'C';
            case 'Ć':
                return 'C';
            case 'ž':
                return 'z';
            case 'š':
                return 's';
            case 'č':
                return 'c';
            case 'ć':
                return 'c';
            case 'Đ':
                return 'D';
            case 'đ':
                return 'd';
        }

        if ((inputChar < 0x20 && inputChar != '\n' && inputChar != '\r') || inputChar > 0x7f) {
            return '?';
        }
        return inputChar;
    }

    /**
     * Maps the listed letters to their ISO-8859-2 byte values, for example 'Š' to 0xA9. Control
     * characters (other than line breaks) and characters above 0xFF become '?'; other characters
     * are returned unchanged.
     */
    private char convertChar2ISO88592(char inputChar) {
        switch (inputChar) {
            case 'ç':
                return (char) 0xe7;
            case 'Ç':
                return (char) 0xc7;
            case 'ë':
                return (char) 0xeb;
            case 'Ë':
                return (char) 0xcb;
            case 'Ž':
                return (char) 0xae;
            case 'Š':
                return (char) 0xa9;
            case 'Č':
                return (char) 0xc8;
            case 'Ć':
                return (char) 0xc6;
            case 'Đ':
                return (char) 0xd0;
            case 'ž':
                return (char) 0xbe;
            case 'š':
                return (char) 0xb9;
            case 'č':
                return (char) 0xe8;
            case 'ć':
                return (char) 0xe6;
            case 'đ':
                return (char) 0xf0;
        }

        if ((inputChar < 0x20 && inputChar != '\n' && inputChar != '\r') || inputChar > 0xff) {
            return '?';
        }
        return inputChar;
    }
}
