/*
 * createFailure wraps a non-null throwable in a Result.Failure. throwOnFailure rethrows the
 * wrapped throwable, and returns normally for any other value.
 */
package runtime;

import intrinsics.Checks;

public final class ResultUtils {
    public static final Object createFailure(Throwable exception) {
        Checks.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    public static final void throwOnFailure(Object $this$throwOnFailure) {
        if ($this$throwOnFailure instanceof Result.Failure) {
            // rethrow never returns; the throw in front of it only tells the compiler this branch
            // ends.
            throw rethrow(((Result.Failure) $this$throwOnFailure).exception);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable $this$rethrow) throws T {
        throw (T) $this$rethrow;
    }
}
