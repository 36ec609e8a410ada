/*
 * Holds one Bluetooth link to a printer, named by a device or by an address, and sends raw byte
 * arrays over it. connect asks BluetoothConnector to release the radio, tears down any old link,
 * looks up the device from the address when needed and gets a connected socket from the connector.
 * write connects on demand, and any IOException drops the link and becomes BluetoothBusyException.
 * The socket, stream and connected flag are shared between connect, disconnect, isReady and write.
 * isReady also disconnects whenever it returns false.
 */
package app.printer8;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import ja.DeviceLog;
import app.printer7.BluetoothConnector;

public class BluetoothConnection {
  private String address;
  /**
   * Set by connect and cleared by disconnect; isReady treats null as not connected.
   */
  private BluetoothSocket socket = null;
  private BluetoothDevice device = null;
  private OutputStream outputStream = null;
  /**
   * True only between a successful connect and the next disconnect.
   */
  private boolean connected = false;

  // Serial Port Profile UUID.
  static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * Keeps the given device, so connect skips the address lookup.
   */
  public BluetoothConnection(BluetoothDevice dev)
  {
    device = dev;
    address = dev.getAddress();
  }

  /**
   * Only the address is kept; connect gets the device from the default adapter on first use.
   */
  public BluetoothConnection(String addr)
  {
    address = addr;
  }

  /**
   * Closes the stream, then the socket. Close errors are logged, not thrown, and connected ends
   * false every time, so calling it with nothing open does no harm.
   */
  public void disconnect()
  {
    {
      DeviceLog.log("close connection");

      boolean needSleep = false;
      if(outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          DeviceLog.log("OutputStream wont close!");
          e.printStackTrace();
        }

        needSleep = true;
        outputStream = null;
      }

      if(socket != null) {
        if(socket.isConnected()) {
          try {
            socket.close();
          } catch (IOException e) {
            DeviceLog.log("Socket wont close!");
          }

          needSleep = true;
        }

        // Dropped even when it was not connected, so connect starts from a fresh socket.
        socket = null;
      }

      // If we closed some kind of active connection, sleep a little bit to give
      // Android OS time to free the BT radio and radio process.
      if(needSleep) {
        try {
          DeviceLog.log("Sleeping to give OS time to free BT radio");
          // Only reached when a stream or a connected socket was actually closed; an idle
          // disconnect returns at once.
          Thread.sleep(500);
        } catch (InterruptedException e) {}
      }
    }
    connected = false;
  }

  public void connect() throws IOException
  {
    // releases existing impersonation / connection
    BluetoothConnector radio = new BluetoothConnector();
    radio.releaseRadio();

    DeviceLog.log("connect to: " + address);

    // disconnects any active connection
    disconnect();

    if(device == null) {
      // get bluetooth device
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      device = adapter.getRemoteDevice(address);
    }

    // reconnects any active connection.
    if (socket != null && !socket.isConnected()) {
      try {
        socket.connect();
      } catch (IOException e) {
        DeviceLog.error("Cannot connect to the existing socket", e);
        socket = null;
      }
    }

    if(socket == null)
      socket = radio.createConnectedSocket(device);
    // A null socket and an unconnected socket both end here, leaving connected false so isReady
    // stays false.
    if(socket == null || !socket.isConnected())
    {
      throw new IOException("Can't connect to Bluetooth device");
    }

    connected = true;
    DeviceLog.log("Socket connected: " + (socket != null ? socket.isConnected() : null));

    // prepare stream
    DeviceLog.log("Opening OutputStream");
    // isReady does not look at this stream, so write checks it for null on its own.
    outputStream = socket.getOutputStream();
  }

  public String getAddress()
  {
    return address;
  }

  /**
   * Ready means device, socket and connected flag are all set. A false result also calls
   * disconnect, which clears any half-open state.
   */
  public boolean isReady()
  {
    boolean result = (device != null) && (socket != null) && connected;
    if(!result) disconnect();
    return result;
  }

  /**
   * Connects on demand, checks readiness again, then writes and flushes. An IOException from
   * connect or from the write drops the link and is reported as BluetoothBusyException, so callers
   * see one exception type.
   */
  public void write(byte[] bytes) throws BluetoothBusyException
  {
    DeviceLog.log("print");
    try {
      if (!isReady())
      {
        connect();
      }

      if (!isReady() || outputStream == null) {
        throw new BluetoothBusyException("Bluetooth device busy");
      }
      outputStream.write(bytes);
      outputStream.flush();
    }
    catch (IOException ex)
    {
      DeviceLog.exception(ex, "Error sending data to printer: " + ex.getMessage());
      disconnect();
      throw new BluetoothBusyException("Bluetooth device busy");
    }
  }
}
