package eu.ralsaren.posprinting.drivers.ocpp;

import android.graphics.Bitmap;

import eu.ralsaren.posprinting.drivers.Driver;
import eu.ralsaren.posprinting.drivers.PosPrinterConfig;
import eu.ralsaren.posprinting.drivers.PosPrinterDriver;

import okio.Buffer;
import okio.ByteString;

/**
 * QR codes use a printer-specific command. Images use the GS v 0 raster command.
 */
public class OCPPM05Driver extends PosPrinterDriver implements Driver {

    public OCPPM05Driver(PosPrinterConfig config) {
        super(config);
    }

    /**
     * Layout is LF, center, parameter command, 2-byte little-endian length, data, LF, then left
     * alignment.
     */
    private ByteString prepareQRCodeM05(String barCode) {
        Buffer bos = new Buffer();

        ByteString dataToPrint = ByteString.encodeUtf8(barCode);

        int length = dataToPrint.size();

        // The length counts UTF-8 bytes, not chars, and cannot exceed 65535. For example, 300
        // bytes gives lengthL 0x2C and lengthH 0x01.
        byte lengthL = (byte) (length & 0x00FF);
        byte lengthH = (byte) ((length >> 8) & 0xFF);

        bos.write(ByteString.decodeHex("0a"));
        bos.write(ByteString.decodeHex("1b6101")); //center alignment

        bos.write(ByteString.decodeHex("1f1c0502")); //set barcodes parameters

        bos.writeByte(lengthL); //codesize in bytes
        bos.writeByte(lengthH);
        bos.write(dataToPrint); //barcode data

        //alignment reset
        bos.write(ByteString.decodeHex("0a"));
        bos.write(ByteString.decodeHex("1b6100"));
        return bos.readByteString();
    }

    @Override
    public ByteString prepareFiscalizationBarcode(String data, int printWidth) {
        return prepareQRCodeM05(data);
    }

    @Override
    public ByteString prepareImage(Bitmap image, boolean centerImage) {
        // 384 dots is the widest row. Each raster byte holds 8 horizontal dots.
        int MAX_PRINTER_WIDTH = 384;
        int MIN_PRINTER_WIDTH = 8;

        if (image.getWidth() > MAX_PRINTER_WIDTH) {
            // Keeps the aspect ratio. For example, 768x200 becomes 384x100.
            int newHeight = image.getHeight() * MAX_PRINTER_WIDTH / image.getWidth();
            image = Bitmap.createScaledBitmap(image, MAX_PRINTER_WIDTH, newHeight, false);
        }
        int offsetX = 0;
        int width = image.getWidth();
        int height = image.getHeight();

        if (centerImage && width < MAX_PRINTER_WIDTH) {
            // For example, a 200-dot image gets offset 92.
            offsetX = (MAX_PRINTER_WIDTH - width) / 2;
        }

        Buffer buf = new Buffer();

        // GS v 0 m xL xH yL yH d1...dk
        buf.writeByte(0x1D).//GS
                writeByte(0x76).//v
                writeByte(0x30).//0
                // m = mode - Number between 0 to 3
                writeByte(0x00).
                // xL, xH - bytes per image row: xL + xH x 256
                // The number of horizontal pixels must be a multiple of 8
                writeByte((width + offsetX + MIN_PRINTER_WIDTH - 1) / MIN_PRINTER_WIDTH).
                writeByte(0x00).
                // yL  - In y-direction the number of image parts-yL + yH x 256
                // yH  - In y-direction the number of image parts-yL + yH x 256
                writeByte(height % 256).
                writeByte(height / 256);

        // Row bytes are (width + offsetX) / 8, rounded up; dots past the image stay white. For
        // example, 292 gives 37 bytes. With a 384 limit this is at most 48, so xH stays 0.
        for (int y = 0; y < height; y++) {
            for (int k = 0; k < ((width + offsetX + MIN_PRINTER_WIDTH - 1) / MIN_PRINTER_WIDTH); k++) {
                int c = 0;
                for (int i = 0; i < MIN_PRINTER_WIDTH; i++) { // 8 bits wide
                    if (k * 8 + i >= offsetX && k * 8 + i - offsetX < width) {
                        // The leftmost dot of each byte goes in the most significant bit.
                        c += getPointColor(image, k * 8 + i - offsetX, y) * Math.pow(2, 7 - i);
                    }
                }
                buf.writeByte(c);
            }
        }

        buf.write(ByteString.decodeHex("0a"));

        return buf.readByteString();
    }
}
