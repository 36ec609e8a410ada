/*
 * Unchecked exception carrying an optional message and no further state.
 */
package runtime;

public final class AppRuntimeException extends RuntimeException {
    public AppRuntimeException() {
    }

    public AppRuntimeException(String message) {
        super(message);
    }
}
