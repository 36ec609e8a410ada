package eu.ralsaren.posprinting.drivers.rongta;

import eu.ralsaren.posprinting.drivers.Driver;
import eu.ralsaren.posprinting.drivers.PosPrinterConfig;
import eu.ralsaren.posprinting.drivers.PosPrinterDriver;

import okio.Buffer;
import okio.ByteString;

/**
 * Driver that builds Rongta printer bytes for the fiscal QR code only; the rest of its output
 * comes from PosPrinterDriver.
 */
public class RongtaDriver extends PosPrinterDriver implements Driver {


    public RongtaDriver(PosPrinterConfig config) {
        super(config);
    }

    private ByteString prepareQRCodeRongta(String barCode) {
        Buffer bos = new Buffer();//prepare byte buffers
        ByteString dataToPrint = ByteString.encodeUtf8(barCode);//encode data to print

        bos.write(ByteString.decodeHex("0a"));
        bos.write(ByteString.decodeHex("1b6101"));//set center align

        bos.write(ByteString.decodeHex("1d68a8"));//Bar Code Height Set =168
        // The bytes from here to the trailing zero are written in this fixed order around the
        // UTF-8 payload; reordering or dropping one changes the command the printer gets.
        bos.write(ByteString.decodeHex("1d6b0300314304"));

        bos.write(ByteString.decodeHex("1d6b"));//Printing QR code
        bos.write(ByteString.decodeHex("20"));
        bos.write(ByteString.decodeHex("05"));
        bos.write(ByteString.decodeHex("02"));
        bos.write(dataToPrint);
        bos.write(ByteString.decodeHex("00"));

        bos.write(ByteString.decodeHex("0a"));//add feed to printer

        // Reading the okio buffer drains it, so each call returns a fresh byte string.
        return bos.readByteString();
    }

    /**
     * printWidth has no effect here; the code is the same whatever the paper width.
     */
    @Override
    public ByteString prepareFiscalizationBarcode(String data,int printWidth) {
        //prepare QR code command to print on printer
        return prepareQRCodeRongta(data);
    }
}
