/*
 * Gives subclasses a Wrapper base whose superclass constructor always receives null.
 */
package placeholders;

import wrappers.Wrapper;

public abstract class AbstractNullBase extends Wrapper {
    protected AbstractNullBase() {
        super(null);
    }
}
