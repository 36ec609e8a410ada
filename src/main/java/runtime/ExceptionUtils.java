/*
 * Attaches one throwable to another as suppressed, through the platform's addSuppressed
 * implementation, after checking both arguments for null.
 */
package runtime;

import intrinsics.Checks;

import platform.PlatformImplementationsKt;

class ExceptionUtils {
    public static void addSuppressed(Throwable $this$addSuppressed, Throwable exception) {
        Checks.checkNotNullParameter($this$addSuppressed, "$this$addSuppressed");
        Checks.checkNotNullParameter(exception, "exception");
        // Skips the case where both are the same object, which Throwable.addSuppressed rejects.
        if ($this$addSuppressed != exception) {
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed($this$addSuppressed, exception);
        }
    }
}
