package app.json;

import java.lang.reflect.Type;

/**
 * Implementations receive the declared type of the source along with the value.
 */
public interface Serializer<T> {

  /**
   * Converts {@code src} into a {@link JsonElement}.
   * 
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual type of the source object.
   * @param context the serialization context.
   * 
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(
      T src, Type typeOfSrc, SerializationContext context);
}
