package app.printer8;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;

import ja.DeviceLog;
import n8.c_2;
import n8.f_2;

public class PlainTextCommands implements PrinterCommands
{
  protected TextFormat settings;

  public PlainTextCommands(TextFormat settings)
  {
    this.settings = settings;
  }

  @Override
  public f_2 openDrawer()
  {
    return f_2.j;
  }

  @Override
  public f_2 encodeText(String string)
  {
    try {
      // Characters outside ASCII become '?' through the charset replacement, e.g. "č" is sent as
      // '?'.
      return f_2.l(string.getBytes("ASCII"));
    } catch(UnsupportedEncodingException uee) {
      DeviceLog.exception(uee, "ASCII" + " not supported when adding text to printer buffer");

      return f_2.h(string);
    }
  }

  @Override
  public f_2 initialize()
  {
    // With wrapping on, startCommand and endCommand come out together as the init sequence.
    if(settings.wrapWithCommands)
    {
      return new c_2()
        .S(f_2.d(settings.startCommand))
        .S(f_2.d(settings.endCommand))
        .n();
    }
    else
    {
      return f_2.d(settings.startCommand);
    }
  }

  @Override
  public f_2 printBarcode(String string, int type)
  {
    return f_2.j;
  }

  @Override
  public f_2 printImage(Bitmap bitmap, boolean force)
  {
    return f_2.j;
  }

  @Override
  public f_2 cut()
  {
    return f_2.j;
  }

  @Override
  public f_2 feedLines(int amount)
  {
    // Clamped to 0..10 newlines, e.g. 25 gives ten "\n" and -1 gives none.
    if(amount < 0)
    {
      amount = 0;
    }
    else if(amount > 10)
    {
      amount = 10;
    }

    c_2 result = new c_2();
    for(int i = 0; i< amount; i++)
    {
      result.C("\n");
    }

    return result.n();
  }
}
