/*
 * Builds Star command bytes and sends them over USB. createRasterCommand draws text on a
 * 576-dot-wide bitmap, and rasterLines packs each pixel row into one raster line. prepareQrCode,
 * prepareOpenCashDrawer and prepareCut return ready-made command bytes. Each method returns its
 * own byte array, and sendCommandToStar sends the one array it is given: it finds the first device
 * with the Star vendor id, claims the interface of its first bulk-out endpoint and writes the
 * bytes in chunks. The Context is used only to reach the UsbManager.
 */
package eu.ralsaren.posprinting.drivers.star;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Star USB receipt printer (vendor id 0x0519) in raster mode: text is rendered to raster lines
 * ("b" n1 n2 data), QR code, drawer and cut commands are Star line-mode commands, and the job is
 * sent over the USB bulk-out endpoint.
 */
public class StarUSBDriver {
    private static final int STAR_VENDOR_ID = 0x0519;
    /** Printable width of an 80 mm Star printer in dots. */
    private static final int PRINT_WIDTH_DOTS = 576;
    /**
     * Applies to each bulk transfer, not to the whole job.
     */
    private static final int USB_TIMEOUT_MS = 5000;

    public enum CorrectionLevelOption {
        Low(0), Middle(1), Q(2), High(3);

        final int value;

        CorrectionLevelOption(int value) {
            this.value = value;
        }
    }

    public enum Model {
        Model1(1), Model2(2);

        final int value;

        Model(int value) {
            this.value = value;
        }
    }

    public enum CutType {
        FULL_CUT(0), PARTIAL_CUT(1), FULL_CUT_FEED(2), PARTIAL_CUT_FEED(3);

        final int value;

        CutType(int value) {
            this.value = value;
        }
    }

    private final Context context;

    public StarUSBDriver(Context context) {
        this.context = context;
    }

