package app.json;

import app.json.tree.TreeWriter;
import app.json.stream.Token;
import app.json.stream.TokenReader;
import app.json.stream.TokenWriter;

import java.io.IOException;

/**
 * Type adapter that reads and writes Java objects.
 *
 */
public abstract class ValueAdapter<T> {

  /**
   * Writes one JSON value (an array, object, string, number, boolean or null)
   * for {@code value}.
   *
   * @param value the Java object to write. May be null.
   */
  public abstract void write(TokenWriter out, T value) throws IOException;

  /**
   * Reads one JSON value (an array, object, string, number, boolean or null)
   * and converts it to a Java object. Returns the converted object.
   *
   * @return the converted Java object. May be null.
   */
  public abstract T read(TokenReader in) throws IOException;

  /**
   * Returns an adapter that reads and writes JSON nulls itself and passes all
   * other values on to this adapter.
   */
  public final ValueAdapter<T> nullSafe() {
    // The wrapper handles null in both directions, so the wrapped adapter never sees a null value
    // or a NULL token.
    return new ValueAdapter<T>() {
      @Override
      public void write(TokenWriter out, T value) throws IOException {
        if (value == null) {
          out.nullValue();
          return;
        }
        ValueAdapter.this.write(out, value);
      }

      @Override
      public T read(TokenReader reader) throws IOException {
        if (reader.peek() == Token.NULL) {
          // The NULL token must be consumed, or the reader would still be positioned on it.
          reader.nextNull();
          return null;
        }
        return ValueAdapter.this.read(reader);
      }
    };
  }

  /**
   * Converts {@code value} into a JsonElement tree by writing it to a {@link TreeWriter}.
   */
  public final JsonElement toJsonTree(T value) {
    try {
      // Writing to a TreeWriter builds the element tree in memory instead of producing text.
      TreeWriter jsonWriter = new TreeWriter();
      write(jsonWriter, value);
      return jsonWriter.get();
    } catch (IOException e) {
      // Rethrown unchecked, so toJsonTree declares no IOException.
      throw new JsonIoException(e);
    }
  }
}
