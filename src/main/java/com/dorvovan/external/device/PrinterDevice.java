/*
 * Builds an ESC/POS print job in a pending command buffer and sends it to a printer over a
 * CommInterface, which is usually a USB CDC link found by vendor and product ID. A caller opens
 * the link, calls printerInit to start a fresh buffer, appends text, formatting, QR codes,
 * barcodes or bitmaps, then calls startPrint. startPrint turns the buffered bytes into one array,
 * writes it, reads back a status byte and swaps in an empty buffer. The single shared instance
 * holds the link and the pending buffer across calls, and the asynchronous startPrint uses the
 * link from a worker thread.
 */
package com.dorvovan.external.device;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;
import com.dorvovan.external.utils.EscPosUtil;
import com.dorvovan.external.utils.ImageUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class PrinterDevice implements Device {

    /**
     * Eagerly created singleton, so every caller shares one connection and one pending job.
     */
    private static PrinterDevice instance = new PrinterDevice();

    private PrinterDevice() {
    }

    public static PrinterDevice getInstance() {
        return instance;
    }

    /**
     * Link used for all I/O; isDeviceClosed treats null as closed, and close resets it.
     */
    private CommInterface mCommInterface;
    private CommInterface mUsbCdc = null;
    /**
     * Pending job, null until printerInit; each startPrint replaces it with a new, empty
     * EscPosUtil.
     */
    private EscPosUtil escPosUtil;

    /**
     * Default IDs used by open(Context) until setUsbConfig changes them.
     */
    private int mPid = 50177;
    private int mVid = 10570;
    private Context mContext;

    /**
     * Takes effect only on the next open(Context) made while no USB link is held; open(Context,
     * ...) ignores these values.
     */
    public void setUsbConfig(int vid, int pid) {
        mPid = pid;
        mVid = vid;
    }

    /**
     * Returns 0 without any lookup if a USB link is already held, even after setUsbConfig. Returns
     * -1 if no device is found, otherwise the result of open(CommInterface). On failure mUsbCdc is
     * cleared so the next call looks the device up again.
     */
    public int open(Context context) {
        mContext = context;
        if (null == mUsbCdc) {
            mUsbCdc = DeviceHelper.getUsbCdc(mContext, mVid, mPid);
            if (null == mUsbCdc) {
                return -1;
            }
            int ret = open(mUsbCdc);
            if (ret != 0)
                mUsbCdc = null;
            return ret;
        }
        return 0;
    }

    /**
     * Unlike open(Context), this always closes any held link first and applies the transfer
     * parameters before the device lookup.
     */
    public int open(Context context, int iTimeouts, int iMinPkg, int iIntervalMs, int iRetryTimes) {
        mContext = context;
        if (null != mUsbCdc) {
            close();
        }
        DeviceHelper.setParameters(iTimeouts, iMinPkg, iIntervalMs, iRetryTimes);
        // always uses the default VID/PID, not the ones from setUsbConfig
        mUsbCdc = DeviceHelper.getUsbCdc(mContext, 10570, 50177);
        if (null == mUsbCdc) {
            return -1;
        }
        int ret = open(mUsbCdc);
        if (ret != 0)
            mUsbCdc = null;
        return ret;
    }

    @Override
    public int open(CommInterface commInterface) {
        if (commInterface == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }
        mCommInterface = commInterface;
        mCommInterface.commClose();
        int ret = mCommInterface.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen err = {}", ret);
        }
        return ret;
    }

    @Override
    public void close() {
        if (mCommInterface != null) {
            mCommInterface.commClose();
        }
        mCommInterface = null;
        mUsbCdc = null;
    }

    @Override
    public boolean isDeviceClosed() {
        if (mCommInterface == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }
        return false;
    }

    /**
     * Returns -1 if the link is closed or the request is not fully written, -1005 if the reply
     * byte is one of the fault values, and 0 otherwise.
     */
    public int getStatus() {
        LogUtils.debug("Enter getStatus");
        int ret = 0;
        byte[] buffer = new byte[4];
        if (isDeviceClosed()) {
            ret = -1;
            return ret;
        }

        byte status = 0;
        byte[] commond = {0x10, 0x04, 0x04};
        // Drops stale input so an earlier reply is not taken as this status.
        mCommInterface.commClearBuffer();
        int commWrite = mCommInterface.commWrite(commond, commond.length);
        if (commWrite != commond.length) {
            LogUtils.error("getStatus | commWrite = {}", commWrite);
            return -1;
        }
        // Busy-polls for up to 1000 ms. If nothing arrives, status stays 0, which is not a fault
        // value, so a timeout yields 0.
        long start = System.currentTimeMillis();
        while ((System.currentTimeMillis() - start) < 1000) {
            if (mCommInterface.commRead(buffer, buffer.length) > 0) {
                status = buffer[0];
                break;
            }
        }
        LogUtils.debug("getStatus status {}", String.format("0x%02X", status));
        if (status == 0X16 || status == 0X72 || status == 0X32) {
            // printer fault status
            ret = -1005;
        }
        return ret;
    }

    /**
     * Synchronous send. Returns -1 if printerInit was never called or the link is closed.
     */
    public int startPrint() {
        LogUtils.debug("Enter startPrint");
        if (escPosUtil == null || mCommInterface == null) {
            return -1;
        }

        // convert Vector to Byte
        Vector<Byte> tmpCmd =  escPosUtil.getCommand();
        // Copies the Vector<Byte> into a plain array in order, e.g. a 5-byte command fills data[0]
        // to data[4].
        int length = tmpCmd.size();
        byte [] data = new byte[length];
        int iLoop = 0;
        for (byte b : tmpCmd) {
            data[iLoop++] = b;
        }

        // The buffer is replaced before the write result is known, so the job is gone whether or
        // not the send works. Later appends go into a buffer without the setup commands that
        // printerInit adds.
        escPosUtil = new EscPosUtil();

        LogUtils.error(ByteUtils.byteArray2HexString(data));
        // Success requires every byte to be written; a partial write gives -1.
        int ret = mCommInterface.commWrite(data, length);
        if (ret != data.length) {
            LogUtils.error("startPrint | commWrite = {}", ret);
            ret = -1;
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * @param listener OnFrameListener, receives the result code
     */
    public int startPrint(final OnFrameListener listener) {
        LogUtils.debug("Enter startPrint");
        if (escPosUtil == null || mCommInterface == null || listener == null) {
            return -1;
        }
        final EscPosUtil job = escPosUtil;
        escPosUtil = new EscPosUtil();
        new Thread() {
            @Override
            public void run() {
                int toRespLength = 3;
                int respLength = 0;
                int ret = -1;
                byte[] data;
                byte[] respData = new byte[toRespLength];

                // convert Vector to Byte
                Vector<Byte> tmpCmd = job.getCommand();
                int length = tmpCmd.size();
                data = new byte[length];
                int iLoop = 0;
                for (byte b : tmpCmd) {
                    data[iLoop++] = b;
                }

                // Clears stale input before writing so the reply read below belongs to this job.
                mCommInterface.commClearBuffer();

                ret = mCommInterface.commWrite(data, length);
                LogUtils.error("data.length {}", length);
                // Logs the job as hex in 1000-byte slices. For length 2500, i runs 0..2, giving
                // ranges 0-1000, 1000-2000 and 2000-2500. For length 2000 the last slice is
                // 2000-2000, which is empty.
                for (int i = 0; i < (length / 1000 + 1); i++) {
                    LogUtils.error("start {}; end {}", i * 1000, Math.min((i + 1) * 1000, length));
                    LogUtils.error("print data {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, i * 1000, Math.min((i + 1) * 1000, length))));
                }

                if (ret != data.length) {
                    ret = -1;
                    listener.onCommResult(ret, null);
                } else {
                    long startTime = System.currentTimeMillis();
                    // Waits up to 10 s for a reply of up to 3 bytes, but only the first byte is
                    // checked. On timeout respData[0] is still 0, so the result is 0.
                    while ((System.currentTimeMillis() - startTime) < 10000) {
                        respLength = mCommInterface.commRead(respData, toRespLength);
                        if (respLength > 0) {
                            LogUtils.debug("commRead ret {}", respLength);
                            break;
                        }
                    }

                    byte status = respData[0];
                    if (status ==  0X16 || status == 0X72 || status == 0X32) {
                        // printer fault status
                        ret = -1005;
                    } else {
                        ret = 0;
                    }

                    listener.onCommResult(ret, null);
                }
            }
        }.start();

        return 0;
    }

    public void printerInit() {
        LogUtils.debug("Enter printerInit");
        printerInit((byte) 0x03);
    }

    /**
     * Starts a new job and discards any unsent content. The job first initializes the printer,
     * then feeds numLines (3 through the no-argument overload), then sets center alignment.
     */
    public void printerInit(byte numLines) {
        LogUtils.debug("Enter printerInit");
        escPosUtil = new EscPosUtil();
        escPosUtil.addInitializePrinter();
        escPosUtil.addPrintAndFeedLines(numLines);
        escPosUtil.addSelectJustification(EscPosUtil.JUSTIFICATION.CENTER);
    }

    /**
     * Adds a newline and encodes in GBK. Returns -1 if no job has been started.
     */
    public int appendPrnStr(String printMsg) {
        LogUtils.debug("Enter appendPrnStr");
        if (escPosUtil == null) {
            return -1;
        }
        escPosUtil.addText(printMsg + "\n", "GBK");
        return 0;
    }

    /**
     * Same as the GBK overload, but the caller chooses the charset.
     */
    public int appendPrnStr(String printMsg, String charsetName) {
        LogUtils.debug("Enter appendPrnStr");
        if (escPosUtil == null) {
            return -1;
        }
        escPosUtil.addText(printMsg + "\n", charsetName);
        return 0;
    }

    /**
     * Set line spacing
     * 
     * @param ucDots
     *            Line spacing
     */
    public void addSetLineSpacing(byte ucDots) {
        if (escPosUtil == null) {
            return;
        }
        escPosUtil.addSetLineSpacing(ucDots);
    }

    /**
     * Print and feed lines
     *
     * @param ucLines Number of vertical motion units
     */
    public void addPrintAndFeedLines(byte ucLines) {
        if (escPosUtil == null) {
            return;
        }
        escPosUtil.addPrintAndFeedLines(ucLines);
    }

    /**
     * Select the justification
     * 
     * @param justification
     *            CENTER/LEFT/RIGHT
     */
    public void setAlign(EscPosUtil.JUSTIFICATION justification) {
        if (escPosUtil == null) {
            return;
        }
        LogUtils.debug("Enter setAlign {}", justification.toString());
        escPosUtil.addSelectJustification(justification);
    }

    /**
     * Select print modes
     * 
     * @param font
     *            Font(enum class FONT)
     *            FONT.FONT_A
     *            FONT.FONT_B  
     * @param bold
     *            BOLD(bold function)
     * @param doubleWidth
     *            Double width function
     * @param doubleHeight
     *            Double height function
     * @param underline
     *            Underline
     */

    public void setPrintModes(EscPosUtil.FONT font, EscPosUtil.ENABLE bold, EscPosUtil.ENABLE doubleWidth,
            EscPosUtil.ENABLE doubleHeight, EscPosUtil.ENABLE underline) {
        if (escPosUtil == null) {
            return;
        }
        LogUtils.debug("Enter setPrintModes {}", font.toString());
        escPosUtil.addSelectPrintModes(font, bold, doubleWidth, doubleHeight, underline);
    }

    /**
     * Queues the error-correction level, the module size, the stored data and the print command,
     * in that order. nWidth is cast to a byte.
     */
    public void appendQRCode(String qrInfo, int nWidth) {
        LogUtils.debug("Enter appendQRCode");

        escPosUtil.addSelectErrorCorrectionLevelForQRCode((byte) 0x31);
        escPosUtil.addSelectSizeOfModuleForQRCode((byte) nWidth);
        escPosUtil.addStoreQRCodeData(qrInfo);
        escPosUtil.addPrintQRCode();
    }

    /**
     * Height and width are cast to bytes, so 300 becomes 44. Any type not listed below falls
     * through to CODE128. The content is always passed through genCodeB before it is added.
     */
    public void appendBarcode(String content, int width, int height, EscPosUtil.HRI_POSITION printPos,
            EscPosUtil.BARCODE_TYPE codeBarType) {
        LogUtils.debug("Enter appendCodeBar");
        escPosUtil.addSetBarcodeHeight((byte) height);
        escPosUtil.addSetBarcodeWidth((byte) width);
        escPosUtil.addSelectPrintingPositionForHRICharacters(printPos);
        if (codeBarType == EscPosUtil.BARCODE_TYPE.BARCODE_UPC_A) {
            escPosUtil.addUPCA(escPosUtil.genCodeB(content));
        } else if (codeBarType == EscPosUtil.BARCODE_TYPE.BARCODE_UPC_E) {
            escPosUtil.addUPCE(escPosUtil.genCodeB(content));
        } else if (codeBarType == EscPosUtil.BARCODE_TYPE.BARCODE_JAN13) {
            escPosUtil.addEAN13(escPosUtil.genCodeB(content));
        } else if (codeBarType == EscPosUtil.BARCODE_TYPE.BARCODE_JAN8) {
            escPosUtil.addEAN8(escPosUtil.genCodeB(content));
        } else if (codeBarType == EscPosUtil.BARCODE_TYPE.BARCODE_CODE39) {
            escPosUtil.addCODE39(escPosUtil.genCodeB(content));
        } else if (codeBarType == EscPosUtil.BARCODE_TYPE.BARCODE_ITF) {
            escPosUtil.addITF(escPosUtil.genCodeB(content));
        } else if (codeBarType == EscPosUtil.BARCODE_TYPE.BARCODE_CODABAR) {
            escPosUtil.addCODABAR(escPosUtil.genCodeB(content));
        } else if (codeBarType == EscPosUtil.BARCODE_TYPE.BARCODE_CODE93) {
            escPosUtil.addCODE93(escPosUtil.genCodeB(content));
        } else {
            escPosUtil.addCODE128(escPosUtil.genCodeB(content));
        } 
    }

    /**
     * Print raster bit image 
     * 
     * @param m    Mode (only the lowest bit is used)
     * @param width    print width, rounded up to a multiple of 8
     */
    public void appendBitmap(Bitmap bmp, int width, int m) {
        LogUtils.debug("Enter appendBitmap");
        if (bmp != null) {
            // Rounds up to whole bytes of 8 dots, e.g. 380 becomes 384.
            int mWidth = ((width + 7) / 8) * 8;//mWidth must be multiple of 8

            // Keeps the aspect ratio with integer division, e.g. an 800x600 bitmap at width 384
            // gives 384*600/800 = 288.
            int height = mWidth * bmp.getHeight() / bmp.getWidth();//picture's height can be calculated continues based on width
            bmp = ImageUtils.toGrayscale(bmp);// Pictures to gray
            bmp = ImageUtils.resizeImage(bmp, mWidth, height);// Scaling
            byte[] data = ImageUtils.bitmapToBWPix(bmp);// gray values
            // Height is taken from the length of the returned data so the header matches the data
            // actually produced.
            height = data.length / mWidth;
            // GS v 0 raster header: mode bit, then width in bytes and height in dots as
            // little-endian pairs. For 384x288 that is xL=48, xH=0, yL=32, yH=1.
            byte[] command = {0x1d, 0x76, 0x30, (byte) (m & 0x01), (byte) (mWidth / 8 % 256), (byte) (mWidth / 8 / 256), (byte) (height % 256), (byte) (height / 256),};
            escPosUtil.addArrayToCommand(command);
            // The pixel data follows the header directly in the buffer.
            escPosUtil.addArrayToCommand(ImageUtils.pixToEscRastBitImageCmd(data));
        } else {
            LogUtils.debug("bmp.  null ");
        }
    }
}
