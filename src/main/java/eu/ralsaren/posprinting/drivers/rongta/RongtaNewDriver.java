/*
 * Builds the bytes for a fiscal QR code from ESCUtil commands. prepareFiscalizationBarcode hands
 * the data to a private helper, which writes a center-align command and then the QR command into a
 * fresh okio Buffer. The helper returns those bytes as one ByteString.
 */
package eu.ralsaren.posprinting.drivers.rongta;

import eu.ralsaren.posprinting.drivers.Driver;
import eu.ralsaren.posprinting.drivers.PosPrinterConfig;
import eu.ralsaren.posprinting.drivers.PosPrinterDriver;
import eu.ralsaren.posprinting.drivers.sunmi.utils.ESCUtil;

import okio.Buffer;
import okio.ByteString;

public class RongtaNewDriver extends PosPrinterDriver implements Driver {


    public RongtaNewDriver(PosPrinterConfig config) {
        super(config);
    }

    private ByteString prepareQRCodeRongta(String barCode) {
        Buffer outputbuffer = new Buffer();//prepare byte buffers
        outputbuffer.write(ESCUtil.alignCenter());
        outputbuffer.write(ESCUtil.getPrintQRCode(barCode,5,0));
        // readByteString drains the buffer, so the returned ByteString holds all the written bytes
        // and the local buffer ends empty.
        return outputbuffer.readByteString();
    }

    @Override
    public ByteString prepareFiscalizationBarcode(String data,int printWidth) {
        //prepare QR code command to print on printer
        return prepareQRCodeRongta(data);
    }
}
