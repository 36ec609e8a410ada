package json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import jsoninternal.JsonElementTypeAdapter;
import jsonstream.JsonReader2;
import jsonstream.JsonToken2;
import jsonstream.MalformedJsonException;

public final class JsonParser {
  /**
   * Parses the specified reader into a parse tree of {@link JsonElement}s.
   *
   * <p>The caller is responsible for closing reader.
   *
   * @throws JsonSyntaxException if the content is malformed or if the reader contains
   * more than one full document
   * @throws JsonIOException if there is an IO exception while reading from {@code reader}
   */
  public JsonElement parseReader(Reader reader) {
    try {
      JsonReader2 jsonReader = new JsonReader2(reader);
      JsonElement element = parseJsonReader(jsonReader);
      // A null root skips the trailing-content check; any other root must be followed only by end
      // of document.
      if (!element.isJsonNull() && jsonReader.peek() != JsonToken2.END_DOCUMENT) {
        throw new JsonSyntaxException("Did not consume the entire document.");
      }
      return element;
    } catch (MalformedJsonException e) {
      throw new JsonSyntaxException(e);
    } catch (IOException e) {
      throw new JsonIOException(e);
    } catch (NumberFormatException e) {
      throw new JsonSyntaxException(e);
    }
  }

  /**
   * Parses the specified string into parse tree of {@link JsonElement}s, returning
   * the root of that tree.
   *
   * @throws JsonSyntaxException if the content is malformed or if the string
   * contains more than one full document
   */
  public JsonElement parseString(String json) {
    return parseReader(new StringReader(json));
  }

  /**
   * Reads the next JSON value from the reader in lenient mode, restoring the reader's
   * previous leniency afterwards.
   *
   * @throws JsonParseException if parsing overflows the stack or runs out of memory
   */
  public JsonElement parseJsonReader(JsonReader2 jsonReader) {
    // The caller's leniency is saved first so the finally block restores it even when parsing
    // throws.
    boolean lenient = jsonReader.isLenient();
    jsonReader.setLenient(true);
    try {
      return JsonElementTypeAdapter.parse(jsonReader);
    } catch (StackOverflowError e) {
      throw new JsonParseException("Failed parsing JSON source: " + jsonReader + " to Json", e);
    } catch (OutOfMemoryError e) {
      throw new JsonParseException("Failed parsing JSON source: " + jsonReader + " to Json", e);
    } finally {
      jsonReader.setLenient(lenient);
    }
  }
}
