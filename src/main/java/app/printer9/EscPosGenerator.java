package app.printer9;

import android.graphics.Bitmap;

import n8.c_2;
import n8.f_2;

import app.printer8.PrinterCommands;
import app.printer8.TextFormat;

/**
 * Drawer, barcode, image and cut ignore their arguments and return f_2.j.
 */
public class EscPosGenerator implements PrinterCommands {
    private TextFormat options;
    public EscPosGenerator(TextFormat options) {
        this.options = options;
    }

    @Override
    public f_2 openDrawer() {
        return f_2.j;
    }

    @Override
    public f_2 encodeText(String text) {
        // wrapWithCommands picks, per character, between code-page mapping and ASCII replacement.
        boolean needsToWrapWithCommands = options.wrapWithCommands;
        c_2 buffer = new c_2();
        int length = text.length();
        for (int x = 0; x < length; x++) {
            char c = text.charAt(x);
            buffer.H(needsToWrapWithCommands ? mapToCodePage(c) : toAsciiChar(c));
        }
        return buffer.n();
    }

    @Override
    public f_2 initialize() {
        TextFormat format = this.options;
        // With wrapping, startCommand is followed directly by endCommand; otherwise only
        // startCommand is emitted.
        if (format.wrapWithCommands) {
            return new c_2().S(f_2.d(options.startCommand)).S(f_2.d(options.endCommand)).n();
        }
        return f_2.d(format.startCommand);
    }

    @Override
    public f_2 printBarcode(String text, int type) {
        return f_2.j;
    }

    @Override
    public f_2 printImage(Bitmap bitmap, boolean useHighDensity) {
        return f_2.j;
    }

    @Override
    public f_2 cut() {
        return f_2.j;
    }

    @Override
    public f_2 feedLines(int count) {
        // Clamped to 0..10 newlines: -3 gives none, 15 gives ten.
        if (count < 0) count = 0;
        else if (count > 10) count = 10;
        c_2 grv = new c_2();
        for (int x = 0; x < count; x++) {
            grv.C("\n");
        }
        return grv.n();
    }

    // Maps Latin letters with diacritics to single-byte code page values.
    private char mapToCodePage(char c) {
        // Covers the same fourteen letters as toAsciiChar; keep both switches in step.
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
        return c < ' ' && c > '\u007f' ? '?' : c;
    }

    // Replaces Latin letters with diacritics by their plain ASCII letters.
    private char toAsciiChar(char c) {
        // Used when wrapWithCommands is false; each listed letter becomes its base letter.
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
        return c < ' ' && c > '\u007f' ? '?' : c;
    }
}
