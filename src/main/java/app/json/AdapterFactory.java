/*
 * Declares a factory that returns a ValueAdapter for a requested TypeToken, given a JsonMapper.
 */
package app.json;

import com.google.gson.reflect.TypeToken;

public interface AdapterFactory {

  <T> ValueAdapter<T> create(JsonMapper gson, TypeToken<T> typeToken);
}
