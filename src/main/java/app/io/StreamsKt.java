/*
 * Copies an input stream into an output stream through one buffer and returns the number of bytes
 * copied; the $default variant supplies an 8192-byte buffer when the mask asks for it.
 */
package app.io;

import app.internal.NullChecks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamsKt {
   public static final long copyTo(InputStream input, OutputStream out, int bufferSize) throws IOException {
      NullChecks.checkNotNullParameter(input, "<this>");
      NullChecks.checkNotNullParameter(out, "out");
      byte[] buffer = new byte[bufferSize];
      long total = 0L;

      // Loops until read reports end of stream with -1; only the bytes actually read are written,
      // and neither stream is closed here.
      for(int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
         out.write(buffer, 0, read);
         total += (long)read;
      }

      return total;
   }

   public static long copyTo$default(InputStream input, OutputStream out, int bufferSize, int mask, Object unused) throws IOException {
      // Bit value 2 of mask marks bufferSize as omitted; other bits and the last argument are
      // ignored.
      if ((mask & 2) != 0) {
         bufferSize = 8192;
      }

      return copyTo(input, out, bufferSize);
   }
}
