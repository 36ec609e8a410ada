/*
 * Command set for printers that take plain text. Text becomes ASCII bytes and feed lines become
 * newline characters, while drawer, barcode, image and cut produce no bytes. The initialize
 * sequence comes from a TextFormat as hex strings decoded to bytes.
 */
package app.printer8;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;

import ja.DeviceLog;
import okio.Buffer;
import okio.ByteString;

public class PlainTextCommands implements PrinterCommands
{
  protected TextFormat settings;

  public PlainTextCommands(TextFormat settings)
  {
    this.settings = settings;
  }

  @Override
  public ByteString openDrawer()
  {
    return ByteString.EMPTY;
  }

  @Override
  public ByteString encodeText(String string)
  {
    try {
      // Characters outside ASCII become the charset's replacement byte; for example, "č" turns
      // into "?".
      return ByteString.of(string.getBytes("ASCII"));
    } catch(UnsupportedEncodingException uee) {
      DeviceLog.exception(uee, "ASCII" + " not supported when adding text to printer buffer");

      return ByteString.encodeUtf8(string);
    }
  }

  @Override
  public ByteString initialize()
  {
    // With wrapping on, the start and end commands are sent back to back at the start of a job;
    // otherwise only the start command is sent.
    if(settings.wrapWithCommands)
    {
      return new Buffer()
        .write(ByteString.decodeHex(settings.startCommand))
        .write(ByteString.decodeHex(settings.endCommand))
        .readByteString();
    }
    else
    {
      return ByteString.decodeHex(settings.startCommand);
    }
  }

  @Override
  public ByteString printBarcode(String string, int type)
  {
    return ByteString.EMPTY;
  }

  @Override
  public ByteString printImage(Bitmap bitmap, boolean force)
  {
    return ByteString.EMPTY;
  }

  @Override
  public ByteString cut()
  {
    return ByteString.EMPTY;
  }

  @Override
  public ByteString feedLines(int amount)
  {
    // Clamped to 0..10; for example, -3 gives no bytes and 15 gives ten newlines.
    if(amount < 0)
    {
      amount = 0;
    }
    else if(amount > 10)
    {
      amount = 10;
    }

    Buffer result = new Buffer();
    for(int i = 0; i< amount; i++)
    {
      result.writeUtf8("\n");
    }

    return result.readByteString();
  }
}
