/*
 * Holds an outcome as a plain Object: a success is the value itself and a failure is a
 * Result.Failure wrapping the throwable. The static helpers classify such objects only by checking
 * whether they are a Failure.
 */
package runtime;

import java.io.Serializable;

import intrinsics.ConstructorMarker;
import intrinsics.Checks;

public final class Result<T> implements Serializable {
    public static final Companion Companion = new Companion((ConstructorMarker) null);

    /**
     * Any object that is not a Failure, including null, counts as a success.
     */
    public static final boolean isSuccess(Object value) {
        return !(value instanceof Result.Failure);
    }

    public static final boolean isFailure(Object value) {
        return value instanceof Result.Failure;
    }

    /**
     * Returns null for a success, so a null result does not by itself mean a Failure.
     */
    public static final Throwable exceptionOrNull(Object value) {
        return value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Checks.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof Result.Failure) && Checks.areEqual(this.exception, ((Result.Failure) obj).exception);
        }

        @Override
        public int hashCode() {
            // exception is never null here because the constructor checks it.
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    /**
     * Returns its argument unchanged, so a result stays either the raw value or a Failure.
     */
    public static Object wrap(Object value) {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker constructorMarker) {
            this();
        }
    }
}
