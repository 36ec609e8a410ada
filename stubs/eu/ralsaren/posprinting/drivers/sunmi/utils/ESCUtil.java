/*
 * Stand-in for Sunmi's ESCUtil helper (from Sunmi's printer demo code, not served by any
 * registry; the posprinting library's copy is not in the tree): the ESC/POS byte sequences the
 * Sunmi and Rongta drivers send.
 */
package eu.ralsaren.posprinting.drivers.sunmi.utils;

import java.nio.charset.Charset;

public final class ESCUtil {
    public static final byte ESC = 0x1B;
    public static final byte FS = 0x1C;
    public static final byte GS = 0x1D;

    private ESCUtil() {
    }

    /** ESC E 1: emphasized on. */
    public static byte[] boldOn() {
        return new byte[] {ESC, 'E', 1};
    }

    /** ESC E 0: emphasized off. */
    public static byte[] boldOff() {
        return new byte[] {ESC, 'E', 0};
    }

    /** ESC - 1: underline one dot wide. */
    public static byte[] underlineWithOneDotWidthOn() {
        return new byte[] {ESC, '-', 1};
    }

    /** ESC - 2: underline two dots wide. */
    public static byte[] underlineWithTwoDotWidthOn() {
        return new byte[] {ESC, '-', 2};
    }

    /** ESC - 0: underline off. */
    public static byte[] underlineOff() {
        return new byte[] {ESC, '-', 0};
    }

    /** FS .: single-byte (code page) character mode. */
    public static byte[] singleByte() {
        return new byte[] {FS, '.'};
    }

    /** FS &: leave single-byte mode (multi-byte characters, needed for UTF-8 text). */
    public static byte[] singleByteOff() {
        return new byte[] {FS, '&'};
    }

    /** FS C n: character code system (0xFF = UTF-8 on Sunmi printers). */
    public static byte[] setCodeSystem(byte charset) {
        return new byte[] {FS, 'C', charset};
    }

    /** ESC a 0: align left. */
    public static byte[] alignLeft() {
        return new byte[] {ESC, 'a', 0};
    }

    /** ESC a 1: align center. */
    public static byte[] alignCenter() {
        return new byte[] {ESC, 'a', 1};
    }

    /** ESC a 2: align right. */
    public static byte[] alignRight() {
        return new byte[] {ESC, 'a', 2};
    }

    /**
     * GS ( k QR code: model 2, module size (1..16 dots), error correction level (0=L, 1=M, 2=Q,
     * 3=H), store the UTF-8 data, print it.
     */
    public static byte[] getPrintQRCode(String code, int moduleSize, int errorLevel) {
        byte[] data = code.getBytes(Charset.forName("UTF-8"));
        int len = data.length + 3;
        byte[] out = new byte[9 + 8 + 8 + 8 + data.length + 8];
        int i = 0;
        // function 165: select model 2
        byte[] model = {GS, '(', 'k', 4, 0, 0x31, 0x41, 0x32, 0x00};
        System.arraycopy(model, 0, out, i, model.length);
        i += model.length;
        // function 167: module size
        byte[] size = {GS, '(', 'k', 3, 0, 0x31, 0x43, (byte) moduleSize};
        System.arraycopy(size, 0, out, i, size.length);
        i += size.length;
        // function 169: error correction level
        byte[] level = {GS, '(', 'k', 3, 0, 0x31, 0x45, (byte) (48 + errorLevel)};
        System.arraycopy(level, 0, out, i, level.length);
        i += level.length;
        // function 180: store data
        byte[] store = {GS, '(', 'k', (byte) (len & 0xFF), (byte) ((len >> 8) & 0xFF), 0x31, 0x50, 0x30};
        System.arraycopy(store, 0, out, i, store.length);
        i += store.length;
        System.arraycopy(data, 0, out, i, data.length);
        i += data.length;
        // function 181: print the stored symbol
        byte[] print = {GS, '(', 'k', 3, 0, 0x31, 0x51, 0x30};
        System.arraycopy(print, 0, out, i, print.length);
        return out;
    }
}
