/*
 * Empty interface passed as the context argument to Serializer.serialize.
 */
package app.json;

public interface SerializationContext {
}
