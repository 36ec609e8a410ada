/*
 * Builds a print job as bytes and sends it over a BluetoothConnection. Each Printer method gets
 * bytes from PrinterCommands and appends them to one okio Buffer: text, images, feed lines, drawer
 * opening, cut and barcodes. checkStatus checks the default adapter, turns it on if it is off,
 * connects if needed, then writes the whole buffer in one call. flush empties the buffer and puts
 * the initialize sequence back for the next job.
 */
package app.printer8;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import java.io.IOException;

import ja.DeviceLog;
import okio.Buffer;
import app.printer7.Printer;
import app.printer7.PrinterException;

public class BluetoothPrinter implements Printer {

    private BluetoothConnection connection;
    private PrinterCommands commands;
    /**
     * Starts with the initialize bytes; every queued command is appended after them.
     */
    protected Buffer buffer = new Buffer();


    /**
     * The init sequence is passed to buffer here, and again in flush after buffer.clear().
     */
    public BluetoothPrinter(BluetoothConnection connection, PrinterCommands commands)
    {
        this.commands = commands;
        this.connection = connection;

        // Initialize printer.
        buffer.write(commands.initialize());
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
    // The value goes to feedLines, so this queues blank lines; both command sets shown clamp the
    // count to 0..10.
    buffer.write(commands.feedLines(density));
  }

  @Override
  public void closeConnection()
  {
    // Only this disconnects the link; checkStatus leaves it open between jobs.
    if(connection != null) connection.disconnect();
  }
    @Override
  public void openConnection()
  {
      buffer.write(commands.openDrawer());

  }

    @Override
    public void checkStatus() throws PrinterException
    {
        // check if the bluetooth device is ready
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null)
        {
            DeviceLog.log("BluetoothAdapter.getDefaultAdapter() returned null. Aborting.");
            throw new BluetoothUnsupportedException("Bluetooth not supported.");
        }
        DeviceLog.log("BT radio present");

        if (!adapter.isEnabled())
        {
            DeviceLog.log("Enabling BT");
            // enable only starts turning the radio on. If it is not on yet, the connect below can
            // fail and is reported as a PrinterException.
            adapter.enable();
        }
        DeviceLog.log("BT enabled");

        if(!connection.isReady())
        {
            try
            {
                DeviceLog.log("BT device disconnected - connecting to: " + connection.getAddress());
                connection.connect();
            }
            catch (IOException e)
            {
                DeviceLog.exception(e, "Error connecting to printer: " + e.getMessage());
                throw new PrinterException("Error connecting to Bluetooth device");
            }
        }
        DeviceLog.log("BT printer connected: " + connection.isReady());

        if(!connection.isReady())
        {
            throw new BluetoothBusyException("Bluetooth device busy or not connected");
        }

        // Reading a clone means a failed write leaves the job in the buffer for a retry; the
        // buffer is cleared only after write returns.
        byte[] data = buffer.clone().readByteArray();
        connection.write(data);
        // The initialize sequence is gone after this; flush puts it back before the next job.
        buffer.clear();

    }

    @Override
    public void flush()
    {
        buffer.clear();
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
