/*
 * Builds a print job as bytes and sends it to a network printer addressed as "host:port". Printer
 * methods append command bytes from PrinterCommands to one okio Buffer. checkStatus opens a fresh
 * socket for each job, writes the whole buffer followed by one byte 4, then reads until the
 * printer closes the connection. The buffer is drained once the socket is connected, so a job that
 * fails after that point is not kept. flush clears the buffer and puts the initialize sequence
 * back.
 */
package app.printer8;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import ja.DeviceLog;
import okio.Buffer;
import app.printer7.Printer;

public class EthernetPrinter implements Printer {

  /**
   * Split on every colon: part 0 is the host, part 1 the port, and anything after that is ignored.
   */
  protected String address;
  private PrinterCommands commands;
  protected Buffer buffer = new Buffer();


  public EthernetPrinter(String address, PrinterCommands commands)
  {
    this.address = address;
    this.commands = commands;

    // Initialize printer.
    buffer.write(commands.initialize());
  }

  /**
   * Only checks that parseInt succeeds. checkStatus rejects ports outside 0..65535.
   */
  private boolean isNumeric(String str)
  {
    try {
      Integer.parseInt(str);
    } catch (NumberFormatException e) {
      return false;
      }
    return true;
  }

  @Override
  public void printText(String text)
  {
      buffer.write(commands.encodeText(text));
  }

  @Override
  public void printBitmap(Bitmap bitmap, boolean force)
  {
      buffer.write(commands.printImage(bitmap, force));
  }

  @Override
  public void setPrintDensity(int density)
  {
  buffer.write(commands.feedLines(density));
  }

  /**
   * Nothing to close: checkStatus opens and closes its own socket on each call.
   */
  @Override
  public void closeConnection()
  {
      // noop
  }
  @Override
  public void openConnection()
  {
      buffer.write(commands.openDrawer());

  }

  @Override
  public void checkStatus() throws app.printer7.PrinterException
  {
    DeviceLog.log("Printing on Ethernet");

    String[] parts = address.split(":");
    // For example, "printer:9100" gives host "printer" and port 9100, while "printer" alone or
    // "printer:abc" fails here.
    if (parts.length < 2 || !isNumeric(parts[1])) throw new PrinterException("Invalid Ethernet address.");

    String ip = parts[0];
    int port = Integer.parseInt(parts[1]);
    // Numeric ports outside the TCP range, such as 70000 or -1, are rejected before any socket is
    // made.
    if (port < 0 || port > 65535) throw new PrinterException("Invalid Ethernet address.");

    Socket client = null;

    try
    {
      client = new Socket();
      // Connect waits at most 2500 ms. A connect timeout is an IOException, not a SocketException,
      // so it is reported as an IO error.
      client.connect(new InetSocketAddress(ip, port), 2500);

      OutputStream outputStream = client.getOutputStream();
      InputStream inputStream = client.getInputStream();

      Buffer customBuffer = new Buffer();
      // readByteString drains the printer's buffer, so the job is gone from it even if the sending
      // below fails.
      customBuffer.write(buffer.readByteString());

      InputStream inStream = customBuffer.inputStream();
      byte[] rBuff = new byte[100];

      int bRead;
      // Copies in chunks of at most 100 bytes until the copy is used up.
      while ((bRead = inStream.read(rBuff)) != -1) {
        outputStream.write(rBuff, 0, bRead);
      }
      // One extra byte 4 is sent after the job data.
      outputStream.write(4);
      outputStream.flush();

      // wait until the printer closes the connection, fail on timeout
      try
      {
        // Each read waits at most 1000 ms. The loop ends only when the printer closes the socket,
        // and a second of silence before that fails the job.
        client.setSoTimeout(1000);
        while (inputStream.read() != -1) ;
      } catch(SocketTimeoutException stoe){
        DeviceLog.error("Ethernet printing timed out", stoe);
        throw new app.printer7.PrinterException("Ethernet printing timed out", stoe);
      } finally {
        outputStream.close();
        inputStream.close();
      }
    }
    catch(SocketException se){
      // SocketException is caught before IOException, its superclass, so it gets its own message.
      DeviceLog.error("LAN printing socket error", se);
      throw new app.printer7.PrinterException("LAN printing socket error.", se);
    }
    catch (IOException ioe)
    {
      DeviceLog.error("LAN printing IO error", ioe);
      throw new app.printer7.PrinterException("LAN printing IO error.", ioe);
    } finally{
      if (client != null) {
        try {
          // Close errors are ignored so they cannot replace an exception already being thrown.
          client.close();
        } catch (IOException e) {}
      }
    }
  }

  @Override
  public void flush()
  {
      buffer.clear();
      // Puts the initialize sequence back, because checkStatus leaves the buffer empty.
      buffer.write(commands.initialize());

  }

  @Override
  public void reset()
  {
      buffer.write(commands.cut());
  }

  @Override
  public void connect(String info, int barcodeType)
  {
      buffer.write(commands.printBarcode(info, barcodeType));

  }
}