    /**
     * Text rendered in a monospace font of textSize (in points at 203 dpi) as raster lines, one
     * text line per "\n"; style 1 is bold.
     */
    public byte[] createRasterCommand(String text, int textSize, int style) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        // Converts points to dots at 203 dpi: size 12 gives 12 * 203 / 72 ≈ 33.8 px.
        paint.setTextSize(textSize * 203f / 72f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, style == 1 ? Typeface.BOLD : Typeface.NORMAL));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so descent - ascent is the full line height. It is rounded up so
        // that neighbouring lines do not overlap.
        int lineHeight = (int) Math.ceil(fm.descent - fm.ascent);
        // Limit -1 keeps trailing empty strings, e.g. "a\nb\n" gives ["a","b",""]; the last one is
        // then dropped, so two lines are drawn.
        String[] lines = text.split("\n", -1);
        // a trailing "\n" ends the last line rather than adding an empty one
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        // Keeps at least one line, so createBitmap never gets a zero height.
        if (count <= 0) {
            count = 1;
        }
        // Text wider than 576 dots is clipped at the bitmap's right edge.
        Bitmap bitmap = Bitmap.createBitmap(PRINT_WIDTH_DOTS, lineHeight * count, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < count && i < lines.length; i++) {
            // y is the baseline. Subtracting the negative ascent moves it down so that line i
            // starts at i * lineHeight.
            canvas.drawText(lines[i], 0, i * lineHeight - fm.ascent, paint);
        }
        return rasterLines(bitmap);
    }

    private static byte[] rasterLines(Bitmap bitmap) {
        int width = bitmap.getWidth();
        // Rounds up to whole bytes: 576 dots give 72 bytes per line.
        int bytesPerLine = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] row = new int[width];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            byte[] data = new byte[bytesPerLine];
            for (int x = 0; x < width; x++) {
                int c = row[x];
                // Weighted grey value; below 128 the pixel becomes a printed dot, so black (0)
                // sets the bit and white (255) does not.
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (luminance < 128) {
                    // Bits run from the most significant bit: dot x = 9 sets 0x40 in byte 1.
                    data[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write('b');
            // The n1 n2 length is little-endian: 72 gives 0x48 0x00.
            out.write(bytesPerLine & 0xFF);
            out.write((bytesPerLine >> 8) & 0xFF);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    /** QR code: model, error correction, cell size, data (auto analysis), print. */
    public byte[] prepareQrCode(CorrectionLevelOption correction, Model model, byte cellSize, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] setModel = {0x1b, 0x1d, 'y', 'S', '0', (byte) model.value};
        byte[] setCorrection = {0x1b, 0x1d, 'y', 'S', '1', (byte) correction.value};
        byte[] setCell = {0x1b, 0x1d, 'y', 'S', '2', cellSize};
        // The data length follows as two little-endian bytes, e.g. 300 gives 0x2C 0x01, so this
        // field can express at most 65535 bytes.
        byte[] store = {0x1b, 0x1d, 'y', 'D', '1', 0, (byte) (data.length & 0xFF), (byte) ((data.length >> 8) & 0xFF)};
        byte[] print = {0x1b, 0x1d, 'y', 'P'};
        out.write(setModel, 0, setModel.length);
        out.write(setCorrection, 0, setCorrection.length);
        out.write(setCell, 0, setCell.length);
        out.write(store, 0, store.length);
        out.write(data, 0, data.length);
        out.write(print, 0, print.length);
        return out.toByteArray();
    }

    /** BEL: opens cash drawer 1. */
    public byte[] prepareOpenCashDrawer() {
        return new byte[] {0x07};
    }

    /** ESC d n: cut. */
    public byte[] prepareCut(CutType cutType) {
        return new byte[] {0x1b, 'd', (byte) cutType.value};
    }

    /**
     * Sends the job to the first attached Star USB printer (portName "USB:"; settings unused).
     * Fails when no Star printer is attached or USB permission is missing.
     */
    public void sendCommandToStar(String portName, String settings, byte[] data) throws IOException {
        // portName and settings are not read; only the Context's USB service decides the target.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new IOException("USB host not available");
        }
        UsbDevice printer = null;
        // Takes the first match in the device map's iteration order, so with two Star printers
        // attached, which one is chosen is not fixed.
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == STAR_VENDOR_ID) {
                printer = d;
                break;
            }
        }
        if (printer == null) {
            throw new IOException("No Star USB printer attached");
        }
        // Permission is only checked here, never requested.
        if (!manager.hasPermission(printer)) {
            throw new IOException("No USB permission for the Star printer");
        }
        UsbInterface iface = null;
        UsbEndpoint out = null;
        // Stops at the first interface that has a bulk OUT endpoint. iface and out are set
        // together, so iface is non-null whenever out is.
        for (int i = 0; i < printer.getInterfaceCount() && out == null; i++) {
            UsbInterface candidate = printer.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint ep = candidate.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    iface = candidate;
                    out = ep;
                    break;
                }
            }
        }
        if (out == null) {
            throw new IOException("Star printer has no bulk-out endpoint");
        }
        UsbDeviceConnection connection = manager.openDevice(printer);
        if (connection == null) {
            throw new IOException("Cannot open the Star USB printer");
        }
        try {
            // force = true lets Android detach a kernel driver that holds the interface.
            if (!connection.claimInterface(iface, true)) {
                throw new IOException("Cannot claim the Star printer interface");
            }
            // Chunks are 16 packets long: a 64-byte max packet size gives 1024 bytes, and 512
            // gives 8192.
            int chunk = Math.max(out.getMaxPacketSize(), 64) * 16;
            int offset = 0;
            while (offset < data.length) {
                int len = Math.min(chunk, data.length - offset);
                byte[] part = new byte[len];
                System.arraycopy(data, offset, part, 0, len);
                // bulkTransfer returns the number of bytes sent, which may be less than len.
                // offset advances only by that number, so the remainder goes in the next round.
                int sent = connection.bulkTransfer(out, part, len, USB_TIMEOUT_MS);
                if (sent < 0) {
                    throw new IOException("USB transfer to the Star printer failed");
                }
                offset += sent;
            }
            connection.releaseInterface(iface);
        } finally {
            // Runs on every path, including the throws above, so the connection is always closed.
            connection.close();
        }
    }
}
