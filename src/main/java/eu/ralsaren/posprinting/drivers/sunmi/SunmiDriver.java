/*
 * Supplies the byte sequences for Sunmi printers using ESCUtil commands. Init, drawer and cutter
 * produce no bytes, text gets fixed style settings in front of it, and the fiscal barcode is a
 * centered QR code. Each method fills its own okio Buffer and drains it into a ByteString, so
 * calls share no state.
 */
package eu.ralsaren.posprinting.drivers.sunmi;

import eu.ralsaren.posprinting.drivers.Driver;
import eu.ralsaren.posprinting.drivers.PosPrinterConfig;
import eu.ralsaren.posprinting.drivers.PosPrinterDriver;
import eu.ralsaren.posprinting.drivers.sunmi.utils.ESCUtil;

import java.io.IOException;

import okio.Buffer;
import okio.ByteString;

public class SunmiDriver extends PosPrinterDriver implements Driver {


    public SunmiDriver(PosPrinterConfig config) {
        super(config);
    }

    @Override
    public ByteString prepareInit() {
        // Reading an empty buffer yields an empty ByteString, so no init bytes are produced.
        Buffer outputbuffer=new Buffer();
        return outputbuffer.readByteString();
    }

    @Override
    public ByteString prepareText(String text) {
        Buffer outputbuffer = new Buffer();
        // The style flags are fixed locals, so every call takes the bold and underline-off
        // branches.
        boolean isBold = true;
        boolean isUnderLine = false;
        byte codeSystem = -1;
        String encoding = "utf-8";
        try {
            if (isBold) {
                outputbuffer.write(ESCUtil.boldOn());
            } else {
                outputbuffer.write(ESCUtil.boldOff());
            }
            if (isUnderLine) {
                outputbuffer.write(ESCUtil.underlineWithOneDotWidthOn());
            } else {
                outputbuffer.write(ESCUtil.underlineOff());
            }
            outputbuffer.write(ESCUtil.singleByteOff());
            // Style and code-system commands are written before the text so that they apply to it;
            // the text is then left aligned and written as UTF-8 bytes.
            outputbuffer.write(ESCUtil.setCodeSystem(codeSystem));


            outputbuffer.write(ESCUtil.alignLeft());

            outputbuffer.write(text.getBytes(encoding));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputbuffer.readByteString();
    }

    @Override
    public ByteString prepareFiscalizationBarcode(String data,int printWidth) {
        Buffer outputbuffer = new Buffer();
        outputbuffer.write(ESCUtil.alignCenter());
        outputbuffer.write(ESCUtil.getPrintQRCode(data,5,0));
        return outputbuffer.readByteString();
    }

    @Override
    public ByteString prepareOpenDrawer() {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString prepareCutter() {
        return ByteString.EMPTY;
    }
}
