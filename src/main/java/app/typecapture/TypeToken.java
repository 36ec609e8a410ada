/*
 * Captures a generic Java type at run time, either from the type argument of an anonymous subclass
 * or from a given Type. Both constructors store the canonical form of the type, its raw class and
 * a hash computed once. Equality compares the stored types through CertificateLoader.typesEqual,
 * while hashCode returns the value fixed at construction.
 */
package app.typecapture;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import types.Amount;
import types.CertificateLoader;

public class TypeToken<T> {

    final Type runtimeType;
    final Class<? super T> rawType;
    final int cachedHash;

    @SuppressWarnings("unchecked")
    protected TypeToken() {
        this.runtimeType = captureSuperclassType(getClass());
        this.rawType = (Class<? super T>) CertificateLoader.getRawType(runtimeType);
        this.cachedHash = runtimeType.hashCode();
    }

    TypeToken(Type type) {
        // Checks the type for null before canonicalizing it; rawType and cachedHash are both
        // derived from the canonical form rather than the argument.
        this.runtimeType = CertificateLoader.canonicalize(Amount.checkNotNull(type));
        this.rawType = (Class<? super T>) CertificateLoader.getRawType(runtimeType);
        this.cachedHash = runtimeType.hashCode();
    }

    public static <T> TypeToken<T> get(Class<T> type) {
        return new TypeToken<T>(type);
    }

    public static TypeToken<?> of(Type type) {
        return new TypeToken<Object>(type);
    }

    // Reads the first type argument of the generic superclass of the given class
    static Type captureSuperclassType(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A subclass declared without a type argument has a plain Class as its superclass, so it
        // is rejected here instead of failing on the cast below.
        if (superclass instanceof Class<?>) {
            throw new RuntimeException("Missing type parameter.");
        }
        Type[] typeArguments = ((ParameterizedType) superclass).getActualTypeArguments();
        return CertificateLoader.canonicalize(typeArguments[0]);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    public final Type getType() {
        return runtimeType;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken<?> && CertificateLoader.typesEqual(runtimeType, ((TypeToken<?>) o).runtimeType);
    }

    @Override
    public final int hashCode() {
        return this.cachedHash;
    }

    @Override
    public final String toString() {
        return CertificateLoader.typeToString(runtimeType);
    }
}
