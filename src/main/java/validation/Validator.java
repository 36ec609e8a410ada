/*
 * Implementations throw ElementValueException for rejected values and include the context in the
 * message.
 */
package validation;

import validation.ElementValueException;

public interface Validator {
    void validate(Object ctx, String value) throws ElementValueException;
}
