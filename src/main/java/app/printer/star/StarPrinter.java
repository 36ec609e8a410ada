/*
 * Implements Printer for a Star USB printer by queuing commands and sending them in one batch.
 * Each queuing method appends a Command: printText adds text, setPrintDensity a feed of that many
 * newlines, openConnection a drawer kick, reset a full cut and connect a barcode. printBitmap
 * queues nothing. checkStatus turns the queue into bytes framed by a command builder's begin and
 * end output, sends them and starts a new queue; flush drops the queue unsent.
 */
package app.printer.star;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.printer7.Printer;
import app.printer7.PrinterException;

import app.log.DeviceLog;

import app.barcode.BarcodeEncoder;

public class StarPrinter implements Printer {
  enum CommandType {
    TEXT,
    BARCODE,
    DRAWER,
    FEED,
    CUTTER
  }

  private static class Command {
    CommandType type;
    /**
     * Payload: the text, the barcode content or the feed count as a decimal string; null for
     * drawer and cutter.
     */
    String text;

    public Command(CommandType type, String text) {
      this.type = type;
      this.text = text;
    }
  }

  private StarUsbConnection connection;
  private ArrayList<Command> commands;

  public StarPrinter(StarUsbConnection connection) {
    this.commands = new ArrayList<>();
    this.connection = connection;
  }

  @Override
  public void printText(final String text) {
    this.commands.add(new Command(CommandType.TEXT, text));
  }

  @Override
  public void printBitmap(final Bitmap bitmap, boolean dithered) {
  }

  @Override
  public void setPrintDensity(final int density) {
    this.commands.add(new Command(CommandType.FEED, String.valueOf(density)));
  }

  @Override
  public void openConnection() {
    this.commands.add(new Command(CommandType.DRAWER, null));
  }

  @Override
  public void closeConnection() {
    // NOP
  }

  @Override
  public void checkStatus() throws PrinterException {
    // An empty queue sends nothing.
    if (this.commands.size() > 0) {
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        StarCommandBuilder commander = new StarCommandBuilder(StarCommandBuilder.PaperSize.Medium,
            StarCommandBuilder.CutMode.FeedAndFullCut, StarCommandBuilder.CutMode.FeedAndFullCut,
            StarCommandBuilder.Density.Standard, 0, 2, 0);
        bytes.write(commander.begin());

        for (Command cmd : this.commands) {
          switch (cmd.type) {
            case FEED:
              // The count was written by setPrintDensity through String.valueOf, so it parses
              // back; zero or negative writes no newlines.
              int times = Integer.parseInt(cmd.text);
              for (int i = 0; i < times; i++) {
                bytes.write(this.connection.printText("\n", 13, 0));
              }
              break;
            case TEXT:
              bytes.write(this.connection.printText(cmd.text, 13, 0));
              break;
            case BARCODE:
          	byte raw[] = BarcodeEncoder.encode(cmd.text).toBytes();
              bytes.write(this.connection.printBarcode(StarUsbConnection.Alignment.Middle, StarUsbConnection.BarcodeType.Model1, (byte) 2, raw));
              break;
            case DRAWER:
              bytes.write(this.connection.openDrawer());
              break;
            case CUTTER:
              bytes.write(this.connection.cut(StarUsbConnection.CutType.FULL_CUT));
              break;

            default:
              break;
          }
        }

        bytes.write(commander.end());
        this.connection.send("USB:", "", bytes.toByteArray());

        // Reached only when send returns normally; if an IOException is thrown earlier, the queued
        // commands stay for a later call.
        this.commands = new ArrayList<>();
      } catch (IOException e) {
        // The I/O failure is logged, then rethrown wrapped in PrinterException.
        DeviceLog.log(e, "Error creating byte stream for Star printer " + e.getLocalizedMessage());
        throw new PrinterException("Error creating byte stream for Star printer", e);
      }

    }
  }

  @Override
  public void flush() {
    this.commands.clear();
  }

  @Override
  public void reset() {
    this.commands.add(new Command(CommandType.CUTTER, null));
  }

  @Override
  public void connect(String text, int position) {
    this.commands.add(new Command(CommandType.BARCODE, text));

  }

}
