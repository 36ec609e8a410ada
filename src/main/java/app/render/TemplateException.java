/*
 * FormatException subtype for template errors; its four constructors pass a format string,
 * optional arguments and an optional cause straight to the matching superclass constructor.
 */
package app.render;

import app.format.FormatException;

public class TemplateException extends FormatException {
    public TemplateException(String format) {
        super(format);
    }
    public TemplateException(String format, Object[] args) {
        super(format, args);
    }


    public TemplateException(String formatString, Exception ex) {
        super(formatString, ex);
    }

    public TemplateException(String formatString, Object[] args, Exception ex) {
        super(formatString, args, ex);
    }

}
