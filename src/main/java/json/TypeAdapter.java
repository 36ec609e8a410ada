/*
 * Defines how a Java value is converted to and from JSON. Subclasses implement write and read over
 * the stream types. nullSafe wraps any adapter so that Java null and the JSON null token map onto
 * each other, and toJsonTree runs write into an in-memory tree writer to build a JsonElement.
 */
package json;

import java.io.IOException;
import jsonbind.JsonTreeWriter;
import jsonstream.JsonReader2;
import jsonstream.JsonToken2;
import jsonstream.JsonWriter;

public abstract class TypeAdapter<T> {
	public abstract void write(JsonWriter out, T value) throws IOException;
	public abstract T read(JsonReader2 in) throws IOException;

	public final TypeAdapter<T> nullSafe() {
		return new TypeAdapter<T>() {
			@Override public void write(JsonWriter out, T value) throws IOException {
				if (value == null) {
					out.nullValue();
				} else {
					TypeAdapter.this.write(out, value);
				}
			}

			@Override public T read(JsonReader2 reader) throws IOException {
				// The null token is consumed before returning, so the reader is left on the next
				// value.
				if (reader.peek() == JsonToken2.NULL) {
					reader.nextNull();
					return null;
				}
				return TypeAdapter.this.read(reader);
			}

		};
	}

	public final JsonElement toJsonTree(T value) {
		try {
			JsonTreeWriter jsonWriter = new JsonTreeWriter();
			write(jsonWriter, value);
			return jsonWriter.get();
		} catch (IOException e) {
			// The checked IOException from write is rethrown unchecked, so callers of toJsonTree
			// need no throws clause.
			throw new JsonIOException(e);
		}
	}
}
