/*
 * Maps the nine primitive classes, void included, to their wrapper classes and back. The two
 * unmodifiable maps are built once in the static initializer.
 */
package app.json2;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PrimitiveTypes {

    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER;
    private static final Map<Class<?>, Class<?>> WRAPPER_TO_PRIMITIVE;

    static {
        Map<Class<?>, Class<?>> primitiveToWrapper = new HashMap<>(16);
        Map<Class<?>, Class<?>> wrapperToPrimitive = new HashMap<>(16);
        putPair(primitiveToWrapper, wrapperToPrimitive, boolean.class, Boolean.class);
        putPair(primitiveToWrapper, wrapperToPrimitive, byte.class, Byte.class);
        putPair(primitiveToWrapper, wrapperToPrimitive, char.class, Character.class);
        putPair(primitiveToWrapper, wrapperToPrimitive, double.class, Double.class);
        putPair(primitiveToWrapper, wrapperToPrimitive, float.class, Float.class);
        putPair(primitiveToWrapper, wrapperToPrimitive, int.class, Integer.class);
        putPair(primitiveToWrapper, wrapperToPrimitive, long.class, Long.class);
        putPair(primitiveToWrapper, wrapperToPrimitive, short.class, Short.class);
        putPair(primitiveToWrapper, wrapperToPrimitive, void.class, Void.class);
        PRIMITIVE_TO_WRAPPER = Collections.unmodifiableMap(primitiveToWrapper);
        WRAPPER_TO_PRIMITIVE = Collections.unmodifiableMap(wrapperToPrimitive);
    }

    /**
     * Each pair is stored in both directions, so the two maps stay exact inverses.
     */
    private static void putPair(Map<Class<?>, Class<?>> forward, Map<Class<?>, Class<?>> backward, Class<?> key, Class<?> value) {
        forward.put(key, value);
        backward.put(value, key);
    }

    /**
     * Takes a Type, so parameterized and other non-Class types return false. For example,
     * int.class gives true and Integer.class gives false.
     */
    public static boolean isPrimitive(Type type) {
        return PRIMITIVE_TO_WRAPPER.containsKey(type);
    }

    /**
     * Primitives map to their wrapper, and every other class is returned unchanged. For example,
     * int.class gives Integer.class and String.class gives String.class.
     */
    public static <T> Class<T> wrap(Class<T> type) {
        Class wrapped = PRIMITIVE_TO_WRAPPER.get(Preconditions.checkNotNull(type));
        return wrapped == null ? type : wrapped;
    }

}
