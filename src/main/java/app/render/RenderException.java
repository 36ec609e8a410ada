/*
 * Render-specific FormatException carrying a message with arguments, optionally with the exception
 * that caused it.
 */
package app.render;

import app.format.FormatException;

public class RenderException extends FormatException {

    public RenderException(String message, Object[] args) {
        super(message, args);
    }

    public RenderException(String message, Object[] args, Exception e) {
        super(message, args, e);
    }
}
