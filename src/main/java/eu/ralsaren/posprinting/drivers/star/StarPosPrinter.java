/*
 * Queues print operations as typed commands and turns them into one Star raster byte stream when
 * print() is called. Each add, feed, drawer or cutter call appends a PrinterCommand to the shared
 * list. print() opens a RasterDocument and converts each queued command, in call order, through
 * StarUSBDriver. It then closes the document, sends the bytes over USB and starts a fresh list.
 * clearPrintBuffer discards queued commands without printing, and an IOException while building
 * the stream is rethrown as a PrintException.
 */
package eu.ralsaren.posprinting.drivers.star;

import android.graphics.Bitmap;

import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.Printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okio.ByteString;

import timber.log.Timber;

public class StarPosPrinter implements Printer {
    /**
     * Kinds of queued operation; print() switches on these to pick the StarUSBDriver call for each
     * command.
     */
    enum CommandType {TEXT, BARCODE, DRAWER, FEED, CUTTER}

    /**
     * Pending commands in call order; replaced after a send and emptied by clearPrintBuffer.
     */
    private ArrayList<PrinterCommand> commands = new ArrayList<>();
    private StarUSBDriver starUSBDriver;

    public StarPosPrinter(StarUSBDriver starUSBDriver) {
        this.starUSBDriver = starUSBDriver;
    }

    @Override
    public void print() throws PrintException {
        try {
            // An empty queue sends nothing, not even the document begin and end framing.
            if (commands.size() > 0) {
                ByteArrayOutputStream bis = new ByteArrayOutputStream();
                // Setup RasterDocument instance used for creation of star prnt command
                RasterDocument rasterDoc = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasTopMargin.Standard, 0, 2, 0);
                // Begin and end framing wrap all queued commands, so the whole queue goes out as a
                // single document.
                bis.write(rasterDoc.BeginDocumentCommandData());

                for (PrinterCommand command : commands) {
                    switch (command.commandType) {
                        case TEXT:
                            bis.write(starUSBDriver.createRasterCommand(command.content, 13, 0));
                            break;
                        case BARCODE:
                            // The QR payload is the queued text encoded as UTF-8 bytes.
                            bis.write(starUSBDriver.prepareQrCode(StarUSBDriver.CorrectionLevelOption.Middle, StarUSBDriver.Model.Model1, (byte) 2, ByteString.encodeUtf8(command.content).toByteArray()));
                            break;
                        case DRAWER:
                            bis.write(starUSBDriver.prepareOpenCashDrawer());
                            break;
                        case FEED:
                            // FEED keeps its line count as a string; e.g. feed(3) queues "3", and
                            // this loop emits three raster newline commands, while zero or a
                            // negative count emits none.
                            int n = Integer.parseInt(command.content);
                            for (int i = 0; i < n; i++) {
                                bis.write(starUSBDriver.createRasterCommand("\n", 13, 0));
                            }
                            break;
                        case CUTTER:
                            bis.write(starUSBDriver.prepareCut(StarUSBDriver.CutType.FULL_CUT));
                            break;
                    }
                }
                bis.write(rasterDoc.EndDocumentCommandData());
                // The send happens only after every command is written, so an IOException while
                // building leaves nothing sent and the queue kept.
                starUSBDriver.sendCommandToStar("USB:", "", bis.toByteArray());
                // The list is replaced only after the send returns, so a failed build keeps the
                // queued commands for a retry or clearPrintBuffer.
                commands = new ArrayList<>();
            }
        } catch (IOException e) {
            Timber.d(e, "Error creating byte stream for Star printer " + e.getLocalizedMessage());
            throw new PrintException("Error creating byte stream for Star printer", e);
        }

    }


    @Override
    public void addText(String text) {
        commands.add(new PrinterCommand(CommandType.TEXT, text));
    }

    @Override
    public void addImage(Bitmap image, boolean centerImage) {

    }

    @Override
    public void addFiscalizationBarcode(String data, int printWidth) {
        commands.add(new PrinterCommand(CommandType.BARCODE, data));
    }

    @Override
    public void openDrawer() {
        // Drawer and cutter commands carry no content, and print() does not read it for these
        // types.
        commands.add(new PrinterCommand(CommandType.DRAWER, null));

    }

    @Override
    public void feed(int lines) {
        commands.add(new PrinterCommand(CommandType.FEED, String.valueOf(lines)));
    }

    @Override
    public void cutter() {
        commands.add(new PrinterCommand(CommandType.CUTTER, null));
    }

    @Override
    public void closeConnection() {

    }

    @Override
    public void clearPrintBuffer() {
        commands.clear();
    }


    /**
     * One queued operation: its type plus the text, QR data or line count as a string.
     */
    private static class PrinterCommand {
        CommandType commandType;
        String content;

        public PrinterCommand(CommandType commandType, String content) {
            this.commandType = commandType;
            this.content = content;
        }
    }
}
