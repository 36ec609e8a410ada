/*
 * Keeps a regex string for subclasses to match whole values against.
 */
package validation;

abstract class PatternValidator implements Validator {
    protected final String pattern;

    public PatternValidator(String pattern) {
        this.pattern = pattern;
    }
}
