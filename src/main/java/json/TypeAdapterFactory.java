package json;

import app.typecapture.TypeToken;

/**
 * Implementations return an adapter for the requested type token, with the Gson instance passed
 * in.
 */
public interface TypeAdapterFactory {

  /**
   * Returns a type adapter for {@code type}.
   */
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);

}
