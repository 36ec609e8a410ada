/*
 * Declares one no-argument dismiss method for implementers to provide.
 */
package app.ui2;

public interface Dismissable {

    public void dismiss();
}
